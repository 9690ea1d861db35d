/*
 * Fragment that hosts the 3D content view and forwards UI actions to the Firefly engine: file
 * loading, touches, playback and frame stepping. Every Firefly call except loadlib is wrapped in a
 * Runnable and queued with scheduleOnRenderThread. Results that must change views come back as
 * messages to mHandler. A static singleton is set in onCreate and onResume and cleared in onStop,
 * and the handler ignores messages while it is null. The stepping state (mIsStepping, mTargetTime,
 * mActiveCmd) is shared by setProgress, isPlaying, onAnimationProgress and updateActiveCommand.
 */
package com.evrinex.Fysc.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrinex.Fysc.CommandRegistry;
import com.evrinex.Fysc.Firefly;
import com.evrinex.Fysc.Util;
import com.evrinex.Fysc.commandbase.AssistTool;
import com.evrinex.Fysc.commandbase.Command;
import com.evrinex.Fysc.commandbase.CommandManager;
import com.evrinex.Fysc.commandbase.CommandView;
import com.evrinex.Fysc.commandbase.CommandViewManager;
import com.evrinex.Fysc.contenview.AndroidTextBox;
import com.evrinex.Fysc.contenview.Content;
import com.evrinex.Fysc.contenview.GLModelView;
import com.evrinex.Fysc.contenview.ToolBar;
import com.evrinex.Fysc.utilities.DensityAdaptor;
import com.alnolin.mindstorms.dddbuilder.FyscBrowser;
import com.alnolin.mindstorms.dddbuilder.R;

import java.io.File;
import java.util.LinkedList;

public class ContentFragment extends Fragment{

    /**
     * Codes for mHandler messages. This class posts FYSC_FILE_LOAD_COMPLETE, FYSC_TOUCH_MODEL and
     * FYSC_STEPPING_ENDED; FIREFLY_INITIALIZED comes from whoever holds getHandler().
     */
    public static final int FIREFLY_INITIALIZED       = 1;
    public static final int FYSC_FILE_LOAD_COMPLETE   = 2;
    public static final int FYSC_TOUCH_MODEL          = 3;
    public static final int FYSC_STEPPING_ENDED       = 4;
    /**
     * Argument key whose value names the model file to open when FIREFLY_INITIALIZED arrives.
     */
    public static final String intent_filename_serverdownload = "com.evrinex.Fysc.fyscbrowser.filename";
    public static final String tag="viewer";
    private static ContentFragment  mSingleton = null;

	
    private FrameLayout             mMainView = null;
    private Content            		mMainContent = null;
    private AndroidTextBox          mTextBox = null;
    private ProgressDialog          mProgressDialog = null;
    private String                  mFileName = null;
    /**
     * True between beginFileLoad and endFileLoad, so onPause can close a load that is still open.
     */
    private boolean                 mBeginLoading = false;
    private boolean					mIsStepping=false;
    /**
     * Time the current frame step aims at; -1 until the first step.
     */
    private float					mTargetTime=-1;
    /**
     * Command whose views the next updateActiveCommand deactivates; null once they have been
     * deactivated.
     */
    private String					mActiveCmd="";	

    private long                    mLastTickTime;

    public static ContentFragment Singleton ()
    {
        return mSingleton;
    }

   
    public Handler getHandler()
    {
    	return mHandler;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mSingleton = this;
        mProgressDialog = new ProgressDialog (getActivity());
        // The dialog cannot be cancelled and onBackKey consumes Back while it shows, so within
        // this class only endFileLoad closes it.
        mProgressDialog.setCancelable (false);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        initialise ();

        Firefly.loadlib();

        return mMainView;
    }

    
    @Override
    public void onResume ()
    {
        super.onResume();
        mSingleton = this;
        mMainContent.onResume ();
        mBeginLoading = false;
        
        // RotateModelTool becomes the active tool on every resume.
        invokeDefaultTool();
        Bundle args=getArguments();
        if(args!=null)
        {
        	// The file name is only stored here. It is opened when a FIREFLY_INITIALIZED message
        	// reaches mHandler.
        	mFileName=args.getString(intent_filename_serverdownload);
        	Util.setActiveModel(mFileName);
        }
    }


