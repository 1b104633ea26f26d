/*
 * Checks that the context sync sends the device's values to the backend and stores what the
 * backend returns as the current context. Each test sets device state through Robolectric shadows,
 * or backend context keyed by the advertising id, then calls startSdk and polls with waitUntil,
 * because the sync runs on background tasks. startWithContext loads a full context and waits for
 * the wifi hulls, and the tests treat their arrival as the sign that the response was stored.
 * Calling Api.stopContext and then starting again triggers a second sync, which the tests use to
 * replace the context or to feed stored campaigns.
 */
package velverix.context;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;

import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import velverix.SdkTestCase;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkConfig;
import velverix.analytics.DeviceInfo;
import velverix.common.types.GenderType;
import velverix.context.utility.CampaignScreenActivity;
import velverix.common.types.LocationType;
import velverix.standin.BackendStandIn;
import velverix.standin.ShadowAdvertisingIdClient;

public class ContextSyncTest extends SdkTestCase {

	/**
	 * The backend holds context under this id, and the sync sends it as "did", so putContext must
	 * use the same value.
	 */
	private static final String DID = ShadowAdvertisingIdClient.ADVERTISING_ID;

	/**
	 * Builds a new ContextSdk over the app on each call; the tests read every result through a
	 * fresh instance rather than keeping one.
	 */
	private ContextSdk sdk() {
		return new ContextSdk(app);
	}

	@Test
	public void devicePayloadsCarryTheDevicesValues() throws Exception {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// The payload must echo these numbers as strings: 1000 as "_f" and 4000 as "_t" under
		// "ram".
		memory.availMem = 1000;
		memory.totalMem = 4000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// The arguments are path, total blocks, free blocks and available blocks. The payload
		// reports available, not free: internal gives "_i_t" = 100 blocks and "_i_f" = 10 blocks,
		// and the 20 free blocks appear nowhere.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 300, 60, 30);
		// Sent sticky so that a later registration for ACTION_BATTERY_CHANGED still receives it.
		// Level, scale and status come back raw (42 and 100), not as a percentage.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		// The payload joins manufacturer and model with a space, giving "_d" = "Acme X1".
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("X1");
		// Expected sizes are in bytes: a block count times the shadow's fixed block size, e.g.
		// "_e_t" = 300 * block.
		long block = ShadowStatFs.BLOCK_SIZE;
		startSdk(new SdkConfig());
		// Set after the start, yet it must still show up later as "_custom_plan" in the encoded
		// device payload.
		ContextSdk.setCustomVariable("plan", "gold", app);

		// Waits up to 10 s for the first sync request; its "args" query value holds the JSON
		// payload.
		JSONObject sent = new JSONObject(backend.await(BackendStandIn.CONTEXT_SYNC, 1, 10000).get(0).get("args"));
		assertEquals(DID, sent.getString("did"));
		assertEquals("1000", sent.getJSONObject("ram").getString("_f"));
		assertEquals("4000", sent.getJSONObject("ram").getString("_t"));
		assertEquals(42, sent.getJSONObject("battery").getInt("level"));
		assertEquals(100, sent.getJSONObject("battery").getInt("scale"));
		assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, sent.getJSONObject("battery").getInt("status"));
		assertEquals("" + 10 * block, sent.getJSONObject("space").getString("_i_f"));
		assertEquals("" + 100 * block, sent.getJSONObject("space").getString("_i_t"));
		assertEquals("" + 30 * block, sent.getJSONObject("space").getString("_e_f"));
		assertEquals("" + 300 * block, sent.getJSONObject("space").getString("_e_t"));
		// The sync sends the version name as "1.2.0". The identity data below uses "1:2:0", and
		// the version code 3 appears as "_app_code".
		assertEquals("1.2.0", sent.getJSONObject("appinfo").getString("_av"));
		assertEquals("Acme X1", sent.getJSONObject("deviceinfo").getString("_d"));

		// A shorter form of the same values: total RAM as "rt" (4000) and external available space
		// as "sef" (30 blocks).
		JSONObject identity = sdk().getCurrentContext().getDeviceMetricsData();
		assertEquals(DID, identity.getString("did"));
		assertEquals(4000, identity.getLong("rt"));
		assertEquals(30 * block, identity.getLong("sef"));
		assertEquals("1:2:0", identity.getString("av"));

