/*
 * A command that, while begun, takes every input event ahead of the current tool, by being
 * CommandManager's current view tool.
 */
package com.evrinex.Fysc.commandbase;

import com.evrinex.Fysc.utilities.Event;

public abstract class ViewTool extends Command
{
	public ViewTool(String name)
	{
		super(name);
	}

	public void begin()
	{
		CommandManager.getCommandManager().setCurrentViewTool(this);
	}

	public void end()
	{
		CommandManager cm = CommandManager.getCommandManager();
		if (cm.getCurrentViewTool() == this)
			cm.setCurrentViewTool(null);
	}

	public abstract void processEvent(Event event);
}
