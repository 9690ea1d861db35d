/*
 * Shows the Firefly-rendered model in an on-demand GLSurfaceView, and passes touch events to
 * ModelViewInteraction. chooseRenderer installs the renderer and starts a timer, which every 33ms
 * queues an update onto the GL thread. That update advances the engine only when the view is
 * enabled, the surface is usable, the renderer is initialised, no draw is pending and the activity
 * is not finishing. When the engine reports a change, the update sends the new progress to the
 * listener during playback and requests a render. mOKToRender is cleared on pause and surface
 * destruction, and set on resume, so the timer keeps running but does nothing; shutDown stops it.
 */
package com.evrinex.Fysc.contenview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.evrinex.Fysc.Firefly;
import com.evrinex.Fysc.fragment.ContentFragment;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class GLModelView extends GLSurfaceView implements SurfaceHolder.Callback {
	
	private GLModelRenderer mRenderer = null;

	private ModelViewInteraction mInteraction = null;
	private Timer timer;
	
	private OnProgressChangedListener mListener = null;
	
	private String mPath;
	

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		 Log.i("libfysc", "surfacedestroyed");

		 mOKToRender=false;
		 super.surfaceDestroyed(holder);
	}
	
	private boolean mOKToRender=false;

	
	public GLModelView(Context context) {
		super( context );

		
		getHolder().addCallback(this);
		mInteraction = new ModelViewInteraction(this);
	}
	
	
	public void chooseRenderer(boolean useGLES20) {
		if (!useGLES20) {
			Resources res = this.getContext().getResources();
			
			// The renderer is given a temp directory under the app's files dir, which is created
			// when it does not exist.
			mPath = getContext().getFilesDir() + "/temp/";			
			
			File theDir = new File(mPath);
			if (!theDir.exists()) {
	            theDir.mkdir();
	        }
						
			mRenderer = new GLModelRenderer(mPath, res);
			mRenderer.setMessageHandler(ContentFragment.Singleton().getHandler());
			setRenderer(mRenderer);
			// The view renders only when requestRender is called, so frames come from the timer
			// task.
			setRenderMode( RENDERMODE_WHEN_DIRTY );
		 
			
			// Get a display that corresponds to this view.
			Display display = ((Activity)this.getContext()).getWindowManager().getDefaultDisplay(); 
			// Sizes the engine to the full display before the surface reports its real size.
			Firefly.resize( display.getWidth(), display.getHeight() );

			if (timer != null)
				timer.cancel();
			timer = new Timer();
			timer.schedule(new UpdateTimeTask(), 1000, 33); // first update after 1 second, then every 33ms
	    }
	}
	
    private class UpdateTimeTask extends TimerTask {
        public void run() {
			 Runnable update = new Runnable() {	
				 @Override
				 public void run() 
				 {	
						if (ContentFragment.Singleton() != null)
						{
							if(isEnabled() && mOKToRender && mRenderer.isInitialized() && !mRenderer.getDrawPending() && !((Activity)getContext()).isFinishing() )
							{    
								if(Firefly.update())
								{
									if(mListener != null && ContentFragment.Singleton().isPlaying())
									{    
											float progress = Firefly.getProgress();						
											mListener.onProgressChanged(progress);
									}
									// The draw-pending flag blocks further updates until
									// onDrawFrame has rendered this change.
									mRenderer.setDrawPending();
									requestRender();
								}
							}
						}
				 }

			 };
			 // Queueing the update runs native engine calls on the GL thread, not the timer
			 // thread.
			 GLModelView.this.queueEvent(update);
        }
    }
    
	public void setOnProgressChangedListener(OnProgressChangedListener listener) {
		// A null listener is ignored, so any listener set earlier stays in place.
		if( listener != null ) {
			mListener = listener;
		}
	}
	
	public interface OnProgressChangedListener {
		public void onProgressChanged(float progress);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) 
	{
		boolean res = mInteraction.process(event);
		return res;
	}

	@Override
	public void onPause() 
	{
		mOKToRender=false;
		
		if (!((Activity)getContext()).isFinishing()) 
		{
			Log.i("libfysc", "Java Pausing");	
			
			 Runnable event = new Runnable() {	
				 @Override
				 public void run() 
				 {
					 Firefly.suspend();	
				 }

			 }; 
			 // The suspend is queued before super.onPause, so it can still run on the GL thread.
			 queueEvent(event);
		}
		super.onPause();
	} 

	@Override
	public void onResume() 
	{
		mOKToRender=true;
		super.onResume();
	}
	
	public void shutDown() {
		timer.cancel();
		mRenderer.shutDown();
	}
}
