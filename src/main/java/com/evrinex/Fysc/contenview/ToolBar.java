/*
 * The viewer's top bar: an empty strip laid out over the model by ContentLayout, whose background
 * FyscBrowser sets for the orientation and the browser panel.
 */
package com.evrinex.Fysc.contenview;

import android.content.Context;
import android.widget.FrameLayout;

public class ToolBar extends FrameLayout
{
	public ToolBar(Context context)
	{
		super(context);
	}
}
