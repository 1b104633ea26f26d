package velverix.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.ContextUtils;
import velverix.core.network.HttpClient;
import velverix.network.constants.EventCategory;

/**
 * Records the app's events while tracking is on: each is kept in recordedEvents, sent to the
 * back end with the device metrics, and handed to the campaign evaluation as EVENTS.
 */
public class AppUsageTracker {

	private static final String TAG = "AppUsageTracker";

	/** Every event recorded in this process; TargetingRule reads their "key". */
	public static JSONArray recordedEvents = new JSONArray();
	/** Campaign display counters, bumped by CampaignTask. */
	public static int sessionTicks = 0;
	public static int pendingTicks = 0;
	public static int idleTicks = 0;
	public static String currentSessionTag = "";

	Context context = null;
	private boolean tracking = false;
	private boolean debug = false;

	public AppUsageTracker(Context context) {
		this.context = context;
	}

	public void setDebugMode(boolean state) {
		debug = state;
	}

	public void startTracking() {
		tracking = true;
	}

	public void pauseTracking() {
		tracking = false;
	}

	public void tagEvent(String key, Map<String, Object> segmentation) {
		if (!tracking || key == null || key.length() == 0) {
			return;
		}
		JSONObject event = new JSONObject();
		try {
			event.put("key", key);
			event.put("count", 1);
			event.put("segmentation", new JSONObject(segmentation == null ? new HashMap<String, Object>() : segmentation));
			event.put("timestamp", System.currentTimeMillis() / 1000L);
		} catch (Exception e) {
		}
		recordedEvents.put(event);
		if (debug) {
			Log.d(TAG, "event " + event);
		}
		AsyncTask<JSONObject, Void, Void> upload = new EventUploadTask(context).execute(event);
		if (key.equals("_app_crash")) {
			// the process ends right after a crash is tagged: let the upload finish first
			try {
				upload.get(5, TimeUnit.SECONDS);
			} catch (Exception e) {
			}
		}
		Api.getInstance().handleEvent("votingmgr_already_voted", "votingmgr_voting_type", EventCategory.EVENTS.toString());
	}

	/**
	 * An activity's start or stop, recorded as the "_activity" event with its name.
	 */
	public void trackActivity(String name) {
		Map<String, Object> segmentation = new HashMap<String, Object>();
		segmentation.put("name", name);
		tagEvent("_activity", segmentation);
	}

	/**
	 * Sends one event with the app key, the device id and the device metrics.
	 */
	static class EventUploadTask extends AsyncTask<JSONObject, Void, Void> {
		final Context context;

		EventUploadTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(JSONObject... events) {
			try {
				ContextSdk sdk = new ContextSdk(context);
				JSONArray batch = new JSONArray();
				for (JSONObject event : events) {
					batch.put(event);
				}
				String url = sdk.getBaseUrl() + "i/events?app_key=" + ContextUtils.encodeArgs(sdk.getAppKey())
						+ "&device_id=" + ContextUtils.encodeArgs(Api.getDeviceId(context))
						+ "&metrics=" + DeviceInfo.buildEncodedPayload(context)
						+ "&events=" + ContextUtils.encodeArgs(batch.toString());
				new HttpClient(context).request(url, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
