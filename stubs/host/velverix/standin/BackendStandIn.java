// Stand-in for the SDK's back end, which can't be had here: one HTTP server on the JDK's
// com.sun.net.httpserver, on 127.0.0.1. The start example and the tests start it in-process and
// point the SDK at it through the "velverix.server" system property.
package velverix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps what the run puts into it (campaigns, each device's context) and answers the campaign
 * pulls and context syncs from that store. Records every request by path with its decoded query,
 * so a run can read back what the SDK sent. A path can be told to refuse its next requests.
 */
public class BackendStandIn {

	public static final String PULL = "/i/templates/getRules";
	public static final String BULK_RESPONSE = "/i/templates/bulkResponse";
	public static final String APP_META_DATA = "/i/apps/updateAppMetaData";
	public static final String DEVICE_META_DATA = "/i/apps/updateDeviceMetaData";
	public static final String GCM_UPDATE = "/i/gcm/update";
	public static final String EVENTS = "/i/events";
	public static final String CONTEXT_SYNC = "/i/context/sync";

	private final HttpServer server;
	private final Map<String, JSONObject> campaigns = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> contexts = new HashMap<String, JSONObject>();
	private final Map<String, List<Map<String, String>>> received = new HashMap<String, List<Map<String, String>>>();
	private final Map<String, Integer> refusals = new HashMap<String, Integer>();

	private BackendStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Starts a server on a free port and points the SDK at it.
	 */
	public static BackendStandIn start() throws IOException {
		BackendStandIn backend = new BackendStandIn();
		System.setProperty("velverix.server", backend.baseUrl());
		return backend;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		System.clearProperty("velverix.server");
		server.stop(0);
	}

	public synchronized void putCampaign(JSONObject campaign) {
		campaigns.put(campaign.optString("_id"), campaign);
	}

	public synchronized void removeCampaign(String id) {
		campaigns.remove(id);
	}

	public synchronized void putContext(String deviceId, JSONObject context) {
		contexts.put(deviceId, context);
	}

	/**
	 * The next times requests to path are answered 500.
	 */
	public synchronized void refuse(String path, int times) {
		refusals.put(path, times);
	}

	/**
	 * The decoded query of every request to path so far, oldest first.
	 */
	public synchronized List<Map<String, String>> received(String path) {
		List<Map<String, String>> requests = received.get(path);
		return requests == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(requests);
	}

	/**
	 * Waits up to timeoutMillis until path has had count requests; returns them.
	 */
	public List<Map<String, String>> await(String path, int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (received(path).size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return received(path);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
		int code = 200;
		String body;
		synchronized (this) {
			received.computeIfAbsent(path, key -> new ArrayList<Map<String, String>>()).add(query);
			Integer refuse = refusals.get(path);
			if (refuse != null && refuse > 0) {
				refusals.put(path, refuse - 1);
				code = 500;
				body = "{\"result\":\"Failure\"}";
			} else if (path.equals(PULL)) {
				JSONArray rules = new JSONArray();
				String ruleId = query.getOrDefault("rule_id", "");
				for (JSONObject campaign : campaigns.values()) {
					if (ruleId.isEmpty() || ruleId.equals(campaign.optString("_id"))) {
						rules.put(campaign);
					}
				}
				body = "{\"result\":\"Success\",\"rules\":" + rules + "}";
			} else if (path.equals(CONTEXT_SYNC)) {
				JSONObject context = contexts.get(query.getOrDefault("did", ""));
				body = "{\"result\":\"Success\",\"context\":" + (context == null ? "{}" : context) + "}";
			} else if (path.equals(BULK_RESPONSE) || path.equals(APP_META_DATA) || path.equals(DEVICE_META_DATA)
					|| path.equals(GCM_UPDATE) || path.equals(EVENTS)) {
				body = "{\"result\":\"Success\"}";
			} else {
				code = 404;
				body = "{\"result\":\"Not found\"}";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> decode(String rawQuery) {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}
}
