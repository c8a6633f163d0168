/*
 * Drives the touch-locator overlay under Robolectric. A recording task handler receives locator
 * tasks, and a synthetic touch through the overlay window opens a popover listing the touched
 * view's locators, whose add button pushes them to the recorder. showButton must run first: it
 * builds a one-button activity, resets the activity manager's static singleton state by reflection
 * and starts recording, while stop disables the locator and ends recording after each test. The
 * helpers reach shared static and private fields through ReflectionHelpers (locatorView,
 * frameView, popover) and idle the main looper, because the overlay's work is posted to the UI
 * thread. Tests cover offset windows, web views answering from another thread, frame dragging,
 * view retention, orientation locking and quoting in script evaluation.
 */
package com.dalnonex.android.touchtest.touchlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverCommonException;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.TTRecordingTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TTTouchLocatorOverlayTest {

	/**
	 * A single handler that locatorTask sends every task through, built with empty settings.
	 */
	private final TTRecordingTaskHandler handler = new TTRecordingTaskHandler(new HashMap<String, String>());
	private Activity activity;
	private Button button;

	/**
	 * Wraps the parameters under "params" in a TOUCHTEST_LOCATOR task. The uid u1 comes back in
	 * pushed actions, and a null cmd turns the locator off, as the first test shows.
	 */
	private void locatorTask(String cmd, String validation, String captureMode) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("cmd", cmd);
		params.put("uid", "u1");
		params.put("validation", validation);
		params.put("captureMode", captureMode);
		handler.handleTask(TTRecordingTaskHandler.TOUCHTEST_LOCATOR,
				new Task(TTRecordingTaskHandler.TOUCHTEST_LOCATOR, Collections.singletonMap("params", params), 1, "S"));
	}

	/**
	 * Polls every 20 ms for up to 10 s, idling the main looper between checks so work posted to
	 * the UI thread can make the condition true; past the limit it fails with "timed out".
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** An activity with one button, known to a fresh activity manager, while recording. */
	private void showButton() throws Exception {
		activity = Robolectric.setupActivity(Activity.class);
		LinearLayout layout = new LinearLayout(activity);
		layout.setBackgroundColor(Color.WHITE);
		button = new Button(activity);
		button.setText("Save");
		layout.addView(button, new LinearLayout.LayoutParams(200, 100));
		activity.setContentView(layout);
		// The window manager shows the window; Robolectric leaves its visibility at GONE.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		// Runs the layout and visibility work posted by setContentView and the visibility change.
		shadowOf(Looper.getMainLooper()).idle();

		// The old manager's running flag is cleared and the static fields are nulled, so
		// getInstance builds a manager bound to this test's activity instead of reusing one from
		// an earlier test.
		TTActivityManager old = ReflectionHelpers.getStaticField(TTActivityManager.class, "instance");
		if (old != null) {
			ReflectionHelpers.setField(old, "running", false);
		}
		ReflectionHelpers.setStaticField(TTActivityManager.class, "instance", null);
		ReflectionHelpers.setStaticField(TTActivityManager.class, "globalManager", null);
		ReflectionHelpers.setStaticField(TTActivityManager.class, "rootsField", null);
		TouchTestDriver.getInstance().initDriver(activity);
		TTActivityManager.getInstance().init(activity, false);
		// The test waits until the manager reports this activity as current before recording
		// starts.
		waitFor(() -> TTActivityManager.getInstance().getCurrentActivity() != null
				&& TTActivityManager.getInstance().getCurrentActivity().getActivity() == activity);
		TTRecorder.initializeRecording();
	}

	/** Touches the button through the overlay and returns the popover once its locators are in. */
	private TTTouchLocatorPopover touchButton() throws Exception {
		return touchThroughOverlay(button);
	}

	/** Touches the middle of a view through the overlay and returns the popover once its locators are in. */
	private static TTTouchLocatorPopover touchThroughOverlay(View view) throws Exception {
		// Idling first lets the overlay shown by the enable task be laid out before its position
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		View overlay = ReflectionHelpers.getStaticField(TTTouchLocator.class, "locatorView");
		int[] at = new int[2], origin = new int[2];
		view.getLocationOnScreen(at);
		overlay.getLocationOnScreen(origin);
		long now = SystemClock.uptimeMillis();
		// The touch point in overlay coordinates is the view's screen position minus the
		// overlay's, plus half the view's size. A 200×100 view at screen (0, 24) under an overlay
		// at (0, 0) is touched at (100, 74).
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				at[0] - origin[0] + view.getWidth() / 2, at[1] - origin[1] + view.getHeight() / 2, 0));
		final TTTouchLocatorPopover popover = ReflectionHelpers.getField(overlay, "popover");
		// The popover's locators are filled in later, so the test waits for them before checking
		// that it shows.
		waitFor(() -> popover.locators != null);
		assertTrue(popover.isShowing());
		return popover;
	}

	/** Taps the popover's add button and returns the last action in the recorder's push queue. */
	private static TTRecordedAction add(TTTouchLocatorPopover popover) {
		((ViewGroup) ((ViewGroup) popover.getContentView()).getChildAt(0)).getChildAt(1).performClick();
		TTRecordedAction pushed = null;
		// Pushes are appended, so the last element is the action that add just produced.
		for (Object action : TTRecorder.getRecordedActions()) {
			pushed = (TTRecordedAction) action;
		}
		return pushed;
	}

	/** Moves the overlay window down by dy and shortens it by as much, as a status bar above it would. */
	private static View offsetOverlay(int dy) {
		shadowOf(Looper.getMainLooper()).idle();
		View overlay = ReflectionHelpers.getStaticField(TTTouchLocator.class, "locatorView");
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
		// Top-left gravity makes y count from the top of the screen, and shortening the height by
		// dy keeps the bottom edge where it was; dy = 24 places the window 24 px down.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.y = dy;
		params.height = overlay.getHeight() - dy;
		// Applies the new parameters to the overlay's window; the idle that follows lets the new
		// layout take effect.
		overlay.getContext().getSystemService(WindowManager.class).updateViewLayout(overlay, params);
		shadowOf(Looper.getMainLooper()).idle();
		return overlay;
	}

	/** Sends one touch event at the screen point (x, y) to a view whose window sits at the screen origin. */
	private static void touch(View view, int action, long downTime, long eventTime, float x, float y) {
		// MotionEvent coordinates are relative to the view, so they equal screen points only when
		// its window sits at the screen origin.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, x, y, 0));
	}

	@After
	public void stop() {
		// Disabling with every argument null leaves no overlay behind for the next test.
		TTTouchLocator.setEnabled(false, null, null, null, null, null, null);
		TTRecorder.stopRecording();
	}

	@Test
	public void touchShowsLocatorsAndAddPushesThemUntilTurnedOff() throws Exception {
		showButton();
		locatorTask("enable", null, null);
		assertTrue(TTTouchLocator.isEnabled());
		TTTouchLocatorPopover popover = touchButton();

		// The second group of the content wraps the list view whose adapter rows are the shown
		// locator strings.
		ListAdapter rows = ((ListView) ((ViewGroup) ((ViewGroup) popover.getContentView()).getChildAt(1)).getChildAt(0)).getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			shown.add((String) rows.getItem(i));
		}
		assertFalse(shown.isEmpty());
		// The shown rows must match the locators the recorder computes itself for the button
		// within the decor view.
		assertEquals(TTRecorder.getAllLocator(activity.getWindow().getDecorView(), button, false, "LOCATOR", false)
				.getLocatorStrings(), shown);

		// After add, the pushed locatorResults action must carry the popover's JSON and uid u1,
		// the locator must be off and the popover closed.
		TTRecordedAction pushed = add(popover);
		assertEquals("locatorResults", pushed.getAction());
		assertEquals(popover.locators.toJson(), pushed.getMap().get("locators"));
		assertEquals("u1", pushed.getMap().get("uid"));
		assertFalse(TTTouchLocator.isEnabled());
		assertFalse(popover.isShowing());

		// A second enable creates a new overlay view; a task with a null cmd then disables it and
		// leaves it INVISIBLE.
		locatorTask("enable", null, null);
		View second = ReflectionHelpers.getStaticField(TTTouchLocator.class, "locatorView");
		assertTrue(TTTouchLocator.isEnabled());
		locatorTask(null, null, null);
		assertFalse(TTTouchLocator.isEnabled());
		assertEquals(View.INVISIBLE, second.getVisibility());
	}

	@Test
	public void validationModeFramesTheViewAndAddPushesItsScreenshot() throws Exception {
		showButton();
		// In captureScreenshot validation with view capture, a frame sized to the touched view
		// appears, and add pushes output-captureScreenshot with a non-empty screenshot.
		locatorTask("enable", "captureScreenshot", "view");
		TTTouchLocatorPopover popover = touchButton();
		View frame = ReflectionHelpers.getStaticField(TTTouchLocatorFrameControl.class, "frameView");
		assertEquals(button.getWidth(), frame.getLayoutParams().width);

		TTRecordedAction pushed = add(popover);
		assertEquals("output-captureScreenshot", pushed.getAction());
		assertFalse(((String) pushed.getMap().get("screenshot")).isEmpty());
		assertEquals(popover.locators.toJson(), pushed.getMap().get("locators"));
		assertFalse(TTTouchLocator.isEnabled());
	}

	@Test
	public void conditionErrorsHaveMessages() {
		// Each condition error message must differ from its key constant, which shows the key
		// resolves to text.
		assertNotEquals(TouchTestDriverCommonException.c_strCannotInstanciateTouchLocatorConditionDefault,
				new TouchTestDriverCommonException(TouchTestDriverCommonException.c_strCannotInstanciateTouchLocatorConditionDefault, new Exception()).getMessage());
		assertNotEquals(TouchTestDriverCommonException.c_strCannotExecuteTouchLocatorConditionDefault,
				new TouchTestDriverCommonException(TouchTestDriverCommonException.c_strCannotExecuteTouchLocatorConditionDefault, new Exception()).getMessage());
	}

	@Test
	public void aTouchOnThePopoverOfAnOffsetOverlayIsLeftToThePopover() throws Exception {
		showButton();
		locatorTask("enable", null, null);
		// With the overlay 24 px down, a touch 5 px into the popover's content must be left to the
		// popover: a touch is in progress, the touched view is still the button and the popover
		// stays open.
		View overlay = offsetOverlay(24);
		TTTouchLocatorPopover popover = touchButton();

		// 5 px below the top of the popover's content
		int[] at = new int[2], origin = new int[2];
		popover.getContentView().getLocationOnScreen(at);
		overlay.getLocationOnScreen(origin);
		long now = SystemClock.uptimeMillis();
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				at[0] - origin[0] + 10, at[1] - origin[1] + 5, 0));

		assertTrue(((TTTouchLocatorView) overlay).touchInProgress);
		assertSame(button, popover.touchedView);
		assertTrue(popover.isShowing());
	}

	/** Robolectric's web view has no scale: this one shows its page at the page's own size. */
	@Implements(WebView.class)
	public static class ShadowUnscaledWebView extends ShadowWebView {
		@Implementation
		protected float getScale() {
			// Scale 1 makes page coordinates equal to view coordinates in the checks below.
			return 1f;
		}
	}

	@Test
	@Config(shadows = ShadowUnscaledWebView.class)
	public void aWebViewTouchedThroughAnOffsetOverlayIsAskedAtTheTouchedPoint() throws Exception {
		showButton();
		final WebView page = new WebView(activity);
		// the page answers from another thread, as a browser's would, while the locator waits for it
		Thread browser = new Thread(() -> {
			// The browser thread waits until the page has loaded some URL, which is the inspect
			// script, then reports an element at (40, 20) sized 60×20. As a daemon thread it
			// cannot keep the JVM alive.
			while (shadowOf(page).getLastLoadedUrl() == null) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
			TTAUTJavaScriptEvaluator.getInstance().didFinishOutputEvaluation("inspectWithPoint",
					"{'x':40,'y':20,'w':60,'h':20,'tagName':'BUTTON','locators':{'locators':{'id':'go'},'selected':'id'}}");
		});
		browser.setDaemon(true);
		browser.start();
		((LinearLayout) button.getParent()).setOrientation(LinearLayout.VERTICAL);
		((LinearLayout) button.getParent()).addView(page, new LinearLayout.LayoutParams(200, 100));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric's web view keeps no frame from layout: it is given the one layout gives it
		page.setTop(100);
		page.setBottom(200);
		page.setRight(200);
		locatorTask("enable", null, null);
		View overlay = offsetOverlay(24);

		int[] at = new int[2], origin = new int[2];
		page.getLocationOnScreen(at);
		overlay.getLocationOnScreen(origin);
		long now = SystemClock.uptimeMillis();
		// The touch lands 50, 30 into the page; the expected script asks for (50.0, 30.0), so the
		// overlay's 24 px offset must have been removed.
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				at[0] - origin[0] + 50, at[1] - origin[1] + 30, 0));

		assertEquals("javascript:window.TouchTestLocator.inspectWithPoint(50.0, 30.0);", shadowOf(page).getLastLoadedUrl());
		// the element's highlight is drawn where the element is in the overlay,
		RectF highlight = new RectF();
		((Path) ReflectionHelpers.getField(overlay, "viewOutline")).computeBounds(highlight, true);
		// The highlight's top is the page's screen top plus the element's y of 20, less the
		// overlay's origin.
		assertEquals(at[1] + 20 - origin[1], highlight.top, 0.01f);
		// and the popover, with no room above it, 10 px below it
		assertEquals(highlight.bottom + 10, ((TTTouchLocatorPopover) ReflectionHelpers.getField(overlay, "popover")).popupY, 0.01f);
	}

	@Test
	public void aSecondDragMovesTheFrameOnlyByItsOwnDistance() throws Exception {
		showButton();
		// the app's window starts 24 px below the top of the screen
		View decor = activity.getWindow().getDecorView();
		// Moves the app's window 24 px down and shortens it by as much, so window and screen
		// coordinates differ by 24.
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) decor.getLayoutParams();
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.y = 24;
		params.height = decor.getHeight() - 24;
		activity.getWindowManager().updateViewLayout(decor, params);
		locatorTask("enable", "captureScreenshot", "view");
		TTTouchLocatorPopover popover = touchButton();
		View frame = ReflectionHelpers.getStaticField(TTTouchLocatorFrameControl.class, "frameView");
		int[] at = new int[2];
		button.getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		// A down and an up 600 ms apart at the same point count as the long press that starts
		// editing.
		touch(frame, MotionEvent.ACTION_DOWN, t, t, 100, 100); // a long press starts the editing
		touch(frame, MotionEvent.ACTION_UP, t, t + 600, 100, 100);

		// The first drag moves 10 px each way: the top margin becomes the button's screen top plus
		// 10, and the frame selector, in window coordinates, is 24 less.
		touch(frame, MotionEvent.ACTION_DOWN, t + 700, t + 700, 100, 100);
		touch(frame, MotionEvent.ACTION_MOVE, t + 700, t + 750, 110, 110);
		touch(frame, MotionEvent.ACTION_UP, t + 700, t + 800, 110, 110);
		assertEquals(at[1] + 10, ((RelativeLayout.LayoutParams) frame.getLayoutParams()).topMargin);
		assertEquals("{{10," + (at[1] + 10 - 24) + "},{200,100}}", popover.locators.getSelectorValue().replace("frame=", ""));

		// The second drag starts at a new point and moves 5 px in x only. The left margin goes
		// from 10 to 15 and the top stays put, so earlier movement is not applied again.
		touch(frame, MotionEvent.ACTION_DOWN, t + 900, t + 900, 150, 150);
		touch(frame, MotionEvent.ACTION_MOVE, t + 900, t + 950, 155, 150);
		touch(frame, MotionEvent.ACTION_UP, t + 900, t + 1000, 155, 150);
		assertEquals(15, ((RelativeLayout.LayoutParams) frame.getLayoutParams()).leftMargin);
		assertEquals(at[1] + 10, ((RelativeLayout.LayoutParams) frame.getLayoutParams()).topMargin);
		assertEquals("{{15," + (at[1] + 10 - 24) + "},{200,100}}", popover.locators.getSelectorValue().replace("frame=", ""));
	}

	@Test
	public void aViewTouchedOnceIsNotKeptForItsLocators() throws Exception {
		// After the other button is touched and the button is touched again, removing the other
		// one must let it be collected, so the popover may not keep a strong reference to it.
		showButton();
		LinearLayout layout = (LinearLayout) button.getParent();
		Button other = new Button(activity);
		layout.addView(other, new LinearLayout.LayoutParams(100, 100));
		locatorTask("enable", null, null);
		touchButton();
		TTTouchLocatorPopover popover = touchThroughOverlay(other);
		assertSame(other, popover.touchedView);
		touchButton();

		// the app leaves the screen that showed the other button
		layout.removeView(other);
		WeakReference<View> gone = new WeakReference<View>(other);
		other = null;
		// Up to 50 collections, 20 ms apart, give the collector about a second to clear the weak
		// reference.
		for (int i = 0; i < 50 && gone.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(gone.get());
	}

	@Test
	public void showingTheOverlayInLandscapeLocksLandscape() throws Exception {
		// With landscape qualifiers, making the overlay visible must lock the activity's requested
		// orientation to landscape.
		RuntimeEnvironment.setQualifiers("+land");
		showButton();
		locatorTask("enable", null, null);
		View overlay = ReflectionHelpers.getStaticField(TTTouchLocator.class, "locatorView");
		overlay.setVisibility(View.VISIBLE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void getValueReadsAnExpressionWithQuotes() {
		// a page that answers a script whose command name reads back as the expression it reports
		final String expression = "document.title == 'It\\'s'";
		// The stub reads the command name from after the prefix up to the first unescaped quote,
		// dropping backslash escapes. It answers "true" only when that name equals the expression
		// and the rest of the URL is "', " + expression + ")".
		WebView page = new WebView(RuntimeEnvironment.getApplication()) {
			@Override
			public void loadUrl(String url) {
				String prefix = "javascript:window.top.autJavascriptOutputEvaluator.didFinishOutputEvaluation('";
				StringBuilder command = new StringBuilder();
				int i = prefix.length();
				for (; url.charAt(i) != '\''; i++) {
					command.append(url.charAt(i) == '\\' ? url.charAt(++i) : url.charAt(i));
				}
				if (command.toString().equals(expression) && url.substring(i).equals("', " + expression + ")")) {
					TTAUTJavaScriptEvaluator.getInstance().didFinishOutputEvaluation(command.toString(), "true");
				}
			}
		};
		// The expression contains both quote kinds, It\'s included, so getValue must escape them
		// for the name to come back unchanged.
		assertEquals("true", TTAUTJavaScriptEvaluator.getInstance().getValue(page, expression));
	}
}
