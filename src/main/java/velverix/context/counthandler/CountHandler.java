/*
 * start creates a Timer and queues a one-shot task, and each run of that task queues the next one.
 * When a device id is known, the task syncs and waits SYNC_INTERVAL; otherwise it checks again
 * after DEVICE_ID_WAIT. sync posts DeviceInfo's analytics JSON plus the id. On a 200 answer, store
 * wipes and refills each context cache table in AnalyticsDatabase before the rule manager gets the
 * LOCATION and INTEREST votes. stop cancels and clears the timer, so the next schedule call ends
 * the chain.
 */
package velverix.context.counthandler;

import android.content.Context;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.DeviceInfo;
import velverix.context.store.AnalyticsDatabase;
import velverix.context.store.AnalyticsRecord;
import velverix.context.store.CacheTable;
import velverix.context.utility.ContextUtils;
import velverix.core.network.HttpClient;
import velverix.network.constants.EventCategory;

/**
 * Syncs the device context with the back end while started: sends the device's data, stores the
 * context that the back end answers for this device, and hands LOCATION and INTEREST on to the
 * rule manager. It repeats every SYNC_INTERVAL, and sooner while the device id is not yet known.
 */
public class CountHandler {

	private static final String TAG = "CountHandler";
	/**
	 * 15 × 60 × 1000 = 900000 ms, the gap between syncs once a device id exists.
	 */
	static final long SYNC_INTERVAL = 15 * 60 * 1000;
	/**
	 * One second between checks for a device id that is not yet set.
	 */
	static final long DEVICE_ID_WAIT = 1000;

	Context context = null;
	private Timer timer = null;
	private boolean debug = false;

	public CountHandler(Context context) {
		this.context = context;
	}

	public void setDebugMode(boolean state) {
		debug = state;
	}

	public synchronized void start() {
		// A second start while running does nothing, so each handler has one chain of sync tasks.
		if (timer == null) {
			timer = new Timer();
			schedule(0);
		}
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Synchronized with stop, so a task that reschedules itself cannot race a cancel. After stop,
	 * the null timer makes this a no-op.
	 */
	private synchronized void schedule(long delay) {
		if (timer != null) {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					String deviceId = Api.getDeviceId(context);
					if (deviceId != null && deviceId.length() > 0) {
						sync(deviceId);
						// Rescheduling happens after sync returns, so the interval counts from the
						// end of a sync. A failed sync still reschedules, because sync catches its
						// own exceptions.
						schedule(SYNC_INTERVAL);
					} else {
						schedule(DEVICE_ID_WAIT);
					}
				}
			}, delay);
		}
	}

	void sync(String deviceId) {
		try {
			ContextSdk sdk = new ContextSdk(context);
			JSONObject data = DeviceInfo.buildAnalyticsJson(context, true, true);
			data.put("did", deviceId);
			String url = sdk.getBaseUrl() + "i/context/sync?app_id=" + ContextUtils.encodeArgs(sdk.getAppId())
					+ "&api_key=" + ContextUtils.encodeArgs(sdk.getApiKey())
					+ "&did=" + ContextUtils.encodeArgs(deviceId)
					+ "&args=" + ContextUtils.encodeArgs(data.toString());
			HttpClient httpClient = new HttpClient(context);
			String response = httpClient.request(url, true);
			if (debug) {
				Log.d(TAG, "sync -> " + httpClient.getResponseCode());
			}
			// A non-200 answer leaves the cached context tables as they were and skips both votes.
			if (httpClient.getResponseCode() != 200) {
				return;
			}
			// The answer must hold a "context" object. Without it, getJSONObject throws, the catch
			// logs it, and the tables stay untouched.
			store(new JSONObject(response).getJSONObject("context"));
			Api.getInstance().handleEvent("votingmgr_start_voting", "votingmgr_voting_type", EventCategory.LOCATION.toString());
			Api.getInstance().handleEvent("votingmgr_start_voting", "votingmgr_voting_type", EventCategory.INTEREST.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the rows of each context table with what the back end answered; a part that is
	 * absent leaves its table empty.
	 */
	private void store(JSONObject answer) {
		AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
		JSONObject location = answer.optJSONObject("location");
		// Only the location row keeps a time, its "time" field. A value of 0 lets insertRecord
		// stamp the current time instead.
		replace(db, CacheTable.ELocationCachedTbl, location, location == null ? 0 : location.optLong("time"));
		// The null fallback keeps an absent key null, so the table is cleared and stays empty
		// instead of holding "".
		replace(db, CacheTable.EEventsFrequentTbl, answer.optString("events", null), 0);
		replace(db, CacheTable.EGeoFrequentTbl, answer.optJSONObject("geo"), 0);
		replace(db, CacheTable.EUserProfileTbl, answer.optJSONObject("profile"), 0);
		replace(db, CacheTable.EGenderFrequentTbl, answer.optString("gender", null), 0);
		replace(db, CacheTable.EInterestFrequentTbl, answer.optJSONArray("interests"), 0);
		// Each hull array element becomes its own row.
		replaceEach(db, CacheTable.ELocationFrequentTbl, answer.optJSONArray("locationHulls"));
		replaceEach(db, CacheTable.EWifiFrequentTbl, answer.optJSONArray("wifiHulls"));
	}

	private static void replace(AnalyticsDatabase db, CacheTable table, Object content, long time) {
		db.deleteRecords(table);
		if (content != null) {
			insert(db, table, content.toString(), time);
		}
	}

	private static void replaceEach(AnalyticsDatabase db, CacheTable table, JSONArray contents) {
		db.deleteRecords(table);
		for (int i = 0; contents != null && i < contents.length(); i++) {
			insert(db, table, contents.opt(i).toString(), 0);
		}
	}

	private static void insert(AnalyticsDatabase db, CacheTable table, String content, long time) {
		AnalyticsRecord record = new AnalyticsRecord();
		record.setTableName(table.toString());
		record.setContent(content);
		record.setTimestamp(time);
		db.insertRecord(record);
	}
}
