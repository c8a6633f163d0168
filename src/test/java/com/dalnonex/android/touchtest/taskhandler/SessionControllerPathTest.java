package com.dalnonex.android.touchtest.taskhandler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.android.touchtest.monitoring.TTMonitoringTaskHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 10 (and issue 5's join): the poll loop of TTGetTasks against a small controller on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SessionControllerPathTest {
	/**
	 * Serves both as the coordinator token handed to the client and as part of the key that
	 * decrypt rebuilds, so both uses must stay equal.
	 */
	private static final String TOKEN = "T";
	/**
	 * Canned getSessionAttributes answer: a JSON array whose one element is itself a JSON string
	 * holding a metric definition, hence the double escaping.
	 */
	private static final String ATTRIBUTES = "[\"{\\\"name\\\":\\\"MetricData\\\",\\\"value\\\":\\\"<Metric metric='MobileMemory' sampleRate='60000'/>\\\"}\"]";
	/**
	 * Process-wide flag: answer raises it to stop TTGetTasks, so setUp and tearDown must lower it
	 * again.
	 */
	private final TTShutdownEvent shutdown = TTShutdownEvent.getSharedManager();
	/**
	 * Bodies for successive getTasks calls, taken front first; the text "410" is answered with
	 * that status. The server thread reads it under its own lock.
	 */
	private final LinkedList<String> taskAnswers = new LinkedList<String>();
	/** What the controller got: "method sessionID body", bodies decrypted. */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Settings the client runs with; setUp fills the common keys and a test may add more, such as
	 * MonitorSessionID.
	 */
	private final Map<String, String> settings = new HashMap<String, String>();
	private HttpServer server;
	/** Until then, an empty task list ends the poll loop only once some data has been pushed. */
	private volatile long holdForPushUntil;
	/** Answers gzipped, with a Content-Type that names no charset. */
	private volatile boolean gzipWithoutCharset;

	@Before
	public void setUp() throws IOException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TouchTestCache.getInstance().setActivity(activity);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shutdown.setSystemShuttingDown(false);
		TTMonitoringTaskHandler.stopMonitoring();
		// Port 0 lets the system pick a free port, read back below for the URL; the single "/"
		// context receives every path.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		settings.put("CloudTestURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		settings.put("CoordinatorToken", TOKEN);
		settings.put("SessionID", "S");
		settings.put("TaskID", "1");
		settings.put("Task", "Monitor");
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Removes every session id these tests create from the shared dictionary: S is the launch
		// session, and M, M2 and Q come from individual tests.
		for (String session : new String[] {"S", "M", "M2", "Q"}) TTSessionDictionary.getSharedManager().removeObjectForKey(session);
		TTMonitoringTaskHandler.stopMonitoring();
		shutdown.setSystemShuttingDown(false);
	}

	/**
	 * Each query pair is split on "=" and its value is used undecoded, so every pair must carry a
	 * value; the default body "[]" is an empty task list.
	 */
	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : exchange.getRequestURI().getQuery().split("&")) query.put(pair.split("=")[0], pair.split("=")[1]);
		String method = query.get("method"), session = query.get("sessionID"), body = "[]";
		int status = 200;
		// The request body is read before answering so it can be logged with the request.
		byte[] posted = readAll(exchange.getRequestBody());
		if ("getTasks".equals(method)) {
			synchronized (taskAnswers) {
				// With the queue empty, the loop ends once a push has arrived or the hold has
				// passed; at the default hold of 0 the first empty answer ends it.
				if (!taskAnswers.isEmpty()) body = taskAnswers.poll();
				else if (!receivedOf("pushTaskData").isEmpty() || System.currentTimeMillis() > holdForPushUntil)
					shutdown.setSystemShuttingDown(true); // ends the poll loop
			}
			// The body still carries the text "410" along with the status.
			if ("410".equals(body)) status = 410;
		} else if ("getSessionAttributes".equals(method)) {
			body = ATTRIBUTES;
		} else {
			// Every other method, such as postTaskResponses or pushTaskData, gets an empty body.
			body = "";
		}
		// Entries read "method session [body]", for example "getSessionAttributes M2" when nothing
		// was posted; receivedOf matches on this prefix.
		received.add(method + " " + session + (posted.length > 0 ? " " + decrypt(posted, exchange, session) : ""));
		byte[] out = body.getBytes("UTF-8");
		// Only non-empty bodies are gzipped; an empty one is sent with no body at all.
		if (gzipWithoutCharset && out.length > 0) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(out);
			}
			out = zipped.toByteArray();
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
		}
		// In gzip mode the header names no charset, so the client has to decode without one.
		exchange.getResponseHeaders().add("Content-Type", gzipWithoutCharset ? "application/json" : "application/json; charset=UTF-8");
		// A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
		// announced.
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	/** Undoes what TTControllerClient.postBody does: DES under the key at X-Kpos, then gzip. */
	private String decrypt(byte[] body, HttpExchange exchange, String session) {
		try {
			// The key is the 8 bytes of a SHA-512 digest, taken at the offset the client sends in
			// X-Kpos, over model, release, token and session. The IV is eight zero bytes.
			byte[] hash = MessageDigest.getInstance("SHA-512").digest((Build.MODEL + Build.VERSION.RELEASE + TOKEN + session).getBytes("UTF8"));
			int kpos = Integer.parseInt(exchange.getRequestHeaders().getFirst("X-Kpos"));
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, kpos, 8, "DES"), new IvParameterSpec(new byte[8]));
			return new String(readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(cipher.doFinal(body)))), "UTF-8");
		} catch (Exception e) {
			// A failure still returns text, so the request is logged and a failing assertion shows
			// the exception.
			return "undecryptable " + e;
		}
	}

	/**
	 * Reads until read returns 0 or -1, collecting everything in memory.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * Copies under the list's lock because the server thread adds to it concurrently; the trailing
	 * space keeps one method name from matching a longer one.
	 */
	private List<String> receivedOf(String method) {
		List<String> list = new ArrayList<String>();
		synchronized (received) {
			for (String r : received) if (r.startsWith(method + " ")) list.add(r);
		}
		return list;
	}

	@Test
	public void anInitiateTaskIsAnsweredWithItsOwnIdAndSession() {
		taskAnswers.add("[{\"name\":\"initiate\",\"id\":42,\"sessionID\":\"M2\",\"data\":\"Monitor\"}]");
		new TTGetTasks(settings).run();
		List<String> responses = receivedOf("postTaskResponses");
		assertEquals(2, responses.size());
		assertTrue(responses.get(0), responses.get(0).matches("postTaskResponses S .*\"taskID\":1[,}].*"));
		assertTrue(responses.get(1), responses.get(1).matches("postTaskResponses M2 .*\"taskID\":42[,}].*"));
	}

	@Test
	public void aSessionStartedByInitiateGetsItsSessionAttributes() {
		taskAnswers.add("[{\"name\":\"initiate\",\"id\":42,\"sessionID\":\"M2\",\"data\":\"Monitor\"}]");
		// A five-second hold keeps empty answers from ending the loop before the monitoring
		// session pushes its first data.
		holdForPushUntil = System.currentTimeMillis() + 5000;
		new TTGetTasks(settings).run();
		assertEquals(Collections.singletonList("getSessionAttributes M2"), receivedOf("getSessionAttributes"));
		List<String> pushes = receivedOf("pushTaskData"); // from the monitoring session's data transporter
		assertEquals(1, pushes.size());
		String push = pushes.get(0);
		assertTrue(push, push.startsWith("pushTaskData M2 ") && push.contains("appActionMonitoring") && push.contains("MobileMemory"));
	}

	@Test
	public void theErrorPathKeepsTheLaunchSessionsHandler() throws Exception {
		// The handler TTGetTasks keeps in its private field, read by reflection, must be the very
		// object registered for launch session S.
		settings.put("MonitorSessionID", "M");
		TTGetTasks getTasks = new TTGetTasks(settings);
		getTasks.run();
		Field field = TTGetTasks.class.getDeclaredField("taskHandler");
		field.setAccessible(true);
		assertSame(TTSessionDictionary.getSharedManager().getObjectForKey("S").getTaskHandler(), field.get(getTasks));
	}

	@Test
	public void anOpenAppTaskIsNotAlsoQueuedToItsSession() {
		final List<Task> queued = new ArrayList<Task>();
		// A handler subclass registered as session Q records anything queued to it, so the test
		// can show openApp reaches it by another way.
		TTSessionDictionary.getSharedManager().setObjectForKey(new TTTaskHandlerThread(null, settings) {
			@Override
			public void addTaskToQueue(Task task) {
				queued.add(task);
			}
		}, "Q");
		taskAnswers.add("[{\"name\":\"openApp\",\"id\":7,\"sessionID\":\"Q\",\"data\":{\"params\":{\"url\":\"app://x/?a\",\"exit\":\"false\"}}}]");
		new TTGetTasks(settings).run();
		// The flag is up, so the loop ran until the controller had no tasks left.
		assertTrue(shutdown.isSystemShuttingDown());
		assertEquals(Collections.emptyList(), queued);
	}

	@Test
	public void aGoneSessionAnswersNoTasksInsteadOfFailing() throws Exception {
		shutdown.setSystemShuttingDown(true); // already ending: no device agent launch here
		// A 410 answer must give an empty task collection rather than an exception.
		taskAnswers.add("410");
		assertTrue(new TTControllerClient(settings.get("CloudTestURL"), TOKEN).getTasks("S").isEmpty());
	}

	@Test
	public void aGzippedAnswerWithoutACharsetIsRead() throws Exception {
		// The client must still decode the gzipped, charset-less body into the one task with id 9.
		gzipWithoutCharset = true;
		taskAnswers.add("[{\"name\":\"getDemographics\",\"id\":9,\"sessionID\":\"S\",\"data\":null}]");
		Collection<Task> tasks = new TTControllerClient(settings.get("CloudTestURL"), TOKEN).getTasks("S");
		assertEquals(1, tasks.size());
		assertEquals(9, tasks.iterator().next().getID());
	}
}
