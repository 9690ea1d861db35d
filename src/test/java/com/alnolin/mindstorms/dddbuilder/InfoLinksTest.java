/*
 * Tests the info button's links popup and what each entry opens: the intro video, the quick guide,
 * the about pages and three web addresses. Each test starts the app fresh through AppDriver, opens
 * the popup and taps an entry. It then reads the started intent from the activity's shadow and
 * builds the target activity itself, because Robolectric launches nothing. QuickGuide shows both
 * the guide and the about pages; which set it shows follows from the intent it was started with
 * and from the screen orientation.
 */
package com.alnolin.mindstorms.dddbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class InfoLinksTest
{
	/**
	 * Holds the driver of the current test; tapLink replaces it with a fresh start.
	 */
	private AppDriver d;

	private static int shownIcon(View button)
	{
		// The resource id the drawable was created from identifies which icon the button currently
		// shows.
		return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
	}

	/** Opens the links popup with the info button and taps the entry with the given id. */
	private Intent tapLink(int id)
	{
		d = new AppDriver(null);
		d.app.findViewById(R.id.info).performClick();
		// The most recent popup window is the links popup that the click just opened.
		PopupWindow links = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		links.getContentView().findViewById(id).performClick();
		// Tapping an entry must close the popup before the entry's activity is started.
		assertFalse(links.isShowing());
		return shadowOf(d.app).getNextStartedActivity();
	}

	private static ActivityController<QuickGuide> guide(Intent intent)
	{
		// setup takes the activity through create, start and resume, so its views and gallery
		// adapter are ready.
		return Robolectric.buildActivity(QuickGuide.class, intent).setup();
	}

	private static int page(QuickGuide guide, int position)
	{
		Gallery gallery = (Gallery) guide.findViewById(R.id.gallery);
		// Asking the adapter for the view directly avoids laying out the gallery. The page's
		// bitmap records the resource it was decoded from.
		ImageView page = (ImageView) gallery.getAdapter().getView(position, null, gallery);
		return shadowOf(((BitmapDrawable) page.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	@Test
	public void infoButtonOpensTheLinksAndBackOrATouchOutsideClosesThem()
	{
		d = new AppDriver(null);
		View info = d.app.findViewById(R.id.info);
		info.performClick();
		PopupWindow links = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(links.isShowing());
		// The info button shows the up icon while the popup is open. Closing the popup by the back
		// key or by a touch outside both return it to the down icon.
		assertEquals(R.drawable.infoup, shownIcon(info));
		d.app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(links.isShowing());
		assertEquals(R.drawable.infodown, shownIcon(info));

		info.performClick();
		links = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// An ACTION_OUTSIDE touch is sent to the popup's root view, as the window manager sends
		// when the touch lands outside the popup.
		links.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertFalse(links.isShowing());
		assertEquals(R.drawable.infodown, shownIcon(info));
	}

	@Test
	public void introVideoPlaysTheClipAndClosesWhenItEnds()
	{
		d = new AppDriver(null);
		d.app.findViewById(R.id.info).performClick();
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		// The first child of the popup's content view is the intro video entry.
		Intent intent = shadowOf(d.app).getNextStartedActivity();
		assertEquals(IntroVideo.class.getName(), intent.getComponent().getClassName());

		IntroVideo video = Robolectric.buildActivity(IntroVideo.class, intent).setup().get();
		ShadowVideoView view = shadowOf((VideoView) video.findViewById(R.id.introVideo));
		assertEquals("android.resource://" + video.getPackageName() + "/" + R.raw.introvideo, view.getVideoURIString());
		// setup has already run onCreate, which starts playback, so the video is in the started
		// state without further calls.
		assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
		// Calling the completion listener directly acts as the end of the clip, after which the
		// activity must be finishing.
		view.getOnCompletionListener().onCompletion(null);
		assertTrue(video.isFinishing());
	}

	@Test
	public void quickGuideShowsTheEightPagesOfTheOrientationAndTapsPageOn()
	{
		Intent intent = tapLink(R.id.quickGuide);
		ActivityController<QuickGuide> controller = guide(intent);
		QuickGuide guide = controller.get();
		Gallery gallery = (Gallery) guide.findViewById(R.id.gallery);
		assertEquals(8, gallery.getAdapter().getCount());
		assertEquals(R.drawable.quick_guide_l1, page(guide, 0));

		// Tapping a page moves to the next one, so a tap on page 0 selects page 1. A tap on the
		// last page, index 7, closes the guide.
		gallery.performItemClick(null, 0, 0);
		assertEquals(1, gallery.getSelectedItemPosition());
		gallery.performItemClick(null, 7, 7);
		assertTrue(guide.isFinishing());

		// A second guide built from the same intent checks that the home button also closes it.
		guide = guide(intent).get();
		guide.findViewById(R.id.home).performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
	public void quickGuideInPortraitShowsThePortraitPagesAndARotationSwitchesThem()
	{
		// On a portrait screen the guide takes its first and eighth pages from the portrait set.
		ActivityController<QuickGuide> controller = guide(tapLink(R.id.quickGuide));
		assertEquals(R.drawable.quick_guide_p1, page(controller.get(), 0));
		assertEquals(R.drawable.quick_guide_p8, page(controller.get(), 7));
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-mdpi");
		// The page is read again through controller.get(), which after the rotation shows the
		// landscape set.
		controller.configurationChange(controller.get().getResources().getConfiguration());
		assertEquals(R.drawable.quick_guide_l1, page(controller.get(), 0));
	}

	@Test
	public void aboutPagesOpenTheirLinksOnlyOnTheirPages()
	{
		QuickGuide guide = guide(tapLink(R.id.about)).get();
		Gallery gallery = (Gallery) guide.findViewById(R.id.gallery);
		// The about entry opens eleven pages, against the guide's eight.
		assertEquals(11, gallery.getAdapter().getCount());
		assertEquals(R.drawable.al1, page(guide, 0));

		// The three first-page links, paired by index with the button ids below and each listed
		// with the address it must open.
		String[][] firstPage = { { "visitMindstorms", "http://brand.example/go/27" }, { "visitPrivacyPolicy", "http://brand.example/go/7/Privacy" },
				{ "visitPrivaryPolicyCookiess", "http://brand.example/go/7/Cookie" } };
		int[] ids = { R.id.visitMindstorms, R.id.visitPrivacyPolicy, R.id.visitPrivaryPolicyCookiess };
		for (int i = 0; i < ids.length; i++)
		{
			guide.findViewById(ids[i]).performClick();
			assertEquals(firstPage[i][1], shadowOf(guide).getNextStartedActivity().getDataString());
		}
		guide.findViewById(R.id.visitAbout).performClick();
		// The about link does nothing while the first page is selected.
		assertNull(shadowOf(guide).getNextStartedActivity());

		// With the third page selected, the about link opens its address and the first page's
		// three links open nothing, so each link works only on its own page.
		gallery.setSelection(2);
		guide.findViewById(R.id.visitAbout).performClick();
		assertEquals("http://about.brand.example/en-us/legal-notice/Privacy-Policy/", shadowOf(guide).getNextStartedActivity().getDataString());
		for (int id : ids)
			guide.findViewById(id).performClick();
		assertNull(shadowOf(guide).getNextStartedActivity());

		// The partner logo still opens its web address while the third page is selected.
		guide.findViewById(R.id.adsk).performClick();
		Intent partner = shadowOf(guide).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, partner.getAction());
		assertEquals("http://partner.example/servlet/pc/index?id=14640987&siteID=123112", partner.getDataString());
	}

	@Test
	public void communityNewsAndSupportOpenTheirWebAddresses()
	{
		// The expected addresses are paired by index with the entry ids. Each pass starts a fresh
		// app through tapLink.
		String[] expected = { "http://brand.example/community", "http://brand.example/news", "http://brand.example/support" };
		int[] ids = { R.id.community, R.id.news, R.id.support };
		for (int i = 0; i < ids.length; i++)
		{
			Intent intent = tapLink(ids[i]);
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(expected[i], intent.getDataString());
		}
	}
}
