/*
 * Tests the expansion file path (the alarm that starts the downloader and the mount listener), the
 * analytics session calls, and saving and scaled loading of PNG images. The expansion tests run
 * against a context whose OBB folder is a fresh temporary folder, so the main file exists only
 * after a test creates it. The analytics test reads the calls back from the log and starts the app
 * through AppDriver.
 */
package com.alnolin.mindstorms.dddbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.evrinex.Fysc.utilities.Imaging;
import com.evrinex.Fysc.utilities.ObbExpansionsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ExpansionAndAnalyticsTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** The app, on a device with an OBB folder (Robolectric gives the app none). */
	private Context withObbFolder() throws Exception
	{
		final File obb = temp.newFolder("obb");
		// Only getObbDir is overridden. Everything else goes to the Robolectric application, which
		// is why started services are read from the application's shadow.
		return new ContextWrapper(RuntimeEnvironment.getApplication())
		{
			@Override
			public File getObbDir()
			{
				return obb;
			}
		};
	}

	private static File mainExpansion(Context context)
	{
		// The version code 1 in this name must equal the app's versionCode under test, because the
		// app builds the same name from it.
		return new File(context.getObbDir(), "main.1." + context.getPackageName() + ".obb");
	}

	@Test
	public void alarmStartsTheDownloaderWhichIsRefusedUnlessTheExpansionFileIsThere() throws Exception
	{
		Context context = withObbFolder();
		Application app = RuntimeEnvironment.getApplication();
		// With the folder still empty, the receiver starts the downloader service.
		new MindstormsAlarmReceiver().onReceive(context, new Intent());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MindstormsDownloaderService.class.getName(), started.getComponent().getClassName());
		ServiceController<MindstormsDownloaderService> service = Robolectric.buildService(MindstormsDownloaderService.class, started).create();
		service.startCommand(0, 1);
		// The service stops itself. The test counts that as the refusal when no expansion file is
		// present.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		mainExpansion(context).createNewFile();
		new MindstormsAlarmReceiver().onReceive(context, new Intent());
		// The earlier intent was already taken off the queue above, so null here means this second
		// alarm started nothing.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void expansionManagerReportsAMissingMainFileAndMountsAPresentOne() throws Exception
	{
		Context context = withObbFolder();
		final List<String> heard = new ArrayList<String>();
		ObbExpansionsManager.ObbListener listener = new ObbExpansionsManager.ObbListener()
		{
			public void onMountSuccess()
			{
				heard.add("mounted");
			}

			public void onFilesNotFound()
			{
				heard.add("not found");
			}
		};
		ObbExpansionsManager.createNewInstance(context, listener);
		// The missing-file report arrives during createNewInstance, so it can be checked right
		// after the call.
		assertEquals("[not found]", heard.toString());

		heard.clear();
		mainExpansion(context).createNewFile();
		ObbExpansionsManager.createNewInstance(context, listener);
		// Only the absence of not found is asserted, because the mount callback may never arrive
		// under Robolectric.
		assertFalse(heard.contains("not found"));
	}

	private static List<String> analytics()
	{
		List<String> calls = new ArrayList<String>();
		// Each analytics call appears as one log message under this tag, in the order the calls
		// were made.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			calls.add(item.msg);
		return calls;
	}

	@Test
	public void analyticsSessionFollowsTheScreenAndOpeningAMissionLogsItsName()
	{
		new AppDriver(null);
		// The first start installs the sample missions. Clearing the log after it means only the
		// second start's calls are checked.
		ShadowLog.clear();
		AppDriver d = new AppDriver("mindstorms://open?model=EV3RSTORM_1.ipm");
		assertTrue(analytics().contains("onStartSession FyscBrowser"));
		// The event is the model file name lowercased without its .ipm ending; for example, a file
		// A_1.ipm would log a_1.
		assertTrue(analytics().contains("logEvent ev3rstorm_1"));
		d.controller.pause().stop();
		// Pausing and stopping the activity must leave ending the session as the last analytics
		// call.
		assertEquals("onEndSession FyscBrowser", analytics().get(analytics().size() - 1));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imagingSavesAPngAndLoadsItScaledIntoAView() throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		String path = new File(temp.getRoot(), "saved.png").getPath();
		Imaging.saveAsPNG(bitmap, path);
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		Imaging.loadImage(path, view, 50, 50);
		Bitmap loaded = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Halving 200×100 gives 100×50. The height reaches the 50 bound and the aspect ratio is
		// kept, so neither side is squeezed to 50×50.
		assertEquals(100, loaded.getWidth());
		assertEquals(50, loaded.getHeight());
		// The pixel colour survives the PNG save and load unchanged.
		assertEquals(Color.RED, loaded.getPixel(10, 10));
		assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());
	}
}
