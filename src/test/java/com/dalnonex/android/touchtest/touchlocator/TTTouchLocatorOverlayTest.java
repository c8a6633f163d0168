package com.dalnonex.android.touchtest.touchlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverCommonException;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.TTRecordingTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.Task;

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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TTTouchLocatorOverlayTest {

	private final TTRecordingTaskHandler handler = new TTRecordingTaskHandler(new HashMap<String, String>());
	private Activity activity;
	private Button button;

	private void locatorTask(String cmd, String validation, String captureMode) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("cmd", cmd);
		params.put("uid", "u1");
		params.put("validation", validation);
		params.put("captureMode", captureMode);
		handler.handleTask(TTRecordingTaskHandler.TOUCHTEST_LOCATOR,
				new Task(TTRecordingTaskHandler.TOUCHTEST_LOCATOR, Collections.singletonMap("params", params), 1, "S"));
	}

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
		shadowOf(Looper.getMainLooper()).idle();

		TTActivityManager old = ReflectionHelpers.getStaticField(TTActivityManager.class, "instance");
		if (old != null) {
			ReflectionHelpers.setField(old, "running", false);
		}
		ReflectionHelpers.setStaticField(TTActivityManager.class, "instance", null);
		ReflectionHelpers.setStaticField(TTActivityManager.class, "globalManager", null);
		ReflectionHelpers.setStaticField(TTActivityManager.class, "rootsField", null);
		TouchTestDriver.getInstance().initDriver(activity);
		TTActivityManager.getInstance().init(activity, false);
		waitFor(() -> TTActivityManager.getInstance().getCurrentActivity() != null
				&& TTActivityManager.getInstance().getCurrentActivity().getActivity() == activity);
		TTRecorder.initializeRecording();
	}

	/** Touches the button through the overlay and returns the popover once its locators are in. */
	private TTTouchLocatorPopover touchButton() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View overlay = ReflectionHelpers.getStaticField(TTTouchLocator.class, "locatorView");
		int[] at = new int[2], origin = new int[2];
		button.getLocationOnScreen(at);
		overlay.getLocationOnScreen(origin);
		long now = SystemClock.uptimeMillis();
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				at[0] - origin[0] + 100, at[1] - origin[1] + 50, 0));
		final TTTouchLocatorPopover popover = ReflectionHelpers.getField(overlay, "popover");
		waitFor(() -> popover.locators != null);
		assertTrue(popover.isShowing());
		return popover;
	}

	/** Taps the popover's add button and returns the last action in the recorder's push queue. */
	private static TTRecordedAction add(TTTouchLocatorPopover popover) {
		((ViewGroup) ((ViewGroup) popover.getContentView()).getChildAt(0)).getChildAt(1).performClick();
		TTRecordedAction pushed = null;
		for (Object action : TTRecorder.getRecordedActions()) {
			pushed = (TTRecordedAction) action;
		}
		return pushed;
	}

	@After
	public void stop() {
		TTTouchLocator.setEnabled(false, null, null, null, null, null, null);
		TTRecorder.stopRecording();
	}

	@Test
	public void touchShowsLocatorsAndAddPushesThemUntilTurnedOff() throws Exception {
		showButton();
		locatorTask("enable", null, null);
		assertTrue(TTTouchLocator.isEnabled());
		TTTouchLocatorPopover popover = touchButton();

		ListAdapter rows = ((ListView) ((ViewGroup) ((ViewGroup) popover.getContentView()).getChildAt(1)).getChildAt(0)).getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			shown.add((String) rows.getItem(i));
		}
		assertFalse(shown.isEmpty());
		assertEquals(TTRecorder.getAllLocator(activity.getWindow().getDecorView(), button, false, "LOCATOR", false)
				.getLocatorStrings(), shown);

		TTRecordedAction pushed = add(popover);
		assertEquals("locatorResults", pushed.getAction());
		assertEquals(popover.locators.toJson(), pushed.getMap().get("locators"));
		assertEquals("u1", pushed.getMap().get("uid"));
		assertFalse(TTTouchLocator.isEnabled());
		assertFalse(popover.isShowing());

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
		assertNotEquals(TouchTestDriverCommonException.c_strCannotInstanciateTouchLocatorConditionDefault,
				new TouchTestDriverCommonException(TouchTestDriverCommonException.c_strCannotInstanciateTouchLocatorConditionDefault, new Exception()).getMessage());
		assertNotEquals(TouchTestDriverCommonException.c_strCannotExecuteTouchLocatorConditionDefault,
				new TouchTestDriverCommonException(TouchTestDriverCommonException.c_strCannotExecuteTouchLocatorConditionDefault, new Exception()).getMessage());
	}
}
