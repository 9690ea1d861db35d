/*
 * Loads the textures the engine asks for from the app's resources into the current GL context.
 * The GL object changes with each surface; textures made in a lost context are forgotten.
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
