/*
 * Checks that tagged events, custom variables, activity starts and crashes are recorded and sent
 * to the test back end. It also checks that a matching audience condition opens the campaign
 * screen. startWithCampaign stores one IN-APP campaign "c1" with one condition, starts the SDK and
 * waits until the pull has stored it. shown then drains the queued tasks and looks at the next
 * started activity. A crash runs in a child JVM so it can end its own process.
 */
package velverix.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Test;
import org.robolectric.Robolectric;

import velverix.SdkTestCase;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkConfig;
import velverix.context.utility.CampaignScreenActivity;
import velverix.example.HostActivity;
import velverix.standin.BackendStandIn;
import velverix.standin.ShadowAdvertisingIdClient;

public class EventsTest extends SdkTestCase {

	/** Starts the SDK with one pulled in-app campaign whose audience has one condition in group. */
	private void startWithCampaign(SdkConfig config, String group, String operand, Object value, String category) throws Exception {
		// The campaign matches when the operand equals value under "eq". category tells which kind
		// of context change the condition belongs to.
		JSONObject condition = new JSONObject().put("operand", operand).put("operator", "eq").put("value", value).put("category", category);
		backend.putCampaign(new JSONObject().put("_id", "c1").put("tid", "t1").put("t", "IN-APP").put("fre", new JSONObject().put("show", "always"))
				.put("aud", new JSONObject().put(group, new JSONArray().put(condition))).put("data", new JSONObject().put("mode", "Miniscreen")));
		startSdk(config);
		// The stored content is JSON, so finding the quoted id shows the campaign reached the
		// in-app table.
		assertTrue(waitUntil(() -> new ContextSdk(app).getInAppCmps().contains("\"c1\"")));
	}

	/** Waits until the SDK's tasks so far have run (they run one after another), then tells if the campaign screen was started. */
	private boolean shown() throws Exception {
		for (int i = 0; i < 2; i++) { // twice: a shown campaign queues its responses
			drainTasks();
		}
		idle();
		// getNextStartedActivity consumes the intent, so each call sees only activities started
		// since the previous one.
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent != null && intent.getComponent().getClassName().equals(CampaignScreenActivity.class.getName());
	}

	private static Map<String, Object> segmentation(String key, Object value) {
		return Collections.singletonMap(key, value);
	}

	@Test
	public void customVariables() throws Exception {
		startWithCampaign(new SdkConfig(), "who", "_custom_plan", "gold", "Custom Vars");
		// "silver" does not equal the condition's "gold", so the check at the first shown() call
		// stays false.
		ContextSdk.setCustomVariable("plan", "silver", app);
		ContextSdk.setCustomVariable("visits", 3, app);
		ContextSdk.setCustomVariable("since", 5L, app);
		ContextSdk.setCustomVariable("score", 1.5f, app);
		ContextSdk.setCustomVariable("vip", true, app);
		// Each getter returns the type it was set with: int 3, long 5L, float 1.5f and boolean
		// true.
		assertEquals(3, ContextSdk.getCustomVariable("visits", app));
		assertEquals(5L, ContextSdk.getCustomVariable("since", app));
		assertEquals(1.5f, ContextSdk.getCustomVariable("score", app));
		assertEquals(true, ContextSdk.getCustomVariable("vip", app));
		// A later value of another type replaces the earlier one, as getAllCustomVariables shows
		// with "many".
		ContextSdk.setCustomVariable("visits", "many", app);
		ContextSdk.removeCustomVariable("since", app);
		ContextSdk.setAlias("ann", app);
		ContextSdk.setReferrer("ad", app);
		assertEquals("ann", ContextSdk.getAlias(app));
		assertEquals("ad", ContextSdk.getReferrer(app));
		assertEquals("self", ContextSdk.getInstaller(app));
		JSONObject all = new ContextSdk(app).getAllCustomVariables();
		assertEquals("many", all.get("visits"));
		assertEquals(true, all.get("vip"));
		assertFalse(all.has("since"));
		assertFalse(shown());
		// Now "gold" equals the condition's value, so the campaign screen starts.
		ContextSdk.setCustomVariable("plan", "gold", app);
		assertTrue(shown());
	}

