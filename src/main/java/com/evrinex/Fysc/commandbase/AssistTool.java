/*
 * A command that is switched on and off by successive invocations, beside whatever tool runs.
 */
package com.evrinex.Fysc.commandbase;

public abstract class AssistTool extends Command
{
	public AssistTool(String name)
	{
		super(name);
	}

	@Override
	public boolean isAssist()
	{
		return true;
	}

	public abstract boolean isTurnedOn();

	public abstract boolean turnOn(CommandContext currentContext);

	public abstract boolean turnOff(CommandContext currentContext);
}
