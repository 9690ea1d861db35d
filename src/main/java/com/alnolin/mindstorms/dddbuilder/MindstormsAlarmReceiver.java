/*
 * On each broadcast it receives, asks the expansion downloader library to start
 * MindstormsDownloaderService if that library decides a download is still needed.
 */
package com.alnolin.mindstorms.dddbuilder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class MindstormsAlarmReceiver extends BroadcastReceiver
{
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// A NameNotFoundException from the check is only printed, so the broadcast ends
			// quietly.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, MindstormsDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException e)
		{ e.printStackTrace(); }
	}
}
