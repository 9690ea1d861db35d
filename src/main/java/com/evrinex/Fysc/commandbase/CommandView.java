/*
 * The on-screen face of a command: its icons, and a listener that a button sets to follow the
 * command's active state.
 */
package com.evrinex.Fysc.commandbase;

public class CommandView
{
	private String mName;
	private String mViewName;
	private int mIconRes;
	private int mPressedIconRes;
	private OnActivatedListener mListener = null;

	public interface OnActivatedListener
	{
		void OnActivated(boolean actived, CommandView view);
	}

	public CommandView(String name, String viewName, int iconRes, int pressedIconRes)
	{
		mName = name;
		mViewName = viewName;
		mIconRes = iconRes;
		mPressedIconRes = pressedIconRes;
	}

	public String getName()
	{
		return mName;
	}

	public String getViewName()
	{
		return mViewName;
	}

	public int getIconRes()
	{
		return mIconRes;
	}

	public int getPressedIconRes()
	{
		return mPressedIconRes;
	}

	public void setIconRes(int iconRes)
	{
		mIconRes = iconRes;
	}

	public void setOnActivatedListener(OnActivatedListener listener)
	{
		mListener = listener;
	}

	public void active(boolean actived)
	{
		if (mListener != null)
			mListener.OnActivated(actived, this);
	}
}
