package com.alnolin.mindstorms.dddbuilder;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evrinex.Fysc.contenview.GLModelRenderer;
import com.evrinex.Fysc.contenview.GLModelView;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
	private static final List<FyscBrowser> STARTED = new ArrayList<FyscBrowser>();
	public final ActivityController<FyscBrowser> controller;
	public final FyscBrowser app;

	/** Starts the app as a fresh process would, its static state cleared, opened with uri if given. */
	public AppDriver(String uri)
	{
		// The model views of earlier starts are shut down, so that they stop updating the engine.
		for (FyscBrowser started : STARTED)
			if (started.getModelView() != null)
				started.getModelView().shutDown();
		STARTED.clear();
		setStatic(com.evrinex.Fysc.commandbase.CommandManager.class, "mMgr", null);
		setStatic(com.evrinex.Fysc.commandbase.CommandViewManager.class, "mMgr", null);
		setStatic(com.evrinex.Fysc.Util.class, "activeModel", null);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (uri != null)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		controller = Robolectric.buildActivity(FyscBrowser.class, intent).setup();
		app = controller.get();
		STARTED.add(app);
		pumpUntil(() -> !progressShowing(), 20000);
	}

	/**
	 * Starts the app once (the first start installs the sample missions), then again with the
	 * link, and waits until the link's model has opened.
	 */
	public static AppDriver openLink(String link)
	{
		new AppDriver(null);
		AppDriver d = new AppDriver(link);
		d.awaitModel();
		return d;
	}

	/** Waits until the viewer has loaded a model and the browser panel has been hidden. */
	public void awaitModel()
	{
		pumpUntil(() -> app.getModelView() != null && !app.isBrowserPanelAvailable(), 20000);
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

	/**
	 * Writes an .ipm archive: <name>.fysc with the given number of two-second steps, its
	 * thumbnail, and meta.xml with the given triangle count.
	 */
	public static File writeIpm(File file, String name, int steps, int protoTriangles) throws IOException
	{
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		StringBuilder fysc = new StringBuilder();
		for (int i = 1; i <= steps; i++)
			fysc.append(i + "_" + steps + "\t" + (i * 2) + "\t" + (i + 1) + "\t" + (3000 + i) + "\t255,0," + (i * 10) + "\n");
		zip.putNextEntry(new ZipEntry(name + ".fysc"));
		zip.write(fysc.toString().getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry(name + ".png"));
		zip.write(png());
		zip.putNextEntry(new ZipEntry("meta.xml"));
		zip.write(("<meta>\n\t<properties Title=\"" + name + "\" Description=\"test\" NumProtoTriangles=\"" + protoTriangles
				+ "\" NumDrawTriangles=\"0\" SizeRawVertexData=\"0\"/>\n</meta>\n").getBytes("UTF-8"));
		zip.close();
		return file;
	}

	/** A small PNG image. */
	public static byte[] png()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static void setStatic(Class<?> type, String name, Object value)
	{
		try
		{
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static Object staticField(Class<?> type, String name)
	{
		try
		{
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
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
