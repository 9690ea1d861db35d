/*
 * Base of every command that CommandManager keeps by name: actions, tools, view tools and assist
 * tools. Each subclass answers true to the one kind check that matches it, which is how
 * CommandManager and the toolbar decide how to run it.
 */
package com.evrinex.Fysc.commandbase;

public abstract class Command
{
	private String mName;
	private boolean mEnabled = true;

	public Command(String name)
	{
		mName = name;
	}

	public String getName()
	{
		return mName;
	}

	public boolean isAction()
	{
		return false;
	}

	public boolean isTool()
	{
		return false;
	}

	public boolean isAssist()
	{
		return false;
	}

	public abstract CommandContext generateContext(String context);

	public void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}
}
