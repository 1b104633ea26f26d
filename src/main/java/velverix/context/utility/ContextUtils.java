package velverix.context.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Device readings for the payloads, and the screens that show campaigns.
 */
public class ContextUtils {

	private static final String TAG = "ContextUtils";
	private static boolean DEBUG = false;

	public static void setDebugMode(boolean state) {
		DEBUG = state;
	}

	/**
	 * URL-encoded UTF-8, for a query string. Null gives "".
	 */
	public static String encodeArgs(String args) {
		try {
			return URLEncoder.encode(args == null ? "" : args, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Memory in bytes: type 0 is the free memory, 1 the total.
	 */
	public static long getRam(int type, Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return type == 0 ? memoryInfo.availMem : memoryInfo.totalMem;
	}

	/**
	 * The battery's level, scale and status from the sticky battery broadcast; empty when there is
	 * none.
	 */
	public static JSONObject getBatteryInfo(Context context) {
		JSONObject battery = new JSONObject();
		Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (status != null) {
			try {
				battery.put("level", status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
				battery.put("scale", status.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
				battery.put("status", status.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
			} catch (Exception e) {
			}
		}
		return battery;
	}

	/**
	 * Free bytes of the internal (true) or external (false) storage.
	 */
	public static long getFreeSpace(boolean internal) {
		return storage(internal).getAvailableBytes();
	}

	public static long getTotalSpace(boolean internal) {
		return storage(internal).getTotalBytes();
	}

	private static StatFs storage(boolean internal) {
		return new StatFs((internal ? Environment.getDataDirectory() : Environment.getExternalStorageDirectory()).getPath());
	}

	public static void showFullscreen(Context context, String campaignId, String content, Bitmap image, Bitmap secondImage) {
		show(context, CampaignScreenActivity.FULLSCREEN, campaignId, content, image, secondImage);
	}

	public static void showMiniscreen(Context context, String campaignId, String content, Bitmap image, Bitmap secondImage) {
		show(context, CampaignScreenActivity.MINISCREEN, campaignId, content, image, secondImage);
	}

	public static void showRating(Context context, String campaignId, String content, Bitmap image, Bitmap secondImage) {
		show(context, CampaignScreenActivity.RATING, campaignId, content, image, secondImage);
	}

	public static void showSurvey(Context context, String campaignId, String content) {
		show(context, CampaignScreenActivity.SURVEY, campaignId, content, null, null);
	}

	/**
	 * Starts the SDK's campaign screen. The images are too large for the intent and wait in the
	 * screen's static fields.
	 */
	private static void show(Context context, String kind, String campaignId, String content, Bitmap image, Bitmap secondImage) {
		if (DEBUG) {
			Log.d(TAG, "show " + kind + " " + campaignId);
		}
		CampaignScreenActivity.pendingImage = image;
		CampaignScreenActivity.pendingSecondImage = secondImage;
		Intent intent = new Intent(context, CampaignScreenActivity.class);
		intent.putExtra(CampaignScreenActivity.EXTRA_KIND, kind);
		intent.putExtra(CampaignScreenActivity.EXTRA_CAMPAIGN_ID, campaignId);
		intent.putExtra(CampaignScreenActivity.EXTRA_CONTENT, content);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
