/*
 * What the engine is handed at nativeInit to load its textures with: the app's resources and the
 * current GL context, which changes with each surface. ClearCachedTextures forgets the textures
 * of a lost context. The engine here is a stand-in that draws nothing and asks for no texture,
 * so the cache stays empty.
 */
package com.evrinex.Fysc;

import android.content.res.Resources;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class AndroidTextureLoader
{
	private Resources mResources;
	private GL10 mGL = null;
	private HashMap<String, Integer> mTextures = new HashMap<String, Integer>();

	public AndroidTextureLoader(Resources res)
	{
		mResources = res;
	}

	public void setGL(GL10 gl)
	{
		mGL = gl;
	}

	public void ClearCachedTextures()
	{
		mTextures.clear();
	}
}
