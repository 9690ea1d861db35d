/*
 * Stand-in for the Flurry analytics SDK (not served by any registry). It sends nothing: while
 * logging is on it writes each call to android.util.Log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent
{
	private static final String TAG = "FlurryAgent";
	private static boolean sLogEnabled = false;

	public static void setLogEnabled(boolean enabled)
	{
		sLogEnabled = enabled;
	}

	public static void setReportLocation(boolean report)
	{
		log("setReportLocation " + report);
	}

	public static void onStartSession(Context context, String apiKey)
	{
		log("onStartSession " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context)
	{
		log("onEndSession " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId)
	{
		log("logEvent " + eventId);
	}

	private static void log(String message)
	{
		if (sLogEnabled)
			Log.i(TAG, message);
	}
}
