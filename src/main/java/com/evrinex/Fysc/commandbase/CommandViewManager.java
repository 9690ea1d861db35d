/*
 * Keeps the command views by the name of their command; one shared instance.
 */
package com.evrinex.Fysc.commandbase;

import java.util.HashMap;
import java.util.LinkedList;

public class CommandViewManager
{
	/**
	 * Created on the first getCommandViewManager call and kept for the rest of the process.
	 */
	private static CommandViewManager mMgr = null;
	/**
	 * Several views may share one command name, and each list keeps them in registration order.
	 */
	private HashMap<String, LinkedList<CommandView>> mViews = new HashMap<String, LinkedList<CommandView>>();

	public static CommandViewManager getCommandViewManager()
	{
		if (mMgr == null)
		{
			mMgr = new CommandViewManager();
		}
		return mMgr;
	}

	private CommandViewManager()
	{
	}

	public void registerCommandView(CommandView view)
	{
		LinkedList<CommandView> list = mViews.get(view.getName());
		if (list == null)
		{
			list = new LinkedList<CommandView>();
			mViews.put(view.getName(), list);
		}
		// Registering the same view twice leaves two entries in its list.
		list.add(view);
	}

	public CommandView getCommandView(String name)
	{
		LinkedList<CommandView> list = mViews.get(name);
		// A list is only created when a view is added to it, so getFirst never meets an empty
		// list. It returns the earliest view registered under the name.
		return list == null ? null : list.getFirst();
	}

	public LinkedList<CommandView> getCommandViewList(String name)
	{
		return mViews.get(name);
	}
}
