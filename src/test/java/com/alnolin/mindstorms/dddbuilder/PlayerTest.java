/*
 * Robolectric tests of the mission viewer's playback, slider, camera gestures, part text box and
 * map, mostly on the installed sample of 12 steps of 2 seconds, 24 seconds in all. The helpers
 * reach private fields through AppDriver.field to get the play bar's buttons and slider. They read
 * Firefly's static time, speed and camera values, so each test checks engine state after a UI
 * action. press and playToTheEnd pump the main looper until ContentFragment's stepping or playing
 * flag clears, and each timing assertion depends on that wait. Each test stores its driver in d,
 * through open or by building one itself.
 */
package com.alnolin.mindstorms.dddbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrinex.Fysc.Firefly;
import com.evrinex.Fysc.FyscAnimationInfo;
import com.evrinex.Fysc.Util;
import com.evrinex.Fysc.commandbase.CommandManager;
import com.evrinex.Fysc.commandbase.CommandViewManager;
import com.evrinex.Fysc.contenview.AndroidTextBox;
import com.evrinex.Fysc.contenview.Content;
import com.evrinex.Fysc.contenview.MissionTitle;
import com.evrinex.Fysc.contenview.PlayControlBar;
import com.evrinex.Fysc.fragment.ContentFragment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PlayerTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Set by open or by the test itself, and used by every helper that pumps the looper.
	 */
	private AppDriver d;

	/** Opens the installed sample EV3RSTORM_1: 12 steps of 2 seconds. */
	private void open(String link)
	{
		d = AppDriver.openLink(link);
		// The view's update timer starts one second after the view.
		d.pump(1100);
	}

	private void openSample()
	{
		open("mindstorms://open?model=EV3RSTORM_1.ipm");
	}

	private static Content content()
	{
		return ContentFragment.Singleton().getMainContent();
	}

	private static PlayControlBar bar()
	{
		// These helpers rely on the private field names of Content, PlayControlBar and
		// MissionTitle, so renaming those fields breaks the tests here.
		return (PlayControlBar) AppDriver.field(content(), "mPlayControl");
	}

	private static View button(String name)
	{
		return (View) AppDriver.field(bar(), name);
	}

	private static String step()
	{
		return (String) AppDriver.field(content().getMissionTitle(), "currentStep");
	}

	private static int shownIcon(View button)
	{
		// Gives the resource id that the button's current drawable was created from, which
		// identifies the icon on show.
		return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
	}

	/** Presses a play-bar button and waits for the engine to reach the time it asked for. */
	private void press(String name)
	{
		button(name).performClick();
		// mIsStepping clears once the engine reaches the time the button asked for. The wait is
		// capped at five seconds and followed by another 100 ms of pumping.
		d.pumpUntil(() -> !(Boolean) AppDriver.field(ContentFragment.Singleton(), "mIsStepping"), 5000);
		d.pump(100);
	}

	/** Drags the slider near the end and plays until playback stops. */
	private void playToTheEnd()
	{
		// On the slider 500 is 12 of the 24 seconds, so 990 is 23.76 s, just under the end, and
		// little playback is needed.
		drag(990);
		button("mPlay").performClick();
		d.pumpUntil(() -> !ContentFragment.Singleton().isPlaying(), 5000);
		d.pump(200);
	}

	private void drag(int progress)
	{
		SeekBar slider = (SeekBar) button("mProgress");
		((SeekBar.OnSeekBarChangeListener) slider).onStartTrackingTouch(slider);
		slider.setProgress(progress);
		((SeekBar.OnSeekBarChangeListener) slider).onStopTrackingTouch(slider);
		d.pump(200);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
	public void theMissionCompletedBannerFollowsThePortraitOrientation()
	{
		// In portrait the mission panel is made on the first tap of its toggle.
		d = new AppDriver(null);
		d.app.findViewById(R.id.browserToggleOnHomePanel).performClick();
		// The panel shows a progress dialog while it is being built, and its rows are tapped only
		// after that dialog closes.
		d.pumpUntil(() -> !AppDriver.progressShowing(), 20000);
		d.tapRow(2);
		d.tapRow(3);
		d.awaitModel();
		d.pump(1100);
		playToTheEnd();
		ImageView banner = (ImageView) AppDriver.field(content(), "mMissionCompleted");
		// In portrait the completed banner uses the vertical drawable.
		assertEquals(R.drawable.mission_completed_vert, shadowOf(banner.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void playAdvancesUntilTheEndThenStopsAndPlaysAgainFromTheStart()
	{
		openSample();
		// After next the time is 2 s. Play then runs past 2.2 s, so the title shows step "02" and
		// the bar is beyond 83, which is the position for 2 s.
		press("mNext");
		button("mPlay").performClick();
		assertEquals(R.drawable.pause, shownIcon(button("mPlay")));
		d.pumpUntil(() -> Firefly.getProgress() > 2.2f, 5000);
		d.pump(200);
		assertEquals("02", step());
		assertTrue(bar().getAnimationProgress() > 83);

		playToTheEnd();
		// At the end the bar is at PlayBarMax and the time is 24 s, that is 12 steps of 2 s.
		assertEquals(PlayControlBar.PlayBarMax, bar().getAnimationProgress());
		assertEquals(24f, Firefly.getProgress(), 0.001f);
		ImageView banner = (ImageView) AppDriver.field(content(), "mMissionCompleted");
		assertNotNull(banner.getParent());
		assertEquals(R.drawable.mission_completed_horiz, shadowOf(banner.getDrawable()).getCreatedFromResId());
		// At the end the reset-camera and map buttons hide and the play icon goes back to normal.
		// The banner switches to another drawable while the mission panel is open.
		assertEquals(View.GONE, d.app.findViewById(R.id.resetCamera).getVisibility());
		assertEquals(View.GONE, d.app.findViewById(R.id.showMapData).getVisibility());
		assertEquals(R.drawable.normal_non_selected, shownIcon(button("mPlay")));
		d.app.findViewById(R.id.browserToggleOnHomePanel).performClick();
		assertEquals(R.drawable.mission_completed_horiz_with_mission_panel, shadowOf(banner.getDrawable()).getCreatedFromResId());
		d.app.findViewById(R.id.browserToggleOnHomePanel).performClick();
		assertEquals(R.drawable.mission_completed_horiz, shadowOf(banner.getDrawable()).getCreatedFromResId());
		// Play at the end restarts from the start: within 300 ms the time is below 1 s and the
		// banner is taken out of the view tree.
		button("mPlay").performClick();
		d.pump(300);
		assertTrue(ContentFragment.Singleton().isPlaying());
		assertTrue(Firefly.getProgress() < 1f);
		assertNull(banner.getParent());
	}

	@Test
	public void nextAndPreviousJumpBetweenStepMarksAndOnlyPauseWhilePlaying()
	{
		openSample();
		press("mNext");
		// Marks fall every 2 s. On the bar 2 s is 83 and 4 s is 166, because 2/24 and 4/24 of 1000
		// are 83.3 and 166.7, each cut down.
		assertEquals(2f, Firefly.getProgress(), 0.001f);
		assertEquals(83, bar().getAnimationProgress());
		press("mNext");
		assertEquals(4f, Firefly.getProgress(), 0.001f);
		assertEquals(166, bar().getAnimationProgress());
		press("mPrevious");
		assertEquals(2f, Firefly.getProgress(), 0.001f);
		press("mPrevious");
		assertEquals(0f, Firefly.getProgress(), 0.001f);
		// Between the start and the first mark, previous goes back to the start.
		drag(40);
		press("mPrevious");
		assertEquals(0f, Firefly.getProgress(), 0.001f);

		// While playing, next only pauses: the time stays below the 2 s mark and is not behind
		// where playback had got to.
		button("mPlay").performClick();
		d.pump(300);
		float playing = Firefly.getProgress();
		press("mNext");
		assertFalse(ContentFragment.Singleton().isPlaying());
		assertTrue(Firefly.getProgress() < 2f && Firefly.getProgress() >= playing);
	}

	@Test
	public void draggingTheSliderMovesTheModelTimeAndTheStepLabel()
	{
		openSample();
		drag(500);
		// Half the slider is 12 s of 24, and the title reports that time as step "06".
		assertEquals(12f, Firefly.getProgress(), 0.001f);
		assertEquals("06", step());
	}

	@Test
	public void speedPopupSetsTheSpeedStartsPlayingAndShowsTheSpeedOnThePlayButton()
	{
		openSample();
		// A long press on play opens the speed popup. Fast sets Firefly's static speed to 2 and
		// starts playing, and the popup leaves the view tree.
		button("mPlay").performLongClick();
		View popup = (View) AppDriver.field(content(), "mPlaySpeedSelector");
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertNotNull(popup.getParent());
		popup.findViewById(R.id.fastSpeed).performClick();
		d.pump(300);
		assertEquals(2f, (Float) AppDriver.staticField(Firefly.class, "sSpeed"), 0f);
		assertTrue(ContentFragment.Singleton().isPlaying());
		assertNull(popup.getParent());
		// The fast icon replaces the play icon both on the command view and on the button, and it
		// stays after a pause.
		assertEquals(R.drawable.fast_non_selected, CommandViewManager.getCommandViewManager().getCommandView("PlayAnimation").getIconRes());
		ContentFragment.Singleton().pauseAnimation();
		assertEquals(R.drawable.fast_non_selected, shownIcon(button("mPlay")));

		button("mPlay").performLongClick();
		popup.findViewById(R.id.slowSpeed).performClick();
		// Slow sets the speed to 0.5.
		assertEquals(0.5f, (Float) AppDriver.staticField(Firefly.class, "sSpeed"), 0f);
	}

	private static MotionEvent touch(int action, float... xy)
	{
		// xy holds one x,y pair per pointer, so four values make two pointers with ids 0 and 1.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Zeros fill meta state, button state, device id, edge flags, source and flags, and 1, 1
		// are the x and y precision.
		return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float camera(int i)
	{
		// Reads Firefly's static camera array by index; the tests below check indexes 0, 1, 2 and
		// 4.
		return ((float[]) AppDriver.staticField(Firefly.class, "sCamera"))[i];
	}

	@Test
	public void dragsRotatePanAndZoomAndResetCameraRestoresIt()
	{
		openSample();
		View model = d.app.getModelView();
		View reset = d.app.findViewById(R.id.resetCamera);
		assertEquals(R.drawable.resetcamerainactive, shownIcon(reset));

		model.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		model.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 130));
		model.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160, 130));
		d.pump(100);
		// A one-finger drag of 60 px right and 30 px down sets camera values 0 and 1 to exactly 60
		// and 30, and lights the reset icon.
		assertEquals(60f, camera(0), 0.001f);
		assertEquals(30f, camera(1), 0.001f);
		assertEquals(R.drawable.resetcameraactive, shownIcon(reset));

		model.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The finger gap grows from 100 px (100 to 200) to 200 px (120 to 320), so camera 4
		// becomes 2. The midpoint moves from 150 to 220, so camera 2 becomes 70.
		model.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 100, 200, 100));
		model.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 100, 320, 100));
		model.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_UP, 120, 100, 320, 100));
		model.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 120, 100));
		d.pump(100);
		assertEquals(70f, camera(2), 0.001f);
		assertEquals(2f, camera(4), 0.001f);
		// After both fingers lift, no view tool is left current.
		assertNull(CommandManager.getCommandManager().getCurrentViewTool());

		// Reset puts camera 0 back to 0 and camera 4 back to 1, and dims the reset icon.
		reset.performClick();
		d.pump(100);
		assertEquals(0f, camera(0), 0f);
		assertEquals(1f, camera(4), 0f);
		assertEquals(R.drawable.resetcamerainactive, shownIcon(reset));
	}

	@Test
	public void longPressOnTheModelShowsTheStepsPartAndBackClosesIt()
	{
		openSample();
		View model = d.app.getModelView();
		model.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 300));
		// Holding the finger down for a second before lifting makes a long press. The box then
		// shows the part under the point: length 3, number 3007 and its colour.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		model.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300, 300));
		d.pump(300);
		View box = ContentFragment.Singleton().getTextBox();
		assertTrue(box.isShown());
		assertEquals("3", ((TextView) box.findViewById(R.id.PartLength)).getText().toString());
		assertEquals("3007", ((TextView) box.findViewById(R.id.PartNumer)).getText().toString());
		assertEquals(Color.rgb(0, 85, 191), ((ColorDrawable) box.findViewById(R.id.PartColor).getBackground()).getColor());

		// Another popup over the box: back takes both off the screen.
		View selector = (View) AppDriver.field(content(), "mPlaySpeedSelector");
		Util.showAsPopupWindow(content(), selector);
		// Back goes to the activity's onKeyDown as a key-down event.
		d.app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(box.isShown());
		assertNull(box.getParent());
		assertNull(selector.getParent());

		// The engine starts the box again after the titles, before their values.
		AndroidTextBox engineBox = (AndroidTextBox) box;
		// Only the part number is checked here; after this sequence it reads 3001 from the last
		// values line.
		engineBox.Show(true, 0, 0);
		engineBox.AddText("legolength\nlegopartnumber\nlegopartcolor\n", "", 0, 0, 0);
		engineBox.Show(true, 0, 0);
		engineBox.AddText("legolength\nlegopartnumber\nlegopartcolor\n", "", 0, 0, 0);
		engineBox.AddText("5\n3001\n{1, 2, 3}\n", "", 0, 0, 0);
		d.pump(100);
		assertEquals("3001", ((TextView) box.findViewById(R.id.PartNumer)).getText().toString());
	}

	@Test
	public void aMissionWithoutStepsStepsAndSlidesWithoutMarksEvenAfterAnother() throws Exception
	{
		// An archive written with no steps gives a mission whose time stays at 0 after next.
		File ipm = AppDriver.writeIpm(temp.newFile("empty_1.ipm"), "empty_1", 0, 0);
		open("file://" + ipm.getAbsolutePath());
		String empty = Util.getActiveModel();
		press("mNext");
		assertEquals(0f, Firefly.getProgress(), 0f);

		// The sample, then the stepless mission again: the sample's marks are not used for it.
		for (String model : new String[] { FyscBrowser.getGroupPath("EV3RSTORM") + "/ev3rstorm_1.fysc", empty })
		{
			d.app.openFileByFysc(model);
			// Each open waits for mBeginLoading to clear, so the stepless mission is the one
			// loaded last.
			d.pumpUntil(() -> !(Boolean) AppDriver.field(ContentFragment.Singleton(), "mBeginLoading"), 5000);
		}
		// Dragging and next/previous all leave the stepless mission's time at 0.
		drag(500);
		assertEquals(0f, Firefly.getProgress(), 0f);
		press("mNext");
		press("mPrevious");
		assertEquals(0f, Firefly.getProgress(), 0f);
	}

	@Test
	public void playerViewsTakeNoStepsAndStepsBeforeTheirLayout()
	{
		openSample();
		MissionTitle title = content().getMissionTitle();
		// An empty text list with step 1 still shows "01".
		title.refreshData(new Vector<FyscAnimationInfo.TextInfo>());
		title.refreshCurrentStep(1f);
		assertEquals("01", step());

		// A play bar that was never laid out must accept marks at 500 and at the end; the test
		// passes if no exception is thrown.
		new PlayControlBar(d.app).reset(new ArrayList<Integer>(Arrays.asList(500, PlayControlBar.PlayBarMax)));
	}

	@Test
	public void closingTheAppStopsTheModelViewsTimer()
	{
		openSample();
		// The model view's private update timer is taken before the activity closes.
		Timer timer = (Timer) AppDriver.field(d.app.getModelView(), "timer");
		// Pause, stop and destroy close the app. java.util.Timer throws IllegalStateException when
		// scheduling on a cancelled timer, so reaching fail means the timer was never cancelled.
		d.controller.pause().stop().destroy();
		try
		{
			timer.schedule(new TimerTask()
			{
				public void run()
				{
				}
			}, 0);
			fail("the timer still runs");
		}
		catch (IllegalStateException cancelled)
		{
		}
	}

	private static int mapColour(ImageView image)
	{
		// The colour of pixel (2, 2) identifies which map bitmap is shown.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(2, 2);
	}

	/**
	 * Native graphics mode gives the decoded map bitmaps real pixels for mapColour to read.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mapButtonShowsTheMapOfTheCurrentStepAndNextActionOrBackClosesIt()
	{
		openSample();
		View map = d.app.findViewById(R.id.mapViewer);
		ImageView image = (ImageView) d.app.findViewById(R.id.mapImage);
		d.app.findViewById(R.id.showMapData).performClick();
		assertEquals(View.VISIBLE, map.getVisibility());
		// The first step's map shows as soon as the map button is pressed.
		assertEquals(0xFF205080, mapColour(image));

		d.app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, map.getVisibility());

		// Six presses of next reach 12 s, and the map shown there is a different bitmap from the
		// first one.
		for (int i = 0; i < 6; i++)
			press("mNext");
		d.app.findViewById(R.id.showMapData).performClick();
		assertEquals(0xFF802050, mapColour(image));
		button("mPlay").performClick();
		// Play closes the open map and does not start playback.
		assertEquals(View.GONE, map.getVisibility());
		assertFalse(ContentFragment.Singleton().isPlaying());
	}

	@Test
	public void missionWithoutAMapShowsAnEmptyMap() throws Exception
	{
		File ipm = AppDriver.writeIpm(temp.newFile("nomap_1.ipm"), "nomap_1", 2, 0);
		open("file://" + ipm.getAbsolutePath());
		d.app.findViewById(R.id.showMapData).performClick();
		assertEquals(View.VISIBLE, d.app.findViewById(R.id.mapViewer).getVisibility());
		// With no map file, the map viewer still opens but has no drawable.
		assertNull(((ImageView) d.app.findViewById(R.id.mapImage)).getDrawable());
	}
}
