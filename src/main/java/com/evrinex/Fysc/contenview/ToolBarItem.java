/*
 * Toolbar image button bound to one CommandView: it shows the view's icon, switches to the pressed
 * icon while the view reports itself active, and on click either ends the bound tool if it is
 * already started or invokes the command through the CommandManager singleton. Clicks do nothing
 * until associateCmdView has been called.
 */
package com.evrinex.Fysc.contenview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.evrinex.Fysc.Util;
import com.evrinex.Fysc.commandbase.Command;
import com.evrinex.Fysc.commandbase.CommandManager;
import com.evrinex.Fysc.commandbase.CommandView;
import com.evrinex.Fysc.commandbase.Tool;

public class ToolBarItem extends ImageButton{

    private CommandView         mCmdView = null;


    public ToolBarItem (Context context)
    {
        super(context);
        initialise();
    }

    public ToolBarItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialise();
    }

    public void associateCmdView (CommandView view)
    {
        // A null view or the view already bound is ignored, so binding the same view again does
        // not register a second activation listener.
        if ((view == null) || (mCmdView == view))
            return;

        mCmdView = view;

        setImageResource(mCmdView.getIconRes());

        mCmdView.setOnActivatedListener(new CommandView.OnActivatedListener() {                
            @Override
            public void OnActivated(boolean actived, CommandView view) {
                setState(actived);
            }
        });
    }

    private void initialise ()
    {
        setScaleType(ScaleType.FIT_XY);
        setBackgroundDrawable (null);

        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                apply ();
            }
        });
    }

    private void apply ()
    {
        // When dismisPopupWindow returns true the click stops here and no command runs.
        if (mCmdView == null || Util.dismisPopupWindow())
            return;

        CommandManager cm = CommandManager.getCommandManager();

        // Tools act as toggles: a click on a tool that is already started ends it instead of
        // invoking it again.
        if (isTool())
        {
            Command cmd = cm.getCommand(mCmdView.getName());
            Tool tool = (Tool) cmd;

            if (tool.isStarted())
            {
                cm.endCommand(mCmdView.getName());

                return;
            }
        }

        cm.invokeCmd(mCmdView.getName(), mCmdView.getViewName());
    }

    private boolean isTool()
    {
        CommandManager cm =CommandManager.getCommandManager();
        Command cmd = cm.getCommand(mCmdView.getName());

        return cmd.isTool();
    }

    private void setState (boolean actived)
    {
        if (actived)
        {
            // An id of -1 is skipped and leaves the current image in place, in both the pressed
            // and the normal case.
            if (mCmdView.getPressedIconRes() != -1)
                setImageResource(mCmdView.getPressedIconRes());
        }
        else
        {
            if (mCmdView.getIconRes() != -1)
                setImageResource(mCmdView.getIconRes());
        }
    }


}
