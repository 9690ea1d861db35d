/*
 * Drives the native Firefly engine from the GL thread. The first surface creation initialises the
 * engine and posts FIREFLY_INITIALIZED to a handler. Later surface creations clear cached textures
 * and resume the engine, and size changes are forwarded only after initialisation. The
 * mDrawPending flag is shared with the view's update task, which sets it, and onDrawFrame clears
 * it. This way the engine is not advanced again until the previous frame has been drawn.
 */
package com.evrinex.Fysc.contenview;

import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.evrinex.Fysc.AndroidTextureLoader;
import com.evrinex.Fysc.Firefly;
import com.evrinex.Fysc.Util;
import com.evrinex.Fysc.fragment.ContentFragment;
import com.evrinex.Fysc.utilities.DensityAdaptor;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLModelRenderer implements GLSurfaceView.Renderer {

	private String mPath = null;
	public static int FIREFLY_INITIALIZED = 1;
	private Handler mHandler = null;
	
	private boolean mInitialized = false;
	private boolean mDrawPending = false;	
	private AndroidTextureLoader mTextureLoader;

	public GLModelRenderer(String path, Resources res) {
		mPath = path;
		mTextureLoader = new AndroidTextureLoader(res);	

	}
	
	public void setMessageHandler(Handler _handler) {
		mHandler = _handler;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (gl instanceof GL11) {
			GL11 gl11 = (GL11) gl;
			mTextureLoader.setGL(gl11);
		} else {
			mTextureLoader.setGL(gl);
		}
		if( !mInitialized )
		{
			// Native init receives the texture loader, so the GL object must be set on the loader
			// before this call.
			Firefly.nativeInit(mPath, mTextureLoader, ContentFragment.Singleton().getTextBox(), DensityAdaptor.getDensityIndependentValue(1.0f), Util.getMaxSize());
			mInitialized = true;
			if(mHandler != null)
				mHandler.sendEmptyMessage(FIREFLY_INITIALIZED);
		}
		else
		{			
			// A recreated surface means a new GL context, so textures cached for the old context
			// are dropped before resuming.
			mTextureLoader.ClearCachedTextures();	
			Firefly.resume();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) 
	{
		if( mInitialized )
		{
			Firefly.resize(w, h);
		}
	}

	public void setDrawPending( ) {
		mDrawPending = true;
	}
	
	public boolean getDrawPending( ) {
		return mDrawPending;
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// Frames are drawn only while the fragment's model view is enabled. Otherwise the pending
		// flag stays set, and the update task keeps skipping updates.
		if( ContentFragment.Singleton().getModelView().isEnabled() )
		{			
			Firefly.render();
			mDrawPending = false;
		}
	}

	public void shutDown() {
		// Clearing the flag makes the next onSurfaceCreated run full native init again.
		mInitialized = false;
		mTextureLoader.setGL(null);
		Firefly.nativeShutDown();
	}
	
	public boolean isInitialized() {
		return mInitialized;
	}

}
