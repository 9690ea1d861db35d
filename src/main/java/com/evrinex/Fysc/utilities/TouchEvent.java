/*
 * A touch on the model view: one point in P, or two in Points, and what the finger did.
 */
package com.evrinex.Fysc.utilities;

import android.graphics.Point;

public class TouchEvent extends Event
{
	public enum ETouchAction
	{
		eDown, eMove, eUp
	}

	public int PointCount = 0;
	public Point P = null;
	public Point[] Points = null;
	public ETouchAction Action = null;
}
