/*
 * Finds the app's main expansion file, main.<versionCode>.<package>.obb in the app's OBB folder,
 * mounts it through StorageManager and hands out files inside it. The listener hears once whether
 * the files can be had.
 */
package com.evrinex.Fysc.utilities;

import android.content.Context;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import java.io.File;

public class ObbExpansionsManager
{
	public interface ObbListener
	{
		void onMountSuccess();

		void onFilesNotFound();
	}

	private static ObbExpansionsManager mInstance = null;
	private StorageManager mStorageManager;
	private String mMainPath;

	/**
	 * Each call replaces the previous instance, so getInstance returns the most recently created
	 * one, or null before the first call.
	 */
	public static ObbExpansionsManager createNewInstance(Context context, ObbListener listener)
	{
		mInstance = new ObbExpansionsManager(context, listener);
		return mInstance;
	}

	public static ObbExpansionsManager getInstance()
	{
		return mInstance;
	}

	private ObbExpansionsManager(Context context, final ObbListener listener)
	{
		mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		File main;
		try
		{
			// The version code is part of the file name. For example, version 1 of package p looks
			// for main.1.p.obb, so a file left over from another version is not found.
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			main = new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb");
		}
		catch (Exception e)
		{
			// Any failure to read the package info is treated as a missing file.
			main = null;
		}
		// The missing-file case is reported synchronously inside the constructor. mMainPath then
		// stays null and no mount is attempted.
		if (main == null || !main.exists())
		{
			listener.onFilesNotFound();
			return;
		}
		mMainPath = main.getAbsolutePath();
		try
		{
			// The mount result arrives later through the callback. A null key is passed, meaning
			// no key.
			mStorageManager.mountObb(mMainPath, null, new OnObbStateChangeListener()
			{
				@Override
				public void onObbStateChange(String path, int state)
				{
					// A file that is already mounted counts as success, so creating the manager
					// again reports success. Every other state is reported as files not found.
					if (state == MOUNTED || state == ERROR_ALREADY_MOUNTED)
						listener.onMountSuccess();
					else
						listener.onFilesNotFound();
				}
			});
		}
		catch (RuntimeException e)
		{
			// A runtime failure thrown by mountObb reaches the listener as a missing file, not as
			// an exception.
			listener.onFilesNotFound();
		}
	}

	public File getFileFromMain(String path)
	{
		// The file is resolved against the current mount point, so the result is only a path
		// inside the expansion file after onMountSuccess.
		return new File(mStorageManager.getMountedObbPath(mMainPath), path);
	}
}
