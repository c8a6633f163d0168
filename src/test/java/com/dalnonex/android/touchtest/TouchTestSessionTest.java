/*
 * Runs whole sessions of the example app through ExampleSession.start and checks what the
 * controller side received: task responses, pushed data, the app's views, whether a session is
 * still started and whether a device agent intent was launched. Each test begins with a fresh
 * activity manager, and response finds a task's answer by its taskID.
 */
package com.dalnonex.android.touchtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.dalnonex.android.touchtest.recording.TTRecordingTest;
import com.dalnonex.example.ExampleAppRunner;
import com.dalnonex.example.ExampleSession;
import com.dalnonex.example.R;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Whole sessions of the woven example app against the stand-in controller. */
@RunWith(ExampleAppRunner.class)
public class TouchTestSessionTest {

	/**
	 * A fresh activity manager before each test keeps one session's state out of the next.
	 */
	@Before
	public void freshActivityManager() throws Exception {
		TTRecordingTest.freshActivityManager();
	}

	/**
	 * Returns the first response with the given taskID across all postTaskResponses batches, or
	 * null when none has it; the ID is read through Number so both Integer and Long values match.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> response(ExampleSession.Result result, long taskID) {
		for (Map<String, Object> entry : result.received) {
			if (!"postTaskResponses".equals(entry.get("method"))) continue;
			for (Map<String, Object> response : (List<Map<String, Object>>) entry.get("json")) {
				if (((Number) response.get("taskID")).longValue() == taskID) return response;
			}
		}
		return null;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void automationSessionRunsFromTheUriToTerminate() throws Exception {
		// The automation tasks are read from a JSON file and run as an Automation session with
		// version "51".
		List<Map<String, Object>> tasks = new ObjectMapper().readValue(new File("example/tasks/automation.json"), List.class);
		ExampleSession.Result result = ExampleSession.start(tasks, "Automation", "51", -1, 60000);

		assertNotNull("initiating task answered", response(result, 1));
		Map<String, Object> tap = (Map<String, Object>) response(result, 3).get("data");
		// totalErrors is compared as the string "0", not a number.
		assertEquals("0", tap.get("totalErrors"));
		assertEquals("Hello, Ada", ((TextView) result.activity.findViewById(R.id.greeting)).getText().toString());
		assertNotNull("terminate answered", response(result, 4));
		// After terminate is answered the driver must no longer report a started session.
		assertFalse(TouchTestDriver.getInstance().isSessionStarted());
		assertNotNull("device agent launched", result.agentIntent());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void recordingSessionAnswersAScreenshotTaskAfterTheUserInput() throws Exception {
		// Single quotes keep the inline JSON readable and are turned into double quotes before
		// parsing; captureScreenshot and terminate each carry a delayMs of 3000.
		List<Map<String, Object>> tasks = new ObjectMapper().readValue(("[{'name':'startRecording','id':2,'data':{'params':"
				+ "{'autoCaptureScreenshot':'false','autoCaptureScreenshotDelay':'0'}}},{'name':'captureScreenshot','id':3,'delayMs':3000,"
				+ "'data':{'params':{'uid':'u1','supplementName':'shot','locator':''}}},{'name':'terminate','id':4,'delayMs':3000}]")
				.replace('\'', '"'), List.class);
		ExampleSession.Result result = ExampleSession.start(tasks, "Recording", "51", 2, 60000);

		assertNotNull("screenshot task answered", response(result, 3));
		boolean jpeg = false;
		for (Map<String, Object> entry : result.received) {
			// a JPEG's first bytes, in base64
			jpeg |= "pushTaskData".equals(entry.get("method")) && String.valueOf(entry.get("json")).contains("/9j/");
		}
		assertTrue("a JPEG pushed", jpeg);
		assertNotNull("device agent launched", result.agentIntent());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void otherVersionGivesTheErrorResponseToItsLaunchOnly() throws Exception {
		// Version "50" gets an error response to the initiating task, marked fatal and naming that
		// server version.
		ExampleSession.Result result = ExampleSession.start(terminate(), "Automation", "50", -1, 30000);

		Map<String, Object> error = (Map<String, Object>) ((Map<String, Object>) response(result, 1).get("data")).get("error");
		assertEquals("true", error.get("fatal"));
		assertTrue(((String) error.get("message")).contains("Server Version 50"));

		// a later launch in the same process, with a new session (the stored session ID aside)
		RuntimeEnvironment.getApplication().getSharedPreferences(TouchTestDriver.TTD_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.edit().clear().commit();
		// With the preferences cleared, the stored session ID no longer makes this second launch
		// stale, so version "51" gets a normal answer with null data.
		result = ExampleSession.start(terminate(), "Automation", "51", -1, 30000);
		assertNotNull("initiating task answered", response(result, 1));
		assertNull(response(result, 1).get("data"));
	}

	@Test
	public void staleSessionDoesNotStartAgain() throws Exception {
		// Storing the example session's own ID makes its launch stale, so nothing reaches the
		// controller and no session starts.
		RuntimeEnvironment.getApplication().getSharedPreferences(TouchTestDriver.TTD_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.edit().putString(TouchTestDriver.TTD_SHARED_PREFERENCE_SESSION_ID, ExampleSession.SESSION_ID).commit();
		ExampleSession.Result result = ExampleSession.start(Collections.<Map<String, Object>>emptyList(), "Automation", "51", -1, 5000);

		assertTrue(result.received.isEmpty());
		assertFalse(TouchTestDriver.getInstance().isSessionStarted());
	}

	@Test
	public void gone410EndsTheSession() throws Exception {
		List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
		// The only entry is a 410 status rather than a task; the initiating task must still be
		// answered before the session ends.
		entries.add(Collections.<String, Object>singletonMap("status", 410));
		ExampleSession.Result result = ExampleSession.start(entries, "Automation", "51", -1, 30000);

		assertNotNull("initiating task answered", response(result, 1));
		assertFalse(TouchTestDriver.getInstance().isSessionStarted());
		assertNotNull("device agent launched", result.agentIntent());
	}

	/**
	 * Builds a one-entry list holding a terminate task with id 2.
	 */
	private static List<Map<String, Object>> terminate() {
		Map<String, Object> task = new HashMap<String, Object>();
		task.put("name", "terminate");
		task.put("id", 2);
		List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
		entries.add(task);
		return entries;
	}
}
