/*
 * Fragment that inflates the home layout and, in portrait, gives its title the portrait top-bar
 * background.
 */
package com.evrinex.Fysc.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrinex.Fysc.Util;
import com.evrinex.Fysc.fyscbrowser.FyscBrowserPanel;
import com.alnolin.mindstorms.dddbuilder.R;

public class HomeFragment extends Fragment {
	private FrameLayout home = null;
	private FyscBrowserPanel mBrowser = null;
    public HomeFragment()
    {
    	
    }
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
           Bundle savedInstanceState) {
	   // Inflated without attaching to the container, because the fragment's returned view is
	   // added for it.
	   home= (FrameLayout) inflater.inflate(R.layout.home, container, false);
       if(!Util.isLandscape())
    	   home.findViewById(R.id.titleOfHome).setBackgroundResource(R.drawable.top_bar_portrait);
	   return home;
	   
   }
   /**
    * Only defers to the superclass. The layout is not inflated again, so the title background
    * chosen at creation stays after rotation.
    */
   @Override
   public void onConfigurationChanged (Configuration newConfig)
   {
       super.onConfigurationChanged (newConfig);
   }
}
