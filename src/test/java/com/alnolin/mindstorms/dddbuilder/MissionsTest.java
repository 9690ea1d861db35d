/*
 * Robolectric tests that drive the app through AppDriver on a landscape tablet configuration. They
 * cover the first-start install of the sample missions, the order and folding of the mission
 * browser's rows, and opening missions from browser taps and from model, download, file and
 * shared-model links. They also cover the toasts shown for broken or oversized archives and the
 * long-press menu on default-group missions. Tests that need HTTP call serve, which starts a
 * ServerStandIn over a temporary folder, and the After hook stops that server. Results are read
 * from the state the app leaves behind, such as Util's active model, Robolectric's record of shown
 * dialogs and the latest toast.
 */
package com.alnolin.mindstorms.dddbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evrinex.Fysc.Util;
import com.evrinex.Fysc.contenview.Content;
import com.evrinex.Fysc.fragment.ContentFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MissionsTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Stays null in tests that never call serve, which is why stopServer checks for null before
	 * stopping it.
	 */
	private ServerStandIn server = null;

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop();
	}

	private void serve(File folder) throws Exception
	{
		// Files in the given folder become reachable through the server, which is built with an
		// account name and password and must be started before any link that fetches from it.
		server = new ServerStandIn(folder, "user", "secret");
		server.start();
	}

	private static boolean shown(String message)
	{
		// Robolectric's list holds every dialog shown during the test, so a progress message still
		// counts after loading has ended and the dialog has closed. Other dialog types are
		// skipped.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && message.equals(shadowMessage((ProgressDialog) d)))
				return true;
		return false;
	}

	private static String shadowMessage(ProgressDialog d)
	{
		CharSequence m = org.robolectric.Shadows.shadowOf(d).getMessage();
		// Returns null when no message was set; message.equals(null) is false, so shown treats
		// such a dialog as a mismatch.
		return m == null ? null : m.toString();
	}

	private static AppDriver assertOpened(String link, String group, String file)
	{
		// The expected path is the group folder, a slash, then the file name. For example, group G
		// and file f.fysc must give getGroupPath(G) + "/f.fysc". The driver is returned for
		// further checks.
		AppDriver d = AppDriver.openLink(link);
		assertEquals(FyscBrowser.getGroupPath(group) + "/" + file, Util.getActiveModel());
		return d;
	}

	@Test
	public void firstStartInstallsTheSampleMissionsOnce()
	{
		// A null link starts the app without a link. The fresh test's install preference is unset,
		// so the samples are copied while the configure-models progress message shows.
		AppDriver d = new AppDriver(null);
		assertTrue(shown(d.app.getString(R.string.text_config_models)));
		File group = new File(FyscBrowser.getGroupPath("EV3RSTORM"));
		// Each sample mission is expected as four files: the model, its thumbnail, its XML and its
		// map XML.
		for (String f : new String[] { "ev3rstorm_1.fysc", "ev3rstorm_1.png", "ev3rstorm_1.xml", "ev3rstorm_1_map.xml" })
			assertTrue(f, new File(group, f).exists());
		assertTrue(new File(FyscBrowser.getGroupPath("TRACK3R"), "track3r_1.fysc").exists());
		assertTrue(d.app.getPreferences(0).getBoolean(FyscBrowser.key_preference_install, false));

		// Deleting a sample file and starting again shows that the install runs once. The
		// preference stored on the first start stops a second copy, so the file stays missing.
		new File(group, "ev3rstorm_1.fysc").delete();
		new AppDriver(null);
		assertFalse(new File(group, "ev3rstorm_1.fysc").exists());
	}

	@Test
	public void groupsComeFirstThenOtherFoldersNewestFirstAndTapsFoldMissionsInAndOut()
	{
		// The first start creates the groups folder, and only after that can extra folders be made
		// inside it.
		new AppDriver(null);
		new File(FyscBrowser.getGroupsPath(), "older").mkdir();
		// Times of 1e9 and 2e9 ms fix the order. The five sample groups come first in a set order,
		// then other folders newest first, so "newer" comes before "older".
		new File(FyscBrowser.getGroupsPath(), "older").setLastModified(1000000000L);
		new File(FyscBrowser.getGroupsPath(), "newer").mkdir();
		new File(FyscBrowser.getGroupsPath(), "newer").setLastModified(2000000000L);
		AppDriver d = new AppDriver(null);
		List<String> groups = Arrays.asList("TRACK3R", "SPIK3R", "EV3RSTORM", "R3PTAR", "GRIPP3R", "newer", "older");
		assertEquals(groups, d.rows());

		// Tapping row 2 unfolds that group's single mission into row 3, and tapping row 2 again
		// folds it back.
		d.tapRow(2);
		assertEquals(Arrays.asList("TRACK3R", "SPIK3R", "EV3RSTORM", "EV3RSTORM Mission 1", "R3PTAR", "GRIPP3R", "newer", "older"), d.rows());
		final ImageView thumbnail = (ImageView) d.missionList().getChildAt(3).findViewById(R.id.imageFyscThumbnail);
		// The row's thumbnail is set after the row appears. The test waits up to five seconds for
		// it before folding the row away.
		d.pumpUntil(() -> thumbnail.getDrawable() != null, 5000);
		d.tapRow(2);
		assertEquals(groups, d.rows());
	}

	@Test
	public void tappingAMissionOpensItInTheViewer()
	{
		AppDriver d = new AppDriver(null);
		// Row 2 unfolds the group and row 3 is its mission.
		d.tapRow(2);
		d.tapRow(3);
		d.awaitModel();
		assertTrue(shown(d.app.getString(R.string.text_loading_content)));
		Content content = ContentFragment.Singleton().getMainContent();
		// The sample has 12 steps, so the title reads step "01" of "12".
		assertEquals(12, ((List<?>) AppDriver.field(content, "mIntegralSteps")).size());
		assertEquals("Mission 01", Util.getMissionName());
		assertEquals("EV3RSTORM", Util.getGroupName());
		assertEquals("01", AppDriver.field(content.getMissionTitle(), "currentStep"));
		assertEquals("12", AppDriver.field(content.getMissionTitle(), "totalSteps"));
		// The mission title must start at or below the toolbar's bottom edge, so the two do not
		// overlap.
		assertTrue(content.getMissionTitle().getTop() >= content.getToolbar().getBottom());
		assertEquals(View.VISIBLE, d.app.findViewById(R.id.resetCamera).getVisibility());
		assertEquals(View.VISIBLE, d.app.findViewById(R.id.showMapData).getVisibility());

		// The toggle shows the panel; tapping the open mission again only hides it.
		View toggle = d.app.findViewById(R.id.browserToggleOnHomePanel);
		toggle.performClick();
		assertTrue(d.app.isBrowserPanelAvailable());
		// The dialog count taken before the second tap proves that tapping the open mission shows
		// no loading dialog; assertSame proves it keeps the same Content.
		int dialogs = ShadowDialog.getShownDialogs().size();
		d.tapRow(3);
		assertFalse(d.app.isBrowserPanelAvailable());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertSame(content, ContentFragment.Singleton().getMainContent());
		toggle.performClick();
		assertTrue(d.app.isBrowserPanelAvailable());
		toggle.performClick();
		assertFalse(d.app.isBrowserPanelAvailable());
	}

	@Test
	public void modelLinkOpensTheInstalledMissionButNothingOutsideItsGroup()
	{
		// A model link names an archive, and the app maps it to the installed .fysc in the
		// matching group folder.
		assertOpened("mindstorms://open?model=EV3RSTORM_1.ipm", "EV3RSTORM", "ev3rstorm_1.fysc");

		// The model name holds encoded slashes and parent-folder steps that lead into another
		// group's folder. After a second of pumping no model view must exist.
		AppDriver escape = new AppDriver("mindstorms://open?model=EV3RSTORM_%2F..%2F..%2FTRACK3R%2Ftrack3r_1.ipm");
		escape.pump(1000);
		assertNull(escape.app.getModelView());
	}

	@Test
	public void downloadLinkFetchesUnpacksListsAndOpensTheMission() throws Exception
	{
		File served = temp.newFolder("served");
		AppDriver.writeIpm(new File(served, "EV3RSTORM_7.ipm"), "EV3RSTORM_7", 5, 0);
		serve(served);
		// A downloaded archive lands in the default group as a .fysc named after the archive.
		AppDriver d = assertOpened("mindstorms://open?download=http://api.models.example/shared/EV3RSTORM_7.ipm",
				FyscBrowser.DefaultGroup, "EV3RSTORM_7.fysc");
		assertTrue(shown(d.app.getString(R.string.text_downloading_file)));
		// The default group then shows as a browser row.
		assertTrue(d.rows().contains(FyscBrowser.DefaultGroup));
	}

	@Test
	public void fileLinkUnpacksAndOpensTheArchive() throws Exception
	{
		File ipm = AppDriver.writeIpm(temp.newFile("EV3RSTORM_8.ipm"), "EV3RSTORM_8", 4, 0);
		AppDriver d = AppDriver.openLink("file://" + ipm.getAbsolutePath());
		// The archive unpacks into the default group's folder. Its mission name comes from the
		// trailing number padded to two digits, so "_8" gives "Mission 08".
		assertTrue(Util.getActiveModel().startsWith(FyscBrowser.getGroupPath() + "/"));
		assertEquals("Mission 08", Util.getMissionName());
		assertTrue(shown(d.app.getString(R.string.text_extract_mission)));
	}

	@Test
	public void brokenOrOversizedArchivesOpenNothingAndSayWhy() throws Exception
	{
		File broken = temp.newFile("broken.ipm");
		// This archive holds only a text entry and no model, so unpacking must fail.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(broken));
		zip.putNextEntry(new ZipEntry("readme.txt"));
		zip.write("no model".getBytes("UTF-8"));
		zip.close();
		File big = AppDriver.writeIpm(temp.newFile("big.ipm"), "big", 3, 1000);
		new AppDriver(null);

		AppDriver d = new AppDriver("file://" + broken.getAbsolutePath());
		d.pump(500);
		// Each failure leaves no model view and explains itself in a toast. The latest toast is
		// read after each link, so the second check sees its own message.
		assertNull(d.app.getModelView());
		assertEquals(d.app.getString(R.string.text_failedToUnpackIPM), ShadowToast.getTextOfLatestToast());

		d = new AppDriver("file://" + big.getAbsolutePath());
		d.pump(500);
		assertNull(d.app.getModelView());
		assertEquals(d.app.getString(R.string.text_exceedscapacity), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharedModelLinkFetchesModelAndThumbnailAndOpensIt() throws Exception
	{
		File served = temp.newFolder("served");
		// The served model is tab-separated lines. Its properties file gives a title and
		// description, and zero for the triangle and vertex counts.
		Files.write(new File(served, "a1b2").toPath(), "1_2\t2\t3\t3001\t255,0,0\n2_2\t4\t5\t3002\t0,0,255\n".getBytes("UTF-8"));
		Files.write(new File(served, "a1b2.properties").toPath(), ("x-ads-metatitle=Shared\nx-ads-metadescription=shared model\n"
				+ "x-ads-metanumprototriangles=0\nx-ads-metasizerawvertexdata=0\nx-ads-metanumdrawtriangles=0\n").getBytes("UTF-8"));
		Files.write(new File(served, "t9").toPath(), AppDriver.png());
		serve(served);
		// The link's path gives the model id then the thumbnail id. The app saves the model as
		// a1b2.fysc, the thumbnail as t9.png and the properties, with their title, in a1b2.xml.
		assertOpened("ipm://models/a1b2/t9", FyscBrowser.DefaultGroup, "a1b2.fysc");
		assertTrue(new File(FyscBrowser.getGroupPath(), "t9.png").exists());
		assertTrue(new String(Files.readAllBytes(new File(FyscBrowser.getGroupPath(), "a1b2.xml").toPath()), "UTF-8").contains("Shared"));
	}

	@Test
	public void secondDownloadListsTheDefaultGroupOnce() throws Exception
	{
		File first = AppDriver.writeIpm(temp.newFile("m_1.ipm"), "m_1", 2, 0);
		File second = AppDriver.writeIpm(temp.newFile("m_2.ipm"), "m_2", 2, 0);
		AppDriver.openLink("file://" + first.getAbsolutePath());
		AppDriver d = new AppDriver("file://" + second.getAbsolutePath());
		d.awaitModel();
		// Two archives unpacked into the default group must still list that group as a single row.
		assertEquals(1, Collections.frequency(d.rows(), FyscBrowser.DefaultGroup));
	}

	/** Long-presses the row as a person would; answers the context menu shown, or null. */
	private static AlertDialog longPress(AppDriver d, int position)
	{
		// Keeping the latest dialog from before the press lets a new menu be told apart from one
		// left over from an earlier press.
		Dialog before = ShadowDialog.getLatestDialog();
		ListView list = d.missionList();
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible position.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		d.pump(100);
		Dialog menu = ShadowDialog.getLatestDialog();
		// Returns null when no new dialog appeared or when the new one is no longer showing.
		return menu != before && menu.isShowing() ? (AlertDialog) menu : null;
	}

	@Test
	public void longPressOnADefaultGroupMissionOffersViewAndDelete() throws Exception
	{
		File ipm = AppDriver.writeIpm(temp.newFile("m_3.ipm"), "m_3", 2, 0);
		AppDriver d = AppDriver.openLink("file://" + ipm.getAbsolutePath());
		String model = Util.getActiveModel();
		d.app.findViewById(R.id.browserToggleOnHomePanel).performClick();
		d.tapRow(2);
		// Long presses on the sample group and on its mission give no menu, and neither does the
		// default group row itself; only its missions get one.
		assertNull(longPress(d, 2));
		assertNull(longPress(d, 3));
		d.tapRow(2);
		// The default group's row index is looked up after the sample group is folded back, so its
		// mission sits at group + 1.
		int group = d.rows().indexOf(FyscBrowser.DefaultGroup);
		assertNull(longPress(d, group));
		d.tapRow(group);

		// The menu has two items: item 0 opens the mission and item 1 deletes it.
		AlertDialog menu = longPress(d, group + 1);
		assertEquals(2, menu.getListView().getCount());
		// Clearing the active model first proves that item 0 sets it again to the same path.
		Util.setActiveModel(null);
		shadowOf(menu).clickOnItem(0);
		d.pump(300);
		assertEquals(model, Util.getActiveModel());

		d.app.findViewById(R.id.browserToggleOnHomePanel).performClick();
		menu = longPress(d, group + 1);
		shadowOf(menu).clickOnItem(1);
		d.pump(300);
		// base is the model path without ".fysc". Deleting must remove the model, its XML and
		// every .png in the default group folder.
		String base = model.substring(0, model.length() - ".fysc".length());
		assertFalse(new File(model).exists());
		assertFalse(new File(base + ".xml").exists());
		assertEquals(0, new File(FyscBrowser.getGroupPath()).list((dir, name) -> name.endsWith(".png")).length);
		// The rows must end at the default group, whose mission row is gone.
		assertEquals(group + 1, d.rows().size());
	}
}
