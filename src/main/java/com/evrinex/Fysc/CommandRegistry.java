/*
 * Registers the viewer's commands with CommandManager and the views of those shown on buttons
 * with CommandViewManager. Both run each time a viewer is made; a command or view already
 * registered is kept and not registered again.
 */
package com.evrinex.Fysc;

import android.app.Activity;

import com.alnolin.mindstorms.dddbuilder.R;
import com.evrinex.Fysc.commandbase.Command;
import com.evrinex.Fysc.commandbase.CommandManager;
import com.evrinex.Fysc.commandbase.CommandView;
import com.evrinex.Fysc.commandbase.CommandViewManager;
import com.evrinex.Fysc.tools.PanZoomTool;
import com.evrinex.Fysc.tools.PlayAnimationAction;
import com.evrinex.Fysc.tools.PlayNextFrameAction;
import com.evrinex.Fysc.tools.PlayPrevFrameAction;
import com.evrinex.Fysc.tools.ResetCameraAction;
import com.evrinex.Fysc.tools.RotateModelTool;

/**
 * Both methods return at once when a marker entry already exists, so calling them for every new
 * viewer registers each set only once. registerCommands takes its marker from the command list and
 * registerCommandViews from the view list.
 */
public class CommandRegistry
{
	public static void registerCommands(Activity activity)
	{
		CommandManager cm = CommandManager.getCommandManager();
		// The six commands are always registered together, so finding this one means all of them
		// are there. The lookup matches only while RotateModelTool reports this name from getName.
		if (cm.getCommand("RotateModelTool") != null)
			return;

		Command[] cmds = { new RotateModelTool(), new PanZoomTool(), new PlayAnimationAction(),
				new PlayNextFrameAction(), new PlayPrevFrameAction(), new ResetCameraAction() };
		for (Command cmd : cmds)
		{
			// Each command is stored under the name it reports itself, which is the same string
			// its CommandView is registered under.
			cm.registerCommand(cmd.getName(), cmd);
		}
	}

	public static void registerCommandViews()
	{
		CommandViewManager manager = CommandViewManager.getCommandViewManager();
		// The check matters because CommandViewManager appends rather than replaces: a second run
		// would put a second view behind each name, and getCommandView would still return the
		// first.
		if (manager.getCommandView("PlayAnimation") != null)
			return;

		// The arguments are command name, view name, normal icon and pressed icon. For
		// PlayAnimation the pressed icon is the pause image.
		manager.registerCommandView(new CommandView("PlayAnimation", "PlayAnimation", R.drawable.normal_non_selected, R.drawable.pause));
		manager.registerCommandView(new CommandView("PlayPrevFrame", "PlayPrevFrame", R.drawable.previous, R.drawable.previous_selected));
		manager.registerCommandView(new CommandView("PlayNextFrame", "PlayNextFrame", R.drawable.next, R.drawable.next_selected));
		manager.registerCommandView(new CommandView("ResetCamera", "ResetCamera", R.drawable.resetcamerainactive, R.drawable.resetcameraactive));
	}
}
