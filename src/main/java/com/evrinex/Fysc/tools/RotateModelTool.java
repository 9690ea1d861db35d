/*
 * Turns single-finger drags into begin, move and end calls on the shared ContentFragment, passing
 * zeros for the unused second point. mActive is set by begin and cleared by end, and isStarted
 * reports it.
 */
package com.evrinex.Fysc.tools;

import com.evrinex.Fysc.commandbase.CommandContext;
import com.evrinex.Fysc.commandbase.Tool;
import com.evrinex.Fysc.fragment.ContentFragment;
import com.evrinex.Fysc.utilities.Event;
import com.evrinex.Fysc.utilities.TouchEvent;

public class RotateModelTool extends Tool{
	public RotateModelTool()
	{
		super("RotateModelTool");
	}

	@Override
	public CommandContext generateContext(String context)
	{
		return null;
	}
	

	@Override
	public boolean isStarted()
	{
		return mActive;
	}
	
	@Override
	public boolean begin(CommandContext currentContext)
	{
		super.begin(currentContext);
		mActive = true;
		return true;
	}

	@Override
	public boolean end()
	{
		super.end();
		mActive = false;
		return true;
	}

	private boolean mActive = false;
	@Override
	public boolean processEvent(Event event)
	{
		TouchEvent te = (TouchEvent)event;
		
		// Events with any other point count are ignored, yet still reported as handled by
		// returning true.
		if(te!=null && te.PointCount==1)
		{
			if (te.Action == TouchEvent.ETouchAction.eDown)
			{
				mInvokePoint = te.P;
				ContentFragment.Singleton().touchBegin(1, te.P.x, te.P.y, 0, 0);
			}
			else if (te.Action == TouchEvent.ETouchAction.eMove)
			{
				// Ignore small jitter around the touch-down point
				if((distancePts(mInvokePoint, te.P) > 5))
				{
					// Distance is measured from the touch-down point, not from the last move, so
					// once a drag passes 5 units every later move is forwarded.
					ContentFragment.Singleton().touchMove(1, te.P.x, te.P.y, 0, 0);
				}
			}
			else if (te.Action == TouchEvent.ETouchAction.eUp)
			{
				ContentFragment.Singleton().touchEnd(1, te.P.x, te.P.y, 0, 0);
			}
		}

		return true;
	}

}
