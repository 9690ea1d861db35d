/*
 * Toggles animation playback on the shared ContentFragment and keeps the command views registered
 * under the PlayAnimation name highlighted to match. The frame-step actions read mTurnOn through
 * isTurnedOn.
 */
package com.evrinex.Fysc.tools;

import com.evrinex.Fysc.commandbase.AssistTool;
import com.evrinex.Fysc.commandbase.CommandContext;
import com.evrinex.Fysc.commandbase.CommandView;
import com.evrinex.Fysc.commandbase.CommandViewManager;
import com.evrinex.Fysc.fragment.ContentFragment;

import java.util.LinkedList;

public class PlayAnimationAction extends AssistTool{
	public PlayAnimationAction()
	{
		super(CmdName);
	}
	private static String CmdName = "PlayAnimation";
	
	@Override
	public CommandContext generateContext(String context)
	{
		return null;
	}
	
	@Override
	public boolean isTurnedOn()
	{
		return mTurnOn;
	}
	
	@Override
	public boolean turnOff(CommandContext currentContext)
	{
		// Only a playing animation is paused, so a second turnOff does nothing and still returns
		// false.
		if(mTurnOn)
		{
			ContentFragment.Singleton().pauseFirefly();
			mTurnOn = false;
			activeCommandView();
		}
		return mTurnOn;
	}

	@Override
	public boolean turnOn(CommandContext currentContext)
	{
		ContentFragment.Singleton().playFirefly();
		mTurnOn = true;
		activeCommandView();
		return mTurnOn;
	}

	boolean mTurnOn = false;
	/**
	 * Sets every view registered under CmdName active or inactive to match mTurnOn; a null list
	 * means no views are registered.
	 */
	private void activeCommandView()
	{
		CommandViewManager manager = CommandViewManager.getCommandViewManager();
		
		LinkedList<CommandView> cmdviews = manager.getCommandViewList(CmdName);
		if(cmdviews != null)
		{
			for(int i = 0; i < cmdviews.size(); i++)
			{
				cmdviews.get(i).active(mTurnOn);
			}
		}
	}

}
