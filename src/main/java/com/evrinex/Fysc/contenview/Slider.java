/*
 * A SeekBar for animation progress that is also its own change listener. Its background is a
 * bitmap with a vertical mark at each step, drawn under a translucent foreground that a clip
 * reveals with progress. Drag start pauses playback and sets mBlockForceUpdate. While that flag is
 * set, progress changes go to ContentFragment. Every forwarded value is also reported through a
 * main-looper Handler as end-reached or progressed, to both ContentFragment and the FyscBrowser
 * activity.
 */
package com.evrinex.Fysc.contenview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.SeekBar;

import com.evrinex.Fysc.Util;
import com.evrinex.Fysc.commandbase.CommandView;
import com.evrinex.Fysc.fragment.ContentFragment;
import com.alnolin.mindstorms.dddbuilder.FyscBrowser;
import com.alnolin.mindstorms.dddbuilder.R;

import java.util.ArrayList;

class Slider extends SeekBar implements SeekBar.OnSeekBarChangeListener {
	/**
	 * True only between drag start and drag stop, or until a command activation clears it;
	 * onProgressChanged forwards changes only while it is set.
	 */
	private boolean mBlockForceUpdate = false;
	private static final int REACHED_PLAY_END = 1;
	private static final int PLAY_PROGRESSED = 2;

	/**
	 * Each entry is a position on the same scale, and the last entry is taken as the full
	 * animation length.
	 */
	private ArrayList<Integer> stepsList;
	private Handler handler = null;
	private ShapeDrawable mBackground;
	
	/**
	 * Set when layout bounds change and consumed in onDraw, so the step bitmap is rebuilt at the
	 * new size once the view has one.
	 */
	private boolean mRefreshGraphics = false;
	private boolean mbIsTablet = false;

	public Slider(Context context, boolean bIsTablet) {
		super(context);
		mbIsTablet = bIsTablet;
		initialise();
	}

	public void setStepsDuration(ArrayList<Integer> stepsList) {
		this.stepsList = stepsList;

		refreshSliderGraphics();
	}

	private void refreshSliderGraphics() {
		// Before the first layout there is no size to draw at; onLayout asks for a redraw then.
		if (stepsList == null || stepsList.size() == 0 || getWidth() == 0 || getHeight() == 0)
			return;

		int width = getWidth();
		int height = getHeight();

		// create background bitmap with a drawn separator for each step
		Bitmap sliderBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);

		sliderBitmap.eraseColor(0xFF046C84);		

		// get step sizes
		float animationLength = stepsList.get(stepsList.size() - 1);
		// Pixels per unit. Example: width 400 and list [0, 250, 500, 1000] give 0.4, so the marks
		// fall at x 0, 100, 200 and 400, which is clamped to 399.
		float stepSizeX = width / animationLength;

		// determine pos of each step incl first and last
		int step = 0;
		int progress = stepsList.get(step);
		int progressX = (int) (progress * stepSizeX);

		// Draws one full-height column per step, in list order, until the steps run out.
		while (progressX < width && step < stepsList.size()) {

			for (int y = 0; y < height; y++) {
				sliderBitmap.setPixel(progressX, y, 0xFFCCCCCC);
			}

			step++;
			if (step < stepsList.size()) {
				// draw current step
				progress = stepsList.get(step);
				progressX = (int) (progress * stepSizeX);
				// Clamps to the last column so a step at the full length is still drawn inside the
				// bitmap.
				if (progressX > width - 1) {
					progressX = width - 1;
				}

			} else {
				break;
			}

		}

		// set the slider bitmap as background of the background drawable
		Paint p = mBackground.getPaint();

		// CLAMP repeats the edge pixels beyond the bitmap, and SRC_ATOP keeps the fill within what
		// is already drawn.
		BitmapShader bitmapShader = new BitmapShader(sliderBitmap,
				Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		p.setShader(bitmapShader);
		p.setStyle(Paint.Style.FILL);
		PorterDuffXfermode xFer = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
		p.setXfermode(xFer);
	
	}

	/**
	 * Draws the shape's fill, then a 2-pixel outline in the same shape.
	 */
	private class MyShapeDrawable extends ShapeDrawable {
		private Paint mStrokePaint = null;

		public MyShapeDrawable(Shape s) {
			super(s);
			mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mStrokePaint.setStyle(Paint.Style.STROKE);
			mStrokePaint.setStrokeWidth(2f);
			mStrokePaint.setColor(0xFF3F545D);
			PorterDuffXfermode xFer = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
			mStrokePaint.setXfermode(xFer);
		}

