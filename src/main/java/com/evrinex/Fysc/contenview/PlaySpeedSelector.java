/*
 * Shows a popup with three speed buttons: slow plays at 0.5, normal at 1.0 and fast at 2.0. A
 * click first moves the highlight and the play command's icon to the chosen speed. It then sets
 * the global animation speed, starts playback if it is not already running, and dismisses the
 * popup. refreshUI stacks the buttons vertically in landscape and horizontally in portrait.
 */
package com.evrinex.Fysc.contenview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evrinex.Fysc.Firefly;
import com.evrinex.Fysc.Util;
import com.evrinex.Fysc.commandbase.CommandManager;
import com.evrinex.Fysc.commandbase.CommandView;
import com.evrinex.Fysc.commandbase.CommandViewManager;
import com.evrinex.Fysc.fragment.ContentFragment;
import com.alnolin.mindstorms.dddbuilder.R;

public class PlaySpeedSelector extends ViewGroup {

	private LinearLayout mSpeedSelector = null;
	private Button mSlowSpeed = null;
	private Button mNormalSpeed = null;
	private Button mFastSpeed = null;
	public enum PlaySpeed{
		Slow,
		Normal,
		Fast,
	}
	/**
	 * Starts as Normal, so choosing Normal first leaves the button backgrounds and play icon
	 * untouched.
	 */
	private PlaySpeed mCurrentSpeed = PlaySpeed.Normal;
	
	/**
	 * Keeps the last non-null item passed to refreshUI.
	 */
	private ToolBarItem mPlayBtn = null;
	
	
	public PlaySpeedSelector(Context context) {
		super(context);
		// The context must be an Activity, or this cast throws.
		Activity a = (Activity) this.getContext();
		// Inflates into this group, so the SpeedSelector layout becomes a child and the
		// findViewById calls below can find it.
		a.getLayoutInflater().inflate(R.layout.layout_play_speed_selector, this);
		mSpeedSelector = (LinearLayout)findViewById(R.id.SpeedSelector);
		
		mSlowSpeed = (Button)findViewById(R.id.slowSpeed);
		mSlowSpeed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateGraphics(PlaySpeed.Slow);
				playAnimation(0.5f);
			}
		});
		mNormalSpeed = (Button)findViewById(R.id.normalSpeed);
		mNormalSpeed.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateGraphics(PlaySpeed.Normal);
				playAnimation(1.0f);
			}
		});
		
		mFastSpeed = (Button)findViewById(R.id.fastSpeed);
		mFastSpeed.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateGraphics(PlaySpeed.Fast);
				playAnimation(2.0f);
			}
		});
	}
	
	/**
	 * The speed is set before play is invoked, so a newly started animation already uses it. If
	 * playback is running, only the speed changes. The popup is dismissed in both cases.
	 */
	private void playAnimation(float speed){
		Firefly.setAnimSpeed(speed);
		
		if(!ContentFragment.Singleton().isPlaying())
		{
			CommandManager cm = CommandManager.getCommandManager();
			cm.invokeCmd("PlayAnimation", "PlayAnimation");
		}
		
		Util.dismisPopupWindow();
	}
	
	/**
	 * Returns false without touching any graphics when s is already current; the click handlers
	 * ignore the result.
	 */
	private boolean updateGraphics(PlaySpeed s){
		
		// return value indicate if the speed value has been changed
		boolean bChanged = false;
		
		if(mCurrentSpeed ==s )
			return false;
			
		//change non-selected image
		switch(mCurrentSpeed){
		case Slow:
			mSlowSpeed.setBackgroundResource(R.drawable.slow_non_selected);
			break;
		case Normal:
			mNormalSpeed.setBackgroundResource(R.drawable.normal_non_selected);
			break;
		case Fast:
			mFastSpeed.setBackgroundResource(R.drawable.fast_non_selected);
			break;
		}
		
		// change selected image
		CommandView cv = CommandViewManager.getCommandViewManager().getCommandView("PlayAnimation");
		// The play command icon takes the chosen speed's non-selected image, so the play button
		// shows the active speed.
		switch(s){
		case Slow:
			mSlowSpeed.setBackgroundResource(R.drawable.slow_selected);
			cv.setIconRes(R.drawable.slow_non_selected);
			break;
		case Normal:
			mNormalSpeed.setBackgroundResource(R.drawable.normal_selected);
			cv.setIconRes(R.drawable.normal_non_selected);
			break;
		case Fast:
			mFastSpeed.setBackgroundResource(R.drawable.fast_selected);
			cv.setIconRes(R.drawable.fast_non_selected);
			break;
		}
		
		mCurrentSpeed = s;
		bChanged = true;

		return bChanged;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Measures the inner layout with the same specs and adopts its size, so this group wraps
		// the buttons exactly.
		mSpeedSelector.measure(widthMeasureSpec, heightMeasureSpec);
		
		int width = mSpeedSelector.getMeasuredWidth();
		int height = mSpeedSelector.getMeasuredHeight();
	
		this.setMeasuredDimension(width, height);
		
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		mSpeedSelector.layout(0, 0, r - l, b - t);
	}
	
	/**
	 * A null item keeps the previous play button. Orientation is read only here, so the layout
	 * changes only when refreshUI is called again.
	 */
	public void refreshUI(ToolBarItem toolBarItem) {
		if(toolBarItem != null){
			mPlayBtn = toolBarItem;
		}
		int orientation = getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			mSpeedSelector.setOrientation(LinearLayout.VERTICAL);
			mSpeedSelector.setBackgroundResource(R.drawable.speed_button_background_verticle);
		}else{
			mSpeedSelector.setOrientation(LinearLayout.HORIZONTAL);
			mSpeedSelector.setBackgroundResource(R.drawable.speed_button_background_horizontal);
		}
		
		
	}
}
