/*
 * Stand-in for the Play expansion downloader library's download service (the library is not
 * served by any registry). The real service asks the Play licence server before it downloads;
 * that server cannot be had, so this stand-in always takes the answer as a refusal and stops
 * itself without downloading anything.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.w("DownloaderService", "licence check refused: no download");
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
