/*
 * A command that runs at once when invoked and keeps no running state.
 */
package com.evrinex.Fysc.commandbase;

public abstract class Action extends Command
{
	public Action(String name)
	{
		super(name);
	}

	@Override
	public boolean isAction()
	{
		return true;
	}

	public abstract boolean invoke(CommandContext currentContext);
}
