/*
 * Resets the camera of the shared ContentFragment once per enable: the action starts disabled, and
 * each reset disables it again until setEnabled(true) is called.
 */
package com.evrinex.Fysc.tools;

import com.evrinex.Fysc.commandbase.Action;
import com.evrinex.Fysc.commandbase.CommandContext;
import com.evrinex.Fysc.commandbase.CommandView;
import com.evrinex.Fysc.commandbase.CommandViewManager;
import com.evrinex.Fysc.fragment.ContentFragment;

import java.util.LinkedList;

public class ResetCameraAction extends Action{
	public ResetCameraAction()
	{
		super(CmdName);
		
		// This call goes through the overridden setEnabled, so registered views are set inactive
		// at construction.
		setEnabled(false);
	}
	private static String CmdName = "ResetCamera";
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Every change of the enabled flag is pushed to the views registered under ResetCamera.
		activeCommandView();
	}

	@Override
	public boolean invoke(CommandContext currentContext)
	{
		// Animation is paused on every invoke, even when the action is disabled and no reset
		// follows.
		ContentFragment.Singleton().pauseAnimation();
		if(isEnabled())
		{
			ContentFragment.Singleton().resetCamera();
			setEnabled(false);
		}
		return true;
	}

	@Override
	public CommandContext generateContext(String context)
	{
		return null;
	}


	boolean mSampleLoaded = false;
	private void activeCommandView()
	{
		CommandViewManager manager = CommandViewManager.getCommandViewManager();
		
		LinkedList<CommandView> cmdviews = manager.getCommandViewList(CmdName);
		if(cmdviews != null)
		{
			for(int i = 0; i < cmdviews.size(); i++)
			{
				cmdviews.get(i).active(isEnabled());
			}
		}
	}
}
