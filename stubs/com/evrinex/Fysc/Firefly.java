/*
 * Stand-in for the native Firefly 3D engine (libfysc), which is not served anywhere and is not
 * rebuilt here: it draws nothing. It keeps what the app asks of the engine: the open model's
 * building steps, read from the .fysc text file (one step a line, tab-separated: title, end time
 * in seconds, part length, part number, colour r,g,b), a playback clock, a camera it does not
 * draw, the part report of a long press, and the unpacking of .ipm (zip) archives.
 */
package com.evrinex.Fysc;

import com.evrinex.Fysc.contenview.AndroidTextBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Firefly
{
	private static final float FRAME_TIME = 1.0f / 30.0f;

	private static AndroidTextBox sTextBox = null;
	private static ArrayList<String[]> sSteps = new ArrayList<String[]>();
	private static float sTime = 0;
	private static float sTarget = -1;
	private static float sSpeed = 1.0f;
	private static boolean sPlaying = false;
	/** rotation x and y, pan x and y, zoom */
	private static float[] sCamera = { 0, 0, 0, 0, 1 };
	private static float sLastX, sLastY, sLastDistance;

	public static void loadlib()
	{
	}

	public static synchronized void nativeInit(String path, AndroidTextureLoader loader, AndroidTextBox textBox, int density, int maxSize)
	{
		sTextBox = textBox;
	}

	public static void nativeShutDown()
	{
	}

	/**
	 * Reads the model's steps and rewinds; an unreadable file leaves no steps.
	 */
	public static synchronized void loadContent(String path)
	{
		sSteps.clear();
		sTime = 0;
		sTarget = -1;
		sPlaying = false;
		resetCamera();
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					String[] fields = line.split("\t");
					if (fields.length == 5)
						sSteps.add(fields);
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException e)
		{
			sSteps.clear();
		}
	}

	public static synchronized void nativeGetAnimInfo(FyscAnimationInfo info)
	{
		for (String[] step : sSteps)
		{
			info.getAnimInfo().add(new FyscAnimationInfo.TextInfo(step[0], Float.parseFloat(step[1])));
		}
	}

	private static float endTime()
	{
		return sSteps.isEmpty() ? 0 : Float.parseFloat(sSteps.get(sSteps.size() - 1)[1]);
	}

	public static synchronized void Play()
	{
		sPlaying = true;
	}

	public static synchronized void Pause()
	{
		sPlaying = false;
	}

	public static synchronized void setAnimSpeed(float speed)
	{
		sSpeed = speed;
	}

	/**
	 * Moves the clock to a time set by setProgress, or one frame on while playing, held at the
	 * last step's end. Answers whether the clock moved.
	 */
	public static synchronized boolean update()
	{
		if (sTarget >= 0)
		{
			sTime = sTarget;
			sTarget = -1;
			return true;
		}
		float end = endTime();
		if (sPlaying && sTime < end)
		{
			sTime = Math.min(end, sTime + FRAME_TIME * sSpeed);
			return true;
		}
		return false;
	}

	public static synchronized float getProgress()
	{
		return sTime;
	}

	public static synchronized void setProgress(float t, boolean reset, boolean fast)
	{
		sTarget = Math.max(0, Math.min(endTime(), t));
	}

	public static boolean tryTouchSprite(int count, float x0, float y0, float x1, float y1)
	{
		return false;
	}

	public static synchronized void touchBegin(int count, float x0, float y0, float x1, float y1)
	{
		sLastX = count == 2 ? (x0 + x1) / 2 : x0;
		sLastY = count == 2 ? (y0 + y1) / 2 : y0;
		sLastDistance = (float) Math.hypot(x1 - x0, y1 - y0);
	}

	public static synchronized void touchMove(int count, float x0, float y0, float x1, float y1)
	{
		if (count == 2)
		{
			float x = (x0 + x1) / 2, y = (y0 + y1) / 2;
			float distance = (float) Math.hypot(x1 - x0, y1 - y0);
			sCamera[2] += x - sLastX;
			sCamera[3] += y - sLastY;
			if (sLastDistance > 0 && distance > 0)
				sCamera[4] *= distance / sLastDistance;
			sLastX = x;
			sLastY = y;
			sLastDistance = distance;
		}
		else
		{
			sCamera[0] += x0 - sLastX;
			sCamera[1] += y0 - sLastY;
			sLastX = x0;
			sLastY = y0;
		}
	}

	public static void touchEnd(int count, float x0, float y0, float x1, float y1)
	{
	}

	public static synchronized void touchDouble(float x, float y)
	{
		sCamera[4] *= 2;
	}

	public static synchronized void resetCamera()
	{
		sCamera = new float[] { 0, 0, 0, 0, 1 };
	}

	/**
	 * Reports the part of the step at the current time through the text box: the titles, then
	 * their values in the same order.
	 */
	public static synchronized void touchPause(float x, float y)
	{
		if (sTextBox == null || sSteps.isEmpty())
			return;
		String[] step = sSteps.get(sSteps.size() - 1);
		for (String[] s : sSteps)
		{
			if (Float.parseFloat(s[1]) >= sTime)
			{
				step = s;
				break;
			}
		}
		String[] rgb = step[4].split(",");
		sTextBox.Show(true, (int) x, (int) y);
		sTextBox.AddText("legolength\nlegopartnumber\nlegopartcolor\n", "", 0, 0, 0);
		sTextBox.AddText(step[2] + "\n" + step[3] + "\n{" + rgb[0] + ", " + rgb[1] + ", " + rgb[2] + "}\n", "", 0, 0, 0);
	}

	public static void hideTextBox()
	{
	}

	public static void render()
	{
	}

	public static void resize(int w, int h)
	{
	}

	public static void resume()
	{
	}

	public static void suspend()
	{
	}

	/**
	 * Extracts the archive dir + file into outDir, each entry under its own name. Answers false
	 * when it is not a readable archive.
	 */
	public static boolean unpackIPM(String dir, String file, String outDir)
	{
		int count = 0;
		try
		{
			ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(dir, file)));
			try
			{
				ZipEntry entry;
				byte[] buffer = new byte[4096];
				while ((entry = zip.getNextEntry()) != null)
				{
					if (entry.isDirectory())
						continue;
					OutputStream out = new FileOutputStream(new File(outDir, new File(entry.getName()).getName()));
					try
					{
						int n;
						while ((n = zip.read(buffer)) != -1)
							out.write(buffer, 0, n);
					}
					finally
					{
						out.close();
					}
					count++;
				}
			}
			finally
			{
				zip.close();
			}
		}
		catch (IOException e)
		{
			return false;
		}
		return count > 0;
	}
}
