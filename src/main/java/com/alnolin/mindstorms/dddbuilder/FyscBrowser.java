/*
 * Runs the main screen, which holds a browser panel fragment beside or over a home area that later
 * hosts a content fragment showing a 3D model. onCreate makes the window fullscreen, sets up the
 * helper utilities, creates the models directory and binds the toolbar buttons. The browser
 * fragment is created lazily by getBrowserPanel. Opening a .fysc file loads its companion map XML
 * and then either reuses the content fragment or creates it. Whether the panel is visible drives
 * the top-bar background and the widths in layoutViews. Before most UI actions the code pauses any
 * running animation and closes an open popup. The static group-path helpers rely on FilesDir,
 * which is set only in onCreate.
 */
package com.alnolin.mindstorms.dddbuilder;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.evrinex.Fysc.Firefly;
import com.evrinex.Fysc.Util;
import com.evrinex.Fysc.commandbase.CommandViewManager;
import com.evrinex.Fysc.contenview.GLModelView;
import com.evrinex.Fysc.contenview.ToolBarItem;
import com.evrinex.Fysc.fragment.BrowserFragment;
import com.evrinex.Fysc.fragment.ContentFragment;
import com.evrinex.Fysc.utilities.DensityAdaptor;
import com.evrinex.Fysc.utilities.FileUtil;
import com.evrinex.Fysc.utilities.MapLoader;
import com.flurry.android.FlurryAgent;

import java.io.File;

public class FyscBrowser extends FragmentActivity {

    /**
     * Root view of the browser fragment. It is null until getBrowserPanel runs, and its visibility
     * is what isBrowserPanelAvailable reports.
     */
    private View mBrowserPanel = null;
    private FrameLayout mMainView = null;
    /**
     * Stays null until the first model is opened on a tablet; several methods treat null as "home
     * screen still showing".
     */
    private ContentFragment mContentFragment = null;
    private ViewGroup mRootView = null;
    private ImageButton mInfoToggler = null;
    /**
     * Popup created anew by each showInfoLinks call; the link handlers below dismiss it and so
     * require it to be set.
     */
    private PopupWindow infoLinks = null;
    private ToolBarItem mResetCamera = null;
    private ImageButton mShowMapData = null;
    /**
     * Holds the map data of the open model, loaded in openFileByFysc and queried by progress in
     * showMapData.
     */
    private MapLoader mMapLoader = new MapLoader();

    /**
     * Static and set on every onCreate, so getGroupsPath and getGroupPath return null before an
     * instance has been created.
     */
    private static String FilesDir;
    public static final String DefaultGroup = "default";

    /** Called when the activity is first created. */
    @Override   
    public void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
        // Remove the title and make it fullscreen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature request and the fullscreen flag come before setContentView, because
        // Android only accepts window features requested before content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Calculate density adaptor.
        DensityAdaptor.init(this);
        Util.init(this);

        // Example: a files dir of "/data/data/app/files" gives "/data/data/app/files/models".
        // mkdir creates only this last level, which is enough because the files dir itself exists.
        FilesDir = getFilesDir().getAbsolutePath() + "/models";
        File f = new File(FilesDir);
        if (!f.exists()) {
            f.mkdir();
        }
        // Set layout.
        setContentView(R.layout.main);
        mRootView = (ViewGroup)findViewById(R.id.main);
        
