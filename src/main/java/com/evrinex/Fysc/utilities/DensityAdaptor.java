/*
 * Turns density-independent values into pixels for the screen of the activity given to init.
 */
package com.evrinex.Fysc.utilities;

import android.app.Activity;

public class DensityAdaptor
{
	private static float mDensity = 1.0f;

	public static void init(Activity activity)
	{
		mDensity = activity.getResources().getDisplayMetrics().density;
	}

	public static int getDensityIndependentValue(int dp)
	{
		return Math.round(dp * mDensity);
	}

	public static int getDensityIndependentValue(float dp)
	{
		return Math.round(dp * mDensity);
	}

	public static float pxFromDp(float dp)
	{
		return dp * mDensity;
	}
}
