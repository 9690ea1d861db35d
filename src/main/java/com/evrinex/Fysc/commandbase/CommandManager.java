/*
 * Keeps a name-to-command registry and a stack of running tools whose top is the current tool, and
 * routes input events to the active view tool or else to the current tool. invokeCmd dispatches by
 * kind: actions run at once and assist tools toggle on and off. A tool that isn't started ends the
 * previous top tool, records it as the last tool, and is then pushed and begun. One shared
 * instance is reached through getCommandManager.
 */
package com.evrinex.Fysc.commandbase;

import com.evrinex.Fysc.utilities.Event;

import java.util.HashMap;
import java.util.Stack;

/*
 * CommandManager admin all commands(Assist Tool; Tool; Action) in the system
 * The main function is to manage the life cycle of each command.
 *
 */
public class CommandManager
{
	
	private static CommandManager mMgr=null;
	private Tool mLastTool=null;		//保存上一次被终止的工具, 供 startLastCommand 继续
	private ViewTool mCurrentViewTool=null;

	private HashMap<String, Command> mNameCmdMap=new HashMap<String,Command>();
	/**
	 * Holds only Tool instances, since getCurrentTool casts the top element to Tool.
	 */
	private Stack<Command> mCmdStack=new Stack<Command>();
	
	public static CommandManager getCommandManager()
	{
		if(mMgr==null)
		{
			mMgr=new CommandManager();
		}
		
		return mMgr;
	}
	
	private CommandManager()
	{
		
	}
	
	public Command getCommand(String cmdname)
	{
		Command ret=null;
		if(mNameCmdMap.containsKey(cmdname))
		{
			ret=mNameCmdMap.get(cmdname);
		}
		
		
		return ret;
	}
	
	public void registerCommand(String name,Command cmd)
	{
		// The first registration for a name wins; later ones are ignored.
		if(!mNameCmdMap.containsKey(name))
		{
			mNameCmdMap.put(name, cmd);
		}
	}
	
	/**
	 * A null argument removes the current top tool instead of pushing one.
	 */
	public void setCurrentTool(Tool cmd)
	{
		if(cmd==null)
		{
			Tool previousCmd= getCurrentTool();
			if(previousCmd!=null)
			{
				mCmdStack.remove(previousCmd);
			}
		}
		else
		{
			mCmdStack.push(cmd);
		}
	}
	
	public Tool getCurrentTool()
	{
		if(mCmdStack.isEmpty())
			return null;
		else
			return (Tool)mCmdStack.peek();
	}
	
	public Tool getLastCommand()
	{
		return mLastTool;
	}
	
	public void setCurrentViewTool(ViewTool vtool)
	{
		mCurrentViewTool=vtool;
	}
	
	public ViewTool getCurrentViewTool()
	{
		return mCurrentViewTool;
	}
	
	public void processEvent(Event event)
	{
		// A view tool, when set, receives every event ahead of the current tool.
		if(mCurrentViewTool!=null)
		{
			mCurrentViewTool.processEvent(event);
		}
		else if(getCurrentTool()!=null)
		{
			getCurrentTool().processEvent(event);
		}
	}
	
	public void startLastCommand()
	{
		if(mLastTool!=null)
		{
			mLastTool.resume();
		}
	}
	
	public void invokeCmd(String cmdname, String cmdview)
	{
		CommandManager cmdmgr = CommandManager.getCommandManager();
		Command cmd = cmdmgr.getCommand(cmdname);
		if (cmd != null)
		{
			if (cmd.isAction())
			{
				Action action = (Action) cmd;
				action.invoke(cmd.generateContext(cmdview));
			}
			else if (cmd.isTool())
			{
				Tool tool = (Tool) cmd;

				// Re-invoking a started tool ends whichever other tool is on top, then calls exec
				// with a fresh context instead of begin.
				if (tool.isStarted())
				{
					if (tool != cmdmgr.getCurrentTool()
							&& cmdmgr.getCurrentTool() != null)
					{
						cmdmgr.getCurrentTool().end();
						mCmdStack.remove(cmdmgr.getCurrentTool());
					}
					tool.exec(cmd.generateContext(cmdview));
				}

				else
				{
					// 终止原先的工具，并记为上一次的工具
					if (!mCmdStack.isEmpty())
					{
						Tool previousCmd = getCurrentTool();
						if (previousCmd != null)
						{
							mLastTool=previousCmd;
							previousCmd.end();
							mCmdStack.remove(previousCmd);
						}
					}
					mCmdStack.push(tool);
					tool.begin(cmd.generateContext(cmdview));
				}
			}
			else if (cmd.isAssist())
			{
				AssistTool atool = (AssistTool) cmd;
				if (atool.isTurnedOn())
				{
					atool.turnOff(atool.generateContext(cmdview));
				}
				else
				{
					atool.turnOn(atool.generateContext(cmdview));
				}
			}
		}
	}
	
	/**
	 * Ends a started tool and drops it from the stack without recording it as the last tool, so
	 * startLastCommand is unaffected.
	 */
	public void endCommand(String cmdname)
	{
		CommandManager cmdmgr = CommandManager.getCommandManager();
		Command cmd = cmdmgr.getCommand(cmdname);
		if(cmd!=null)
		{
    		if (cmd.isTool())
    		{
    			Tool tool = (Tool) cmd;
    			if(tool.isStarted())
    			{
    				tool.end();
    				mCmdStack.remove(tool);
    			}
    		}
		}
	}
	
	// 命令是否正在执行
	public boolean isCmdStarted(String cmdname)
	{
		boolean ret = false;
		CommandManager cmdmgr = CommandManager.getCommandManager();
		Command cmd = cmdmgr.getCommand(cmdname);
		if(cmd!=null)
		{
    		if (cmd.isTool())
    		{
    			Tool tool = (Tool) cmd;
    			if(tool.isStarted())
    				ret=true;
    		}
		}
		return ret;
	}
}
