/*
 * Routes touches from the model view: each event first goes to a GestureDetector, which turns long
 * presses and double taps into pause and double-touch calls on ContentFragment. Events the
 * detector does not consume are split by pointer count. One-pointer events go to the command
 * manager's current tool as TouchEvents, or become a sprite touch when no tool is active.
 * Two-pointer events go through the command manager after the "PanZoomTool" command is begun, and
 * three or more pointers are reported as unhandled.
 */
package com.evrinex.Fysc.contenview;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evrinex.Fysc.commandbase.CommandManager;
import com.evrinex.Fysc.commandbase.Tool;
import com.evrinex.Fysc.commandbase.ViewTool;
import com.evrinex.Fysc.fragment.ContentFragment;
import com.evrinex.Fysc.utilities.TouchEvent;

public class ModelViewInteraction {
	
	
	/**
	 * Turns the gesture callbacks into integer view coordinates before forwarding them; only
	 * onDoubleTap reports the event as consumed.
	 */
	private class TapListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public void onLongPress(MotionEvent e) {
			Point p = new Point();

			p.x = (int) e.getX();
			p.y = (int) e.getY();

			processLongPress(p);
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e){
			Point p = new Point();

			p.x = (int) e.getX();
			p.y = (int) e.getY();

			processDoubleClick(p);
			return true;
		}
	}

	private GestureDetector mGD = null;

	public ModelViewInteraction(GLModelView model) {
		mGD = new GestureDetector(new TapListener());
		// Needed so onLongPress fires at all; it is what leads to ContentFragment.touchPause.
		mGD.setIsLongpressEnabled(true);

	}

	// After listening to a touch event, it will be distributed by this function
	// return:	a bool value indicate if this event has been consumed by the ui or this class
	public boolean process(MotionEvent event) {

		// Stays true when the detector consumes the event, so process returns handled without any
		// further dispatch.
		boolean handled = true;

		// Gestures are handled first; other events are passed on below

		if (!mGD.onTouchEvent(event)) {

			if (event.getPointerCount() == 1) {
				Point p = new Point();

				p.x = (int) event.getX();
				p.y = (int) event.getY();

				handled = processTouchEvent(p, event.getAction());

			} else if (event.getPointerCount() == 2) {
				// Only pointers 0 and 1 are read, so the count passed on is always 2.
				int pointcount = 2;
				Point[] points = { new Point(), new Point() };

				points[0].x = (int) event.getX(0);
				points[0].y = (int) event.getY(0);

				points[1].x = (int) event.getX(1);
				points[1].y = (int) event.getY(1);

				handled = processMultiTouchEvent(points, pointcount,
						event.getAction());

			} else {
				// Three or more pointers fall through here and are reported as not handled.
				handled = false;
			}
		}

		return handled;
	}

	// return true if this event has been processed by the current instance
	private boolean processTouchEvent(Point point, int action) {

		boolean handled = true;

		// Send the event to the current tool
		CommandManager cm = CommandManager.getCommandManager();
		Tool t = cm.getCurrentTool();

		// If there is no tool and the action is down, pass the touch to the content and return false
		if (t == null && action == MotionEvent.ACTION_DOWN) {
			ContentFragment.Singleton().touchSprite(1, point.x, point.y, 0, 0);
			// Only a down with no active tool takes this path; the touch goes to the content as a
			// sprite touch and the caller is told it was not consumed.
			handled = false;
		}
		// When ever there is a tool on, send it the event
		else {

			TouchEvent te = new TouchEvent();
			te.PointCount = 1;
			te.P = point;

			// Any action other than down, up or move leaves te.Action at whatever TouchEvent sets
			// by default.
			if (action == MotionEvent.ACTION_DOWN) {
				te.Action = TouchEvent.ETouchAction.eDown;
			} else if (action == MotionEvent.ACTION_UP) {
				te.Action = TouchEvent.ETouchAction.eUp;
			} else if (action == MotionEvent.ACTION_MOVE) {
				te.Action = TouchEvent.ETouchAction.eMove;
			}

			t.processEvent(te);
		}

		return handled;
	}

	// ViewTool is handling multi touch
	private boolean processMultiTouchEvent(Point[] s, int pointcount, int action) {
		boolean handled = true;
		CommandManager cm = CommandManager.getCommandManager();
		// The tool is looked up by name on every event and cast to ViewTool; if it is absent the
		// event is reported as unhandled.
		ViewTool t = (ViewTool) cm.getCommand("PanZoomTool");	// Calling pan zoom tool directly

		if (t != null) {
			TouchEvent te = new TouchEvent();
			
			te.PointCount = 2;
			te.Points = s;

			// getAction() is compared unmasked, so the pointer index bits matter:
			// ACTION_POINTER_2_DOWN is the value seen when the second finger goes down. begin()
			// runs on every such down, before the event is passed on.
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN) {
				
				te.Action = TouchEvent.ETouchAction.eDown;
				
				t.begin();
				
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_2_UP) {
				
				te.Action = TouchEvent.ETouchAction.eUp;
				
			} else if (action == MotionEvent.ACTION_MOVE) {
				te.Action = TouchEvent.ETouchAction.eMove;
			}

			// The event goes through the command manager rather than straight to t.
			cm.processEvent(te);

		}

		else {
			handled = false;
		}

		return handled;
	}

	private void processDoubleClick(Point p) {
		ContentFragment.Singleton().touchDouble(p.x, p.y);
	}

	private void processLongPress(Point p) {
		ContentFragment.Singleton().touchPause(p.x, p.y);
	}


}
