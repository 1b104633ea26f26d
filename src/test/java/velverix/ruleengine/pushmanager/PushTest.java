/*
 * Checks the push side of the SDK: GCM registration and the token report, the app and device
 * metadata reports, the pulls that push messages cause, and how direct pushes become notifications
 * whose clicks and deletes are reported. Messages go straight into
 * SdkGcmListenerService.onMessageReceived under the "message" key. start waits until the first
 * pull and the registration (or the Play services error) are done, so that no retry runs on into
 * the next test. restart stops and starts again as a new launch would, and tests then read backend
 * requests by endpoint, posted notifications and sent broadcasts.
 */
package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.standin.BackendStandIn.APP_META_DATA;
import static velverix.standin.BackendStandIn.BULK_RESPONSE;
import static velverix.standin.BackendStandIn.DEVICE_META_DATA;
import static velverix.standin.BackendStandIn.GCM_UPDATE;
import static velverix.standin.BackendStandIn.PULL;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import velverix.SdkTestCase;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkConfig;
import velverix.context.store.AnalyticsDatabase;
import velverix.context.store.CacheTable;
import velverix.context.utility.PrefsStore;
import velverix.standin.ShadowGoogleApiAvailability;

public class PushTest extends SdkTestCase {

	@Test
	public void registersAndReportsTheToken() throws Exception {
		SdkConfig config = new SdkConfig();
		config.setGcmSenderId("sender-42");
		start(config);

		String token = InstanceID.getInstance(app).getToken("sender-42", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
		Map<String, String> report = backend.received(GCM_UPDATE).get(0);
		JSONObject args = new JSONObject(report.get("args"));
		// The three keys are split: api_key and app_key as query values, and app_id inside the
		// JSON args.
		assertEquals("host-api-key/host-app-key/host-app-id", report.get("api_key") + "/" + report.get("app_key") + "/" + args.getString("app_id"));
		assertFalse(args.getString("device_id").isEmpty());
		assertEquals(Api.getDeviceId(app), args.getString("device_id"));
		assertEquals("android-id-1", args.getString("android_id"));
		assertEquals(token, args.getString("gcm_id"));
		// The token and version code 3 are stored, and a later start compares against them to
		// decide whether to register again.
		assertEquals(token, PrefsStore.getString("lastGCMRegisterId", app));
		assertEquals(3, PrefsStore.getInt("lastGCMAppVersion", app));
	}

	@Test
	public void defaultSenderAndRegisteringAgainOnlyForANewAppVersion() throws Exception {
		SdkConfig config = new SdkConfig();
		// An empty sender id falls back to GcmRegistrar.senderId.
		config.setGcmSenderId("");
		start(config);
		assertEquals(InstanceID.getInstance(app).getToken(GcmRegistrar.senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null),
				new JSONObject(backend.received(GCM_UPDATE).get(0).get("args")).getString("gcm_id"));

		restart(config);
		assertTrue(waitUntil(() -> backend.received(PULL).size() == 2));
		// Same app version, so the second start pulls again but sends no new token report.
		drainTasks();
		assertEquals(1, backend.received(GCM_UPDATE).size());

		// A stored version of 2 differs from the app's 3, so the next start registers and reports
		// again.
		PrefsStore.putInt("lastGCMAppVersion", 2, app);
		restart(config);
		assertTrue(waitUntil(() -> backend.received(GCM_UPDATE).size() == 2));
	}

	/** The only slow test: GcmIdUpdateTask retries after a fixed 30 s. */
	@Test
	public void refusedReportIsSentAgain() throws Exception {
		backend.refuse(GCM_UPDATE, 1);
		startSdk(new SdkConfig());
		// 40 s leaves room for the 30 s retry; both requests must carry the same args.
		List<Map<String, String>> reports = backend.await(GCM_UPDATE, 2, 40000);
		assertEquals(2, reports.size());
		assertEquals(reports.get(0).get("args"), reports.get(1).get("args"));
		String token = new JSONObject(reports.get(1).get("args")).getString("gcm_id");
		assertTrue(waitUntil(() -> PrefsStore.getString("lastGCMRegisterId", app).equals(token)));
	}

	@Test
	public void withoutPlayServicesTheErrorGoesOutOnceAndNothingRegisters() throws Exception {
		// Play services report SERVICE_MISSING for the rest of the test.
		ShadowGoogleApiAvailability.setResultCode(ConnectionResult.SERVICE_MISSING);
		start(new SdkConfig());
		restart(new SdkConfig());
		drainTasks();
		assertEquals("", Api.getInstance().getPushManager().registrationId);
		List<Intent> errors = errorEvents();
		// Two starts, yet only one error event goes out, with type PlayService and value
		// InstallRequired.
		assertEquals(1, errors.size());
		assertEquals("PlayService/InstallRequired", errors.get(0).getStringExtra("EventType") + "/" + errors.get(0).getStringExtra("EventVal"));

		ContextSdk.openPlayServiceUpdate(app);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Opens the store page for the Play services package; after that the next start sends the
		// error again, making 2.
		assertEquals("market://details?id=com.google.android.gms", store.getDataString());
		restart(new SdkConfig());
		assertEquals(2, errorEvents().size());
		assertTrue(backend.received(GCM_UPDATE).isEmpty());
	}

	@Test
	public void metaDataIsSentOnEachStartUntilAccepted() throws Exception {
		backend.refuse(APP_META_DATA, 1);
		backend.refuse(DEVICE_META_DATA, 1);
		start(new SdkConfig());
		drainTasks();
		restart(new SdkConfig());
		drainTasks();
		restart(new SdkConfig());
		drainTasks();

		List<Map<String, String>> appMeta = backend.received(APP_META_DATA);
		List<Map<String, String>> device = backend.received(DEVICE_META_DATA);
		// Each first send is refused, the second start sends again and is accepted, and the third
		// start sends nothing: 2 of each.
		assertEquals(2, appMeta.size());
		assertEquals(2, device.size());
		assertEquals("velverix.host", new JSONObject(appMeta.get(1).get("args")).getString("pkg"));
		assertEquals("host-app-id/host-api-key", appMeta.get(1).get("app_id") + "/" + appMeta.get(1).get("api_key"));
		assertTrue(new JSONObject(device.get(1).get("args")).has("tz"));
		assertEquals("host-app-id/host-api-key", device.get(1).get("app_id") + "/" + device.get(1).get("api_key"));
	}

	@Test
	public void startPullsAllCampaignsOnceTheDeviceIdExists() throws Exception {
		backend.putCampaign(new JSONObject("{\"_id\":\"c1\",\"t\":\"IN-APP\",\"data\":{}}"));
		start(new SdkConfig());
		assertTrue(waitUntil(() -> new ContextSdk(app).getInAppCmps().contains("\"c1\"")));
		Map<String, String> pull = backend.received(PULL).get(0);
		assertFalse(pull.get("did").isEmpty());
		// The first pull sends the device id, an empty rule id and forced=true.
		assertEquals(Api.getDeviceId(app) + "//true", pull.get("did") + "/" + pull.get("rule_id") + "/" + pull.get("forced"));
	}

	@Test
	public void campaignPushesPullAccordingly() throws Exception {
		start(new SdkConfig());
		ContextSdk sdk = new ContextSdk(app);
		backend.putCampaign(new JSONObject("{\"_id\":\"c1\",\"t\":\"IN-APP\",\"data\":{}}"));

		push("#getallrules#update#c1");
		assertTrue(waitUntil(() -> sdk.getInAppCmps().contains("\"c1\"")));
		push("#getallrules#delete#c1");
		assertTrue(waitUntil(() -> sdk.getInAppCmps().isEmpty()));
		push("#ATRISK#c1");
		assertTrue(waitUntil(() -> sdk.getAtRiskCmps().contains("\"c1\"")));
		push("#FUNNEL#c1");
		assertTrue(waitUntil(() -> !AnalyticsDatabase.getInstance(app).getRecords(CacheTable.EAppFunnelCmpTbl, 0L, "").isEmpty()));
		push("#CAMPAIGNUPDATE");
		assertTrue(waitUntil(() -> sdk.getInAppCmps().contains("\"c1\"")));

		List<String> pulls = new ArrayList<String>();
		for (Map<String, String> pull : backend.received(PULL)) {
			pulls.add(pull.get("rule_id") + "/" + pull.get("action") + "/" + pull.get("forced"));
		}
		// Start pulls all with force, update and at-risk and funnel name c1 with their action,
		// delete pulls nothing, and CAMPAIGNUPDATE pulls all without force.
		assertEquals("[//true, c1/updated/false, c1/atrisk/false, c1/funnel/false, //false]", pulls.toString());
	}

	@Test
	public void directPushIsShownAndOtherMessagesDropped() throws Exception {
		// null, plain text, cut-off JSON and a silent push all post nothing; only the direct push
		// below is shown.
		push(null);
		push("hello");
		push("{\"pushtype\":");
		push("{\"pushtype\":\"silent\",\"content\":{\"title\":\"No\"}}");
		push("{\"pushtype\":\"direct\",\"content\":{\"title\":\"Sale\",\"text\":\"Half price\"}}");
		drainTasks();

		List<Notification> posted = shadowOf(notifications()).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Sale/Half price", posted.get(0).extras.getString(Notification.EXTRA_TITLE) + "/"
				+ posted.get(0).extras.getString(Notification.EXTRA_TEXT));
		// Direct pushes carry their own content, so none of them pulls.
		assertTrue(backend.received(PULL).isEmpty());
	}

