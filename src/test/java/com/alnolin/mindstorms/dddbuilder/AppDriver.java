package com.alnolin.mindstorms.dddbuilder;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evrinex.Fysc.contenview.GLModelRenderer;
import com.evrinex.Fysc.contenview.GLModelView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives FyscBrowser as a person and the GL host would: it starts the app, runs its main looper
 * while background tasks finish, and does the host's part for an open model (the first surface
 * creation, then a frame after each requested render), since no GL surface is made here.
 */
public class AppDriver
{
	public final ActivityController<FyscBrowser> controller;
	public final FyscBrowser app;

	public AppDriver(String uri)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (uri != null)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		controller = Robolectric.buildActivity(FyscBrowser.class, intent).setup();
		app = controller.get();
		pumpUntil(() -> !progressShowing(), 20000);
	}

	static boolean progressShowing()
	{
		return com.evrinex.Fysc.fyscbrowser.ProgressBarHelper.isShowing();
	}

	/** Runs the main looper and the GL host for the given time. */
	public void pump(long millis)
	{
		long end = System.currentTimeMillis() + millis;
		do
		{
			step();
		}
		while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper and the GL host until the condition holds, or fails after timeout. */
	public void pumpUntil(BooleanSupplier condition, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		step();
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			step();
		}
	}

	private void step()
	{
		shadowOf(Looper.getMainLooper()).idle();
		GLModelView view = app.getModelView();
		if (view != null)
		{
			GLModelRenderer renderer = (GLModelRenderer) field(view, "mRenderer");
			if (!renderer.isInitialized())
				renderer.onSurfaceCreated(null, null);
			else if (renderer.getDrawPending())
				renderer.onDrawFrame(null);
		}
		try
		{
			Thread.sleep(10);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public ListView missionList()
	{
		return find(app.getWindow().getDecorView(), ListView.class);
	}

	/** The Title of each row the mission list holds. */
	public List<String> rows()
	{
		List<String> rows = new ArrayList<String>();
		ListView list = missionList();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("Title")));
		return rows;
	}

	/** Taps the row at the given position, laying the list out first so that it is on screen. */
	public void tapRow(int position)
	{
		ListView list = missionList();
		list.performItemClick(null, position, position);
		pump(100);
	}

	public static <T> T find(View v, Class<T> type)
	{
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	public static Object field(Object target, String name)
	{
		try
		{
			for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			{
				for (Field f : c.getDeclaredFields())
				{
					if (f.getName().equals(name))
					{
						f.setAccessible(true);
						return f.get(target);
					}
				}
			}
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException(name);
	}
}
