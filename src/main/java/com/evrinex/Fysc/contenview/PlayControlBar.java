/*
 * Builds the animation playback bar. A play button sits at the left, next-frame at the right edge,
 * previous-frame just left of it, and a progress slider fills the space between. The buttons are
 * tied to the "PlayAnimation", "PlayPrevFrame" and "PlayNextFrame" command views. The slider runs
 * from 0 to PlayBarMax; reset loads the step list and rewinds it, and resetAnimationIfEnded
 * rewinds only when the slider is at its end. A long press on play asks the parent Content to show
 * the speed selector.
 */
package com.evrinex.Fysc.contenview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evrinex.Fysc.Util;
import com.evrinex.Fysc.commandbase.CommandViewManager;
import com.evrinex.Fysc.fragment.ContentFragment;
import com.evrinex.Fysc.utilities.DensityAdaptor;
import com.alnolin.mindstorms.dddbuilder.R;

import java.util.ArrayList;

public class PlayControlBar extends ViewGroup {
	/**
	 * Slider maximum. It is public and static, so every bar created after a change uses the new
	 * value.
	 */
	static public int PlayBarMax = 1000;
	private ToolBarItem mPlay = null;
	private ToolBarItem mPrevious = null;
	private ToolBarItem mNext = null;
	private Slider mProgress = null;
	/**
	 * Buttons are square, size by size in pixels, and are placed top pixels down from the bar's
	 * top edge.
	 */
	private final int size = (int) DensityAdaptor.pxFromDp(64);
	private final int top = (int) DensityAdaptor.pxFromDp(8);
	private final int padding = getResources().getDimensionPixelSize(
			R.dimen.MarginHorizontal);
	/**
	 * In dp: the phone default is 40, replaced by 80 on tablets; onMeasure turns it into pixels
	 * through getDensityIndependentValue.
	 */
	private int mToolBarHeight = 40;

	public PlayControlBar(Context context) {
		super(context);
		initialise();
	}

	private void initialise() {
		final boolean bTablet = Util.isTablet();
		if (bTablet) {
			mToolBarHeight = 80;
		}
		Util.setupBackground(this);

		mPlay = new ToolBarItem(getContext());
		mPrevious = new ToolBarItem(getContext());
		mNext = new ToolBarItem(getContext());
		mProgress = new Slider(getContext(), bTablet);

		mProgress.setMax(PlayBarMax);
		mProgress.setProgress(0);
		// The slider is its own change listener, so drag start, drag stop and progress callbacks
		// run inside Slider.
		mProgress.setOnSeekBarChangeListener(mProgress);

		CommandViewManager cmdViewManager = CommandViewManager
				.getCommandViewManager();
		mPlay.associateCmdView(cmdViewManager.getCommandView("PlayAnimation"));
		mPrevious.associateCmdView(cmdViewManager
				.getCommandView("PlayPrevFrame"));
		mNext.associateCmdView(cmdViewManager.getCommandView("PlayNextFrame"));

		mPlay.setPadding(0, 0, 0, 0);
		mNext.setPadding(0, 0, 0, 0);
		mPrevious.setPadding(0, 0, 0, 0);
		mProgress.setPadding(0, 0, 0, 0);

		addView(mPlay);
		addView(mPrevious);
		addView(mNext);
		addView(mProgress);

		mPlay.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The parent must be a Content, or this cast throws on long press.
				Content mainContent = (Content)PlayControlBar.this.getParent();
				mainContent.showPlaySpeedSelector(PlayControlBar.this.mPlay);
				return true;
			}
		});

	}

	public void setAnimationProgress(int progress) {
		mProgress.updateSliderProgress(progress);

	}

	public int getAnimationProgress() {
		return mProgress.getProgress();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = getMeasuredWidth();
		// The width comes from the parent's measure spec, while the height is fixed regardless of
		// the height spec.
		int height = DensityAdaptor.getDensityIndependentValue(mToolBarHeight);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layout(r - l, b - t);
	}

	/**
	 * Worked example with width 1000, padding 16 and size 64: play spans 16 to 80, next spans 920
	 * to 984, previous spans 840 to 904, and progress spans 96 to 824.
	 */
	private void layout(int width, int height) {
		int t = top;
		int b = t + size;

		// Play
		int l = padding;
		int r = padding + size;
		mPlay.layout(l, t, r, b);

		// Next
		r = width - padding;
		l = width - padding - size;
		mNext.layout(l, t, r, b);

		// Previous
		r = l - padding;
		l = r - size;
		mPrevious.layout(l, t, r, b);

		// Progress
		r = l - padding;
		l = padding * 2 + size;
		// Unlike the buttons, the slider uses the full bar height.
		mProgress.layout(l, 0, r, height);
	}

	public void reset(ArrayList<Integer> stepList) {
		// Step durations are set before rewinding, so the step markers are redrawn for the new
		// list.
		mProgress.setStepsDuration(stepList);
		mProgress.setProgress(0);

	}

	public void resetAnimationIfEnded() {
		// Rewinds only when progress is exactly at the maximum, and also moves the content back to
		// the start.
		if (mProgress.getProgress() == mProgress.getMax()) {
			mProgress.setProgress(0);
			ContentFragment.Singleton().setProgressFromPlaybar(0);
		}
	}
	
}
