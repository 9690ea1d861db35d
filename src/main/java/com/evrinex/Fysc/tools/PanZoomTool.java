/*
 * Forwards two-finger touch gestures to the shared ContentFragment as begin, move and end calls
 * carrying both points, and closes the tool as soon as any finger lifts.
 */
package com.evrinex.Fysc.tools;

import com.evrinex.Fysc.commandbase.CommandContext;
import com.evrinex.Fysc.commandbase.ViewTool;
import com.evrinex.Fysc.fragment.ContentFragment;
import com.evrinex.Fysc.utilities.Event;
import com.evrinex.Fysc.utilities.TouchEvent;

public class PanZoomTool extends ViewTool{
	public PanZoomTool()
	{
		super("PanZoomTool");
	}
	
	@Override
	public void begin()
	{
		super.begin();
	}
	
	@Override
	public void end()
	{
		super.end();
	}

	@Override
	public CommandContext generateContext(String context)
	{
		return null;
	}
	
	@Override
	public void processEvent(Event event)
	{
		// Events must be TouchEvent instances, since any other event type fails this cast.
		TouchEvent te = (TouchEvent)event;
		
		if (te.Action == TouchEvent.ETouchAction.eDown)
		{
			if (te.PointCount == 2)
			{
				ContentFragment.Singleton().touchBegin(2, te.Points[0].x, te.Points[0].y, te.Points[1].x, te.Points[1].y);
			}
		}
		else if (te.Action == TouchEvent.ETouchAction.eMove)
		{
			if (te.PointCount == 2)
			{
				ContentFragment.Singleton().touchMove(2, te.Points[0].x, te.Points[0].y, te.Points[1].x, te.Points[1].y);
			}
		}
		else if (te.Action == TouchEvent.ETouchAction.eUp)
		{
			if (te.PointCount == 2)
			{
				ContentFragment.Singleton().touchEnd(2, te.Points[0].x, te.Points[0].y, te.Points[1].x, te.Points[1].y);
			}
			// This runs on every up event, even when the point count is not two, so lifting any
			// finger ends the tool.
			end();
		}
	}
}