	@Test
	public void tagEvent() throws Exception {
		// The back end gives this device a context holding the event "purchase", and the wait
		// below lasts until that event data is loaded.
		backend.putContext(ShadowAdvertisingIdClient.ADVERTISING_ID, new JSONObject().put("events", "purchase"));
		startWithCampaign(new SdkConfig(), "what", "purchase", true, "Events");
		assertTrue(waitUntil(() -> new ContextSdk(app).getCurrentContext().getEventData().length() > 0));
		// A null segmentation is accepted, and "browse" does not match the condition.
		ContextSdk.tagEvent("browse", null);
		assertFalse(shown());
		ContextSdk.tagEvent("purchase", segmentation("amount", 5));
		assertTrue(shown());
		// Index 1, because "browse" was recorded first at index 0.
		assertEquals("purchase", AppUsageTracker.recordedEvents.getJSONObject(1).getString("key"));
		// This waits for two sends and reads the second, the one that carries "purchase".
		Map<String, String> sent = backend.await(BackendStandIn.EVENTS, 2, 10000).get(1);
		assertEquals("host-app-key", sent.get("app_key"));
		assertEquals(ShadowAdvertisingIdClient.ADVERTISING_ID, sent.get("device_id"));
		assertEquals(5, new JSONArray(sent.get("events")).getJSONObject(0).getJSONObject("segmentation").getInt("amount"));
		assertEquals("velverix.host", new JSONObject(sent.get("metrics")).getString("_app_package"));
	}

	@Test
	public void analyticsOffRecordsNothing() throws Exception {
		SdkConfig config = new SdkConfig();
		config.setAnalyticsTrackingAllowedState(false);
		startSdk(config);
		ContextSdk.tagEvent("purchase", segmentation("amount", 5));
		assertEquals(0, AppUsageTracker.recordedEvents.length());
		// With nothing sent, await returns an empty list after its 1 s timeout.
		assertTrue(backend.await(BackendStandIn.EVENTS, 1, 1000).isEmpty());
	}

	@Test
	public void activityTracking() throws Exception {
		startSdk(new SdkConfig());
		// setup() runs the activity through its lifecycle, and the SDK records "_activity" with
		// the activity's class name.
		Robolectric.buildActivity(HostActivity.class).setup();
		assertEquals("_activity", AppUsageTracker.recordedEvents.getJSONObject(0).getString("key"));
		String events = backend.await(BackendStandIn.EVENTS, 1, 10000).get(0).get("events");
		assertEquals(HostActivity.class.getName(), new JSONArray(events).getJSONObject(0).getJSONObject("segmentation").getString("name"));
	}

	@Test
	public void crashIsTaggedAndEndsTheProcess() throws Exception {
		// The SDK's handler is already the JVM default here, so the crash runs in a child JVM,
		// where ending the process does not end this test run.
		assertEquals("velverix.activitysdk.CrashHandler", Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Drobolectric.usePreinstrumentedJars=false", "-Dcrash.server=" + backend.baseUrl(), "org.junit.runner.JUnitCore",
				Crash.class.getName()).inheritIO().start();
		assertEquals(1, child.waitFor());
		// The child has already exited, so an event found within 1 s was sent before its process
		// ended.
		JSONObject event = new JSONArray(backend.await(BackendStandIn.EVENTS, 1, 1000).get(0).get("events")).getJSONObject(0);
		assertEquals("_app_crash", event.getString("key"));
		assertTrue(event.getJSONObject("segmentation").getString("stack").contains("IllegalStateException: boom"));
	}

	/** Runs in the child process only: a host app whose thread throws. */
	public static class Crash extends SdkTestCase {
		@Test
		public void crash() throws Exception {
			// Outside the child, crash.server is unset and Assume skips this test, so it runs only
			// when the parent starts it.
			Assume.assumeNotNull(System.getProperty("crash.server"));
			startSdk(new SdkConfig());
			// This is set after the start, and HttpClient reads the property on each request, so
			// the crash report goes to the parent's back end.
			System.setProperty("velverix.server", System.getProperty("crash.server"));
			Thread thread = new Thread(() -> {
				// Nothing catches this, so it reaches the default uncaught exception handler
				// installed by the SDK.
				throw new IllegalStateException("boom");
			});
			thread.start();
			thread.join();
		}
	}
}
