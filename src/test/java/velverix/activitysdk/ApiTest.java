/*
 * Starts and stops the SDK through startSdk and checks what that leaves behind. This covers the
 * saved config and preference flags, the managers, the rule that referrer and installer keep their
 * first value, and restarts on boot. It also covers the ids and keys read from the host app, and
 * how limited ad tracking keeps the context sync from reaching the back end.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;

import velverix.SdkTestCase;
import velverix.analytics.AppUsageTracker;
import velverix.context.utility.PrefsStore;
import velverix.ruleengine.campaign.CampaignController;
import velverix.standin.BackendStandIn;
import velverix.standin.ShadowAdvertisingIdClient;

public class ApiTest extends SdkTestCase {

	@Test
	public void startSavesTheConfigAndStartsEveryManager() {
		SdkConfig config = new SdkConfig();
		// Only the rule engine is switched off. Every other manager exists, and analytics stays on
		// by default.
		config.setRuleEngineEventStateAllowed(false);
		config.setGcmSenderId("sender-7");
		Api api = startSdk(config);

		SdkConfig saved = Api.getSdkConfigInfo(app);
		assertFalse(saved.getRuleEngineEventAllowedState());
		assertTrue(saved.getAnalyticsTrackingStateAllowed());
		assertEquals("sender-7", saved.getGcmSenderId());
		// With nothing set before the start, startup stores "self" for both referrer and
		// installer.
		assertEquals("self", ContextSdk.getReferrer(app));
		assertEquals("self", ContextSdk.getInstaller(app));
		assertTrue(PrefsStore.getBoolean("isDevRunActive", app));
		assertFalse(Api.isApiServiceStopped);
		assertNotNull(api.getPushManager());
		assertNotNull(api.getCountHandler());
		assertNotNull(api.getVotingManager());
		assertFalse("the rule engine is off in the config", api.getRuleManager().isCampaignEnabled());

		ContextSdk.tagEvent("opened", Collections.<String, Object>emptyMap());
		// setUpHost empties recordedEvents, so this event is the only one.
		assertEquals("analytics is on: the event is recorded", 1, AppUsageTracker.recordedEvents.length());
	}

	@Test
	public void referrerAndInstallerKeepTheirFirstValue() {
		// This is set before the start, so startup keeps it, while the unset installer still gets
		// "self".
		ContextSdk.setReferrer("campaign-a", app);
		startSdk(new SdkConfig());
		assertEquals("campaign-a", ContextSdk.getReferrer(app));
		assertEquals("self", ContextSdk.getInstaller(app));
	}

	@Test
	public void stopClearsTheRunAndStopsEveryManager() {
		Api api = startSdk(new SdkConfig());
		CampaignController rules = api.getRuleManager();
		AppUsageTracker analytics = api.getAnalyticsManager();
		assertTrue(rules.isCampaignEnabled());

		Api.stopContext();

		assertFalse(PrefsStore.getBoolean("isDevRunActive", app));
		assertFalse(rules.isCampaignEnabled());
		analytics.tagEvent("after-stop", Collections.<String, Object>emptyMap());
		// The tracker that was already fetched records nothing once stopped, and recordedEvents
		// stays at the 0 it had after setup.
		assertEquals(0, AppUsageTracker.recordedEvents.length());

		// A second stop does not throw.
		Api.stopContext();
		assertFalse("a second stop leaves the run stopped", PrefsStore.getBoolean("isDevRunActive", app));
	}

	@Test
	public void bootRestartsAnActiveRunOnly() throws Exception {
		startSdk(new SdkConfig());

		// startSdk already took the first start intent, so the next one found is the restart. idle
		// lets the main looper deliver the broadcast first.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent restarted = shadowOf(app).getNextStartedService();
		assertNotNull("an active run is started again", restarted);
		assertEquals(Api.class.getName(), restarted.getComponent().getClassName());

		// Stopping clears isDevRunActive, and with it cleared the boot broadcast starts nothing.
		Api.stopContext();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull("a stopped run stays stopped", shadowOf(app).getNextStartedService());
	}

	@Test
	public void bootLeavesARunningServiceAlone() {
		startSdk(new SdkConfig());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app.getPackageName(), Api.class.getName());
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The ActivityManager now lists Api as running, isVelverixSensing reports true, and boot
		// then starts no second copy.
		shadowOf(activityManager).setServices(Collections.singletonList(running));
		assertTrue(ContextSdk.isVelverixSensing(app));

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void idsAndKeys() throws Exception {
		ContextSdk sdk = new ContextSdk(app);
		// The first call only begins the lookup. The advertising id arrives later on another
		// thread, so the test polls until it does.
		sdk.getDeviceId();
		assertTrue(waitUntil(() -> ShadowAdvertisingIdClient.ADVERTISING_ID.equals(sdk.getDeviceId())));
		assertEquals(ShadowAdvertisingIdClient.ADVERTISING_ID, PrefsStore.getString("sdkDeviceId", app));
		assertEquals("android-id-1", sdk.getAndroidId());
		assertEquals("host-api-key", sdk.getApiKey());
		assertEquals("host-app-id", sdk.getAppId());
		assertEquals("host-app-key", sdk.getAppKey());
		assertEquals("SDK_v1.1.25", ContextSdk.getSdkVersion());
		assertEquals("https://api.sdk.example/", sdk.getBaseUrl());
		// This test lists no running service, so this is false.
		assertFalse(ContextSdk.isVelverixSensing(app));
	}

	@Test
	public void limitedTrackingKeepsTheCountHandlerStopped() throws Exception {
		ShadowAdvertisingIdClient.setLimitAdTracking(true);
		// This begins the check on another thread, and isLimitedTrackingFound turns true once it
		// ends.
		Api.getIsLimitedTracking(app);
		assertTrue(waitUntil(() -> Api.isLimitedTrackingFound));
		assertTrue(Api.getIsLimitedTracking(app));

		startSdk(new SdkConfig());
		// Waiting for the first pull shows startup got that far. The 300 ms gives a context sync
		// time to arrive, and the empty list shows none was sent.
		backend.await(BackendStandIn.PULL, 1, 10000);
		Thread.sleep(300);
		assertTrue("no context sync while ad tracking is limited", backend.received(BackendStandIn.CONTEXT_SYNC).isEmpty());
	}
}
