/*
 * Runs a monitoring session the way a session thread does, with Robolectric shadows supplying
 * battery, memory, traffic and GPS readings, and checks the string each metric reports.
 * startSession wraps the given Metric elements in a MetricData attribute and hands it to a new
 * TTMonitoringTaskHandler. sample() then reads TTMonitoringTaskHandler.getMonitoringData into
 * lastSamples, and valueOf looks a metric up in those JSON strings. Both calls run through
 * onSessionThread, which keeps the main looper and the location feed going until the worker ends.
 * tearDown calls the static stopMonitoring, so each test begins with no session running.
 */
package com.dalnonex.android.touchtest.monitoring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.dalnonex.lib.json.JsonMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

/** Issue 5: a monitoring session started from the MetricData session attribute, one test a metric. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringSessionTest {
	private Activity activity;
	private LocationManager locationManager;
	/**
	 * The single GPS fix handed to the location manager on every loop pass; the location and
	 * demographics tests expect its coordinates 1.5 and 2.5.
	 */
	private Location fix;
	private final Map<String, String> settings = new HashMap<String, String>();
	/**
	 * Written only on the session thread and read only after that thread has been joined, so the
	 * test thread sees every element the session added.
	 */
	private final List<Object> lastSamples = new ArrayList<Object>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		TouchTestCache.getInstance().setActivity(activity);
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(1.5);
		fix.setLongitude(2.5);
		settings.put("SessionID", "monitor-test-not-polled"); // its data transporter ends at once
	}

	@After
	public void tearDown() {
		// stopMonitoring is static, so a session left running would otherwise carry over, and a
		// later test would neither see demographics first nor get a fresh sampling schedule.
		TTMonitoringTaskHandler.stopMonitoring();
	}

	/** Runs r on a session thread, as TTGetTasks does, while the main looper serves its UI posts. */
	private void onSessionThread(Runnable r) throws Exception {
		// The work runs off the main thread, so anything it posts to the UI thread waits until
		// this loop idles the main looper.
		Thread t = new Thread(r);
		t.start();
		// Each pass feeds the fix again and runs pending main-looper posts, so a listener
		// registered mid-run still gets a location; join(20) caps each wait at 20 ms, so posts are
		// served while the worker waits on them.
		while (t.isAlive()) {
			shadowOf(locationManager).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
			t.join(20);
		}
		// One more round after the worker ends runs posts it queued just before finishing.
		shadowOf(locationManager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void startSession(String metrics) throws Exception {
		// For metrics "<Metric metric=\"MobileMemory\" sampleRate=\"0\"/>" the value becomes
		// "<Metrics><Metric .../></Metrics>"; the object is turned into a string first, so the
		// array below holds a JSON string rather than an object.
		String attr = new JSONObject().put("name", "MetricData").put("value", "<Metrics>" + metrics + "</Metrics>").toString();
		final String attributes = new JSONArray().put(attr).toString();
		onSessionThread(() -> new TTMonitoringTaskHandler(settings).initWithSessionAttributes(attributes));
	}

	private Collection<Object> sample() throws Exception {
		// Cleared first so valueOf sees only this call's samples;
		// aMonitorIsNotSampledAgainBeforeItsRate needs a null when a metric is left out.
		lastSamples.clear();
		onSessionThread(() -> lastSamples.addAll(TTMonitoringTaskHandler.getMonitoringData()));
		return lastSamples;
	}

	/** The value the last samples hold for the metric, or null. */
	private String valueOf(String metric) throws Exception {
		for (Object o : lastSamples) {
			// Each sample is expected to be JSON text, and the first one carrying the key wins.
			JSONObject json = new JSONObject((String) o);
			if (json.has(metric)) return json.getString(metric);
		}
		return null;
	}

	private String sampleOne(String metric) throws Exception {
		// A sample rate of 0 lets the metric be taken on the very first sample.
		startSession("<Metric metric=\"" + metric + "\" sampleRate=\"0\"/>");
		sample();
		return valueOf(metric);
	}

	@Test
	public void batteryLevelComesFromTheStickyIntent() throws Exception {
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
		// Level 21 on a scale of 50 gives 21 / 50 * 100 = 42, reported as "42.0".
		assertEquals("42.0", sampleOne("MobileBattery"));
	}

	@Test
	public void memoryInUseIsTotalLessAvailable() throws Exception {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.totalMem = 3000;
		info.availMem = 1000;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		// 3000 total less 1000 available gives 2000.
		assertEquals("2000", sampleOne("MobileMemory"));
	}

	@Test
	public void locationIsTheLastGpsFix() throws Exception {
		assertEquals("1.5, 2.5", sampleOne("MobileLocation"));
	}

	@Test
	public void cpuIsAPercentage() throws Exception {
		// Only the range is checked, because the reading depends on the machine running the test.
		float cpu = Float.parseFloat(sampleOne("MobileCPU"));
		assertTrue(String.valueOf(cpu), cpu >= 0 && cpu <= 100);
	}

	@Test
	public void bytesSentLeaveOutTheAgentsOwn() throws Exception {
		ShadowTrafficStats.setTotalTxBytes(1000);
		// Sets the 1000-byte baseline.
		assertEquals("0", sampleOne("MobileNetworkBytesSent")); // the first sample sets the baseline
		ShadowTrafficStats.setTotalTxBytes(6000);
		TTNetworkBytesSentMonitor.updateDataSentByTTD(1200);
		sample();
		// 6000 - 1000 = 5000 bytes since the baseline, less the 1200 the agent reported as its
		// own, gives 3800.
		assertEquals("3800", valueOf("MobileNetworkBytesSent"));
	}

	@Test
	public void bytesReceivedLeaveOutTheAgentsOwn() throws Exception {
		ShadowTrafficStats.setTotalRxBytes(1000);
		// As with bytes sent: baseline 1000, then 6000 - 1000 - 1200 = 3800.
		assertEquals("0", sampleOne("MobileNetworkBytesRecvd"));
		ShadowTrafficStats.setTotalRxBytes(6000);
		TTNetworkBytesRecvdMonitor.updateDataRecvdByTTD(1200);
		sample();
		assertEquals("3800", valueOf("MobileNetworkBytesRecvd"));
	}

	@Test
	public void demographicsComeFirstOnceAfterTheStart() throws Exception {
		startSession("<Metric metric=\"MobileMemory\" sampleRate=\"0\"/>");
		// Copied into a list so the first sample can be taken by index; demographics are expected
		// to lead the first sample of a session.
		JSONObject demographics = new JSONObject((String) new ArrayList<Object>(sample()).get(0)).getJSONObject("demographics");
		assertEquals("Android", demographics.getJSONObject("operatingSystem").getString("id"));
		assertEquals(TTDevice.deviceCPUCount(), demographics.getJSONArray("processors").length());
		assertEquals(1.5, demographics.getJSONObject("location").getDouble("latitude"), 0);
		// A second sample in the same session must carry no demographics.
		assertFalse(sample().toString().contains("demographics"));
	}

	@Test
	public void getDemographicsAnswersAMonitorResponse() throws Exception {
		// A one-element array lets the lambda hand its result back to the test thread.
		final Map<String, Object>[] answer = new Map[1];
		onSessionThread(() -> answer[0] = new TTMonitoringTaskHandler(settings).handleTask("getDemographics", new Task()));
		assertEquals("com.dalnonex.web.concerto.deviceagent.MonitorResponse", answer[0].get("@class"));
		Map<String, Object> demographics = (Map<String, Object>) answer[0].get("demographics");
		assertEquals(TTDevice.deviceCPUCount(), ((Map[]) demographics.get("processors")).length);
		assertEquals("Version " + android.os.Build.VERSION.RELEASE, ((Map) demographics.get("operatingSystem")).get("releaseName"));
		assertEquals("2.5", ((Map) demographics.get("location")).get("longitude"));
		// Memory is expected as deviceMemorySize times 1000, sent as a string.
		assertEquals(String.valueOf(TTDevice.deviceMemorySize() * 1000L), demographics.get("memory"));
	}

	@Test
	public void aMonitorIsNotSampledAgainBeforeItsRate() throws Exception {
		// MobileMemory may be sampled once a minute and MobileBattery every time, so two
		// back-to-back samples tell the two apart.
		startSession("<Metric metric=\"MobileMemory\" sampleRate=\"60000\"/><Metric metric=\"MobileBattery\" sampleRate=\"0\"/>");
		sample();
		assertNotNull(valueOf("MobileMemory"));
		sample();
		assertNull(valueOf("MobileMemory"));
		assertNotNull(valueOf("MobileBattery"));
	}

	@Test
	public void startMonitoringTakesTheTaskAsTheJsonMapperReadsIt() throws Exception {
		// Ends any running session so that the task below starts the only one.
		TTMonitoringTaskHandler.stopMonitoring();
		final Task task = new JsonMapper().fromJson("[{\"name\":\"startMonitoring\",\"id\":3,\"sessionID\":\"M\",\"data\":"
				+ "{\"metrics\":[{\"metric\":\"MobileMemory\",\"sampleRate\":\"0\"},{\"metric\":\"MobileBattery\",\"sampleRate\":0}]}}]", Task[].class)[0];
		onSessionThread(() -> new TTMonitoringTaskHandler(settings).handleTask(task.getName(), task));
		sample();
		assertNotNull(valueOf("MobileMemory"));
		assertNotNull(valueOf("MobileBattery"));
	}
}
