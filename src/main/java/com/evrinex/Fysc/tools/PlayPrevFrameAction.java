/*
 * Steps the shared animation back one frame, unless the PlayAnimation command is playing, in which
 * case the press only stops playback. That command is looked up by name from CommandManager, so
 * whatever is registered under that name must be an AssistTool for the cast to succeed.
 */
package com.evrinex.Fysc.tools;

import com.evrinex.Fysc.commandbase.Action;
import com.evrinex.Fysc.commandbase.AssistTool;
import com.evrinex.Fysc.commandbase.Command;
import com.evrinex.Fysc.commandbase.CommandContext;
import com.evrinex.Fysc.commandbase.CommandManager;
import com.evrinex.Fysc.commandbase.CommandView;
import com.evrinex.Fysc.commandbase.CommandViewManager;
import com.evrinex.Fysc.fragment.ContentFragment;

import java.util.LinkedList;

public class PlayPrevFrameAction extends Action{
	public PlayPrevFrameAction()
	{
		super(CmdName);
	}
	private static String CmdName = "PlayPrevFrame";

	@Override
	public boolean invoke(CommandContext currentContext)
	{
		Command cmd = CommandManager.getCommandManager().getCommand("PlayAnimation");
		AssistTool playTool =(AssistTool) cmd;
		
		// A running animation is stopped first instead of stepping a frame
		if(playTool!=null && playTool.isTurnedOn())
		{
			// Returns without stepping, so the frame moves back only on a later press once
			// playback is off.
			playTool.turnOff(null);
		}
		else
		{
			ContentFragment.Singleton().setPreviousFrame();
			activeCommandView();
		}
		return true;
	}

	@Override
	public CommandContext generateContext(String context)
	{
		return null;
	}

	boolean mSampleLoaded = false;
	/**
	 * Marks every view registered under PlayPrevFrame as active; unlike the playback toggle, the
	 * state passed here is always true.
	 */
	private void activeCommandView()
	{
		CommandViewManager manager = CommandViewManager.getCommandViewManager();
		
		LinkedList<CommandView> cmdviews = manager.getCommandViewList(CmdName);
		if(cmdviews != null)
		{
			for(int i = 0; i < cmdviews.size(); i++)
			{
				cmdviews.get(i).active(true);
			}
		}
	}
}
