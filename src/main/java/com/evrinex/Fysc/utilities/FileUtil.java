/*
 * File helpers of the browser and the map viewer: an image from a file:// or http address, and a
 * plain file copy.
 */
package com.evrinex.Fysc.utilities;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileUtil
{
	/**
	 * Returns null when the address cannot be read or holds no image.
	 */
	public static Drawable loadImageFromUrl(String url)
	{
		try
		{
			InputStream is = new URL(url).openStream();
			try
			{
				return Drawable.createFromStream(is, url);
			}
			finally
			{
				is.close();
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Returns the number of bytes copied.
	 */
	public static long copyFile(File src, String destPath) throws IOException
	{
		long total = 0;
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(destPath);
		try
		{
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
				total += n;
			}
		}
		finally
		{
			in.close();
			out.close();
		}
		return total;
	}
}
