package com.dalnonex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dalnonex.android.touchtest.TouchTestService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.controller.StandInController;

/**
 * Runs one whole session of the woven example app against the stand-in controller, under
 * Robolectric: `-Dexample.tasks=FILE -Dexample.task=Automation|Recording|Monitor` (see the README). Its helpers
 * start sessions for the tests too.
 */
@RunWith(ExampleAppRunner.class)
public class ExampleSession {
	public static final String SESSION_ID = "example-session";
	public static final String TOKEN = "example-token";

	/** What a session left: what the controller received, the activity, the intents it started. */
	public static class Result {
		public List<Map<String, Object>> received;
		public MainActivity activity;
		public List<Intent> started = new ArrayList<Intent>();

		public Intent agentIntent() {
			for (Intent intent : started) {
				if (intent.getData() != null && "touchtestagent".equals(intent.getData().getScheme())) return intent;
			}
			return null;
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		ShadowLog.stream = System.out; // the agent's log
		String task = System.getProperty("example.task", "Automation");
		File tasks = new File(System.getProperty("example.tasks", "example/tasks/" + task.toLowerCase() + ".json"));
		List<Map<String, Object>> entries = new ObjectMapper().readValue(tasks, List.class);
		Result result = start(entries, task, "51", "Recording".equalsIgnoreCase(task) ? 2 : -1, 60000);
		System.out.println("The controller received:");
		for (Map<String, Object> entry : result.received) System.out.println("  " + entry);
		System.out.println("Device agent launched: " + result.agentIntent());
	}

	/**
	 * Launches the example with a TouchTest URI for a controller serving the entries, and loops the
	 * main thread until they are answered and the agent has gone quiet (or the timeout passes).
	 * With inputAfter &gt;= 0, a short scripted user input runs once that many task responses
	 * (the initiating one included) have reached the controller.
	 */
	public static Result start(List<Map<String, Object>> entries, String task, String version, int inputAfter,
			long timeoutMs) throws Exception {
		// frames 16 ms apart while the clock moves on, so that animations end
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		Application app = RuntimeEnvironment.getApplication();
		StandInController controller = new StandInController(entries, Build.MODEL, Build.VERSION.RELEASE);
		String url = controller.start();
		try {
			// what Android does for bindService: hand the service's binder to the connection
			TouchTestService service = Robolectric.setupService(TouchTestService.class);
			ComponentName component = new ComponentName(app, TouchTestService.class);
			shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent().setComponent(component)));

			String uri = "touchtest-example://main??TTD?SessionID=" + SESSION_ID + "&Version=" + version + "&Task=" + task
					+ "&TaskID=1&CoordinatorToken=" + TOKEN + "&CloudTestURL=" + url;
			for (Map<String, Object> entry : entries) {
				if (entry.containsKey("attributes")) uri += "&MonitorSessionID=" + entry.get("sessionID");
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, MainActivity.class);
			Result result = new Result();
			controller.hold(true);
			ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class, intent).create();
			appVisibleOnAttach(launch.get().getWindow().getDecorView());
			result.activity = launch.start().postCreate(null).resume().visible().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			controller.hold(false);

			long deadline = System.currentTimeMillis() + timeoutMs;
			while (System.currentTimeMillis() < deadline && !(controller.done() && controller.quietFor() > 1000)) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
				if (inputAfter >= 0 && responses(controller) >= inputAfter) {
					userInput(result.activity);
					inputAfter = -1;
				}
				Thread.sleep(20);
			}
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent started; (started = shadowOf(result.activity).getNextStartedActivity()) != null;) {
				result.started.add(started);
			}
			result.received = controller.received();
			return result;
		} finally {
			controller.stop();
		}
	}

	/** What the window manager tells a window when its activity is shown; Robolectric leaves it out. */
	private static void appVisibleOnAttach(final View decorView) {
		decorView.getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
			public void onWindowAttached() {
				Object viewRoot = ReflectionHelpers.callInstanceMethod(decorView, "getViewRootImpl");
				ReflectionHelpers.callInstanceMethod(viewRoot, "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
			}

			public void onWindowDetached() {
			}
		});
	}

	private static int responses(StandInController controller) {
		int count = 0;
		for (Map<String, Object> entry : controller.received()) {
			if ("postTaskResponses".equals(entry.get("method"))) count++;
		}
		return count;
	}

	/** A user taps the name field, types a name, taps Greet and ticks Agree. */
	public static void userInput(MainActivity activity) {
		EditText name = (EditText) activity.findViewById(R.id.name);
		tap(activity, name);
		name.requestFocus();
		// typed through the keyboard's input connection, as a user types
		name.onCreateInputConnection(new EditorInfo()).commitText("Ada", 1);
		tap(activity, activity.findViewById(R.id.greet));
		tap(activity, activity.findViewById(R.id.agree));
	}

	private static void tap(MainActivity activity, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// through the window's callback, as the system delivers touches
		activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// a user's next tap comes later than a double tap would
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
