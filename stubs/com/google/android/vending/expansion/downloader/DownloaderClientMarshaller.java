/*
 * Stand-in for the Play expansion downloader library's client entry point (the library is not
 * served by any registry). It looks for the app's main expansion file,
 * main.<versionCode>.<package>.obb in the app's OBB folder, and starts the given download service
 * when it is missing.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException
	{
		String pkg = context.getPackageName();
		int versionCode = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		if (new File(context.getObbDir(), "main." + versionCode + "." + pkg + ".obb").exists())
		{
			return NO_DOWNLOAD_REQUIRED;
		}
		context.startService(new Intent(context, serviceClass));
		return DOWNLOAD_REQUIRED;
	}
}