	@Test
	public void clickOpensTheUrlAndBothActionsAreReported() throws Exception {
		Notification notification = notify("{\"title\":\"Sale\",\"redirect\":\"exturl\",\"url\":\"example.com/sale\"}");
		notification.contentIntent.send();
		idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/sale", opened.getDataString());

		notification.deleteIntent.send();
		idle();
		// Deleting starts no activity; it is only reported.
		assertNull(shadowOf(app).getNextStartedActivity());
		List<String> reported = new ArrayList<String>();
		for (Map<String, String> report : backend.await(BULK_RESPONSE, 2, 10000)) {
			reported.add(new JSONObject(report.get("args")).getJSONArray("response").getJSONObject(0).getString("value"));
		}
		assertEquals("[CmpTypeClicked, CmpTypeDeleted]", reported.toString());
	}

	@Test
	public void micrositeClickBroadcastsOnlyWhenTheAppListensElseLaunchesTheApp() throws Exception {
		// The url holds escaped quotes, and the broadcast's Exturl arrives without them:
		// m.example/"a" becomes m.example/a.
		String microsite = "{\"redirect\":\"microsite\",\"url\":\"m.example/\\\"a\\\"\"}";
		notify(microsite).contentIntent.send();
		idle();
		// With no receiver for the campaign event action, the click launches the host app instead.
		assertEquals("velverix.example.HostActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		ComponentName listener = new ComponentName(app, "velverix.example.CampaignEventReceiver");
		// Once a receiver declares the action, the click broadcasts the event and starts nothing.
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(listener);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(listener, new IntentFilter("com.velverix.CampaignEvent"));
		notify(microsite).contentIntent.send();
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		Intent event = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			// Keeps the last matching broadcast, the one this click sent.
			event = "com.velverix.CampaignEvent".equals(sent.getAction()) ? sent : event;
		}
		assertEquals("True m.example/a", event.getStringExtra("Clicked") + " " + event.getStringExtra("Exturl"));

		// A push with no redirect launches the host app on click.
		notify("{\"title\":\"No redirect\"}").contentIntent.send();
		idle();
		assertEquals("velverix.example.HostActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Starts the SDK the first time and waits until the steps it retries while the device id is unknown (the
	 * token report, the pull) are done, so that no retry of this test runs into the next one.
	 */
	private void start(SdkConfig config) throws InterruptedException {
		startSdk(config);
		// Registration counts as done when either the error was shown or a token was stored.
		assertTrue(waitUntil(() -> !backend.received(PULL).isEmpty()
				&& (GcmRegistrar.errorShown || PrefsStore.getString("lastGCMRegisterId", app).length() > 0)));
	}

	private void restart(SdkConfig config) {
		Api.stopContext();
		// Lets the stop's queued work finish before the next start.
		idle();
		startSdk(config);
	}

	private void push(String message) {
		Bundle data = new Bundle();
		data.putString("message", message);
		// Calls the listener directly, skipping GCM delivery; a null message is put as is.
		Robolectric.buildService(SdkGcmListenerService.class).create().get().onMessageReceived("sender", data);
	}

	private Notification notify(String content) {
		// Clears earlier notifications so that index 0 is this push's.
		notifications().cancelAll();
		push("{\"pushtype\":\"direct\",\"content\":" + content + "}");
		return shadowOf(notifications()).getAllNotifications().get(0);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private List<Intent> errorEvents() {
		List<Intent> errors = new ArrayList<Intent>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			// Only the SDK's error events are kept, such as the Play services error.
			if ("com.velverix.ErrorEvent".equals(sent.getAction())) {
				errors.add(sent);
			}
		}
		return errors;
	}
}
