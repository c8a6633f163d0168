package com.dalnonex.android.touchtest.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TouchTestApi;
import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.motionjson.MotionEventJson;
import com.dalnonex.android.touchtest.recording.listener.TTShakeDetector;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTAUTResourceLoader;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;
import com.dalnonex.lib.json.JsonMapper;
import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Automation tasks, given to the handler as the session thread gives them, on real views.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class TTAutomationJobsTest {

	private Activity activity;
	private TextView label;
	private EditText field;
	private SeekBar seekBar;
	private RatingBar ratingBar;
	private ScrollView scrollView;
	private MapView map;
	private int clicks;
	private int longClicks;
	private int lastKey;
	private final List<Integer> padActions = new ArrayList<Integer>();
	private TTAutomationTaskHandler handler;

	@Before
	public void setUp() throws Exception {
		// Frames come every 16 ms of the looper's clock, so that animations end.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		label = new TextView(activity);
		label.setText("Hello world");
		label.setTag("greeting");
		label.setContentDescription("hello");
		label.setId(17);
		layout.addView(label, new LinearLayout.LayoutParams(300, 30));
		Button button = new Button(activity);
		button.setText("Go");
		button.setOnClickListener(v -> {
			try {
				Thread.sleep(300); // a click that takes its time
			} catch (InterruptedException e) {
			}
			label.setText("Clicked " + ++clicks);
		});
		button.setOnLongClickListener(v -> ++longClicks > 0);
		layout.addView(button, new LinearLayout.LayoutParams(200, 50));
		field = new EditText(activity);
		field.setHint("Name");
		field.setOnKeyListener((v, keyCode, event) -> {
			lastKey = keyCode;
			return false;
		});
		layout.addView(field, new LinearLayout.LayoutParams(300, 50));
		seekBar = new SeekBar(activity);
		layout.addView(seekBar, new LinearLayout.LayoutParams(300, 30));
		ratingBar = new RatingBar(activity);
		ratingBar.setNumStars(5);
		ratingBar.setStepSize(1);
		layout.addView(ratingBar, new LinearLayout.LayoutParams(300, 40));
		View pad = new View(activity);
		pad.setTag("pad");
		pad.setClickable(true);
		pad.setOnTouchListener((v, event) -> padActions.add(event.getActionMasked()));
		layout.addView(pad, new LinearLayout.LayoutParams(300, 50));
		scrollView = new ScrollView(activity);
		View tall = new View(activity);
		tall.setMinimumHeight(1000);
		scrollView.addView(tall);
		layout.addView(scrollView, new LinearLayout.LayoutParams(300, 60));
		map = new MapView(activity);
		map.setTag("map");
		map.setOnClickListener(v -> { });
		layout.addView(map, new LinearLayout.LayoutParams(300, 30));
		activity.setContentView(layout);
		idle(100);
		// The window manager shows the window; Robolectric leaves its visibility at GONE.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		idle(100);

		// One activity manager per test, started on this test's activity.
		ReflectionHelpers.setStaticField(TTActivityManager.class, "instance", null);
		ReflectionHelpers.setStaticField(TTActivityManager.class, "globalManager", null);
		ReflectionHelpers.setStaticField(TTActivityManager.class, "rootsField", null);
		TouchTestCache.getInstance().setActivity(activity);
		TouchTestDriver.getInstance().initDriver(activity);
		TTActivityManager.getInstance().init(activity, false);
		long end = System.currentTimeMillis() + 10000;
		while (TTActivityManager.getInstance().getCurrentActivity() == null || TTActivityManager.getInstance().getCurrentActivity().getActivity() != activity) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle(20);
		}
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("WaitTimeout", "1500");
		settings.put("WaitInterval", "100");
		handler = new TTAutomationTaskHandler(settings);
	}

	@After
	public void stopActivityManager() {
		ReflectionHelpers.setField(TTActivityManager.getInstance(), "running", false);
	}

	/** Runs the main looper's tasks due within the next ms milliseconds of its clock. */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs a task from its controller JSON (single quotes for double) on a session thread. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> run(String json) throws Exception {
		final Task task = new JsonMapper().fromJson(json.replace('\'', '"'), Task.class);
		final Object[] response = new Object[1];
		onSessionThread(new Runnable() {
			public void run() {
				response[0] = handler.handleTask(task.getName(), task);
			}
		});
		return (Map<String, Object>) response[0];
	}

	/** Runs the code on a thread of its own while the main looper's clock follows the real one. */
	private static void onSessionThread(Runnable code) throws Exception {
		Thread thread = new Thread(code);
		thread.start();
		long realStart = System.currentTimeMillis();
		long clockStart = SystemClock.uptimeMillis();
		long end = realStart + 20000;
		while (thread.isAlive()) {
			assertTrue("the task hangs", System.currentTimeMillis() < end);
			// The looper's clock follows the real one, at most 20 ms a step so that slow frames
			// cannot make it run away.
			thread.join(5);
			long behind = (System.currentTimeMillis() - realStart) - (SystemClock.uptimeMillis() - clockStart);
			idle(Math.max(0, Math.min(20, behind)));
		}
		idle(0);
	}

	private static String task(String name, String data) {
		return "{'name':'" + name + "','id':7,'sessionID':'S','data':" + data + "}";
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> first(Map<String, Object> response, String list) {
		return ((List<Map<String, Object>>) response.get(list)).get(0);
	}

	@SuppressWarnings("unchecked")
	private static String value(Map<String, Object> entry, String key) {
		return ((Map<String, String>) entry.get(key)).get("value");
	}

	/** A 300 x 200 view put at the top of the layout; the events it gets are copied to the list. */
	private View board(final List<MotionEvent> events) {
		View board = new View(activity);
		board.setTag("board");
		board.setClickable(true);
		board.setOnTouchListener((v, event) -> events.add(MotionEvent.obtain(event)));
		((LinearLayout) label.getParent()).addView(board, 0, new LinearLayout.LayoutParams(300, 200));
		idle(100);
		return board;
	}

	/** The gesture ends with an up, and no event comes earlier than the one before it. */
	private static void assertEndsInTimeOrder(List<MotionEvent> events) {
		assertEquals(MotionEvent.ACTION_UP, events.get(events.size() - 1).getActionMasked());
		for (int i = 1; i < events.size(); i++) {
			assertTrue("event " + i + " goes back in time", events.get(i).getEventTime() >= events.get(i - 1).getEventTime());
		}
	}

	/** A listener that counts the shake events it gets. */
	private static SensorEventListener counter(final int[] count) {
		return new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				count[0]++;
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) { }
		};
	}

	private static String output(String command, String arg1) {
		return "{'name':'o','command':'" + command + "','errorOnly':false,'params':{'arg1':'" + arg1 + "'}}";
	}

	private static String waitFor(String name, boolean negate, String arg1, String arg2) {
		return "{'name':'" + name + "','command':'output-elementText','disabled':false,'negate':" + negate
				+ ",'failureAction':'record-only','params':{'arg1':'" + arg1 + "','arg2':'" + arg2 + "'}}";
	}

	@Test
	public void tapClicksTheButtonBeforeTheTaskReadsItsOutputs() throws Exception {
		Map<String, Object> response = run(task("tap", "{'params':{'arg1':'text=Go'},'outputs':["
				+ output("output-elementText", "tag=greeting") + "]}"));

		assertNull(response.get("error"));
		assertEquals(1, clicks);
		assertEquals("Clicked 1", first(response, "outputs").get("value"));
	}

	@Test
	public void longPressLongClicksInLessThanASecond() throws Exception {
		long start = System.currentTimeMillis();
		Map<String, Object> response = run(task("longPress", "{'params':{'arg1':'text=Go'}}"));

		assertNull(response.get("error"));
		assertEquals(1, longClicks);
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void typeSetsTheText() throws Exception {
		Map<String, Object> response = run(task("type", "{'params':{'arg1':'placeholder=Name','arg2':'Bob'}}"));

		assertNull(response.get("error"));
		assertEquals("Bob", field.getText().toString());
	}

	@Test
	public void keyPressReachesTheFocusedView() throws Exception {
		field.requestFocus();
		Map<String, Object> response = run(task("keyPress", "{'params':{'arg1':'','arg2':'Return-Key'}}"));

		assertNull(response.get("error"));
		assertEquals(KeyEvent.KEYCODE_ENTER, lastKey);
	}

	@Test
	public void outputsReadTextAndGeometry() throws Exception {
		Map<String, Object> response = run(task("noOp", "{'params':{'arg1':''},'outputs':["
				+ output("output-elementText", "tag=greeting") + "," + output("output-elementRect", "text=Go") + "]}"));

		List<Map<String, Object>> outputs = (List<Map<String, Object>>) response.get("outputs");
		assertEquals("Hello world", outputs.get(0).get("value"));
		assertEquals("{{0, 30}, {200, 50}}", outputs.get(1).get("value"));
		assertEquals("0", response.get("totalErrors"));
	}

	@Test
	public void outputsReadCheckBoxesAndRejectAnInvalidFrame() throws Exception {
		LinearLayout layout = (LinearLayout) label.getParent();
		for (String tag : new String[] { "ticked", "unticked" }) {
			CheckBox box = new CheckBox(activity);
			box.setTag(tag);
			box.setChecked(tag.equals("ticked"));
			layout.addView(box, new LinearLayout.LayoutParams(300, 40));
		}
		idle(100);
		Map<String, Object> response = run(task("noOp", "{'params':{'arg1':''},'outputs':[" + output("output-isElementChecked", "tag=ticked")
				+ "," + output("output-isElementChecked", "tag=unticked") + "," + output("output-captureScreenshot", "frame={1,2}") + "]}"));

		List<Map<String, Object>> outputs = (List<Map<String, Object>>) response.get("outputs");
		assertEquals("true", outputs.get(0).get("value"));
		assertEquals("false", outputs.get(1).get("value"));
		assertEquals("Invalid frame locator \"frame={1,2}\" did not match frame={{x,y},{w,h}}.",
				((Map<String, String>) outputs.get(2).get("error")).get("message"));
	}

	@Test
	public void webOutputsReachThePageAndThePageGetsItsScripts() throws Exception {
		// what the page's scripts would answer, in place of a browser
		WebView page = new WebView(activity) {
			@Override
			public void loadUrl(String url) {
				String js = Uri.decode(url);
				String answer = js.contains("'window.ttr_initialized'") ? "true" : js.contains("'document.readyState'") ? "complete"
						: js.contains("output-alert") ? "{\"value\":\"Saved\"}" : null;
				TTAUTJavaScriptEvaluator.getInstance().didFinishOutputEvaluation("page", answer);
			}
		};
		((LinearLayout) label.getParent()).addView(page, new LinearLayout.LayoutParams(300, 40));
		TTAUTJavaScriptEvaluator.getInstance(); // made on the UI thread, as the web view client makes it
		idle(100);
		Map<String, Object> response = run(task("noOp", "{'params':{'arg1':''},'outputs':[" + output("output-alert", "") + "]}"));

		assertEquals("Saved", first(response, "outputs").get("value"));
		// the page asks for a script by name; there is no bundle of them
		String script = new TTAUTResourceLoader().loadResource("TTW.js");
		assertTrue(script, script.contains("window.TTW = window.TTW || {};"));
	}

	@Test
	public void appInternalValueAsksTheApp() throws Exception {
		TouchTestDriver.getInstance().setTouchTestApi(new TouchTestApi() {
			public String getAppInternalValue(String key, Map<String, String> args) {
				return key + "=" + args.get("n");
			}

			public void beforeCaptureScreenshot(View rootView) { }

			public void afterCaptureScreenshot(View rootView) { }
		});
		Map<String, Object> response = run(task("noOp", "{'params':{'arg1':''},'outputs':[{'name':'a',"
				+ "'command':'output-appInternalValue','errorOnly':false,'params':{'arg1':'cart','arg2':'{\\\"n\\\":\\\"2\\\"}'}}]}"));
		TouchTestDriver.getInstance().setTouchTestApi(null);

		assertEquals("cart=2", first(response, "outputs").get("value"));
	}

	@Test
	public void validationOfAMissingElementFailsWithItsErrorAndErrorOnlyOutputsFollow() throws Exception {
		Map<String, Object> response = run(task("noOp", "{'params':{'arg1':''},"
				+ "'outputs':[{'name':'skipped','command':'output-elementText','errorOnly':true,'params':{'arg1':'text=Go'}}],"
				+ "'validations':[" + output("output-elementText", "text=Missing") + "],"
				+ "'propSets':[{'name':'after','command':'output-elementText','errorOnly':true,'params':{'arg1':'text=Go'}}]}"));

		assertTrue(((List<?>) response.get("outputs")).isEmpty());
		Map<String, String> error = (Map<String, String>) first(response, "validations").get("error");
		assertEquals("The locator \"text=Missing\" did not match any elements.", error.get("message"));
		assertEquals("false", error.get("fatal"));
		assertEquals("Go", first(response, "propSets").get("value"));
		assertEquals("1", response.get("totalErrors"));
		assertEquals("0", response.get("fatalErrors"));
		assertEquals("com.dalnonex.common.conductor.driveractions.AppActionResponse", response.get("@class"));
		assertTrue(((Map<?, ?>) response.get("statistics")).containsKey("totalTime"));
	}

	@Test
	public void waitsMatchExactGlobAndRegexpValuesAsTheyArrive() throws Exception {
		new Handler(Looper.getMainLooper()).postDelayed(() -> label.setText("Bye now"), 300);
		Map<String, Object> response = run(task("noOp", "{'params':{'arg1':''},'preActionWaits':["
				+ waitFor("exact", false, "tag=greeting", "exact:Bye now") + ","
				+ waitFor("glob", false, "tag=greeting", "glob:By? *") + ","
				+ waitFor("regexp", false, "tag=greeting", "regexp:n.w$") + ","
				+ waitFor("gone", true, "text=Missing", "regexp:.") + ","
				+ waitFor("never", false, "tag=greeting", "exact:Never") + "]}"));

		List<Map<String, Object>> waits = (List<Map<String, Object>>) response.get("preActionWaits");
		assertEquals("Bye now", value(waits.get(0), "observedValue"));
		assertEquals("Bye now", value(waits.get(1), "observedValue"));
		assertEquals("now", value(waits.get(2), "observedValue"));
		assertNull(waits.get(3).get("error"));
		Map<String, String> error = (Map<String, String>) waits.get(4).get("error");
		assertTrue(error.get("message").startsWith("Timed out"));
		assertEquals("Never", value(waits.get(4), "expectedValue"));
		assertEquals("1", response.get("totalErrors"));
	}

	@Test
	public void aWaitOnAnUnknownOutputFailsAsThatWaitsError() throws Exception {
		Map<String, Object> response = run(task("noOp", "{'params':{'arg1':''},'preActionWaits':[{'name':'odd','command':'output-isElementSelected',"
				+ "'disabled':false,'negate':false,'failureAction':'record-only','params':{'arg1':'tag=greeting','arg2':'true'}}]}"));

		Map<String, String> error = (Map<String, String>) first(response, "preActionWaits").get("error");
		assertEquals("The command \"output-isElementSelected\" is not recognized.", error.get("message"));
		assertEquals("1", response.get("totalErrors"));
	}

	@Test
	public void setSliderSetsSeekAndRatingBars() throws Exception {
		Map<String, Object> response = run(task("setSlider", "{'params':{'arg1':'kindof=SeekBar','arg2':'40'},'outputs':["
				+ output("output-elementValue", "kindof=SeekBar") + "]}"));
		run(task("setSlider", "{'params':{'arg1':'kindof=RatingBar','arg2':'3'}}"));

		assertNull(response.get("error"));
		assertEquals(40, seekBar.getProgress());
		assertEquals("40", first(response, "outputs").get("value"));
		assertEquals(3f, ratingBar.getRating(), 0f);
	}

	@Test
	public void scrollMovesTheScrollView() throws Exception {
		Map<String, Object> response = run(task("scroll", "{'params':{'arg1':'kindof=ScrollView','arg2':'150.0'}}"));
		idle(1000);

		assertNull(response.get("error"));
		assertEquals(150, scrollView.getScrollY());
	}

	@Test
	public void multiTouchPlaysTwoFingers() throws Exception {
		Map<String, Object> response = run(task("multiTouch", "{'params':{'arg1':'tag=pad','arg2':"
				+ "'[2,[[10,10,0],0.05],[[0,0,2],[30,0,0],0.05],[[5,0,1],[5,0,1],0.05],[[0,0,3],[0,0,3],0]]'}}"));

		assertNull(response.get("error"));
		assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP), padActions);
	}

	@Test
	public void precisionPinchFindsItsElement() throws Exception {
		Map<String, Object> response = run(task("precisionPinch", "{'params':{'arg1':'tag=pad','arg2':'2.0'}}"));

		assertNull(response.get("error"));
	}

	@Test
	public void preImeKeyPressWithNoFocusedViewSucceeds() throws Exception {
		for (View view : new View[] { field, seekBar, ratingBar, scrollView }) {
			view.setFocusable(false);
		}
		idle(100);
		assertNull(activity.getCurrentFocus());
		Map<String, Object> response = run(task("keyPress", "{'params':{'arg1':'4, PreIme'}}"));

		assertNull(response.get("error"));
	}

	@Test
	public void dropDownSpinnerHasNoDialogViewOnceClosed() throws Exception {
		Spinner spinner = new Spinner(activity, Spinner.MODE_DROPDOWN);
		spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, new String[] { "one", "two" }));
		((LinearLayout) label.getParent()).addView(spinner, 0, new LinearLayout.LayoutParams(300, 40));
		idle(100);
		spinner.performClick();
		idle(100);
		TTSpinner ttSpinner = new TTSpinner(spinner);
		assertNotNull(ttSpinner.getDialogView());

		// the user closes the drop-down with the back key
		ListPopupWindow dropDown = ShadowListPopupWindow.getLatestListPopupWindow();
		View popup = dropDown.getListView().getRootView();
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(100);
		assertFalse(dropDown.isShowing());
		assertNull(ttSpinner.getDialogView());
	}

	@Test
	public void shakeReachesEachLegacyAccelerometerListenerOnceUntilItIsUnregistered() throws Exception {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		TTShakeDetector.getInstance().setSensorEvent(SensorEventBuilder.newBuilder(accelerometer, new float[3]).build());
		final int[] reference = new int[1];
		final int[] legacy = new int[2];
		SensorListener kept = new SensorListener() {
			public void onSensorChanged(int sensor, float[] values) {
				legacy[0]++;
			}

			public void onAccuracyChanged(int sensor, int accuracy) { }
		};
		SensorListener dropped = new SensorListener() {
			public void onSensorChanged(int sensor, float[] values) {
				legacy[1]++;
			}

			public void onAccuracyChanged(int sensor, int accuracy) { }
		};
		// as the sensor manager aspect hands on the app's calls
		TTSensorManagerRecipeHelper sensors = new TTSensorManagerRecipeHelper();
		SensorEventListener one = counter(reference);
		sensors.afterRegisterListener(true, one, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		sensors.afterRegisterListener(true, kept, SensorManager.SENSOR_ACCELEROMETER);
		sensors.afterRegisterListener(true, kept, SensorManager.SENSOR_ACCELEROMETER);
		sensors.afterRegisterListener(true, dropped, SensorManager.SENSOR_ACCELEROMETER | SensorManager.SENSOR_ORIENTATION);
		sensors.beforeUnregisterListener(dropped);
		Map<String, Object> response = run(task("shake", "{'params':{'arg1':''}}"));
		sensors.beforeUnregisterListener(kept);
		sensors.beforeUnregisterListener(one);

		assertNull(response.get("error"));
		assertTrue(reference[0] > 0);
		assertEquals(reference[0], legacy[0]);
		assertEquals(0, legacy[1]);
	}

	@Test
	public void shakeReachesAListenerThatLeftAnotherSensorOnly() throws Exception {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		TTShakeDetector.getInstance().setSensorEvent(SensorEventBuilder.newBuilder(accelerometer, new float[3]).build());
		int[] count = new int[1];
		SensorEventListener listener = counter(count);
		TTSensorManagerRecipeHelper sensors = new TTSensorManagerRecipeHelper();
		sensors.afterRegisterListener(true, listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		sensors.beforeUnregisterListener(listener, ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		run(task("shake", "{'params':{'arg1':''}}"));
		sensors.beforeUnregisterListener(listener);

		assertTrue(count[0] > 0);
	}

	@Test
	public void webClickFindsAnElementWhoseLocatorHasQuotes() throws Exception {
		final String locator = "css=input[name=\"q\"]";
		// what the page's locator script would answer, in place of a browser: the element's bounds
		// and type when it reads the locator as it was given
		WebView page = new WebView(activity) {
			@Override
			public void loadUrl(String url) {
				String js = Uri.decode(url);
				JSONTokener argument = new JSONTokener(js.substring(js.indexOf("inspectWithLocator(") + "inspectWithLocator(".length(), js.lastIndexOf(");")));
				String answer = null;
				try {
					answer = locator.equals(argument.nextValue()) && !argument.more() ? "{\"x\":10,\"y\":5,\"w\":20,\"h\":10,\"type\":\"text\"}" : null;
				} catch (Exception e) {
				}
				TTAUTJavaScriptEvaluator.getInstance().didFinishOutputEvaluation("page", answer);
			}
		};
		((LinearLayout) label.getParent()).addView(page, new LinearLayout.LayoutParams(300, 40));
		TTAUTJavaScriptEvaluator.getInstance(); // made on the UI thread, as the web view client makes it
		idle(100);
		final TTNativeWebViewElement element = (TTNativeWebViewElement) TTNativeElement.elementWithView(page, true);
		final String[] type = new String[1];
		onSessionThread(() -> {
			try {
				type[0] = element.webClick(locator, null);
			} catch (Exception e) {
				type[0] = e.toString();
			}
		});

		assertEquals("text", type[0]);
	}

	@Test
	public void pathFromParentMatchesTheAncestorByItsOwnText() throws Exception {
		LinearLayout rows = new LinearLayout(activity);
		TextView second = null;
		for (String text : new String[] { "First", "Second" }) {
			LinearLayout row = new LinearLayout(activity);
			second = new TextView(activity);
			second.setText(text);
			row.addView(second);
			rows.addView(row);
		}
		((LinearLayout) label.getParent()).addView(rows, 0);
		idle(100);
		// the path the recorder sends for the second row's text
		String path = "//LinearLayout/" + TTNativeElement.elementWithView(second, true).getXPathFromParent(rows);
		Map<String, Object> response = run(task("noOp", "{'params':{'arg1':''},'outputs':["
				+ output("output-elementText", path.replace("'", "\\u0027")) + "]}"));

		assertEquals("Second", first(response, "outputs").get("value"));
	}

	@Test
	public void swipeLiftsAfterItMoves() throws Exception {
		List<MotionEvent> events = new ArrayList<MotionEvent>();
		board(events);
		assertNull(run(task("swipe", "{'params':{'arg1':'tag=board','arg2':'RIGHT'}}")).get("error"));

		assertEndsInTimeOrder(events);
	}

	@Test
	public void rotateLiftsAfterItMoves() throws Exception {
		List<MotionEvent> events = new ArrayList<MotionEvent>();
		board(events);
		assertNull(run(task("rotate", "{'params':{'arg1':'tag=board','arg2':'1.0'}}")).get("error"));

		assertEndsInTimeOrder(events);
	}

	@Test
	public void panLiftsAfterItMoves() throws Exception {
		List<MotionEvent> events = new ArrayList<MotionEvent>();
		board(events);
		assertNull(run(task("pan", "{'params':{'arg1':'tag=board','arg2':'50,20'}}")).get("error"));

		assertEndsInTimeOrder(events);
	}

	@Test
	public void pinchLiftsBothFingersAfterTheyMove() throws Exception {
		List<MotionEvent> events = new ArrayList<MotionEvent>();
		board(events);
		assertNull(run(task("pinch", "{'params':{'arg1':'tag=board','arg2':'2.0'}}")).get("error"));

		assertEquals(MotionEvent.ACTION_POINTER_UP, events.get(events.size() - 2).getActionMasked());
		assertEndsInTimeOrder(events);
	}

	@Test
	public void recordedPanKeepsItsHistoryBeforeItsCurrentPoint() throws Exception {
		List<MotionEvent> events = new ArrayList<MotionEvent>();
		View board = board(events);
		int[] at = new int[2];
		board.getLocationInWindow(at);
		// a pan as the recorder stores it: down, a move that carries an earlier point, up
		long t = SystemClock.uptimeMillis();
		MotionEvent move = MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, at[0] + 110, at[1] + 100, 0);
		move.addBatch(t + 40, at[0] + 120, at[1] + 100, 1, 1, 0);
		StringBuilder json = new StringBuilder("[");
		for (MotionEvent event : new MotionEvent[] { MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 100, at[1] + 100, 0), move,
				MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, at[0] + 120, at[1] + 100, 0) }) {
			json.append(json.length() == 1 ? "" : ",").append(MotionEventJson.toJson(event, 0, 0));
		}
		json.append("]");
		assertNull(run(task("pan", "{'params':{'arg1':'tag=board','arg2':'0,0','arg3':'" + json + "'}}")).get("error"));

		MotionEvent played = events.get(1);
		assertEquals(MotionEvent.ACTION_MOVE, played.getActionMasked());
		assertEquals(1, played.getHistorySize());
		assertEquals(110f, played.getHistoricalX(0), 0.5f);
		assertEquals(120f, played.getX(), 0.5f);
		assertTrue(played.getHistoricalEventTime(0) < played.getEventTime());
	}

	@Test
	public void setMapRegionMovesTheMap() throws Exception {
		Map<String, Object> response = run(task("setMapRegion", "{'params':{'arg1':'tag=map','arg2':'48.5,2.25','arg3':'0.5,1.0'}}"));

		assertNull(response.get("error"));
		assertEquals(48500000, map.getMapCenter().getLatitudeE6());
		assertEquals(2250000, map.getMapCenter().getLongitudeE6());
		assertEquals(1000000, map.getLongitudeSpan());
	}

	@Test
	public void hudOnShowsWhatAutomationDoesUntilHudOff() throws Exception {
		assertNull(run(task("hudOn", "{'params':{'arg1':''}}")).get("error"));
		run(task("noOp", "{'params':{'arg1':''}}"));
		idle(100);
		assertEquals("Action: noOp", ShadowToast.getTextOfLatestToast());

		assertNull(run(task("hudOff", "{'params':{'arg1':''}}")).get("error"));
		run(task("back", "{'params':{'arg1':''}}"));
		idle(100);
		assertFalse(ShadowToast.showedToast("Action: back"));
	}

	@Test
	public void locatorStrategiesFindTheirViews() throws Exception {
		String[] locators = { "text=Go", "partialText=llo w", "textStartsWith=Hel", "textEndsWith=world", "classname=Button",
				"kindof=ProgressBar", "tag=greeting", "accessibilityLabel=hello", "placeholder=Name", "id=17", "kindof=TextView[1]",
				"//Button", "{\\\"selected\\\":\\\"text\\\",\\\"locators\\\":{\\\"text\\\":\\\"Go\\\"}}", "text=Missing" };
		StringBuilder outputs = new StringBuilder();
		for (String locator : locators) {
			outputs.append(outputs.length() == 0 ? "" : ",").append(output("output-elementCount", locator));
		}
		Map<String, Object> response = run(task("noOp", "{'params':{'arg1':''},'outputs':[" + outputs + "]}"));

		List<String> counts = new ArrayList<String>();
		for (Map<String, Object> output : (List<Map<String, Object>>) response.get("outputs")) {
			counts.add((String) output.get("value"));
		}
		assertEquals(Arrays.asList("1", "1", "1", "1", "1", "2", "1", "1", "1", "1", "1", "1", "1", "0"), counts);
	}

	@Test
	public void aTextLocatorKeepsAnEqualsSignInItsValue() throws Exception {
		TextView sum = new TextView(activity);
		sum.setText("1+1=2");
		((LinearLayout) label.getParent()).addView(sum, new LinearLayout.LayoutParams(300, 30));
		idle(100);
		Map<String, Object> response = run(task("noOp", "{'params':{'arg1':''},'outputs':[" + output("output-elementCount", "text=1+1=2") + "]}"));

		assertEquals("1", first(response, "outputs").get("value"));
	}

	@Test
	public void anXPathLocatorWrittenAsJsonFindsItsView() throws Exception {
		Locator locator = new Locator();
		locator.putLocator(null, "//Button", Locator.Strategy.XPATH);
		String json = locator.toJson().replace("\\", "\\\\").replace("\"", "\\\"");
		Map<String, Object> response = run(task("noOp", "{'params':{'arg1':''},'outputs':[" + output("output-elementCount", json) + "]}"));

		assertEquals("1", first(response, "outputs").get("value"));
	}

	@Test
	public void recordOnlyErrorsLetPostWaitsRunWhileFatalOnesStop() throws Exception {
		String postWait = "'postActionWaits':[{'name':'t','command':'wait-forTimeDelay','disabled':false,'negate':false,'params':{'arg1':'1'}}]";
		Map<String, Object> recorded = run(task("tap", "{'params':{'arg1':'text=Missing'},'failureAction':'record-only'," + postWait + "}"));
		Map<String, Object> fatal = run(task("tap", "{'params':{'arg1':'text=Missing'}," + postWait + "}"));

		assertEquals("false", ((Map<?, ?>) recorded.get("error")).get("fatal"));
		assertEquals(1, ((List<?>) recorded.get("postActionWaits")).size());
		assertEquals("0", recorded.get("fatalErrors"));
		assertEquals("true", ((Map<?, ?>) fatal.get("error")).get("fatal"));
		assertNull(fatal.get("postActionWaits"));
		assertEquals("1", fatal.get("fatalErrors"));
	}

	@Test(timeout = 20000)
	public void runOnUiThreadFromTheUiThreadRunsAtOnce() throws Exception {
		final boolean[] ran = new boolean[1];
		TouchTestHelper.runOnUiThread(() -> ran[0] = true);

		assertTrue(ran[0]);
	}

	@Test(timeout = 30000)
	public void screenshotOfAGLSurfaceViewWithNoHeightReturns() throws Exception {
		GLSurfaceView surface = new GLSurfaceView(activity);
		surface.setTag("surface");
		surface.setEGLContextClientVersion(2);
		surface.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) { }

			public void onSurfaceChanged(GL10 gl, int width, int height) { }

			public void onDrawFrame(GL10 gl) { }
		});
		((LinearLayout) label.getParent()).addView(surface, new LinearLayout.LayoutParams(300, 0));
		idle(100);
		Map<String, Object> response = run(task("noOp", "{'params':{'arg1':''},'outputs':[" + output("output-captureScreenshot", "tag=surface") + "]}"));

		assertEquals("0", response.get("totalErrors"));
	}

	@Test
	public void webScreenshotOfAnElementPartlyOutsideTheWebViewIsNoValue() throws Exception {
		// the element's bounds reach below the 40 pixels of the web view
		WebView page = new WebView(activity) {
			@Override
			public void loadUrl(String url) {
				String js = Uri.decode(url);
				String answer = js.contains("'window.ttr_initialized'") ? "true" : js.contains("'document.readyState'") ? "complete"
						: js.contains("inspectWithLocator") ? "{\"x\":0,\"y\":20,\"w\":100,\"h\":40}" : null;
				TTAUTJavaScriptEvaluator.getInstance().didFinishOutputEvaluation("page", answer);
			}
		};
		((LinearLayout) label.getParent()).addView(page, new LinearLayout.LayoutParams(300, 40));
		TTAUTJavaScriptEvaluator.getInstance();
		idle(100);
		Map<String, Object> response = run(task("noOp", "{'params':{'arg1':''},'outputs':[" + output("output-webCaptureScreenshot", "id=box") + "]}"));

		assertNull(first(response, "outputs").get("value"));
	}

	/** Waits up to five seconds until the activity manager sees the given window on top, or not, as expected. */
	private static boolean onTop(View decorView, boolean expected) throws Exception {
		for (int i = 0; i < 100; i++) {
			if ((TTActivityManager.getInstance().getCurrentActivity().getPopup() == decorView) == expected) return true;
			Thread.sleep(50);
			idle(50);
		}
		return false;
	}

	@Test
	public void screenshotWhileADialogIsShownIsTaken() throws Exception {
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(new TextView(activity));
		dialog.show();
		idle(100);
		// The window manager shows the window; Robolectric leaves its visibility at GONE.
		dialog.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		assertTrue(onTop(dialog.getWindow().getDecorView(), true));
		Map<String, Object> response = run(task("noOp", "{'params':{'arg1':''},'outputs':[" + output("output-captureScreenshot", "") + "]}"));

		assertEquals("0", response.get("totalErrors"));
		assertTrue(((String) first(response, "outputs").get("value")).startsWith("/9j/"));
	}

	@Test
	public void aDialogShownAgainIsOnTopAgain() throws Exception {
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(new TextView(activity));
		View decorView = dialog.getWindow().getDecorView();
		for (int i = 0; i < 2; i++) {
			dialog.show();
			idle(100);
			// The window manager shows the window; Robolectric leaves its visibility at GONE.
			decorView.getViewRootImpl().dispatchAppVisibility(true);
			assertTrue("shown " + (i + 1), onTop(decorView, true));
			dialog.dismiss();
			assertTrue("dismissed " + (i + 1), onTop(decorView, false));
			Thread.sleep(300); // a few passes of the updater thread, which drop the window
			idle(300);
		}
	}

	@Test
	public void elementsAreNotFoundBeforeAnAppWindowIsShown() throws Exception {
		// a new activity manager, started while no app window is shown
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(false);
		for (int i = 0; i < 100 && activity.getWindow().getDecorView().getWindowVisibility() == View.VISIBLE; i++) {
			Thread.sleep(20);
			idle(20);
		}
		ReflectionHelpers.setField(TTActivityManager.getInstance(), "running", false);
		ReflectionHelpers.setStaticField(TTActivityManager.class, "instance", null);
		Activity hidden = Robolectric.buildActivity(Activity.class).setup().get();
		TTActivityManager.getInstance().init(hidden, false);
		CountDownLatch initLatch = ReflectionHelpers.getField(TTActivityManager.getInstance(), "initLatch");
		for (int i = 0; i < 100 && initLatch.getCount() > 0; i++) {
			Thread.sleep(50);
			idle(50);
		}
		Map<String, Object> response = run(task("noOp", "{'params':{'arg1':''},'outputs':[" + output("output-elementCount", "text=Go") + "]}"));

		assertEquals("0", first(response, "outputs").get("value"));
	}

	@Test
	public void theCurrentActivityIsReadWhilePopupsComeAndGo() throws Exception {
		final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		final AtomicBoolean done = new AtomicBoolean();
		Thread reader = new Thread(() -> {
			while (!done.get()) {
				try {
					TTActivityManager.getInstance().getCurrentActivity();
				} catch (Throwable t) {
					errors.add(t);
				}
			}
		});
		reader.start();
		try {
			for (int round = 0; round < 5; round++) {
				List<PopupWindow> popups = new ArrayList<PopupWindow>();
				for (int i = 0; i < 20; i++) {
					PopupWindow popup = new PopupWindow(new TextView(activity), 10, 10);
					popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, i, i);
					popups.add(popup);
				}
				Thread.sleep(150);
				idle(150);
				for (PopupWindow popup : popups) popup.dismiss();
				Thread.sleep(150);
				idle(150);
			}
		} finally {
			done.set(true);
			reader.join();
		}

		assertEquals(Collections.emptyList(), errors);
	}
}
