package com.alnolin.mindstorms.dddbuilder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.ServerStandIn;

/**
 * Starts the app (no test: it asserts nothing). FyscBrowser runs on a landscape tablet-sized
 * screen, opened with the intent URI of -Dintent when given; the GL host's part is done for an
 * opened model. With -Dserve=<folder> the server stand-in serves that folder meanwhile (account
 * "user", password "secret"). It writes target/screenshot.png and prints the rows of the mission
 * list. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		ServerStandIn server = null;
		if (System.getProperty("serve") != null)
		{
			server = new ServerStandIn(new File(System.getProperty("serve")), "user", "secret");
			server.start();
		}
		String intent = System.getProperty("intent");
		if (intent != null)
		{
			// The first start installs the sample missions; the link then opens in a second start.
			new AppDriver(null);
		}
		AppDriver driver = new AppDriver(intent);
		driver.pump(3000);
		View window = driver.app.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Mission list:");
		for (String row : driver.rows())
			System.out.println("  " + row);
		if (server != null)
			server.stop();
	}
}
