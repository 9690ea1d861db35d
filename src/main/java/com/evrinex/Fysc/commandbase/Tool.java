/*
 * A command that stays started on CommandManager's tool stack and receives the input events until
 * it ends. mInvokePoint and distancePts serve tools that follow a drag from its first point.
 */
package com.evrinex.Fysc.commandbase;

import android.graphics.Point;

import com.evrinex.Fysc.utilities.Event;

public abstract class Tool extends Command
{
	private boolean mStarted = false;
	protected Point mInvokePoint = null;

	public Tool(String name)
	{
		super(name);
	}

	@Override
	public boolean isTool()
	{
		return true;
	}

	public boolean isStarted()
	{
		return mStarted;
	}

	public boolean begin(CommandContext currentContext)
	{
		mStarted = true;
		return true;
	}

	public boolean end()
	{
		mStarted = false;
		return true;
	}

	/**
	 * Called instead of begin when the tool is invoked again while started.
	 */
	public boolean exec(CommandContext currentContext)
	{
		return true;
	}

	/**
	 * Starts the tool again after another tool ended it.
	 */
	public boolean resume()
	{
		CommandManager.getCommandManager().invokeCmd(getName(), null);
		return true;
	}

	public abstract boolean processEvent(Event event);

	protected double distancePts(Point p0, Point p1)
	{
		if (p0 == null || p1 == null)
			return 0;
		return Math.hypot(p1.x - p0.x, p1.y - p0.y);
	}
}