		@Override
		protected void onDraw(Shape s, Canvas c, Paint p) {
			
			// Rebuilding here rather than in onLayout means the width and height used for the
			// bitmap are the laid-out ones.
			if (mRefreshGraphics) {
				refreshSliderGraphics();
				mRefreshGraphics = false;
			}
			
			s.draw(c, p);
			s.draw(c, mStrokePaint);
		}

	}

	private void initialise() {
		initDrawable();

		// setting up the handler code
		Looper l = Looper.getMainLooper();
		// Bound to the main looper, so the listeners run on the UI thread even though the messages
		// are posted from worker threads.
		this.handler = new Handler(l) {

			@Override
			public void handleMessage(Message msg) {

				ContentFragment cf = ContentFragment.Singleton();
				// The context must be a FyscBrowser, or this cast throws when a message arrives.
				FyscBrowser a = (FyscBrowser) getContext();

				switch (msg.what) {
				case REACHED_PLAY_END:
					cf.playEnded();
					a.playEnded();
					break;
				case PLAY_PROGRESSED:
					 cf.playProgressed();
					 a.playProgressed();
					break;
				}

				super.handleMessage(msg);
			}

		};

	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Programmatic setProgress calls do not reach ContentFragment here; updateSliderProgress
		// sends its own message instead.
		if (mBlockForceUpdate) {
			int i = seekBar.getProgress();
			ContentFragment.Singleton().setProgressFromPlaybar(i);
			sendProgressmessage(seekBar.getProgress());
		}
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if(changed)
			mRefreshGraphics = true;
		
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Playback is paused before the drag so it does not fight the user's changes.
		ContentFragment.Singleton().pauseAnimation();
		Util.dismisPopupWindow();
		mBlockForceUpdate = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Pushes the final position once more before clearing the flag.
		ContentFragment.Singleton().setProgressFromPlaybar(seekBar.getProgress());
		sendProgressmessage(seekBar.getProgress());
		mBlockForceUpdate = false;
	}
	
	public void associateCmdView(CommandView cv) {

		if (cv != null) {
			cv.setOnActivatedListener(new CommandView.OnActivatedListener() {

				@Override
				public void OnActivated(boolean activated, CommandView cv) {
					setState(activated, cv);

				}
			});

		}
	}

	/**
	 * Both arguments are ignored; activation only ends any drag-forwarding state.
	 */
	private void setState(boolean actived, CommandView v) {
		mBlockForceUpdate = false;
		
	}

	public void updateSliderProgress(int progress) {

		// check if value has changed and if the value is valid
		if (progress != getProgress() && progress >= 0) {
			setProgress(progress);
			sendProgressmessage(progress);
		}
	}

	/**
	 * Progress equal to the maximum sends end-reached; any other value sends progressed. Each
	 * message is posted from a new thread.
	 */
	private void sendProgressmessage(final int progress) {

		if (progress == getMax()) {
			// send end reached message
			Thread t = new Thread() {
				public void run() {
					Message m = new Message();
					m.what = REACHED_PLAY_END;

					handler.sendMessage(m);

				}
			};
			t.start();
		} else {
			// send progressed message
			Thread t = new Thread() {
				public void run() {
					Message m = new Message();
					m.what = PLAY_PROGRESSED;

					handler.sendMessage(m);
				}
			};
			t.start();
		}

	}

	private void initDrawable() {
		float[] round = { 5f, 5f, 5f, 5f, 5f, 5f, 5f, 5f };
		RoundRectShape s = new RoundRectShape(round, null, round);

		// create the background drawable for the slider
		mBackground = new MyShapeDrawable(s);

		// create the foreground drawable for the slider
		s = new RoundRectShape(new float[] { 5f, 5f, 5f, 5f, 5f, 5f, 5f, 5f },
				null, null);
		ShapeDrawable foreground = new MyShapeDrawable(s);
		Paint p = foreground.getPaint();
		p.setColor(0x88888888);
		p.setStyle(Paint.Style.FILL);
		PorterDuffXfermode xFer = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
		p.setXfermode(xFer);

		// Anchored left and clipped horizontally, so the foreground shows from the left edge up to
		// the current progress.
		ClipDrawable clip = new ClipDrawable(foreground, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);

		// set the thumb drawable for the slider

		if(!mbIsTablet)
			this.setThumb(getContext().getResources().getDrawable(
				R.drawable.sliderthumb));
		else
			this.setThumb(getContext().getResources().getDrawable(
					R.drawable.sliderthumbtablet));
		this.setThumbOffset(1);

		// setup the seekbar
		this.setPadding(0, 0, 0, 0);

		// The background is drawn first and the clipped foreground over it.
		Drawable[] drawables = { mBackground, clip };
		LayerDrawable progressDrawable = new LayerDrawable(drawables);
		this.setProgressDrawable(progressDrawable);
	}
}
