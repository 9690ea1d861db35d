/*
 * Reads a model's map: <map> with one <step progress="…" image="…"/> a line. The image for a
 * playback time is that of the last step whose progress is at or below it, found beside the map
 * file under the map file's name with its trailing "map.xml" replaced by the image name.
 */
package com.evrinex.Fysc.utilities;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapLoader
{
	private ArrayList<Float> mProgress = new ArrayList<Float>();
	private ArrayList<String> mImages = new ArrayList<String>();

	/**
	 * A missing or unreadable file leaves the map empty.
	 */
	public void loadData(String mapFile)
	{
		mProgress.clear();
		mImages.clear();
		File f = new File(mapFile);
		if (!f.exists())
			return;
		String prefix = f.getAbsolutePath().substring(0, f.getAbsolutePath().length() - "map.xml".length());
		try
		{
			NodeList steps = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("step");
			for (int i = 0; i < steps.getLength(); i++)
			{
				Element step = (Element) steps.item(i);
				mProgress.add(Float.parseFloat(step.getAttribute("progress")));
				mImages.add(prefix + step.getAttribute("image"));
			}
		}
		catch (Exception e)
		{
			mProgress.clear();
			mImages.clear();
		}
	}

	/**
	 * Returns the absolute path of the image, or null when no step has begun by then.
	 */
	public String getMapImage(float progress)
	{
		String image = null;
		for (int i = 0; i < mProgress.size(); i++)
		{
			if (mProgress.get(i) <= progress)
				image = mImages.get(i);
		}
		return image;
	}
}
