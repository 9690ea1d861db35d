/*
 * The building steps of the open model, in order, as the engine reports them: each step's title
 * ("3_12" is step 3 of 12) and the time at which it ends.
 */
package com.evrinex.Fysc;

import java.util.Vector;

public class FyscAnimationInfo
{
	public static class TextInfo
	{
		public String Title;
		public float Progress;

		public TextInfo(String title, float progress)
		{
			Title = title;
			Progress = progress;
		}
	}

	private Vector<TextInfo> mAnimInfo = new Vector<TextInfo>();

	public Vector<TextInfo> getAnimInfo()
	{
		return mAnimInfo;
	}
}
