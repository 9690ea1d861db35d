/*
 * Draws the mission header: the mission name, the group name, and the current step over the total,
 * each as outlined text. The text is painted by hand in onDraw, not with TextView's own text.
 * refreshData takes the step list and works out the total, and updateCurrentStep maps a playback
 * time to a step label. updateCurrentStep may be called from any thread, since it passes the time
 * through a main-looper Handler to refreshCurrentStep. Nothing is drawn until refreshData has
 * supplied step data, and clearData hides the text again.
 */
package com.evrinex.Fysc.contenview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.widget.TextView;

import com.evrinex.Fysc.FyscAnimationInfo;
import com.evrinex.Fysc.Util;
import com.evrinex.Fysc.utilities.DensityAdaptor;

import java.util.Vector;

public class MissionTitle extends TextView {
	private Paint strokePaint = new TextPaint();
	private Paint textPaint = new TextPaint();	
	private float dpi;
	private String currentStep;
	private String totalSteps;
	private Handler handler = null;
	private static final String CurrentTime = "CurrentTime";
	private static final int UPDATE = 1;
	private Vector<FyscAnimationInfo.TextInfo> _animationInfo = null;
	
	
	public MissionTitle(Context context) {
		super(context);		
		
		currentStep = "01";
		totalSteps = "01";
		
		strokePaint.setTypeface(Util.getFont());
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.MITER);
		strokePaint.setStrokeMiter(10);
		strokePaint.setTextAlign(Paint.Align.LEFT);
		strokePaint.setAntiAlias(true);
		
		textPaint.setTypeface(Util.getFont());
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setAntiAlias(true);	
		
		// Scale factor for all sizes and positions. Densities below 1.5 are treated as 1.
		dpi = DensityAdaptor.pxFromDp(1.0f);
		if (dpi < 1.5) {
			dpi = 1;
		}
		setBackgroundDrawable(null);
		
		Looper looper = Looper.getMainLooper();
		
		handler = new Handler(looper) {
			@Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case UPDATE:	                  
	                	refreshCurrentStep(msg.getData().getFloat(CurrentTime));                 
	                    break;
	                default:
	                    break;
	            }
	            super.handleMessage(msg);
	        }			
		};		
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		// The view always reports a fixed 300 by 120 size scaled by dpi, whatever the parent
    		// offers.
    		setMeasuredDimension((int)(300*dpi), (int)(120*dpi));
    }

	@Override
	protected void onDraw(Canvas canvas) {	
		super.onDraw(canvas);
		
		if( _animationInfo != null )
		{
			String mission = Util.getMissionName();
			
			drawText(canvas, mission, 18, 0xffffffff, 0xff000000, 3, 0, 18);			

			drawText(canvas, Util.getGroupName(), 24, 0xffd01010, 0xff000000, 5, 0, 48);
	
			drawText(canvas, currentStep, 36, 0xffd01010, 0xff000000, 2, 0, 88);
			
			// strokePaint still holds the size 36 from the call above, so this measures the step
			// number at its drawn size. The width is divided by dpi because drawText multiplies x
			// by dpi again.
			int textWidth = (int)Math.ceil(strokePaint.measureText(currentStep));
			
			drawText(canvas, "/" + Util.normalString(totalSteps) , 36, 0xffffffff, 0xff000000, 2, textWidth/ dpi, 88);
		}
	}
		
	private void drawText(Canvas canvas, String text, int textSize, int textColor, int outlineColor, int outlineWidth, float x, float y)
	{			
		strokePaint.setColor(outlineColor);
		// Each string is drawn twice at the same spot, first as an outline and then filled, which
		// gives bordered text.
		strokePaint.setTextSize(textSize * dpi);
		strokePaint.setStrokeWidth(outlineWidth);
		
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize * dpi);	
		
		canvas.drawText(text, x * dpi, y * dpi, strokePaint);
		canvas.drawText(text, x * dpi, y * dpi, textPaint);
	}
	
	public void refreshData(Vector<FyscAnimationInfo.TextInfo> vInfo)
	{
		_animationInfo = vInfo;
		currentStep = "01";
		
		if (vInfo.size() > 0) {
			// A first title containing an underscore supplies the total as its last segment. For
			// example, "3_12" gives "12". Without an underscore, the total is the number of
			// entries.
			if( vInfo.get(0).Title.contains("_"))
			{
				String[] names = vInfo.get(0).Title.split("_");
				totalSteps = names[names.length - 1];
			}
			else
			{				
				totalSteps = String.valueOf(vInfo.size());
			}
		} else {
			totalSteps = "01";
		}
		
		invalidate();
	}
	
	public void clearData()
	{
		_animationInfo = null;
		invalidate();
	}
	
	public void updateCurrentStep(final float time) {
		// The message is posted to the main-looper handler, so the view's text fields are only
		// changed on the UI thread.
		new Thread() {
			public void run() {
				Message message = new Message();
	            message.what = UPDATE;
	            Bundle data = new Bundle();
	            data.putFloat(CurrentTime, time);
	            message.setData(data);
	            handler.sendMessage(message);
			};
		}.start();
	}
	
	public void refreshCurrentStep(float time)
	{
		currentStep = Util.normalString( getCurrentStepIndex(time) );
		setText( currentStep );
		setText( "" );
		invalidate();	
	}
	
	private String getCurrentStepIndex(float currentTime)
	{
		String result = "";
		int index = 0;
		if ( _animationInfo != null && _animationInfo.size() > 0 )
		{
			for(; index < _animationInfo.size(); ++index)
			{
				// Picks the first step whose progress is at or after the time. A time past the end
				// clamps to the last step.
				if( currentTime <= _animationInfo.get(index).Progress )
				{
					break;
				}				
			}
			
			if( index >= _animationInfo.size() )
			{
				index = _animationInfo.size() - 1;
			}
			
			if( _animationInfo.get(index).Title.contains("_"))
			{
				// For titled steps, the label is the part before the first underscore, so "3_12"
				// gives "3". Otherwise the label is the 1-based position.
				result = _animationInfo.get(index).Title.split("_")[0];
			}
			else
			{				
				result = String.valueOf(index+1);
			}			
		}
		else
		{
			result = "01";
		}
		return result;
	}
}