		// buildEncodedPayload returns URL-encoded JSON, so it is decoded as UTF-8 before parsing.
		JSONObject metrics = new JSONObject(URLDecoder.decode(DeviceInfo.buildEncodedPayload(app), "UTF-8"));
		assertEquals("gold", metrics.getString("_custom_plan"));
		assertEquals("3", metrics.getString("_app_code"));
	}

	private void startWithContext() throws Exception {
		// Unquoted keys and single quotes are accepted by org.json's lenient parser. Numbers sent
		// as strings, such as conf '0.8', must come back typed.
		backend.putContext(DID, new JSONObject("{location:{type:'home',conf:'0.8',provider:'gps',time:1700000000000},"
				+ "events:'purchase',geo:{city:'Oslo'},profile:{sessions:4},gender:'male',interests:['music','sport'],"
				+ "locationHulls:[{lat:1},{lat:2}],wifiHulls:[{ssid:'w'}]}"));
		startSdk(new SdkConfig());
		// Only the wifi hulls are polled; once they are present, the tests take the rest of the
		// context as stored too.
		assertTrue(waitUntil(() -> sdk().getWifiHulls().length() > 0));
	}

	@Test
	public void contextComesFromTheSync() throws Exception {
		startWithContext();
		ContextData data = sdk().getCurrentContext();
		assertEquals(LocationType.HOME, data.getLocationType());
		// The string "0.8" is parsed to a float, and the time stays a long of milliseconds.
		assertEquals(0.8f, data.getLocationConfidence(), 0.001);
		assertEquals("gps", data.getLocationProvider());
		assertEquals(1700000000000L, data.getLocationTime());
		assertEquals("purchase", data.getEventData());
		assertEquals("Oslo", data.getGeoMetricsData().getString("city"));
		assertEquals(4, data.getProfileData().getInt("sessions"));
		assertEquals(GenderType.MALE, data.getGenderType());
		assertEquals("sport", data.getUserInterestData().getString(1));
		// The profile and the hull getters put a newline before each object, so two hulls read
		// "\n{lat:1}\n{lat:2}" and none read "".
		assertEquals("\n{\"sessions\":4}", sdk().getUserProfile());
		assertEquals("\n{\"lat\":1}\n{\"lat\":2}", sdk().getLocationHulls());
		assertEquals("\n{\"ssid\":\"w\"}", sdk().getWifiHulls());
	}

	@Test
	public void syncHandsTheLocationOnToTheCampaigns() throws Exception {
		// The audience matches only when the location type is HOME, and "always" lets the campaign
		// show on each match.
		backend.putCampaign(new JSONObject("{_id:'c1',tid:'t1',t:'IN-APP',fre:{show:'always'},data:{mode:'Miniscreen'},"
				+ "aud:{where:[{operand:'HOME',operator:'eq',value:true,category:'Location'}]}}"));
		startWithContext();
		assertTrue(waitUntil(() -> sdk().getInAppCmps().length() > 0));
		Api.stopContext();
		// Discards every activity started so far, so that the wait below sees only what the second
		// sync starts.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		startSdk(new SdkConfig()); // syncs again, the campaign stored by now
		// getNextStartedActivity pops one intent per poll, so activities that are not the campaign
		// screen are skipped until it appears.
		assertTrue(waitUntil(() -> {
			Intent intent = shadowOf(app).getNextStartedActivity();
			return intent != null && intent.getComponent().getClassName().equals(CampaignScreenActivity.class.getName());
		}));
	}

	@Test
	public void nothingHeldEmptiesTheContext() throws Exception {
		startWithContext();
		// An empty object replaces the context, and the next start syncs again and receives it.
		backend.putContext(DID, new JSONObject());
		Api.stopContext();
		startSdk(new SdkConfig());
		// The hulls turning empty mark the empty response as stored.
		assertTrue(waitUntil(() -> sdk().getWifiHulls().isEmpty()));
		ContextData data = sdk().getCurrentContext();
		// An empty response resets every field: type OTHER, strings "", geo and profile null,
		// NOGENDERVALUE and an empty interests array.
		assertEquals(LocationType.OTHER, data.getLocationType());
		assertEquals("", data.getLocationProvider());
		assertEquals("", data.getEventData());
		assertNull(data.getGeoMetricsData());
		assertNull(data.getProfileData());
		assertEquals(GenderType.NOGENDERVALUE, data.getGenderType());
		assertEquals(0, data.getUserInterestData().length());
		assertEquals("", sdk().getUserProfile());
		assertEquals("", sdk().getLocationHulls());
		// One sync per start, two in all.
		assertEquals(2, backend.received(BackendStandIn.CONTEXT_SYNC).size());
	}

	@Test
	public void stoppedSdkSyncsNoMore() throws Exception {
		// the SDK's tasks wait behind this one, the device id lookup too, so the sync waits for the id
		CountDownLatch gate = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
		});
		startSdk(new SdkConfig());
		// Stops the SDK while its sync is still queued behind the gate; opening the gate then lets
		// the queued tasks run against a stopped SDK.
		Api.stopContext();
		gate.countDown();
		// A device id proves that the queued lookup ran; after the sleep, the backend must still
		// have received no sync.
		assertTrue(waitUntil(() -> sdk().getDeviceId().length() > 0));
		Thread.sleep(1500); // longer than the sync's wait for the id
		assertTrue(backend.received(BackendStandIn.CONTEXT_SYNC).isEmpty());
		setStatic(Api.class, "appContext", null); // stopped already: nothing left for the tear-down to stop
	}
}