    @Override
    public void onPause ()
    {
        super.onPause();

        mMainContent.onPause ();
        // A load still pending at pause is ended so the progress dialog does not stay up.
        if(mBeginLoading)
        	endFileLoad();
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Clearing the singleton makes mHandler and beginFileLoad skip their work until the next
        // onResume.
        mSingleton = null;
    }
    
  
    @Override
    public void onDestroy() {
        super.onDestroy();
        
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged (newConfig);
        // Hides the text box and refreshes the sprites before the layout is requested again.
        showTextBox (false, 0, 0);
        mMainContent.refreshSprites ();
        mMainView.requestLayout();
    }

    public void openFyscFile (String fileName)
    {
        Util.dismisPopupWindow ();

        final File file = new File (fileName);

        // A missing path or a directory starts no load. The mission-completed bar is hidden either
        // way.
        if (file.isFile())
        {
            beginFileLoad ();
            scheduleOnRenderThread(new Runnable(){

                @Override
                public void run()
                {
                   Firefly.loadContent (file.getAbsolutePath());
                   // Posted only after loadContent returns on the render queue, so endFileLoad
                   // runs through mHandler once the content is in place.
                   mHandler.sendEmptyMessage(FYSC_FILE_LOAD_COMPLETE);
                }});
        }
        
        mMainContent.hideMissionCompletedBar ();
    }
    

    private void initialise ()
    {
        Activity activity = getActivity();

        DensityAdaptor.init(activity);
        registerCmds ();

        mMainView = new FrameLayout (activity);
        
        mMainContent = new Content (mMainView.getContext());
        mMainView.addView(mMainContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMainContent.useOpenGLES20 (detectOpenGLES20 ());

        mTextBox = new AndroidTextBox (mMainView.getContext ());
    }

    private void registerCmds ()
    {
        CommandRegistry.registerCommands(getActivity());
        CommandRegistry.registerCommandViews ();
    }

    private void invokeDefaultTool()
    {
        CommandManager cm = CommandManager.getCommandManager ();

        cm.invokeCmd ("RotateModelTool", null);
    }

    private boolean detectOpenGLES20 ()
    {
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);  
        ConfigurationInfo info = am.getDeviceConfigurationInfo ();  

        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is 2.0, and
        // later versions such as 0x30000 also pass.
        return ((info.reqGlEsVersion >= 0x20000));
    }

    private void beginFileLoad()
    {
        // Skipped while the fragment is stopped; mBeginLoading then stays false and no dialog
        // appears.
        if(Singleton() != null)
        {
        	mBeginLoading = true;
	        mProgressDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
	        mProgressDialog.setMessage(getActivity().getResources().getText(R.string.text_loading_content));
	        mProgressDialog.setIcon (null);
	        mProgressDialog.show();
	
	        mMainContent.getMissionTitle ().clearData ();
        }
    }

    private void endFileLoad()
    {
        // The dialog is dismissed before the finishing check, so it closes even when the activity
        // is going away. The steps after that need a host activity that is a FyscBrowser.
        mProgressDialog.dismiss();
        Activity activity=getActivity();
        if(activity.isFinishing())
        	return;
        
        mMainContent.refreshData ();

        mBeginLoading = false;

        FyscBrowser browser = (FyscBrowser) getActivity();
        browser.hideBrowserPanel();

        Util.restoreScreenOrientation ();
    }

    
    public void scheduleOnRenderThread (Runnable evt)
    {
        mMainContent.getGLModelView().queueEvent(evt);
    }

