/*
 * Robolectric tests of TouchTestDriver's session start and activity tracking and of
 * TTActivityManager's decor view notices. The driver is a shared singleton, so each test that uses
 * it first resets the state it depends on, such as newIntent or the activity stack, instead of
 * assuming a fresh driver.
 */
package com.dalnonex.android.touchtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnonex.android.touchtest.recording.decorview.HitTest;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 10: the stored session ID after a stale relaunch, and decor view change notices; the
 * driver's activity stack and the activities launched without a URI.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionStartSlipsTest {

	private static Intent launch(String params) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("app://host/?a??TTD?" + params));
	}

	@Test
	public void aNewSessionAfterAStaleRelaunchIsStored() {
		TouchTestDriver tt = TouchTestDriver.getInstance();
		// Clears newIntent, which another test may have left set on the shared driver.
		tt.newIntent = null;
		// Version 0 with Recording stops startSession right after it stores the session ID.
		Activity activity = Robolectric.buildActivity(Activity.class, launch("SessionID=B&Task=Recording&Version=0")).create().get();
		SharedPreferences preferences = activity.getSharedPreferences(TouchTestDriver.TTD_SHARED_PREFERENCES, 0);
		// With A stored as the previous session, an intent for A counts as stale while the
		// activity's own intent for B does not, and startSession must overwrite the stored ID with
		// B.
		preferences.edit().putString(TouchTestDriver.TTD_SHARED_PREFERENCE_SESSION_ID, "A").commit();

		assertTrue(tt.isStaleSession(activity, launch("SessionID=A")));
		assertFalse(tt.isStaleSession(activity, activity.getIntent()));
		tt.startSession(activity);
		assertEquals("B", preferences.getString(TouchTestDriver.TTD_SHARED_PREFERENCE_SESSION_ID, ""));
	}

	@Test
	public void aNewDecorViewIsNotifiedOnce() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Constructor<TTActivityManager> constructor = TTActivityManager.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		TTActivityManager manager = constructor.newInstance(); // its own, not the shared one
		manager.init(activity, false);
		// Removing the HitTest listener leaves the list below as the only one told of decor view
		// changes.
		manager.removeDecorViewChangedListener(HitTest.getInstance());
		final List<View> notified = Collections.synchronizedList(new ArrayList<View>());
		manager.addDecorViewChangedListener(notified::add);
		try {
			PopupWindow popup = new PopupWindow(new TextView(activity), 100, 100);
			popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			View popupDecor = popup.getContentView().getRootView();
			// Polls up to 100 times, 50 ms apart, idling the main looper each time so posted
			// notifications run, until the popup's decor view has been reported.
			for (int i = 0; i < 100 && !notified.contains(popupDecor); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(300); // a few more passes of the updater thread
			shadowOf(Looper.getMainLooper()).idle();
			// Exactly one notice for the popup's root: later passes must not report the same decor
			// view again.
			assertEquals(1, Collections.frequency(notified, popupDecor));
		} finally {
			// Clears the manager's private running flag in finally, so it is reset whether or not
			// the assertion passes.
			Field running = TTActivityManager.class.getDeclaredField("running");
			running.setAccessible(true);
			running.set(manager, false);
		}
	}

	@Test
	public void poppingTheLastActivityLeavesNoCurrentOne() {
		TouchTestDriver tt = TouchTestDriver.getInstance();
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Stack<Activity> stack = ReflectionHelpers.getField(tt, "activityStack");
		// The shared stack is emptied first; with one activity pushed, popping must return it and
		// leave getActivity null.
		stack.clear();
		stack.push(activity);

		assertSame(activity, tt.popActivity());
		assertNull(tt.getActivity());
	}

	@Test
	public void anActivityLaunchedWithoutAUriIsNotKeptOnceDestroyed() throws Exception {
		TouchTestDriver tt = TouchTestDriver.getInstance();
		tt.newIntent = null;
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
		// Only a weak reference is kept, so the test itself does not keep the activity reachable.
		WeakReference<Activity> activity = new WeakReference<Activity>(controller.get());
		// What the Activity.onCreate advice does first.
		tt.beforeActivityCreate(controller.get());
		assertTrue(tt.isTagged(activity.get()));
		controller.create().destroy();
		// Dropping the controller removes the test's last strong reference; the loop then asks for
		// collection up to 50 times, 20 ms apart, and the assertion fails if something still holds
		// the destroyed activity.
		controller = null;
		for (int i = 0; i < 50 && activity.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}

		assertNull(activity.get());
	}
}
