/*
 * Stand-in for the CloudTest controller that hands tasks to the agent (the peer of
 * TTControllerClient), which cannot be had here: a small HTTP server on 127.0.0.1 that hands out
 * the tasks of a tasks file, answers session attributes from it, and decrypts, records and prints
 * what the agent posts. Kept out of the library jar.
 *
 * Tasks file: a JSON array of entries, in order.
 *  - a task {"name","id","sessionID","data"} is handed to getTasks of its session (a task without
 *    "sessionID" goes to the first session that asks), one at a time: the next one only once the
 *    previous one was answered (or after 60 s), and not before its optional "delayMs" has passed
 *    since then;
 *  - {"sessionID":S,"status":410} answers getTasks of S with that status from then on;
 *  - {"sessionID":M,"attributes":[{"name","value"}...]} is what getSessionAttributes of M answers.
 * The device model and release that the agent's key is made from are given, not sent.
 */
package stubs.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInController {
	private static final long EMPTY_HOLD_MS = 200;
	private static final long ANSWER_WAIT_MS = 60000;
	private static final ObjectMapper JSON = new ObjectMapper();

	private final String model;
	private final String release;
	private final LinkedList<Map<String, Object>> pending = new LinkedList<Map<String, Object>>();
	private final Map<String, List<Object>> attributes = new HashMap<String, List<Object>>();
	private final Map<String, Integer> statuses = new HashMap<String, Integer>();
	private final Map<String, Long> lastHanded = new HashMap<String, Long>(); // session -> task id awaiting its answer
	private final Map<String, Long> handedAt = new HashMap<String, Long>();
	private final List<Map<String, Object>> received = new ArrayList<Map<String, Object>>();
	private volatile long lastRequest = System.currentTimeMillis();
	private volatile boolean held;
	private HttpServer server;

	@SuppressWarnings("unchecked")
	public StandInController(File tasksFile, String model, String release) throws IOException {
		this((List<Map<String, Object>>) JSON.readValue(tasksFile, List.class), model, release);
	}

	@SuppressWarnings("unchecked")
	public StandInController(List<Map<String, Object>> entries, String model, String release) {
		this.model = model;
		this.release = release;
		for (Map<String, Object> entry : entries) {
			if (entry.containsKey("attributes")) {
				attributes.put((String) entry.get("sessionID"), (List<Object>) entry.get("attributes"));
			} else {
				pending.add(entry);
			}
		}
	}

	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/controller";
	}

	public void stop() {
		if (server != null) server.stop(0);
	}

	/** While held, getTasks hands out nothing (a host holds it until its app is on screen). */
	public void hold(boolean held) {
		this.held = held;
	}

	/** What the agent posted, in order: {"method","sessionID","json"}. */
	public synchronized List<Map<String, Object>> received() {
		return new ArrayList<Map<String, Object>>(received);
	}

	/** True once every task was handed out and answered, and every status entry was served. */
	public synchronized boolean done() {
		return pending.isEmpty() && lastHanded.isEmpty();
	}

	/** Milliseconds since the agent's last request. */
	public long quietFor() {
		return System.currentTimeMillis() - lastRequest;
	}

	private void handle(HttpExchange exchange) throws IOException {
		lastRequest = System.currentTimeMillis();
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String method = query.get("method");
		String sessionID = query.get("sessionID");
		int status = 200;
		String body = "";
		try {
			if ("getTasks".equals(method)) {
				Object answer = nextTasks(sessionID);
				if (answer instanceof Integer) status = (Integer) answer;
				else body = (String) answer;
			} else if ("getSessionAttributes".equals(method)) {
				List<Object> attrs = new ArrayList<Object>();
				synchronized (this) {
					if (attributes.containsKey(sessionID)) {
						for (Object attr : attributes.get(sessionID)) attrs.add(JSON.writeValueAsString(attr));
					}
				}
				body = JSON.writeValueAsString(attrs);
			} else if ("postTaskResponses".equals(method) || "pushTaskData".equals(method)) {
				byte[] content = readAll(exchange.getRequestBody());
				String json;
				try {
					json = decode(exchange, content, query.get("agentToken"), sessionID);
				} catch (Exception e) {
					System.out.println("controller: could not decrypt " + method + " of " + sessionID + ": " + e);
					status = 401;
					json = null;
				}
				if (json != null) record(method, sessionID, json);
			} else {
				status = 400;
			}
		} catch (InterruptedException e) {
			status = 503;
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (out.length > 0 && accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			gz.write(out);
			gz.close();
			out = bos.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		if (out.length > 0) {
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		}
		exchange.close();
	}

	/** The JSON of the next task of the session, "[]" after a little while, or a status. */
	private Object nextTasks(String sessionID) throws IOException, InterruptedException {
		synchronized (this) {
			Map<String, Object> next = null;
			for (Map<String, Object> entry : pending) {
				Object owner = entry.get("sessionID");
				if (owner == null || owner.equals(sessionID)) {
					next = entry;
					break;
				}
			}
			if (statuses.containsKey(sessionID)) return statuses.get(sessionID);
			if (next != null && next.containsKey("status")) {
				pending.remove(next);
				int status = ((Number) next.get("status")).intValue();
				statuses.put(sessionID, status);
				System.out.println("controller: getTasks of " + sessionID + " answers " + status);
				return status;
			}
			long now = System.currentTimeMillis();
			Long since = handedAt.get(sessionID);
			boolean awaiting = lastHanded.containsKey(sessionID) && now - since < ANSWER_WAIT_MS;
			long delay = next == null || !next.containsKey("delayMs") ? 0 : ((Number) next.get("delayMs")).longValue();
			if (next != null && !held && !awaiting && (since == null || now - since >= delay)) {
				pending.remove(next);
				Map<String, Object> task = new LinkedHashMap<String, Object>();
				task.put("name", next.get("name"));
				task.put("id", next.get("id"));
				task.put("sessionID", sessionID);
				task.put("data", next.get("data"));
				lastHanded.put(sessionID, ((Number) next.get("id")).longValue());
				handedAt.put(sessionID, now);
				String json = JSON.writeValueAsString(new Object[] {task});
				System.out.println("controller: getTasks of " + sessionID + " hands out " + json);
				return json;
			}
		}
		Thread.sleep(EMPTY_HOLD_MS); // the agent's poll loop does not sleep
		return "[]";
	}

	private String decode(HttpExchange exchange, byte[] content, String token, String sessionID) throws Exception {
		if ("yes".equals(exchange.getRequestHeaders().getFirst("X-Encrypted"))) {
			byte[] source = MessageDigest.getInstance("SHA-512")
					.digest((model + release + token + sessionID).getBytes(StandardCharsets.UTF_8));
			int kpos = Integer.parseInt(exchange.getRequestHeaders().getFirst("X-Kpos"));
			SecretKeySpec key = new SecretKeySpec(source, kpos, 8, "DES");
			// PKCS5 and PKCS7 padding are the same for DES's 8-byte blocks
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
			content = cipher.doFinal(content);
		}
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			content = readAll(new GZIPInputStream(new ByteArrayInputStream(content)));
		}
		String json = new String(content, StandardCharsets.UTF_8);
		JSON.readTree(json); // what does not parse was not decrypted
		return json;
	}

	@SuppressWarnings("unchecked")
	private void record(String method, String sessionID, String json) throws IOException {
		Object parsed = JSON.readValue(json, Object.class);
		Map<String, Object> entry = new LinkedHashMap<String, Object>();
		entry.put("method", method);
		entry.put("sessionID", sessionID);
		entry.put("json", parsed);
		synchronized (this) {
			received.add(entry);
			if ("postTaskResponses".equals(method) && parsed instanceof List) {
				for (Object response : (List<Object>) parsed) {
					Object taskID = ((Map<String, Object>) response).get("taskID");
					Long awaited = lastHanded.get(sessionID);
					if (awaited != null && taskID instanceof Number && awaited == ((Number) taskID).longValue()) {
						lastHanded.remove(sessionID);
					}
				}
			}
		}
		System.out.println("controller: received " + method + " of " + sessionID + ": " + json);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	/** Runs on its own: TASKS_FILE MODEL RELEASE; prints its URL and what it receives. */
	public static void main(String[] args) throws Exception {
		StandInController controller = new StandInController(new File(args[0]), args[1], args[2]);
		System.out.println("controller: listening at " + controller.start());
	}
}
