/*
 * Hosts the instruction player screen: a full-size GL model view with a toolbar, a mission title
 * and a play bar laid over it, plus an optional mission-completed banner and a play-speed popup.
 * refreshData reads step timing from the native Firefly library and turns each step's progress
 * time into a mark on the play bar, scaled to PlayControlBar.PlayBarMax. As the model view reports
 * playback time, setAnimationProgress maps that time onto the bar, and the next and previous frame
 * methods map bar positions back to step times. All of these conversions share mAnimationInfo and
 * mIntegralSteps, which only refreshData rebuilds, so it must run before the step methods give
 * useful results.
 */
package com.evrinex.Fysc.contenview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrinex.Fysc.Firefly;
import com.evrinex.Fysc.FyscAnimationInfo;
import com.evrinex.Fysc.Util;
import com.evrinex.Fysc.fragment.ContentFragment;
import com.alnolin.mindstorms.dddbuilder.FyscBrowser;
import com.alnolin.mindstorms.dddbuilder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Content extends ViewGroup {	
		
	private ContentLayout mLayoutControl = null;
	protected ToolBar mToolBar = null;
	protected PlayControlBar mPlayControl = null;
	protected GLModelView mModelView = null;
	protected Vector<FyscAnimationInfo.TextInfo> mAnimationInfo = null;
	protected PlaySpeedSelector mPlaySpeedSelector = null;	
	protected List<Map<String, String>> mSteps = null;
	/**
	 * Bar positions of step ends, in the range 0 to PlayBarMax. refreshData fills this with one
	 * mark for each animation entry.
	 */
	protected ArrayList<Integer> mIntegralSteps;
	protected ImageView mMissionCompleted = null;
	protected MissionTitle mMissionTitle = null;
	
	public Content(Context context) {
		super(context);
		initialise();
	}
	
	public void refreshData()
	{
		FyscAnimationInfo info = new FyscAnimationInfo();
		Firefly.nativeGetAnimInfo(info);		
		mAnimationInfo = info.getAnimInfo();
		
		// With no steps the method returns before building marks: the step methods answer as before
		// any model, while the play bar and the title keep whatever an earlier call left.
		if( mAnimationInfo == null || mAnimationInfo.size() == 0 )
		{
			mSteps.clear();
			mAnimationInfo = null;
			mIntegralSteps = null;
			return;
		}		
		
		// The last entry's progress is the total length, and every mark is scaled by it. For
		// example, progress 2, 5 and 10, with PlayBarMax written as M, gives marks 0.2M and 0.5M
		// from the loop, and then M is appended below.
		float end = mAnimationInfo.get(mAnimationInfo.size() - 1).Progress;
		
		mIntegralSteps = new ArrayList<Integer>();
		
		// The loop skips the last entry, and PlayBarMax is appended afterwards. This makes the
		// final mark exactly the bar end with no float rounding, and leaves the list the same
		// length as mAnimationInfo.
		for(int index = 0; index < mAnimationInfo.size() - 1; index++)
		{
			FyscAnimationInfo.TextInfo textInfo = mAnimationInfo.get(index);
			// isALogicalStep returns true for every index, so each entry gets a mark.
			if(isALogicalStep(index))
			{			
				float num = textInfo.Progress;
				int p = (int)(PlayControlBar.PlayBarMax * num / end);	
				mIntegralSteps.add(p);		
			}

		}
		mIntegralSteps.add(PlayControlBar.PlayBarMax);
		mPlayControl.reset(mIntegralSteps);
		mPlayControl.invalidate();		
		mMissionTitle.refreshData( mAnimationInfo );
	}		
	
	private void initialise() 
	{		
		setBackgroundColor(0xffffffff);
		
		mLayoutControl = new ContentLayout(this);
		mToolBar = new ToolBar(getContext());				
		mPlayControl = new PlayControlBar(getContext());
	    	
		mModelView = new GLModelView(getContext());
		mMissionCompleted  = new ImageView(getContext());
		mPlaySpeedSelector = new PlaySpeedSelector(getContext());	
		mMissionTitle = new MissionTitle(getContext());
		
		mModelView.setOnProgressChangedListener(new GLModelView.OnProgressChangedListener() {		
			@Override
			public void onProgressChanged(float progress) {
				setAnimationProgress(progress);
			}
		});
	
		addView(mModelView);
		addView(mToolBar);
		addView(mPlayControl);
		addView(mMissionTitle);

		mSteps = new ArrayList<Map<String, String>>();
	}
	
	public void useOpenGLES20(boolean useGLES20)
	{		
		mModelView.chooseRenderer(false);
	}
	
	public void setAnimationProgress( float progress )
	{	
		// The fragment's return value chooses between snapping the bar to step marks and following
		// time linearly.
		boolean bSnap = ContentFragment.Singleton().onAnimationProgress(progress);
		
		int p = 0;
		
		if ( mAnimationInfo != null )
		{
			int count = mIntegralSteps.size();
			if ( count > 0)
			{
				if( bSnap  )
				{			
					// Snapping uses the first step whose progress reaches the current time. The
					// last step pins the bar to its end, any other step jumps to that step's mark,
					// and a time of 0 leaves the bar at 0.
					int i = getLogicalStepIndex(progress);				
					if ( i == (count - 1) )
					{
						p = PlayControlBar.PlayBarMax;
					}
					else if ( progress > 0.0f )
					{
						p = mIntegralSteps.get(i);
					}
				}
				else
				{
					// Linear mode scales time by the total length, the same way refreshData scales
					// its marks.
					float max = mAnimationInfo.get(mAnimationInfo.size() - 1).Progress;
					p = (int)(PlayControlBar.PlayBarMax * progress / max);
				}
			}
		}
		
		if( p > PlayControlBar.PlayBarMax )
			p = PlayControlBar.PlayBarMax;
		mPlayControl.setAnimationProgress(p);
		
		mMissionTitle.updateCurrentStep(progress);
	}

	public void onPause() 
	{
		mModelView.onPause();
	}
	
	public void onResume()  
	{
		mModelView.onResume();
	}
	
	public float getDurationForStep(int step)
	{
		float result = 0.0f;
		if ( mIntegralSteps != null )
		{
			float max = mAnimationInfo.get(mAnimationInfo.size() - 1).Progress;
			// This reverses refreshData's scaling and turns a bar position back into animation
			// time.
			result = step*max/PlayControlBar.PlayBarMax;
		}
		return result;
	}
	
	private boolean isALogicalStep(int physicalStepIndex)
	{
		return true;
	}


	public float getDurationForLogicalStep(int logicStepIndex)
	{		
		if ( mAnimationInfo != null )
		{
			int currentLogicIndex = -1;
			for(int index = 0; index < mAnimationInfo.size(); index++)
			{
				if(isALogicalStep(index))
				{
					currentLogicIndex++;
					FyscAnimationInfo.TextInfo textInfo = mAnimationInfo.get(index);				
					if( logicStepIndex == currentLogicIndex )
					{
						return textInfo.Progress;
					}
				}
			}
		}
		
		return  0.0f;
	}

	
	/**
	 * Returns the logical index of the first step whose progress is at or after duration. A
	 * duration past the last step returns the last index.
	 */
	public int getLogicalStepIndex(float duration)
	{
		if ( mAnimationInfo != null )
		{
			int currentLogicIndex = -1;
			for(int index = 0; index < mAnimationInfo.size(); index++)
			{
				if(isALogicalStep(index))
				{
					currentLogicIndex++;
					FyscAnimationInfo.TextInfo textInfo = mAnimationInfo.get(index);

					if( textInfo.Progress >= duration )
					{
						return currentLogicIndex;
					}
				}
			}
			return Math.max(currentLogicIndex, 0);
		}
		
		return 0;
	}
	
	public float getNextFrame(){
		
		float result = 0.0f;
		
		int currstep = mPlayControl.getAnimationProgress(); 
		// At the final mark, the next frame is simply the end time.
		if ( mIntegralSteps != null && currstep == mIntegralSteps.get( (mIntegralSteps.size() - 1) ) )
			return  mAnimationInfo.get(mAnimationInfo.size() - 1).Progress;

		if ( mIntegralSteps != null )
		{
			int count = mIntegralSteps.size();
			if ( count > 0)
			{
				int i;
				// Finds the first mark strictly after the current bar position, and returns that
				// step's progress time. If no mark is found, i equals count, which matches no
				// entry, so the result is 0.
				for ( i = 0; i < count; ++i )
				{
					if ( mIntegralSteps.get(i) > currstep )
					{
						break;
					}
				}
				result = getDurationForLogicalStep(i);
			}
		}
		
		return result;
	}
	
	public float getPrevFrame(){
		float result = 0.0f;
		
		int currstep = mPlayControl.getAnimationProgress(); 
		if ( currstep == 0)
			return  result;

		if ( mIntegralSteps != null )
		{
			int count = mIntegralSteps.size();
			if ( count > 0)
			{
				int i;
				// Scans back for the last mark below the current position, and stops at index 1.
				// For example, with marks [200, 500, 1000] and the bar at 500, the scan ends at i
				// = 0, and step 0's time is returned.
				for ( i = count-1; i > 0; --i )
				{
					if ( mIntegralSteps.get(i) < currstep )
					{
						break;
					}
				}
				// Sitting on or before the first mark, stepping back goes to the very start.
				if ( i == 0 && currstep <= mIntegralSteps.get(0) ) {
					result = 0.0f;
				} else {
					result = getDurationForLogicalStep(i);
				}
				
			}
		}
		
		return result;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mLayoutControl != null) {
			mLayoutControl.layout(r - l, b - t);
		}
	}
	
	public GLModelView getGLModelView() {
		return mModelView;
	}
	
	public void resetAnimationIfEnded() {
		mPlayControl.resetAnimationIfEnded();
	}
	
	public void showPlaySpeedSelector(ToolBarItem playBtn)
	{
		if( !Util.dismisPopupWindow() )
		{
			ContentFragment contentFragment = ContentFragment.Singleton();		
			if ( contentFragment.isPlaying() )
			{
				contentFragment.pauseAnimation();
			}
			
			Util.showAsPopupWindow(this, mPlaySpeedSelector);
			mPlaySpeedSelector.refreshUI(playBtn);
		}
	}
	
	public ToolBar getToolbar()
	{
		return mToolBar;
	}
	
	public MissionTitle getMissionTitle()
	{
		return mMissionTitle;
	}
	
	public void showMissionCompletedBar() {
		// The parent check avoids adding the banner twice, because addView rejects a child that
		// already has a parent.
		if ( mMissionCompleted.getParent() == null ) {
			addView(mMissionCompleted);	
			refreshMissionComplete();
		}
	}
	
	public void hideMissionCompletedBar() {
		removeView(mMissionCompleted);
	}	

	public void refreshSprites()
	{		
		refreshMissionComplete();	
		if ( mPlaySpeedSelector.getParent() != null )
		{
			mPlaySpeedSelector.refreshUI(null);	
		}
	}
	
	private void refreshMissionComplete() {
		if ( mMissionCompleted.getParent() != null ) {
			if ( Util.isLandscape() ) {
				// The cast requires this view to be created with a FyscBrowser context.
				boolean isShowingFysPanel = ((FyscBrowser) getContext()).isBrowserPanelAvailable();
				if ( isShowingFysPanel ) 
					mMissionCompleted.setImageResource(R.drawable.mission_completed_horiz_with_mission_panel);
				else
					mMissionCompleted.setImageResource(R.drawable.mission_completed_horiz);
			} else {
				mMissionCompleted.setImageResource(R.drawable.mission_completed_vert);
			}
		}	
	}
}
