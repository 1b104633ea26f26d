/*
 * Lets an app use the SDK's stored data through static helpers and instance readers. Custom
 * variables live in the private "AnalyticsCustomData" preferences file. The typed
 * setCustomVariable overloads all pass through saveCustomVariable, getCustomVariable reads values
 * back, and alias, installer and referrer are reserved keys in the same file. Each write or
 * removal is followed by an Api.handleEvent call. Instance methods use the Context given to the
 * constructor to read manifest meta-data and cached AnalyticsDatabase tables, turning records into
 * newline-separated strings or, in getCurrentContext, into one ContextData object. Failures are
 * swallowed and become empty or partial results.
 */
package velverix.activitysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.analytics.DeviceInfo;
import velverix.network.constants.EventCategory;
import velverix.context.store.AnalyticsDatabase;
import velverix.context.store.AnalyticsRecord;
import velverix.context.store.CacheTable;
import velverix.ruleengine.pushmanager.GcmRegistrar;

public class ContextSdk {
    /**
     * Set once by the constructor and used only by the instance methods; the static methods take
     * their own Context argument instead.
     */
    Context context = null;

    public ContextSdk(Context context) {
        this.context = context;
    }

    /**
     * Writes value under key and keeps the stored type consistent. If the key is new, or already
     * holds a value of the same class, the new value overwrites it; if the class differs, the old
     * entry is removed first so the key takes on the new type. Only String, Integer, Float, Long
     * and Boolean are written. For any other type nothing is put, though a queued removal is still
     * committed. A null value throws from getClass before anything is saved.
     */
    private static void saveCustomVariable(String key, Object value, Context context) {
        boolean saved = false;
        boolean deleted = false;
        SharedPreferences prefs = context.getSharedPreferences("AnalyticsCustomData",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        if (prefs.contains(key)) {
            Map<String, ?> keys = prefs.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                if (entry.getKey().equals(key)) {
                    // Types are compared by class name, so an Integer already stored under a key
                    // that now receives a Long counts as a change of type and takes the removal
                    // branch.
                    if (value.getClass().getName().equals(entry.getValue().getClass().getName())) {
                        saved = true;
                    } else {
                        // stored type differs, drop the old value before writing the new one
                        deleted = true;
                        // The removal and the later put go through the same editor, so after
                        // commit the key holds only the new value.
                        edit.remove(key);
                        break;
                    }
                }
            }
        } else {
            saved = true;
        }
        // Either flag leads to the same typed put; they differ only in whether a removal was
        // queued above.
        if (saved || deleted) {
            Class valueClass = value.getClass();
            if (valueClass.getName().equals(String.class.getName())) {
                edit.putString(key, (String) value);
            } else if (valueClass.getName().equals(Integer.class.getName())) {
                edit.putInt(key, (Integer) value);
            } else if (valueClass.getName().equals(Float.class.getName())) {
                edit.putFloat(key, (Float) value);
            } else if (valueClass.getName().equals(Long.class.getName())) {
                edit.putLong(key, (Long) value);
            } else if (valueClass.getName().equals(Boolean.class.getName())) {
                edit.putBoolean(key, (Boolean) value);
            }
            // commit writes synchronously, so the value is on disk before the event below is
            // raised.
            edit.commit();
        }

        // The event is raised after every save, whether or not a value was put. Any exception from
        // Api, including a NullPointerException, is ignored so that a problem raising it does not
        // reach the caller.
        try {
            Api.getInstance().handleEvent("votingmgr_already_voted", "votingmgr_voting_type", EventCategory.VARIABLES.toString());
        } catch (NullPointerException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Reports the activity's class name to the analytics manager only on devices below Ice Cream
     * Sandwich; on newer releases the call does nothing. Errors are ignored.
     */
    public static void closeSession(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Api.getInstance().getAnalyticsManager().trackActivity(activity.getClass().getName());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the value under the reserved "_alias" key, or null if there is none. The cast
     * expects a String, as setAlias stores; a non-String written to this key through another
     * setCustomVariable overload would make it throw ClassCastException.
     */
    public static String getAlias(Context context) {
        return (String) getCustomVariable("_alias", context);
    }

    /**
     * Returns the stored value only when it is a String, Integer, Float, Long or Boolean. A
     * missing key, or a value of any other type such as a string set, gives null. The value comes
     * back as its boxed object, so callers cast it to the type they stored.
     */
    public static Object getCustomVariable(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "AnalyticsCustomData", Context.MODE_PRIVATE);
        if (prefs.contains(key)) {
            Map<String, ?> keys = prefs.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                if (entry.getKey().equals(key)) {
                    String type = entry.getValue().getClass().getName();
                    if (type.equals(String.class.getName())) {
                        return entry.getValue();
                    } else if (type.equals(Integer.class.getName())) {
                        return entry.getValue();
                    } else if (type.equals(Float.class.getName())) {
                        return entry.getValue();
                    } else if (type.equals(Long.class.getName())) {
                        return entry.getValue();
                    } else if (type.equals(Boolean.class.getName())) {
                        return entry.getValue();
                    } else {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same lookup and cast as getAlias, for the reserved "_installer" key.
     */
    public static String getInstaller(Context context) {
        return (String) getCustomVariable("_installer", context);
    }

    /**
     * Same lookup and cast as getAlias, for the reserved "_ref" key written by setReferrer.
     */
    public static String getReferrer(Context context) {
        return (String) getCustomVariable("_ref", context);
    }

    public static String getSdkVersion() {
        return "SDK_v1.1.25";
    }

    /**
     * Returns true only when Api.isServiceRunning reports a running service under Api's class
     * name; any exception during the check counts as not running.
     */
    public static boolean isVelverixSensing(Context context) {
        try {
            if (Api.isServiceRunning(Api.class.getName(), context)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Clears GcmRegistrar.errorShown first, so the flag is reset even when context is null and no
     * activity starts. The Play Store page for Google Play services is then opened.
     * FLAG_ACTIVITY_NEW_TASK is needed because context may be an application or service context
     * rather than an Activity. A failure to start it, such as no app handling market URIs, is
     * printed and swallowed.
     */
    public static void openPlayServiceUpdate(Context context) {
        GcmRegistrar.errorShown = false;
        if (context != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.gms"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes the same call as closeSession: only below Ice Cream Sandwich is the activity's class
     * name passed to trackActivity, so both ends of a session report identically.
     */
    public static void openSession(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Api.getInstance().getAnalyticsManager().trackActivity(activity.getClass().getName());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removes key if present. Unlike saveCustomVariable it uses apply, which updates readers of
     * these preferences at once but writes to disk asynchronously, so the event below may run
     * before the removal is on disk. The event is raised even when the key did not exist.
     */
    public static void removeCustomVariable(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "AnalyticsCustomData", Context.MODE_PRIVATE);
        if (prefs.contains(key)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(key);
            edit.apply();
        }
        try {
            Api.getInstance().handleEvent("votingmgr_already_voted", "votingmgr_voting_type", EventCategory.VARIABLES.toString());
        } catch (NullPointerException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Stores alias as a String under "_alias", so it follows the same type rules and raises the
     * same event as any custom variable, and the generic methods can overwrite or remove it.
     */
    public static void setAlias(String alias, Context context) {
        setCustomVariable("_alias", alias, context);
    }

    /**
     * The typed overloads limit callers to the five types saveCustomVariable can write; each one
     * only forwards to it.
     */
    public static void setCustomVariable(String key, Boolean value,
                                         Context context) {
        saveCustomVariable(key, value, context);
    }

    public static void setCustomVariable(String key, Float value,
                                         Context context) {
        saveCustomVariable(key, value, context);
    }

    public static void setCustomVariable(String key, Integer value,
                                         Context context) {
        saveCustomVariable(key, value, context);
    }

    public static void setCustomVariable(String key, Long value, Context context) {
        saveCustomVariable(key, value, context);
    }

    public static void setCustomVariable(String key, String value,
                                         Context context) {
        saveCustomVariable(key, value, context);
    }

    /**
     * Stores the installer as a String under the reserved "_installer" key.
     */
    public static void setInstaller(String installer, Context context) {
        setCustomVariable("_installer", installer, context);
    }

    /**
     * Stores the referrer as a String under the reserved "_ref" key, read back by getReferrer.
     */
    public static void setReferrer(String referrer, Context context) {
        setCustomVariable("_ref", referrer, context);
    }

    /**
     * Passes the category and key-value map unchanged to the analytics manager; any exception
     * thrown while reaching or calling it is dropped.
     */
    public static void tagEvent(String category, Map<String, Object> kvs) {
        try {
            Api.getInstance().getAnalyticsManager().tagEvent(category, kvs);
        } catch (Exception e) {
        }
    }

    /**
     * Returns every entry of the custom-variable file as a JSONObject, whatever its type, unlike
     * getCustomVariable, which filters by type.
     */
    public JSONObject getAllCustomVariables() {
        SharedPreferences prefs = context.getSharedPreferences(
                "AnalyticsCustomData", Context.MODE_PRIVATE);
        return new JSONObject(prefs.getAll());
    }

    /**
     * Returns whatever Api.getAndroidId yields, or the empty string if it throws.
     */
    public String getAndroidId() {
        String androidId = "";
        try {
            androidId = Api.getAndroidId(context);
        } catch (Exception e) {
        }
        return androidId;
    }

    /**
     * Reads the "com.velverix.analytics.apikey" entry from the application's manifest meta-data.
     * With no meta-data at all, metaData is null, the NullPointerException is caught and the empty
     * string is returned. With meta-data that lacks this key, getString returns null and that null
     * is returned.
     */
    public String getApiKey() {
        String apiKey = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            apiKey = bundle.getString("com.velverix.analytics.apikey");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return apiKey;
    }

    /**
     * Same lookup as getApiKey for the appid entry, with the same empty-string and null outcomes.
     */
    public String getAppId() {
        String appId = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            appId = bundle.getString("com.velverix.analytics.appid");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return appId;
    }

    /**
     * Same lookup as getApiKey for the appkey entry, with the same empty-string and null outcomes.
     */
    public String getAppKey() {
        String appKey = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            appKey = bundle.getString("com.velverix.analytics.appkey");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return appKey;
    }

    /**
     * Joins every record of the at-risk campaign table, each as content and timestamp on their own
     * lines followed by a blank line. For example, records (A, t1) and (B, t2) give
     * "\nA\nt1\n\n\nB\nt2\n\n". An empty or null list gives the empty string; a database error
     * gives whatever was built before it.
     */
    public String getAtRiskCmps() {
        StringBuilder items = new StringBuilder();
        try {
            AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
            List<AnalyticsRecord> list_record = db.getRecords(CacheTable.EAppAtRiskCmpTbl, 0L, "");
            if (list_record != null && list_record.size() > 0) {
                for (AnalyticsRecord aRecord : list_record) {
                    String content = aRecord.getContent();
                    String timeStamp = aRecord.getTimeStamp();
                    items.append("\n");
                    items.append(content);
                    items.append("\n");
                    items.append(timeStamp);
                    items.append("\n\n");
                }
            }
        } catch (Exception e) {
        }
        return items.toString();
    }

    public String getBaseUrl() {
        return "https://api.sdk.example/";
    }

    /**
     * Unlike the per-type campaign readers, each history record contributes its content only,
     * wrapped as "\n" + content + "\n", with no timestamp.
     */
    public String getCmpsHistory() {
        StringBuilder builder = new StringBuilder();
        try {
            AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
            List<AnalyticsRecord> list_record = db.getRecords(CacheTable.ECampaignHistoryTbl, 0L, "");
            if (list_record != null && list_record.size() > 0) {
                for (AnalyticsRecord aRecord : list_record) {
                    String content = aRecord.getContent();
                    builder.append("\n");
                    builder.append(content);
                    builder.append("\n");

                }
            }
        } catch (Exception e) {
        }
        return builder.toString();
    }

    /**
     * Builds a ContextData snapshot from several cached tables plus the custom variables and
     * device identity. Most steps have their own try block, so one bad record leaves the other
     * fields set. The outer catch ends the remaining steps when an unguarded step throws.
     */
    public ContextData getCurrentContext() {
        ContextData context_data = new ContextData();
        try {
            AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
            List<AnalyticsRecord> list_record = db.getRecords(CacheTable.ELocationCachedTbl, 0L, "");
            // A null location list throws at this loop, and the outer catch then returns the
            // snapshot with no fields filled. Each record overwrites the same location fields, so
            // the last record wins. A record missing "conf" or "provider" still updates the fields
            // set before the missing key.
            for (AnalyticsRecord record : list_record) {
                try {
                    JSONObject json_content = new JSONObject(record.getContent());
                    context_data.setLocationTime(record.getRecordTime());
                    context_data.setLocationType(json_content.getString("type"));
                    context_data.setLocationConfidence(json_content.getString("conf"));
                    context_data.setLocationProvider(json_content.getString("provider"));
                } catch (Exception e) {
                }
            }
            list_record = db.getRecords(CacheTable.EEventsFrequentTbl, 0L, "");
            if (list_record != null && list_record.size() > 0) {
                try {
                    // Only the first record of the frequent-events table is used, as raw text.
                    AnalyticsRecord aRecord = list_record.iterator().next();
                    String eventData = aRecord.getContent();
                    context_data.setEventData(eventData);
                } catch (Exception e) {
                }
            }
            // The raw preferences map is passed on, including types that getCustomVariable would
            // return as null.
            SharedPreferences prefs = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
            Map<String, ?> keys = prefs.getAll();
            context_data.setVariablesData(keys);
            context_data.setDeviceMetricsData(DeviceInfo.buildIdentityJson(context));
            list_record = db.getRecords(CacheTable.EGeoFrequentTbl, 0L, "");
            if (list_record != null && list_record.size() > 0) {
                try {
                    JSONObject json_content = new JSONObject(list_record.get(0).getContent());
                    context_data.setGeoMetricsData(json_content);
                } catch (Exception e) {
                }
            }
            // This parse has no inner try, so malformed profile JSON jumps to the outer catch and
            // the gender and interest data are never read.
            list_record = db.getRecords(CacheTable.EUserProfileTbl, 0L, "");
            if (list_record != null && list_record.size() > 0) {
                JSONObject json_content = new JSONObject(list_record.get(0).getContent());
                context_data.setProfileData(json_content);
            }
            list_record = db.getRecords(CacheTable.EGenderFrequentTbl, 0L, "");
            if (list_record != null && list_record.size() > 0) {
                try {
                    AnalyticsRecord aRecord = list_record.iterator().next();
                    String gen = aRecord.getContent();
                    context_data.setGenderType(gen);
                } catch (Exception e) {
                }
            }
            // The interest record must hold a JSON array; other content is dropped by the inner
            // catch, leaving interest data unset.
            list_record = db.getRecords(CacheTable.EInterestFrequentTbl, 0L, "");
            if (list_record != null && list_record.size() > 0) {
                try {
                    JSONArray inter;
                    AnalyticsRecord aRecord = list_record.iterator().next();
                    inter = new JSONArray(aRecord.getContent());
                    context_data.setInterestData(inter);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context_data;
    }

    /**
     * Delegates to Api.getDeviceId and turns any exception into the empty string.
     */
    public String getDeviceId() {
        String deviceId;
        try {
            deviceId = Api.getDeviceId(context);
        } catch (Exception e) {
            deviceId = "";
        }
        return deviceId;
    }

    /**
     * Same content-and-timestamp format as getAtRiskCmps, drawn from the feedback campaign table.
     */
    public String getFeedbackCmps() {
        StringBuilder builder = new StringBuilder();
        try {
            AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
            List<AnalyticsRecord> list_record = db.getRecords(CacheTable.EAppFeedbackCmpTbl, 0L, "");
            if (list_record != null && list_record.size() > 0) {
                for (AnalyticsRecord aRecord : list_record) {
                    String content = aRecord.getContent();
                    String timeStamp = aRecord.getTimeStamp();
                    builder.append("\n");
                    builder.append(content);
                    builder.append("\n");
                    builder.append(timeStamp);
                    builder.append("\n\n");
                }
            }
        } catch (Exception e) {
        }
        return builder.toString();
    }

    /**
     * Same format as getAtRiskCmps, drawn from the in-app campaign table.
     */
    public String getInAppCmps() {
        StringBuilder builder = new StringBuilder();
        try {
            AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
            List<AnalyticsRecord> list_record = db.getRecords(CacheTable.EAppInAppCmpTbl, 0L, "");
            if (list_record != null && list_record.size() > 0) {
                for (AnalyticsRecord aRecord : list_record) {
                    String content = aRecord.getContent();
                    String timeStamp = aRecord.getTimeStamp();
                    builder.append("\n");
                    builder.append(content);
                    builder.append("\n");
                    builder.append(timeStamp);
                    builder.append("\n\n");
                }
            }
        } catch (Exception e) {
        }
        return builder.toString();
    }

    /**
     * Joins the raw content of every frequent-location record, each preceded by a newline, so two
     * records X and Y give "\nX\nY". No timestamps are included, and an error yields whatever was
     * built so far.
     */
    public String getLocationHulls() {
        StringBuilder locHulls = new StringBuilder();
        try {
            AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
            List<AnalyticsRecord> list_record = db.getRecords(CacheTable.ELocationFrequentTbl, 0L, "");
            if (list_record != null && list_record.size() > 0) {
                for (AnalyticsRecord record : list_record) {
                    String data = record.getContent();
                    locHulls.append("\n" + data);
                }
            }

        } catch (Exception e) {
        }
        return locHulls.toString();
    }

    /**
     * Same format as getAtRiskCmps, drawn from the push campaign table.
     */
    public String getPushCmps() {
        StringBuilder builder = new StringBuilder();
        try {
            AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
            List<AnalyticsRecord> list_record = db.getRecords(CacheTable.EAppPushCmpTbl, 0L, "");
            if (list_record != null && list_record.size() > 0) {
                for (AnalyticsRecord aRecord : list_record) {
                    String content = aRecord.getContent();
                    String timeStamp = aRecord.getTimeStamp();
                    builder.append("\n");
                    builder.append(content);
                    builder.append("\n");
                    builder.append(timeStamp);
                    builder.append("\n\n");
                }
            }
        } catch (Exception e) {
        }
        return builder.toString();
    }

    /**
     * Same format as getAtRiskCmps, drawn from the rating campaign table.
     */
    public String getRatingCmps() {
        StringBuilder builder = new StringBuilder();
        try {
            AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
            List<AnalyticsRecord> list_record = db.getRecords(CacheTable.EAppRatingCmpTbl, 0L, "");
            if (list_record != null && list_record.size() > 0) {
                for (AnalyticsRecord aRecord : list_record) {
                    String content = aRecord.getContent();
                    String timeStamp = aRecord.getTimeStamp();
                    builder.append("\n");
                    builder.append(content);
                    builder.append("\n");
                    builder.append(timeStamp);
                    builder.append("\n\n");
                }
            }
        } catch (Exception e) {
        }
        return builder.toString();
    }

    /**
     * Same format as getAtRiskCmps, drawn from the survey campaign table.
     */
    public String getSurveyCmps() {
        StringBuilder builder = new StringBuilder();
        try {
            AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
            List<AnalyticsRecord> list_record = db.getRecords(CacheTable.EAppSurveyCmpTbl, 0L, "");
            if (list_record != null && list_record.size() > 0) {
                for (AnalyticsRecord aRecord : list_record) {
                    String content = aRecord.getContent();
                    String timeStamp = aRecord.getTimeStamp();
                    builder.append("\n");
                    builder.append(content);
                    builder.append("\n");
                    builder.append(timeStamp);
                    builder.append("\n\n");
                }
            }
        } catch (Exception e) {
        }
        return builder.toString();
    }

    /**
     * Returns every profile record, each preceded by a newline, whereas getCurrentContext parses
     * only the first.
     */
    public String getUserProfile() {
        StringBuilder builder = new StringBuilder();
        try {
            AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
            List<AnalyticsRecord> list_record = db.getRecords(CacheTable.EUserProfileTbl, 0L, "");
            if (list_record != null && list_record.size() > 0) {
                for (AnalyticsRecord aRecord : list_record) {
                    String content = aRecord.getContent();
                    builder.append("\n");
                    builder.append(content);
                }
            }
        } catch (Exception e) {
        }
        return builder.toString();
    }

    /**
     * Same newline-joined format as getLocationHulls, taken from the frequent Wi-Fi table.
     */
    public String getWifiHulls() {
        StringBuilder wifiHulls = new StringBuilder();
        try {
            AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
            List<AnalyticsRecord> list_record = db.getRecords(CacheTable.EWifiFrequentTbl, 0L, "");
            if (list_record != null && list_record.size() > 0) {
                for (AnalyticsRecord record : list_record) {
                    String data = record.getContent();
                    wifiHulls.append("\n" + data);
                }
            }
        } catch (Exception e) {
        }
        return wifiHulls.toString();
    }

}
