/*
 * Stores and reads single typed values by key for the SDK. Every call fetches the preferences file
 * again through prefs, so any Context of the app reaches the same data. Setters use commit(),
 * which writes synchronously, so a read right after sees the value, but the calling thread waits
 * for the write.
 */
package velverix.context.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own settings, in one SharedPreferences file. Absent keys read as "", false or 0.
 */
public class PrefsStore {

	private static final String PREFS_NAME = "VelverixSdkPrefs";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void save(String key, boolean value, Context context) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static void save(String key, String value, Context context) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void putInt(String key, int value, Context context) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void saveLong(String key, long value, Context context) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static String getString(String key, Context context) {
		return prefs(context).getString(key, "");
	}

	public static boolean getBoolean(String key, Context context) {
		return prefs(context).getBoolean(key, false);
	}

	/**
	 * A key must be read with the getter for the type it was saved as; SharedPreferences throws
	 * ClassCastException when, say, getInt meets a stored string.
	 */
	public static int getInt(String key, Context context) {
		return prefs(context).getInt(key, 0);
	}

	public static long getLong(String key, Context context) {
		return prefs(context).getLong(key, 0L);
	}
}