    public void setProgressFromPlaybar(int time)
    {
    	 // Converts the play bar's step index to an animation time. Because reset is false, no
    	 // stepping starts and the mission title shows the step for that time.
    	 float tt=mMainContent.getDurationForStep (time); 
    	 setProgress(tt, false, false);
    }

    private boolean isFastTapping()
    {
        boolean res = false;

        long currentTick = System.currentTimeMillis();

        // On the first call mLastTickTime is 0, so the gap is large and the tap is not fast. Taps
        // at 1000 and 1300 ms give a gap of 300, which counts as fast.
        long ticks = currentTick - mLastTickTime;

        if (ticks < 500) res = true;
        
        mLastTickTime = currentTick;

        return res;
    }
    
    public void setNextFrame ()
    {
        boolean isFastTapping = isFastTapping ();
        float tt=mMainContent.getNextFrame();
        setProgress(tt, true, isFastTapping);
        // Set after setProgress, because the updateActiveCommand call inside it would otherwise
        // deactivate this command's views at once.
        mActiveCmd="PlayNextFrame";
    }

    public void setPreviousFrame ()
    {
        boolean isFastTapping = isFastTapping ();
        float tt=mMainContent.getPrevFrame();
        setProgress(tt, true, isFastTapping);
        mActiveCmd="PlayPrevFrame";
    }

    
    public void showInformation ()
    {
        pauseAnimation ();
        mMainContent.setVisibility(View.GONE);
    }

    public AndroidTextBox getTextBox ()
    {
        return mTextBox;
    }


    public Content getMainContent ()
    {
        return mMainContent;
    }

    public ToolBar getToolbar()
    {
    	return mMainContent == null ? null : mMainContent.getToolbar();
    }

