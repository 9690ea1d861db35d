/*
 * Positions the children of a Content view by hand, using fixed density-scaled offsets. layout
 * runs its steps in a fixed order. First the model view fills the whole area, then the toolbar
 * takes the top strip at the TopBarHeight dimension. The mission title sits 15 units below the
 * toolbar and 15 in from the left, and the play bar takes the bottom 80dp. The speed selector and
 * the mission-completed banner are placed only while they are attached. The banner is laid out
 * last, above the play bar.
 */
package com.evrinex.Fysc.contenview;

import android.view.View;

import com.evrinex.Fysc.utilities.DensityAdaptor;
import com.alnolin.mindstorms.dddbuilder.R;

public class ContentLayout {
	
	private Content mContent = null;
	private int mHeightOfToolBar = 0;
	
	public ContentLayout(Content content) {
		setContent(content);
		// The toolbar height is read once, so a later change to the dimension only takes effect in
		// a new ContentLayout.
		mHeightOfToolBar = mContent.getResources().getDimensionPixelSize(R.dimen.TopBarHeight);
	}
	
	public void layout(int width, int height) {
		layoutModelView(width, height);
		layoutToolBar(width, height);
		layoutMissionTitle(width, height);
		layoutPlayControl(width, height);
		layoutMissionCompleted(width, height);	
	}
	
	private void layoutMissionTitle(int w, int h) {
		 mContent.mToolBar.measure(w, h);
		 mContent.mMissionTitle.measure(w, h);
		 // The offset uses the toolbar's measured height rather than mHeightOfToolBar. That is why
		 // the toolbar is measured first.
		 int y = mContent.mToolBar.getMeasuredHeight() + DensityAdaptor.getDensityIndependentValue(15);
		 int x = DensityAdaptor.getDensityIndependentValue(15);
		 mContent.mMissionTitle.layout(x, y, x + mContent.mMissionTitle.getMeasuredWidth(), y + mContent.mMissionTitle.getMeasuredHeight());
	}	
	
	private void layoutMissionCompleted(int w, int h) {
		if ( mContent.mMissionCompleted.getParent() != null ) {
			mContent.mMissionCompleted.measure(w, h);
			int height = mContent.mMissionCompleted.getMeasuredHeight();
			int bottonMargin = (int) DensityAdaptor.pxFromDp(130);
			// The banner spans the full width, with its bottom edge 130dp above the view bottom.
			mContent.mMissionCompleted.layout(0, h - bottonMargin - height, w,  h - bottonMargin);
		}		
	}	

	private void layoutToolBar(int w, int h) {
		 mContent.mToolBar.measure(w, h);
		 mContent.mToolBar.layout(0, 0, w, mHeightOfToolBar);
	}
	
	private void layoutPlayControl(int w, int h) {
		mContent.mPlayControl.measure(w, h);
		int height = (int)DensityAdaptor.pxFromDp(80);		
		mContent.mPlayControl.layout(0, h - height, w, h);

			// The selector is positioned only while it is attached and visible. It sits 25 units
			// in from the left, with its bottom 10 units above the play bar.
			if( mContent.mPlaySpeedSelector.getParent() != null && mContent.mPlaySpeedSelector.getVisibility() == View.VISIBLE )
			{
				mContent.mPlaySpeedSelector.measure(w, h);
				int margin = DensityAdaptor.getDensityIndependentValue(25);
				int l = margin;
				int r = l + mContent.mPlaySpeedSelector.getMeasuredWidth();
				int b = h - height - DensityAdaptor.getDensityIndependentValue(10);
				int t = b - mContent.mPlaySpeedSelector.getMeasuredHeight();
				
				mContent.mPlaySpeedSelector.layout(l , t, r, b);
			}

	}
	
	private void layoutModelView(int w, int h) {
		 mContent.mPlayControl.measure(w, h);
		 mContent.mToolBar.measure(w, h);
		 
		 int hTool = 0;
		 int hPlay = 0;
		 // Both offsets are zero, so the model view covers the whole area under the overlays.
		 mContent.mModelView.layout(0, hTool, w, h - hPlay);
	}
	
	public void setContent(Content mContent) {
		this.mContent = mContent;
	}

	public Content getContent() {
		return mContent;
	}
}
