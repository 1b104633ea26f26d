/*
 * Reports campaign events (such as received, viewed, rating or survey answers) to the campaign
 * server in one GET request, then caches the request URL locally if the server does not answer
 * 200. A caller builds the task with a context, the campaign ids and an event type, picks the
 * constructor that carries a rating value or survey answers, and starts it with execute().
 * doInBackground then runs sendResponses on the AsyncTask worker thread. That method reads the app
 * id and API key from manifest metadata, builds the JSON payload, URL-encodes it into the query
 * string and sends it through HttpClient.
 */
package velverix.ruleengine.campaign;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.core.network.HttpClient;
import velverix.network.constants.ApiCallType;
import velverix.network.constants.CampaignEventType;
import velverix.network.constants.UrlType;
import velverix.context.store.AnalyticsDatabase;
import velverix.context.store.AnalyticsRecord;
import velverix.context.store.CacheTable;

public class BulkResponseTask extends AsyncTask {
    /**
     * Each id becomes one entry in the "response" array, except for survey events, which send the
     * prepared responses instead.
     */
    ArrayList<String> campaignIds = null;
    Context context = null;
    /**
     * Used only when the event type is a survey; it stays null with the other two constructors.
     */
    JSONArray responses = null;
    CampaignEventType responseType = null;
    /**
     * Sent as the "value" of rating entries; it stays "" unless the four-argument String
     * constructor sets it.
     */
    String value = "";

    public BulkResponseTask(Context context, ArrayList<String> campaignIds, CampaignEventType responseType) {
        this.context = context;
        this.campaignIds = campaignIds;
        this.responseType = responseType;
    }

    public BulkResponseTask(Context context, ArrayList<String> campaignIds, CampaignEventType responseType, String value) {
        this.context = context;
        this.campaignIds = campaignIds;
        this.responseType = responseType;
        this.value = value;
    }

    /**
     * Survey form: the caller supplies the finished answer array, which is sent as-is.
     */
    public BulkResponseTask(Context context, ArrayList<String> campaignIds, CampaignEventType responseType, JSONArray responses) {
        this.context = context;
        this.campaignIds = campaignIds;
        this.responseType = responseType;
        this.value = "";
        this.responses = responses;
    }

    /**
     * Ignores its params and always returns null; the reporting is done for its side effects only.
     */
    protected Void sendResponses(Void... params) {
        String apiKey;
        String deviceId = Api.getDeviceId(this.context);
        String appId = "";
        try {
            // Without GET_META_DATA, metaData is null. A null bundle is caught as a
            // NullPointerException, leaving both appId and apiKey "".
            ApplicationInfo applicationInfo = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            // Both values come from application meta-data entries in the manifest.
            appId = bundle.getString("com.velverix.analytics.appid");
            apiKey = bundle.getString("com.velverix.analytics.apikey");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            apiKey = "";
        } catch (NullPointerException e) {
            e.printStackTrace();
            apiKey = "";
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("app_id", appId);
            payload.put("did", deviceId);
            // Event types are compared by their numeric codes, not by identity.
            if (this.responseType.getCode() == CampaignEventType.CmpTypeSurvey.getCode()) {
                payload.put("response", this.responses);
            } else {
                JSONArray entries = new JSONArray();
                // For example, ids ["a","b"] with a viewed event give two entries, each holding
                // its campid, the type's toString() as value, an empty extra and the type code as
                // qid.
                for (String campaignId : this.campaignIds) {
                    JSONObject responseJson = new JSONObject();
                    responseJson.put("campid", campaignId);
                    int code = this.responseType.getCode();
                    if (code == CampaignEventType.CmpTypeRating.getCode()) {
                        responseJson.put("value", this.value);
                    } else {
                        responseJson.put("value", this.responseType.toString());
                    }
                    responseJson.put("extra", "");
                    responseJson.put("qid", code);
                    entries.put(responseJson);
                }
                // If any put fails, the catch below leaves the payload as far as it was built, and
                // it is still sent.
                payload.put("response", entries);
            }
        } catch (Exception e) {
        }
        String url = "https://api.campaign-host.example/i/templates/bulkResponse?";
        try {
            // The whole payload is URL-encoded as UTF-8 into the args parameter; if encoding
            // throws, the URL keeps the base without query arguments.
            url = "https://api.campaign-host.example/i/templates/bulkResponse?args=" + URLEncoder.encode(payload.toString(), "UTF-8") + "&api_key=" + apiKey;
        } catch (Exception e) {
        }
        HttpClient httpClient = new HttpClient(this.context);
        httpClient.request(url, "", "", true);
        // On failure, record the call and its URL in the cached API calls table
        if (httpClient.getResponseCode() != 200) {
            AnalyticsDatabase db = AnalyticsDatabase.getInstance(this.context);
            AnalyticsRecord analyticsRecord = new AnalyticsRecord();
            // The cached record's timestamp is in seconds, not milliseconds.
            analyticsRecord.setTimestamp(System.currentTimeMillis() / 1000L);
            analyticsRecord.setTableName(CacheTable.ECachedApiCallsTbl.toString());
            analyticsRecord.setContent(UrlType.POST_UrlType.getValue());
            analyticsRecord.setType(ApiCallType.CMP_REPORTAPI.getValue());
            analyticsRecord.setContent(url);
            db.insertRecord(analyticsRecord);
        }
        return null;
    }

    /**
     * The AsyncTask entry point; it passes no arguments to sendResponses.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return sendResponses();
    }
}