        mInfoToggler = (ImageButton) findViewById(R.id.info);
        mResetCamera = (ToolBarItem) findViewById(R.id.resetCamera);
        mShowMapData = (ImageButton) findViewById(R.id.showMapData);
        // Stretching the image and clearing the background make the button show just the part_inq
        // image at full size.
        mShowMapData.setScaleType(ImageView.ScaleType.FIT_XY);
        mShowMapData.setBackgroundDrawable(null);
        mShowMapData.setImageResource(R.drawable.part_inq);
    }

    public void onRestart() {
        super.onRestart();
    }
    
    public void onStart() {
        super.onStart();
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setReportLocation(false);
        // The Flurry session opened here is closed in onStop, so each start/stop pair brackets one
        // session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    public void onResume() {
        super.onResume();
        // Passing true makes layoutViews return at once in portrait, so on resume the browser
        // panel is created and laid out only in landscape.
        layoutViews(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen pauses any running model animation rather than letting it continue in
        // the background.
        pauseAnimationIfPlaying();
    }

    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The model view is shut down only if a content fragment and its view exist.
        GLModelView view = getModelView();
        if (view != null)
            view.shutDown();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The model view is disabled while backgrounds, top bar and layout change, and it is
        // re-enabled at the end of this method.
        GLModelView view = getModelView();
        if (view != null)
            view.setEnabled(false);
            
        super.onConfigurationChanged(newConfig);

        // The orientation-specific backgrounds apply only while no model has been opened;
        // hideBrowserPanel clears the background once it has.
        if (mContentFragment == null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mRootView.setBackgroundResource(R.drawable.background_horizontal);
            } else {
                mRootView.setBackgroundResource(R.drawable.background_vertical);
            }
        }
        Util.dismisPopupWindow();
        refreshTopbar();
        layoutViews(false);
        
        // The panel's title bar shows only in landscape; INVISIBLE keeps its space reserved in
        // portrait, unlike GONE.
        if (isBrowserPanelAvailable()) {               
            View title = mBrowserPanel.findViewById(R.id.LinearLayouttitlebar);
            if (Util.isLandscape()) 
                title.setVisibility(View.VISIBLE);
            else 
                title.setVisibility(View.INVISIBLE);
        }
        if (view != null)
            view.setEnabled(true);
    }
    
    /**
     * Walks the view tree recursively and logs only ViewGroups, using error level for those that
     * have a background and info level otherwise; leaf views are visited but not logged.
     */
    private void debugViewHierarchy(View view) {
        String idName = view.getId() == View.NO_ID ? "" : getResources().getResourceEntryName(view.getId());
        String debugString = view.getClass().getName() + "  " + idName;
        if (view instanceof ViewGroup) {
            if (view.getBackground() != null) {
                debugString += " has background!!!";
                Log.e("DebugView", debugString);
            } else {
                Log.i("DebugView", debugString);
            }
            ViewGroup vGroup = (ViewGroup)view;
            int childCount = vGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View v = vGroup.getChildAt(i);
                debugViewHierarchy(v);
            }       
        }
    }
    
    /**
     * Sizes the browser panel and the home view for the current orientation and creates the panel
     * on first use through getBrowserPanel. In landscape the panel is a fixed-width column on the
     * left and the home view fills the rest; in portrait the panel overlays the full-width home
     * view.
     */
    private void layoutViews(boolean isInTheInitialize) {
        // No layout is needed in portrait during initialization.
        if (isInTheInitialize && !Util.isLandscape())
            return;
            
        View lstBrowser = getBrowserPanel();
        if (lstBrowser == null)
            return;
                
        Resources r = getResources();
        int screenWidth = r.getDisplayMetrics().widthPixels;
        int screenHeight = r.getDisplayMetrics().heightPixels;        
        int margin = 0;
        View v = mRootView.findViewById(R.id.home);

        if (isBrowserPanelAvailable()) {
            int width = r.getDimensionPixelSize(R.dimen.WidthOfMissionPanel);
            if (Util.isLandscape()) {
                lstBrowser.setLayoutParams(new FrameLayout.LayoutParams(width, screenHeight, Gravity.LEFT));
                margin = 0;
                lstBrowser.setPadding(0, 0, 0, 0);
                // Example: a 1280-pixel-wide screen with a 320-pixel panel gives the home view 960
                // pixels on the right; margin is always 0 here.
                v.setLayoutParams(new FrameLayout.LayoutParams(screenWidth - width - margin, 
                    FrameLayout.LayoutParams.FILL_PARENT, 
                    Gravity.RIGHT));
            } else {
                // Example: an 800-pixel screen height gives a panel 600 pixels tall; bringToFront
                // keeps this overlay above the home view.
                lstBrowser.setLayoutParams(new FrameLayout.LayoutParams(width, screenHeight * 3 / 4, Gravity.LEFT));
                margin = 0;
                lstBrowser.setPadding(0, 0, 0, 0);
                lstBrowser.bringToFront();
                v.setLayoutParams(new FrameLayout.LayoutParams(screenWidth - margin, 
                    FrameLayout.LayoutParams.FILL_PARENT, 
                    Gravity.RIGHT));
            }            
        } else {
            margin = 0;
            // With the panel hidden or absent, the home view takes the full screen width.
            v.setLayoutParams(new FrameLayout.LayoutParams(screenWidth - margin, 
                FrameLayout.LayoutParams.FILL_PARENT, 
                Gravity.RIGHT));
        }
        // Keeps the browser toggle button above the panel after the panel may have been brought to
        // the front.
        findViewById(R.id.browserToggleOnHomePanel).bringToFront();
        mRootView.requestLayout();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by the first of these that applies: the Util popup, the info links
        // popup, then the content fragment's own back handling; only when none applies does the
        // default handling run.
        boolean handled = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (!Util.dismisPopupWindow()) {
                if((infoLinks != null) && (infoLinks.isShowing())){
                    infoLinks.dismiss();
                } else if (mContentFragment != null && mContentFragment.onBackKey()) {
                    handled = true;
                } else {
                    handled = super.onKeyDown(keyCode, event);
                }
            } else {
                handled = true; 
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    // Refresh the top bar.
    private void refreshTopbar() {
    // get the top bar.
    View topBar;
    // With a model open the top bar belongs to the content fragment; otherwise it is the home
    // title view.
    if (mContentFragment != null) {
      topBar = mContentFragment.getToolbar();
    } else {
      topBar = findViewById(R.id.titleOfHome);
    }
    // Set properly background of top bar.
    if (topBar != null) {
      if (Util.isLandscape()) {
        if (isBrowserPanelAvailable()) {
          topBar.setBackgroundResource(R.drawable.top_bar_landscape_with_browser);
        } else {
          topBar.setBackgroundResource(R.drawable.top_bar_landscape);
        }
      } else {
        topBar.setBackgroundResource(R.drawable.top_bar_portrait);
      }
    }  
  }

/**
 * Shows or hides the browser panel, pausing animation first; a tap while a popup is open only
 * closes the popup. Rendering is turned off around the change and back on after the top bar and
 * layout are refreshed.
 */
public void toggleBrowser(View v) {
    pauseAnimationIfPlaying();
    if (Util.dismisPopupWindow()) {
        return;
    }
        
    if (mBrowserPanel != null) {
        boolean displayBrowser = isBrowserPanelAvailable();
        if(mContentFragment != null){
            mContentFragment.enableRender(false);
        }
        if (displayBrowser) {
            mBrowserPanel.setVisibility(View.GONE);
        } else {
            mBrowserPanel.setVisibility(View.VISIBLE);
            View title = mBrowserPanel.findViewById(R.id.LinearLayouttitlebar);
            if (Util.isLandscape()) {
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.INVISIBLE);
            }
        }
    } else {
        // On the first toggle the panel does not exist yet; getBrowserPanel creates it, and only
        // its title visibility is set here before layout.
        View lstBrowser = getBrowserPanel();
        View title = lstBrowser.findViewById(R.id.LinearLayouttitlebar);
                    if (Util.isLandscape()) {
                        title.setVisibility(View.VISIBLE);
                    } else {
                        title.setVisibility(View.INVISIBLE);
                    }        
    }

    // Adjust panel
    refreshTopbar();
    layoutViews(false);

    if(mContentFragment != null){
        mContentFragment.getMainContent().refreshSprites();
        mContentFragment.enableRender(true);
    }
}

/**
 * Hides the panel to give the model the screen and shows the reset-camera and map buttons.
 * mBrowserPanel must already exist, and the model view is disabled for the duration.
 */
public void hideBrowserPanel() {
        GLModelView view = getModelView();
        if (view != null)
            view.setEnabled(false);

        mBrowserPanel.setVisibility(View.GONE);
        // Adjust panel
        refreshTopbar();
        layoutViews(false);
        
        // Show reset camera and map data buttons.
        CommandViewManager cmdViewManager = CommandViewManager.getCommandViewManager();
        // Ties the reset button to the "ResetCamera" command view so that tapping it runs that
        // command.
        mResetCamera.associateCmdView(cmdViewManager.getCommandView("ResetCamera"));
        mResetCamera.setVisibility(View.VISIBLE);

        mShowMapData.setVisibility(View.VISIBLE);
        // Refresh sprite.
       if(mContentFragment != null){
            mContentFragment.getMainContent().refreshSprites();
        }

       if (mRootView.findViewById(R.id.titleOfHome) != null) {
           // Detaches the parent of the home title. Afterwards findViewById returns null, so the
           // check keeps later calls from detaching again.
           Util.detachView((View) (mRootView.findViewById(R.id.titleOfHome).getParent()));
       }

          // Clears the root background so it no longer shows once a model is on screen.
          mRootView.setBackgroundDrawable(null);
          if (view != null)
              view.setEnabled(true);
    }
    
    public void openFileByFysc(String fileName) {
    	if( fileName != null ){
    		// Example: "/x/models/default/car.fysc" logs the event "car" and, on a tablet, loads
    		// the map from "/x/models/default/car_map.xml". split treats the separator as a
    		// regular expression, and "/" matches literally.
    		String[] tokens = fileName.split(File.separator);
    		String tempStr = tokens[tokens.length-1].replace(".fysc", "");
    		FlurryAgent.logEvent(tempStr);
    		if (Util.isTablet()) {
    			 pauseAnimationIfPlaying();
    			// if the same model was clicked, hide the browser
    			if (fileName.equals(Util.getActiveModel())) {
    				hideBrowserPanel();
    				return;
    			}
    		    // Remember the newly opened model.
    		    Util.setActiveModel(fileName);

                String mapFileName = fileName.replace(".fysc", "_map.xml");
                mMapLoader.loadData(mapFileName);
                if(mContentFragment != null) {
                    mContentFragment.openFyscFile(fileName);
                } else {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    
                    mContentFragment = new ContentFragment();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    Bundle args = new Bundle();
                    // The content fragment reads the file name to open from this argument key.
                    args.putString(ContentFragment.intent_filename_serverdownload, fileName);
                    mContentFragment.setArguments(args);
                
                    // Replace the fragment.
                    ft.replace(R.id.home, mContentFragment, ContentFragment.tag);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                    }
                } 
    		else {
    			Intent intent = new Intent(this, ContentFragment.class);
    			intent.putExtra(ContentFragment.intent_filename_serverdownload, fileName);
    			// Off tablets the file name travels as an intent extra with the same key, and the
    			// activity starts with INVOKE_FYSCACTIVITY_REQUEST_CODE.
    			startActivityForResult(intent, INVOKE_FYSCACTIVITY_REQUEST_CODE);
    		}       
            // Screen orientation is locked after any non-null file is opened, on both the tablet
            // and the non-tablet path.
            Util.disableScreenOrientation();
        }  
    }

    /**
     * Returns the browser fragment's root view, creating the fragment on first use. After the
     * activity is recreated, the fragment is found again by its tag instead of being added twice.
     */
    private View getBrowserPanel() {
        if (mBrowserPanel == null) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
          /** At first fragment doesn't exist. At recovery, I get it from fragmentManager. */
          BrowserFragment browserFragment = (BrowserFragment)fragmentManager.findFragmentByTag(getString(R.string.tag_browser));
          if (browserFragment == null) {
            browserFragment = new BrowserFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            /** Add the browser fragment. */
            ft.add(R.id.main, browserFragment, getString(R.string.tag_browser));
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
            // Runs the add at once so that the fragment's view has been created before getView is
            // read below.
            fragmentManager.executePendingTransactions();
          }
          mBrowserPanel = browserFragment.getView();
        }
        return mBrowserPanel;
    }
    
    /**
     * True only when the panel has been created and is currently VISIBLE.
     */
    public boolean isBrowserPanelAvailable() {
        return (mBrowserPanel != null) && (mBrowserPanel.getVisibility() == View.VISIBLE);
    }

  public static String getGroupsPath() {
    return FilesDir;
  }
  
  public static String getGroupPath() {
    return getGroupPath(DefaultGroup);
  }
  
  /**
   * Example: groupId "default" gives FilesDir + "/default". mkdirs creates any missing parents,
   * and an existing directory is left as is.
   */
  public static String getGroupPath(String groupId) {
    String groupPath = FilesDir + "/" + groupId;
    File group = new File(groupPath);
    if (!group.exists()) {
      group.mkdirs();
    }
    return groupPath;
  }

    
    /**
     * Shows the info links popup at the top right, offset by density-independent values. The popup
     * is focusable and closes on an outside touch, and the toggle icon shows infoup while the
     * popup is open and infodown after it closes.
     */
    public void showInfoLinks(View v) {
      pauseAnimationIfPlaying();
        
      if (Util.dismisPopupWindow()) {
        return;
      }
        
      ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_info_links, null);
      infoLinks = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        
      Drawable dw = getResources().getDrawable(R.drawable.transparent);
      infoLinks.setBackgroundDrawable(dw);
      infoLinks.setOutsideTouchable(true);
      infoLinks.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, DensityAdaptor.getDensityIndependentValue(15), DensityAdaptor.getDensityIndependentValue(80));
      infoLinks.setOnDismissListener(new PopupWindow.OnDismissListener() {
      public void onDismiss() {
        mInfoToggler.setImageResource(R.drawable.infodown);
      }
      }
      );
      mInfoToggler.setImageResource(R.drawable.infoup);
    }
    
    
  private void pauseAnimationIfPlaying(){
      GLModelView view = getModelView();
   // Check if any animation is playing, pause it
        if (view != null && mContentFragment.isPlaying()) {
            mContentFragment.pauseAnimation();
        }
  }
  
    // Track the info links.
    public void showIntroVideo(View v) {
        // Closes the popup that holds the link before starting the activity named from the package
        // name.
        infoLinks.dismiss();
        Intent intent = new Intent();
        String pkgName = Util.getPackageName();
        intent.setClassName(pkgName, pkgName + ".IntroVideo");
        startActivity(intent);
    }

    public void showQuickGuide(View v) {
        infoLinks.dismiss();
        // An untagged view opens the built-in quick guide with separate landscape and portrait
        // image sequences; a tagged view has its tag treated as a URI and opened with ACTION_VIEW.
        if (v.getTag() == null) {
            Intent intent = new Intent();
            String pkgName = Util.getPackageName();
            intent.setClassName(pkgName, pkgName + ".QuickGuide");
        
            // for landscape, protrait.
            intent.putExtra(QuickGuide.ImagesForLandscape,new int[]{ 
                R.drawable.quick_guide_l1,
                R.drawable.quick_guide_l2,
                R.drawable.quick_guide_l3,
                R.drawable.quick_guide_l4,
                R.drawable.quick_guide_l5,
                R.drawable.quick_guide_l6,
                R.drawable.quick_guide_l7,
                R.drawable.quick_guide_l8,
                });
            intent.putExtra(QuickGuide.ImageForPortrait,new int[]{
                R.drawable.quick_guide_p1,
                R.drawable.quick_guide_p2,
                R.drawable.quick_guide_p3,
                R.drawable.quick_guide_p4,
                R.drawable.quick_guide_p5,
                R.drawable.quick_guide_p6,
                R.drawable.quick_guide_p7,
                R.drawable.quick_guide_p8,
                });
                
            startActivity(intent);
      }
      else {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse((String)v.getTag()));
        startActivity(intent);
      }
    }
    
    /**
     * Reuses the QuickGuide activity, passing a different set of eleven landscape and eleven
     * portrait images.
     */
    public void onAbout(View v){
      infoLinks.dismiss();
      Intent intent = new Intent();
        String pkgName = Util.getPackageName();
        intent.setClassName(pkgName, pkgName + ".QuickGuide");
    
        // for landscape, protrait.
        intent.putExtra(QuickGuide.ImagesForLandscape,new int[]{ 
            R.drawable.al1,
            R.drawable.al2,
            R.drawable.al3,
            R.drawable.al4,
            R.drawable.al5,
            R.drawable.al6,
            R.drawable.al7,
            R.drawable.al8,
            R.drawable.al9,
            R.drawable.al10,
            R.drawable.al11,
            });
        intent.putExtra(QuickGuide.ImageForPortrait,new int[]{ 
            R.drawable.ap1,
            R.drawable.ap2,
            R.drawable.ap3,
            R.drawable.ap4,
            R.drawable.ap5,
            R.drawable.ap6,
            R.drawable.ap7,
            R.drawable.ap8,
            R.drawable.ap9,
            R.drawable.ap10,
            R.drawable.ap11,
            });
            
        startActivity(intent);
    }
    
    /**
     * Hides the reset-camera and map buttons; playProgressed shows them again.
     */
    public void playEnded(){
        mResetCamera.setVisibility(View.GONE);
        mShowMapData.setVisibility(View.GONE);
    }
    
    public void playProgressed() {
        mResetCamera.setVisibility(View.VISIBLE);
        mShowMapData.setVisibility(View.VISIBLE);    
    }
    
    public void showMapData(View v) {
        pauseAnimationIfPlaying();
        if (Util.dismisPopupWindow()) {
            return;
        }
        
        ImageView imageView = (ImageView)mRootView.findViewById(R.id.mapImage);
        String imageUrl = mMapLoader.getMapImage(Firefly.getProgress());
        if (imageUrl != null) {
            imageView.setImageDrawable(FileUtil.loadImageFromUrl("file://" + imageUrl));
        } else {
            imageView.setImageDrawable(null);
        }
        
        // The map viewer is shown as a popup, so the next UI action or a Back press closes it
        // through Util.dismisPopupWindow.
        Util.showAsPopupWindow(mRootView.findViewById(R.id.mapViewer));
    }
    public static final String key_preference_install = "installed";
    public static final int INVOKE_FYSCACTIVITY_REQUEST_CODE = 1;

    /**
     * Returns null when no content fragment exists or when the fragment has no model view yet.
     */
    public GLModelView getModelView() {
        return mContentFragment != null && (mContentFragment.getModelView() != null) ? mContentFragment.getModelView() : null;
    }
}