    public void showTextBox (boolean val, int posX, int posY)
    {
        if (val)
        {
            pauseAnimation ();
            Util.showAsPopupWindow (mMainView, mTextBox);
            
            hideTextBox();

            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) mTextBox.getLayoutParams();
            
            // Places the box 15 dp from the right and 90 dp from the top, converted to pixels for
            // this screen.
            params.rightMargin = (int)DensityAdaptor.pxFromDp(15);
            params.topMargin = (int)DensityAdaptor.pxFromDp(90);
            mTextBox.setLayoutParams(params);
            mTextBox.invalidate();
        }
        else if (mTextBox.getVisibility() == View.VISIBLE)
        {
            // Runs only when the box is visible, so repeated hide requests do nothing.
            hideTextBox ();
            Util.dismisPopupWindow ();
        }
    }
    
    private void setProgress (final float t, final boolean reset, final boolean fast)
    {
    	scheduleOnRenderThread (new Runnable(){
            @Override
            public void run()
            {
                Firefly.setProgress(t, reset, fast);
            }});
        
        // Ends any previous step first; this also clears mIsStepping before a new step sets it
        // again.
        updateActiveCommand();
    	if(reset)
    	{
    		//enter stepping mode when stepping frame by frame
    		mIsStepping=true;
    		// onAnimationProgress ends stepping when the engine reports exactly this time.
    		mTargetTime=t;
    	}
    	// A step disables ResetCamera; a play-bar seek instead updates the step shown in the
    	// mission title.
    	if(reset)
    		notifyResetCamera(false);
    	else
    	{
    		 mMainContent.getMissionTitle ().refreshCurrentStep(t);
    	}
    }

    public void touchBegin(final int count, final float x0, final float y0, final float x1,
            final float y1)
    {
         Util.dismisPopupWindow();
         
         // While playing or stepping, a touch first tries the sprites; otherwise it goes straight
         // to the model.
         if (isPlaying())
             touchSprite (count, x0, y0, x1, y1);
         else
             touchModel (count, x0, y0, x1, y1);
    }
    
    public void touchSprite (final int count, final float x0, final float y0, final float x1,
            final float y1)
    {
    	scheduleOnRenderThread(new Runnable() {
            
            @Override
            public void run()
            {
                boolean touched = Firefly.tryTouchSprite(count, x0, y0, x1, y1);
                // A miss is posted back to mHandler, so touchModel, which pauses the animation and
                // changes view state, runs through the handler.
                if(!touched)
                {
                	Message msg=new Message();
                	msg.what=FYSC_TOUCH_MODEL;
                	TouchArgs ta=new TouchArgs(count,x0,y0,x1,y1);
                	msg.obj=ta;
                	ta.mCount=count;
                	ta.mx0=x0;
                	ta.my0=y0;
                	ta.mx1=x1;
                	ta.my1=y1;                	
                	
                	mHandler.sendMessage(msg);
                }             		
            }
        });
    }
    
    public void touchModel (final int count, final float x0, final float y0, final float x1,
            final float y1)
    {
    	pauseAnimation();
        scheduleOnRenderThread(new Runnable() {
            
            @Override
            public void run()
            {
                Firefly.touchBegin(count, x0, y0, x1, y1);                
            }
        });
    }

    public void touchMove (final int count, final float x0, final float y0, final float x1,
            final float y1)
    {
        // Dragging changes the camera, so ResetCamera becomes available.
        notifyResetCamera (true);

        scheduleOnRenderThread (new Runnable(){

            @Override
            public void run()
            {
                Firefly.touchMove(count, x0, y0, x1, y1);
            }});
    }

    public void touchEnd (final int count, final float x0, final float y0, final float x1,
            final float y1)
    {
        scheduleOnRenderThread(new Runnable() {

            @Override
            public void run()
            {
                Firefly.touchEnd(count, x0, y0, x1, y1);
            }
        });   
    }

    public void touchPause (final float x1, final float y1)
    {
        // Ignored while playing or stepping.
        if (!isPlaying ())
        {
            notifyResetCamera (true);

            scheduleOnRenderThread (new Runnable(){
                @Override
                public void run ()
                {
                    Firefly.touchPause(x1, y1);
                }});
        }
    }

    public void touchDouble (final float x1, final float y1)
    {
        pauseAnimation ();
        
        scheduleOnRenderThread(new Runnable() {

            @Override
            public void run()
            {
                Firefly.touchDouble(x1, y1);
            }
        });
    }

    private void hideTextBox ()
    {
        scheduleOnRenderThread(new Runnable() {
            @Override
            public void run()
            {
                Firefly.hideTextBox();
            }
        });
    }
    
    public void pauseFirefly ()
    {
        scheduleOnRenderThread(new Runnable() {
            @Override
            public void run()
            {
                Firefly.Pause();
            }
        });
    }

    public void playFirefly ()
    {
    	
    	updateActiveCommand();
    	
        mMainView.setKeepScreenOn(true);

        mMainContent.resetAnimationIfEnded ();

        scheduleOnRenderThread(new Runnable() {
            @Override
            public void run()
            {
                Firefly.Play();
            }
        });

        // Disables ResetCamera once playback is queued.
        notifyResetCamera (false);
    }

    public void resetCamera ()
    {
        scheduleOnRenderThread(new Runnable () {
            @Override
            public void run()
            {
                Firefly.resetCamera(); 
            }});
    }

    public void pauseAnimation ()
    {
        mMainView.setKeepScreenOn(false);
        
        // The play state lives in the PlayAnimation assist tool. Turning it off makes isPlaying
        // false unless a frame step is active.
        AssistTool at = (AssistTool) CommandManager.getCommandManager().getCommand("PlayAnimation");
        
        if (at != null)
            at.turnOff(null);
    }

    public void playEnded ()
    {
        /* 
         * pause animation after a play, pause button will display instead
         */
        pauseAnimation ();
        mMainContent.showMissionCompletedBar ();
    }

    public void playProgressed ()
    {
        mMainContent.hideMissionCompletedBar();
    }
    
    public void notifyResetCamera (boolean value)
    {
        Command cmd = CommandManager.getCommandManager().getCommand("ResetCamera");
        
        cmd.setEnabled (value);
    }

    public boolean isPlaying ()
    {
    	
    	// A frame step counts as playing, so touches try sprites and touchPause is ignored until
    	// the step ends.
    	if(mIsStepping)
    		return true;
    	
        AssistTool t = (AssistTool) CommandManager.getCommandManager().getCommand("PlayAnimation");

        return t.isTurnedOn();
    }

    public boolean onBackKey ()
    {
        // Back is consumed while loading, or to close a text box that is shown; otherwise false
        // lets the caller handle it.
        if (!mProgressDialog.isShowing())
        {
            if (mTextBox != null && mTextBox.isShown())
            {
                hideTextBox ();
                return true;
            }
        }
        else
        {
            return  true;
        }
        
        return false;
    }

    public void enableRender (boolean val)
    {
        mMainContent.getGLModelView().setEnabled(val);
    }

    public GLModelView getModelView()
    {
        return mMainContent.getGLModelView();
    }

    public boolean onAnimationProgress(float t)
    {

    	boolean res=false;
    	if(mIsStepping)
    	{
    		// The comparison is exact: the step ends only when the reported time equals the value
    		// passed to setProgress.
    		if(t==mTargetTime)
    		{
    			mIsStepping=false;
    			Message msg=new Message();
    			msg.what=FYSC_STEPPING_ENDED;
    			// Deactivating the command views is left to mHandler, which calls
    			// updateActiveCommand.
    			mHandler.sendMessage(msg);
    			res=true;
    		}    		
    	}
    	
    	return res;
    }
    
    private void updateActiveCommand()
    {
    	if(mActiveCmd!=null)
    	{
    		CommandViewManager cmview=CommandViewManager.getCommandViewManager();
    		LinkedList<CommandView> cmdviews=cmview.getCommandViewList(mActiveCmd);
    		// When no views are listed for the name, this returns before it clears mIsStepping and
    		// mActiveCmd.
    		if(cmdviews==null) return;

    		for(int i=0;i<cmdviews.size();++i)	
    			cmdviews.get(i).active(false);   			
    		
    		//revert stepping mode
    		mIsStepping=false;
        	mActiveCmd=null;
    	}
    }
    
    /**
     * Carries a missed sprite touch from the render queue to mHandler in Message.obj.
     */
    private class TouchArgs
	{
		public int mCount;
		public float mx0;
		public float my0;
		public float mx1;
		public float my1;

		public TouchArgs(int count,float x0,float y0,float x1,float y1)
		{
			mCount =count;
			mx0=x0;
			my0=y0;
			mx1=x1;
			my1=y1;
		}
	}
    
   /**
    * Created with the looper of the thread that constructs the fragment. Each branch checks the
    * singleton, so messages that arrive after onStop do nothing.
    */
   final Handler mHandler = new Handler ()
  {
      @Override
      public void handleMessage (Message msg)
      {
          if (msg.what == FIREFLY_INITIALIZED)
          {
              // A missing or empty file name opens nothing.
              if ((Singleton() != null) &&
                  (mFileName != null) &&
                  (!TextUtils.isEmpty (mFileName)))
              {
                  openFyscFile(mFileName);
              }
          }
          else if (msg.what == FYSC_FILE_LOAD_COMPLETE)
          {
              if (Singleton() != null)
              {
                  endFileLoad ();
              }
          }
          else if(msg.what==FYSC_TOUCH_MODEL)
          {
              if (Singleton() != null)
              {
            	  TouchArgs ta=(TouchArgs) msg.obj;
            	  touchModel(ta.mCount, ta.mx0, ta.my0, ta.mx1, ta.my1);
              }
          }
          else if(msg.what==FYSC_STEPPING_ENDED)
          {
              if (Singleton() != null)
              {
            	  updateActiveCommand();
              }
          }
      }
  };
}
