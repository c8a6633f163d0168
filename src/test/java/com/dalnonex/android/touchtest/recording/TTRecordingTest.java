/*
 * Launches an activity with a TouchTest recording URL, binds the service to a binder that does no
 * polling, starts the driver session, and waits until the window callback has become a
 * TTWindowCallback. Listeners are then injected into the views. Tests feed input through the decor
 * view, an input connection, direct listener calls or TTRecordingTaskHandler commands. They read
 * back what TTRecorder.getRecordedActions hands out, polling into `recorded` through actionsUntil
 * or actionsUntilCount. Static singletons (TTActivityManager, TTMotionEventGestureRecorder) are
 * replaced through reflection before each test, so no state from an earlier test reaches a
 * recording.
 */
package com.dalnonex.android.touchtest.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dalnonex.android.proxy.TTWindowCallback;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestService;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;
import com.dalnonex.android.touchtest.recording.gestures.TTGestureManager;
import com.dalnonex.android.touchtest.recording.listener.TTOnOrientationChangedListener;
import com.dalnonex.android.touchtest.recording.listener.view.TTOnSeekBarChangeListener;
import com.dalnonex.android.touchtest.taskhandler.TTGetTasks;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Recording under a session started as a Task=Recording launch starts it: user input reaches the
 * recorder through the wrapped window callback and the injected listeners, and the actions are read
 * as the data transporter reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class TTRecordingTest {

	/** The app under test: a button, a text field, a seek bar and a list. */
	public static class App extends Activity {
		Button button;
		EditText field;
		SeekBar seekBar;
		ListView list;

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			button = new Button(this);
			button.setText("Go");
			button.setOnClickListener(new View.OnClickListener() {
				// An empty listener of the app's own, which the recorder's click handling is then
				// given to wrap.
				public void onClick(View v) { }
			});
			field = new EditText(this);
			seekBar = new SeekBar(this);
			list = new ListView(this);
			List<String> rows = new ArrayList<String>();
			// Sixty rows in a list 250 pixels high leave room for drags that really scroll.
			for (int i = 0; i < 60; i++) rows.add("Row " + i);
			list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
			layout.addView(button, new LinearLayout.LayoutParams(300, 60));
			layout.addView(field, new LinearLayout.LayoutParams(300, 60));
			layout.addView(seekBar, new LinearLayout.LayoutParams(300, 40));
			layout.addView(list, new LinearLayout.LayoutParams(300, 250));
			setContentView(layout);
		}
	}

	/** The service binder, less the controller polling that a stand-in controller would answer. */
	public static class NoPollBinder extends TouchTestService.TouchTestServiceBinder {
		/**
		 * Left empty, so binding starts no polling of the controller.
		 */
		@Override
		public void startSession(TTGetTasks taskHandler) { }
	}

	/**
	 * The TouchTest parameters follow the app's own query after "??TTD?": session S4, a Recording
	 * task with id T4, and a coordinator token.
	 */
	private static final String LAUNCH = "ttapp://main/?x=1??TTD?SessionID=S4&Version=51&Task=Recording"
			+ "&TaskID=T4&CoordinatorToken=C4&CloudTestURL=http://127.0.0.1:9/";

	private ActivityController<App> controller;
	private App app;
	/**
	 * JUnit makes a new test instance per test, so this collects only the current test's actions
	 * across polls.
	 */
	private final List<TTRecordedAction> recorded = new ArrayList<TTRecordedAction>();

	@Before
	public void startRecordingSession() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// Any bind to TouchTestService receives a NoPollBinder.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, TouchTestService.class), new NoPollBinder());
		// Reset before the activity is built, so the session starts a new activity manager rather
		// than an earlier test's.
		freshActivityManager();
		controller = Robolectric.buildActivity(App.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LAUNCH))).setup();
		app = controller.get();
		// The window manager shows the app's window; Robolectric leaves its visibility at GONE.
		app.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		// What the Activity.onCreate advice does for a TouchTest launch.
		TouchTestDriver.getInstance().initDriver(app.getApplicationContext());
		// Up to 100 rounds of 50 ms wait for the callback to be wrapped; if it never is, setup
		// carries on and the later assertions fail.
		TouchTestDriver.getInstance().startSession(app);
		for (int i = 0; i < 100 && !(app.getWindow().getCallback() instanceof TTWindowCallback); i++) {
			idle(50);
		}
		// The window's arrival is answered by a view-change wait a double-tap timeout later.
		idle(700);
		// What the inflate and setAdapter advice do for the app's views.
		TTRecorder.getInstance().injectAppropriateListeners(app.getWindow().getDecorView());
		// The list is injected on its own, after the decor view.
		TTRecorder.getInstance().injectListeners(app.list);
		// Drains and discards anything recorded during setup, so tests see only their own actions.
		TTRecorder.getRecordedActions();
	}

	@After
	public void endActivity() {
		// Takes the activity through pause, stop and destroy, so its lifecycle ends before the
		// next test.
		controller.pause().stop().destroy();
	}

	/**
	 * Robolectric gives each test a new window manager, as a new app process would have; the
	 * activity manager of the previous test is stopped and a new one starts with the session.
	 */
	public static void freshActivityManager() throws Exception {
		Field instance = TTActivityManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The previous instance is marked not running so it winds down, and only then is the
		// static reference dropped.
		Object previous = instance.get(null);
		if (previous != null) {
			Field running = TTActivityManager.class.getDeclaredField("running");
			running.setAccessible(true);
			running.set(previous, false);
		}
		instance.set(null, null);
		// These static fields are cleared too; a renamed field makes getDeclaredField throw
		// NoSuchFieldException and fails setup.
		for (String name : new String[] { "rootsField", "globalManager" }) {
			Field field = TTActivityManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	private static void idle(long millis) throws InterruptedException {
		// Sleeps in real time so background threads can progress, then runs whatever they posted
		// to the main looper.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Collects what the transporter would push until an action named {@code last} arrives. */
	private List<String> actionsUntil(String last) throws Exception {
		// At most 60 rounds of about 50 ms each; the names are returned even when `last` never
		// arrives, so the assertion message shows what did.
		for (int i = 0; i < 60 && !names().contains(last); i++) {
			idle(50);
			for (Object action : TTRecorder.getRecordedActions()) recorded.add((TTRecordedAction) action);
		}
		return names();
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (TTRecordedAction action : recorded) names.add(action.getAction());
		return names;
	}

	private TTRecordedAction first(String name) {
		// Returns null when nothing matches, so callers that go on to getMap fail with a
		// NullPointerException.
		for (TTRecordedAction action : recorded) if (action.getAction().equals(name)) return action;
		return null;
	}

	/** Touches the decor view as the system does: down, moves to (dx, dy) in steps, up. */
	private void drag(View view, float fromX, float fromY, float dx, float dy, int steps) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Converts the view-relative start point to window coordinates, which the decor view
		// expects.
		float x = at[0] + fromX, y = at[1] + fromY;
		long down = SystemClock.uptimeMillis();
		View decor = app.getWindow().getDecorView();
		decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		long t = down;
		// Each move comes 200 ms after the last and the up 400 ms after the final move; with steps
		// = 0 the loop is skipped, with no division by zero, giving down then up on the same point
		// 400 ms apart, i.e. a tap.
		for (int i = 1; i <= steps; i++) {
			t += 200;
			// With dy = -180 over 8 steps each move goes 22.5 px further up.
			decor.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0));
		}
		decor.dispatchTouchEvent(MotionEvent.obtain(down, t + 400, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	private static Task task(String... params) {
		Map<String, String> map = new HashMap<String, String>();
		// Parameters come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the missing value.
		for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
		// The map sits under "params", with task id 1 and session S4 to match the launch URL.
		return new Task("recording", Collections.singletonMap("params", map), 1, "S4");
	}

	@Test
	public void tapOnButtonRecordsTapWithItsLocator() throws Exception {
		// A tap at the middle of the 300 x 60 button.
		drag(app.button, 150, 30, 0, 0, 0);

		assertTrue(recorded.toString(), actionsUntil("tap").contains("tap"));
		// The locator must name the button by its text "Go".
		assertTrue((String) first("tap").getMap().get("locator"), ((String) first("tap").getMap().get("locator")).contains("Go"));
	}

	@Test
	public void typingThenImeDoneRecordsOneTypeThenKeyboardReturn() throws Exception {
		InputConnection ime = app.field.onCreateInputConnection(new EditorInfo());
		ime.commitText("a", 1);
		ime.commitText("b", 1);
		ime.performEditorAction(EditorInfo.IME_ACTION_DONE);

		// Two commits before one IME action must give a single type action followed by
		// keyboardReturn.
		assertEquals(Arrays.asList("type", "keyboardReturn"), actionsUntil("keyboardReturn"));
		assertEquals("ab", first("type").getMap().get("value"));
		// Both actions must point at the same field.
		assertEquals(first("type").getMap().get("locator"), first("keyboardReturn").getMap().get("locator"));
	}

	@Test
	public void secondKeyboardReturnWithin600msIsDropped() throws Exception {
		InputConnection ime = app.field.onCreateInputConnection(new EditorInfo());
		ime.performEditorAction(EditorInfo.IME_ACTION_DONE);
		ime.performEditorAction(EditorInfo.IME_ACTION_GO);
		// The extra wait gives a second keyboardReturn time to show up if it were recorded.
		idle(300);

		assertEquals(Arrays.asList("keyboardReturn"), actionsUntil("keyboardReturn"));
	}

	@Test
	public void listDragRecordsScroll() throws Exception {
		// Drags 180 px upward from near the bottom of the list, so it scrolls down and the offset
		// comes out positive.
		drag(app.list, 150, 220, 0, -180, 8);

		assertTrue(recorded.toString(), actionsUntil("scroll").contains("scroll"));
		assertTrue(((Number) first("scroll").getMap().get("offset")).floatValue() > 0);
	}

	@Test
	public void seekBarDragRecordsSetSlider() throws Exception {
		// What SeekBarAspect puts in place when the app sets no listener.
		app.seekBar.setOnSeekBarChangeListener(new TTOnSeekBarChangeListener(null));
		// Drags 250 px to the right across the bar in four moves; the recorded value must equal
		// the progress the bar ends at.
		drag(app.seekBar, 10, 20, 250, 0, 4);

		assertTrue(recorded.toString(), actionsUntil("setSlider").contains("setSlider"));
		assertEquals(Integer.toString(app.seekBar.getProgress()), first("setSlider").getMap().get("value"));
	}

	@Test
	public void rotatingTheScreenRecordsTheNewOrientation() throws Exception {
		TTOnOrientationChangedListener listener = TTOnOrientationChangedListener.getInstance();
		shadowOf(app.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		// Starting in the rotation the display already has must record nothing, since only
		// landscapeRight is expected.
		listener.onOrientationChanged(0);
		shadowOf(app.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		listener.onOrientationChanged(90);

		assertEquals(Arrays.asList("landscapeRight"), actionsUntil("landscapeRight"));
	}

	@Test
	public void taskHandlerCapturesAScreenshotAndStopsTheRecording() throws Exception {
		TTRecordingTaskHandler handler = new TTRecordingTaskHandler(TouchTestDriver.getInstance().getSessionSettings());
		handler.handleTask(TTRecordingTaskHandler.CAPTURE_SCREENSHOT, task("uid", "u1", "supplementName", "shot", "locator", ""));
		handler.handleTask(TTRecordingTaskHandler.STOP_RECORDING, task());

		assertEquals(Arrays.asList("output-captureScreenshot", "recordingStopped"), actionsUntil("recordingStopped"));
		assertEquals("u1", first("output-captureScreenshot").getMap().get("uid"));
		// After STOP_RECORDING the recorder must report that it is no longer recording.
		assertFalse(TTRecorder.isRecording());
	}

	@Test
	public void textTypedJustBeforeStopRecordingIsKept() throws Exception {
		// Text committed with no IME action must still be flushed as a type action before
		// recordingStopped.
		app.field.onCreateInputConnection(new EditorInfo()).commitText("Ada", 1);
		new TTRecordingTaskHandler(TouchTestDriver.getInstance().getSessionSettings()).handleTask(TTRecordingTaskHandler.STOP_RECORDING, task());

		assertEquals(Arrays.asList("type", "recordingStopped"), actionsUntil("recordingStopped"));
		assertEquals("Ada", first("type").getMap().get("value"));
	}

	@Test
	public void nothingIsRecordedWhileTheTouchLocatorIsOn() throws Exception {
		TTRecordingTaskHandler handler = new TTRecordingTaskHandler(TouchTestDriver.getInstance().getSessionSettings());
		// While the locator is enabled the IME action below must not be recorded, so only
		// recordingStopped remains.
		handler.handleTask(TTRecordingTaskHandler.TOUCHTEST_LOCATOR, task("cmd", "enable"));
		app.field.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_DONE);
		handler.handleTask(TTRecordingTaskHandler.TOUCHTEST_LOCATOR, task("cmd", "disable"));
		handler.handleTask(TTRecordingTaskHandler.STOP_RECORDING, task());

		assertEquals(Arrays.asList("recordingStopped"), actionsUntil("recordingStopped"));
	}

	// Issue 29: scroll helper, recorder queue and locators, and the listeners that wrap the app's own.

	/** A list or grid of plain, text-less rows, each {@code height} high, placed first in the layout. */
	private <T extends android.widget.AbsListView> T textlessRows(T rows, final int height, int size) throws Exception {
		// The items only set the count; getView ignores them and returns a bare View of fixed
		// height, so rows have no text to locate by.
		final List<String> items = new ArrayList<String>(Collections.nCopies(size, ""));
		rows.setAdapter(new ArrayAdapter<String>(app, 0, items) {
			@Override
			public View getView(int position, View convertView, android.view.ViewGroup parent) {
				View row = new View(app);
				row.setLayoutParams(new android.widget.AbsListView.LayoutParams(android.widget.AbsListView.LayoutParams.MATCH_PARENT, height));
				return row;
			}
		});
		((LinearLayout) app.list.getParent()).addView(rows, 0, new LinearLayout.LayoutParams(300, 200));
		// Lets a layout pass run so the new rows have children and positions.
		idle(50);
		return rows;
	}

	@Test
	public void scrollEndingPastRowsNeverSeenRecordsNoScrollInsteadOfCrashing() throws Exception {
		// The scroll begins at the top, then setSelection(40) jumps to rows that were never laid
		// out; scrollEnded must then record nothing and throw nothing.
		TTAbsListViewRecorderHelper.scrollBegan(app.list);
		app.list.setSelection(40);
		idle(50);
		TTAbsListViewRecorderHelper.scrollEnded(app.list);
		new TTRecordingTaskHandler(TouchTestDriver.getInstance().getSessionSettings()).handleTask(TTRecordingTaskHandler.STOP_RECORDING, task());

		assertFalse(actionsUntil("recordingStopped").contains("scroll"));
	}

	@Test
	public void gridScrollCountsTheVerticalSpacingBetweenRows() throws Exception {
		android.widget.GridView grid = new android.widget.GridView(app);
		grid.setNumColumns(2);
		grid.setHorizontalSpacing(0);
		// With rows 50 high and 20 px of vertical spacing each grid row takes 70 px.
		grid.setVerticalSpacing(20);
		textlessRows(grid, 50, 40);
		TTRecorder.getInstance().injectListeners(grid);
		TTAbsListViewRecorderHelper.scrollBegan(grid);
		// 140 px is two grid rows of 70, that is four items in two columns, so position 4 comes
		// first.
		grid.scrollListBy(140);
		TTAbsListViewRecorderHelper.scrollEnded(grid);

		assertEquals(4, grid.getFirstVisiblePosition());
		assertTrue(recorded.toString(), actionsUntil("scroll").contains("scroll"));
		// The offset must be 2 * 50 + 2 * 20 = 140, spacing included.
		assertEquals(140f, ((Number) first("scroll").getMap().get("offset")).floatValue(), 0f);
	}

	@Test
	public void actionsAddedFromAnotherThreadWhileTheQueueIsDrainedAreAllKept() throws Exception {
		final int count = 20000;
		// The auto capture thread adds its screenshots while the transporter drains the queue.
		Thread capture = new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < count; i++) {
					TTRecorder.addAction(new TTRecordedActionBuilder().setAction("output-captureScreenshot").build());
				}
			}
		});
		capture.start();
		List<Object> drained = new ArrayList<Object>();
		while (capture.isAlive()) drained.addAll(TTRecorder.getRecordedActions());
		drained.addAll(TTRecorder.getRecordedActions());
		int screenshots = 0;
		// Null entries are skipped; every screenshot added must come out exactly once.
		for (Object action : drained) if (action != null && ((TTRecordedAction) action).getAction().equals("output-captureScreenshot")) screenshots++;

		assertEquals(count, screenshots);
	}

	@Test
	public void scrollToVisibleOnTextlessRowsLocatesTheFirstVisibleRow() throws Exception {
		ListView rows = textlessRows(new ListView(app), 50, 40);
		// Row 10 comes first after setSelection, so the recorded value must be the locator of the
		// first visible child, not of row 0.
		rows.setSelection(10);
		idle(50);
		TTRecorder.recordScrollToVisible(rows);

		assertTrue(recorded.toString(), actionsUntil("scrollToVisible").contains("scrollToVisible"));
		assertEquals(TTRecorder.getLocatorForView(rows.getChildAt(0), true, "scrollToVisible").toJson(),
				first("scrollToVisible").getMap().get("value"));
	}

	@Test
	public void tapOnTextOfLineBreaksAloneIsRecorded() throws Exception {
		android.widget.TextView text = new android.widget.TextView(app);
		// Text made only of line breaks must still yield a tap.
		text.setText("\n\n");
		((LinearLayout) app.list.getParent()).addView(text, 0, new LinearLayout.LayoutParams(300, 40));
		idle(50);
		TTRecorder.recordTapWithOptions(text, null);

		assertTrue(recorded.toString(), actionsUntil("tap").contains("tap"));
	}

	@Test
	public void numberPickerKeepsCallingTheAppsListenerOnceRecorded() throws Exception {
		android.widget.NumberPicker picker = new android.widget.NumberPicker(app);
		picker.setMaxValue(9);
		final List<Integer> seen = new ArrayList<Integer>();
		picker.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
			public void onValueChange(android.widget.NumberPicker p, int oldVal, int newVal) { seen.add(newVal); }
		});
		// Injecting twice must not make the app's listener run twice.
		TTRecorder.getInstance().injectAppropriateListeners(picker);
		TTRecorder.getInstance().injectAppropriateListeners(picker);
		// The picker's listener, now the recorder, called as the picker does when the user turns it to 3.
		com.dalnonex.android.touchtest.automation.TTAutomation11.getNumberPickerListener(picker).onValueChange(picker, 0, 3);

		// The app's listener must see the value 3 exactly once, and setStepper must be recorded as
		// well.
		assertEquals(Arrays.asList(3), seen);
		assertTrue(recorded.toString(), actionsUntil("setStepper").contains("setStepper"));
	}

	@Test
	public void tabChangedByTheAppStillReachesItsListener() throws Exception {
		android.widget.TabHost host = new android.widget.TabHost(app);
		host.addTab(host.newTabSpec("t0").setIndicator("t0"));
		host.addTab(host.newTabSpec("t1").setIndicator("t1"));
		final List<String> seen = new ArrayList<String>();
		// What the recorder puts in place around the app's listener (Robolectric's TabHost keeps
		// its listener where the recorder cannot read it).
		host.setOnTabChangedListener(new com.dalnonex.android.touchtest.recording.listener.TTOnTabChangeListener(host,
				new android.widget.TabHost.OnTabChangeListener() {
					public void onTabChanged(String tabId) { seen.add(tabId); }
				}));
		// What TabRecorderRecipe does around the app's own setCurrentTab.
		TTRecorder.addTabHostElement(host);
		host.setCurrentTab(1);
		TTRecorder.removeTabHostElement(host);

		assertEquals(Arrays.asList("t1"), seen);
	}

	@Test
	public void clickListenerWrappedTwiceStillReachesTheApp() throws Exception {
		final List<View> clicked = new ArrayList<View>();
		View.OnClickListener own = new View.OnClickListener() {
			public void onClick(View v) { clicked.add(v); }
		};
		// The listener passed in is already a TTOnClickListener, so the app's listener ends up
		// wrapped twice.
		TTButtonOnClickListenerHelper.wrapOnClickListener(app.button, new com.dalnonex.android.touchtest.recording.listener.view.TTOnClickListener(own));
		// The app's own listener must run exactly once, with the button.
		app.button.performClick();

		assertEquals(Arrays.<View>asList(app.button), clicked);
	}

	@Test
	public void keyListenerWrappedTwiceStillReachesTheApp() throws Exception {
		final List<Integer> keys = new ArrayList<Integer>();
		View.OnKeyListener own = new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, android.view.KeyEvent event) { keys.add(keyCode); return true; }
		};
		app.field.setOnKeyListener(new com.dalnonex.android.touchtest.recording.listener.view.TTOnKeyListener(
				new com.dalnonex.android.touchtest.recording.listener.view.TTOnKeyListener(own)));
		// The key reaches the app's listener through two layers of TTOnKeyListener and must arrive
		// exactly once.
		app.field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_A));

		assertEquals(Arrays.asList(android.view.KeyEvent.KEYCODE_A), keys);
	}

	@Test
	public void ratingSetByTheAppWhileRecordingReachesItsListener() throws Exception {
		android.widget.RatingBar bar = new android.widget.RatingBar(app);
		final List<Float> ratings = new ArrayList<Float>();
		// What RatingBarAspect puts in place for the app's listener.
		bar.setOnRatingBarChangeListener(new com.dalnonex.android.touchtest.recording.listener.view.TTOnRatingBarChangeListener(
				new android.widget.RatingBar.OnRatingBarChangeListener() {
					public void onRatingChanged(android.widget.RatingBar b, float rating, boolean fromUser) { ratings.add(rating); }
				}));
		// A rating set by the app, not by the user, must still reach the app's listener exactly
		// once.
		bar.setRating(3);

		assertEquals(Arrays.asList(3f), ratings);
	}

	// Gestures: what the motion event recorder and the gesture detectors record after the up.

	/** A new app process has a new recorder: no last event time or last tap from another test. */
	@Before
	public void freshGestureRecorder() throws Exception {
		// The private constructor is called to make a new recorder, which replaces the static
		// instance.
		Constructor<TTMotionEventGestureRecorder> fresh = TTMotionEventGestureRecorder.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		Field instance = TTMotionEventGestureRecorder.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, fresh.newInstance());
	}

	/**
	 * Keeps the recorder's delayed work waiting until the returned latch is counted down, so taps
	 * made one after the other fall within the double-tap timeout however slow this machine is.
	 */
	private static CountDownLatch holdDelayedRecording() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		Field scheduler = TTMotionEventGestureRecorder.class.getDeclaredField("scheduler");
		scheduler.setAccessible(true);
		((ScheduledExecutorService) scheduler.get(null)).execute(new Runnable() {
			public void run() {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		});
		return release;
	}

	/** Collects what the transporter would push until {@code count} actions have arrived. */
	private void actionsUntilCount(int count) throws Exception {
		// Stops once `count` actions have arrived, or after 60 rounds of about 50 ms.
		for (int i = 0; i < 60 && recorded.size() < count; i++) {
			idle(50);
			for (Object action : TTRecorder.getRecordedActions()) recorded.add((TTRecordedAction) action);
		}
	}

	/** Dispatches one touch event to the decor view, as the system does, and returns it. */
	private MotionEvent touch(long down, long at, int action, float... xy) {
		// xy holds x, y pairs, one per pointer; an odd length drops its last value through integer
		// division.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids match their index, finger tool, pressure and size 1, from a touchscreen
			// source, as a real touch would carry.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(down, at, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		app.getWindow().getDecorView().dispatchTouchEvent(event);
		// Returned so the caller can recycle the event after dispatch.
		return event;
	}

	/**
	 * A page on top of the app, laid out and scaled as a browser would, whose script answers the
	 * recorder's point inspection with an element at the page's origin.
	 */
	private WebView webPage() throws Exception {
		WebView page = new WebView(app) {
			@Override
			protected void onMeasure(int width, int height) {
				// Takes the sizes the parent offers and sets the bounds directly, so the page has
				// a size in the test layout.
				setMeasuredDimension(MeasureSpec.getSize(width), MeasureSpec.getSize(height));
			}

			@Override
			protected boolean setFrame(int left, int top, int right, int bottom) {
				setLeft(left);
				setTop(top);
				setRight(right);
				setBottom(bottom);
				return true;
			}

			@Override
			public float getScale() {
				// A scale of 1 keeps page coordinates equal to view coordinates.
				return 1;
			}

			@Override
			public void loadUrl(String url) {
				// Only the recorder's inspectWithPoint script gets an answer, given at once: a
				// button with id "send" at the page origin.
				if (url.contains("inspectWithPoint"))
					TTAUTJavaScriptEvaluator.getInstance().didFinishOutputEvaluation("inspect",
							"{\"x\":0,\"y\":0,\"type\":\"button\",\"locators\":{\"selected\":\"id\",\"locators\":{\"id\":\"send\"}}}");
			}
		};
		((LinearLayout) app.button.getParent()).addView(page, 0, new LinearLayout.LayoutParams(300, 60));
		TTAUTJavaScriptEvaluator.getInstance(); // made on the UI thread, as the web view client makes it
		// Advances the main looper 100 ms so the added view and any posts it made are handled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return page;
	}

	@Test
	public void shortDragWithinTouchSlopRecordsATapAtTheTouchPoint() throws Exception {
		// 3 px spread over six moves stays within touch slop, so a tap at the down point 150, 30
		// is expected.
		drag(app.button, 150, 30, 3, 0, 6);

		assertTrue(recorded.toString(), actionsUntil("tap").contains("tap"));
		assertEquals("150.0,30.0", ((Map<?, ?>) first("tap").getMap().get("options")).get("tapOffset"));
	}

	@Test
	public void shortDragKeepsItsDurationWhenTheSystemReusesItsUpEvent() throws Exception {
		int[] at = new int[2];
		app.button.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		touch(down, down, MotionEvent.ACTION_DOWN, at[0] + 150, at[1] + 30);
		// The integer division i / 2 moves the finger 0, 1, 1, 2, 2, 3 px, all within touch slop.
		for (int i = 1; i <= 6; i++) touch(down, down + 100 * i, MotionEvent.ACTION_MOVE, at[0] + 150 + i / 2, at[1] + 30);
		// once dispatched, the system recycles the event and the next one reuses it
		touch(down, down + 1000, MotionEvent.ACTION_UP, at[0] + 153, at[1] + 30).recycle();
		// Obtaining a new event right after the recycle can hand back the recycled object with new
		// times.
		MotionEvent.obtain(down + 5000, down + 65000, MotionEvent.ACTION_DOWN, 10, 10, 0);

		assertTrue(recorded.toString(), actionsUntil("tap").contains("tap"));
		// Down at 0 ms and up at 1000 ms must give a duration of "1.0", even though the up event
		// was reused.
		assertEquals("1.0", ((Map<?, ?>) first("tap").getMap().get("options")).get("duration"));
	}

	@Test
	public void twoQuickTapsFarApartRecordEachItsOwnJourneyAndOffset() throws Exception {
		CountDownLatch bothIn = holdDelayedRecording();
		drag(app.button, 20, 30, 0, 0, 0);
		// The second tap comes 450 ms of looper time after the first, inside the double-tap
		// window, while the held scheduler keeps both pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		drag(app.button, 280, 30, 0, 0, 0);
		bothIn.countDown();

		actionsUntilCount(2);
		assertEquals(Arrays.asList("tap", "tap"), names());
		// Each tap's precision must start at its own touch point, 20 and then 280, not share the
		// first tap's.
		assertTrue((String) recorded.get(0).getMap().get("precision"), ((String) recorded.get(0).getMap().get("precision")).startsWith("[2,[[20.0,30.0,0],"));
		assertEquals("20.0,30.0", ((Map<?, ?>) recorded.get(0).getMap().get("options")).get("tapOffset"));
		assertTrue((String) recorded.get(1).getMap().get("precision"), ((String) recorded.get(1).getMap().get("precision")).startsWith("[2,[[280.0,30.0,0],"));
	}

	@Test
	public void twoQuickWebTapsFarApartRecordEachItsOwnOffset() throws Exception {
		WebView page = webPage();
		CountDownLatch bothIn = holdDelayedRecording();
		drag(page, 20, 30, 0, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		drag(page, 280, 30, 0, 0, 0);
		bothIn.countDown();

		actionsUntilCount(2);
		assertEquals(Arrays.asList("webClick", "webClick"), names());
		// Each web click must keep its own offset, 20, 30 and then 280, 30.
		assertEquals("20.0,30.0", ((Map<?, ?>) recorded.get(0).getMap().get("options")).get("tapOffset"));
		assertEquals("280.0,30.0", ((Map<?, ?>) recorded.get(1).getMap().get("options")).get("tapOffset"));
	}

	@Test
	public void webTapPrecisionClosesItsLastFrame() throws Exception {
		drag(webPage(), 20, 30, 0, 0, 0);

		assertTrue(recorded.toString(), actionsUntil("webClick").contains("webClick"));
		JSONArray precision = new JSONArray((String) first("webClick").getMap().get("precision"));
		// The third precision element must read [[0,0,3],0] once ".0" is stripped from the
		// numbers.
		assertEquals("[[0,0,3],0]", precision.get(2).toString().replace(".0", ""));
	}

	@Test
	public void pinchThatAlsoTurnsALittleIsRecordedAsAPinch() throws Exception {
		int[] at = new int[2];
		app.list.getLocationInWindow(at);
		float cx = at[0] + 150, cy = at[1] + 120;
		long down = SystemClock.uptimeMillis();
		// Pointer index 1 shifted into the index bits marks the second finger in the POINTER_DOWN
		// and POINTER_UP actions.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(down, down, MotionEvent.ACTION_DOWN, cx - 95, cy);
		touch(down, down + 20, MotionEvent.ACTION_POINTER_DOWN | second, cx - 95, cy, cx + 95, cy);
		// the fingers spread from 190 to 290 apart while the line between them turns by 10 degrees
		float dx = 0, dy = 0;
		for (int i = 1; i <= 5; i++) {
			// At step i each finger sits 95 + 10i from the centre at 2i degrees, so by i = 5 the
			// fingers are 290 apart and turned 10 degrees.
			double half = 95 + 10 * i, angle = Math.toRadians(2 * i);
			dx = (float) (half * Math.cos(angle));
			dy = (float) (half * Math.sin(angle));
			touch(down, down + 20 + 50 * i, MotionEvent.ACTION_MOVE, cx - dx, cy - dy, cx + dx, cy + dy);
		}
		touch(down, down + 300, MotionEvent.ACTION_POINTER_UP | second, cx - dx, cy - dy, cx + dx, cy + dy);
		touch(down, down + 320, MotionEvent.ACTION_UP, cx - dx, cy - dy);

		assertTrue(recorded.toString(), actionsUntil("pinch").contains("pinch"));
		// The small turn must not be recorded as a rotate.
		assertFalse(names().toString(), names().contains("rotate"));
	}

	@Test
	public void gesturesOfAnActivityThatIsGoneAreNotFlushed() throws Exception {
		TTGestureManager.getInstance().initTouchEvent(app);
		Field activity = TTGestureManager.class.getDeclaredField("activityRef");
		activity.setAccessible(true);
		// what the garbage collector does once the finished activity is unreachable
		((WeakReference<?>) activity.get(TTGestureManager.getInstance())).clear();

		TTGestureManager.getInstance().handleQueue();
	}
}
