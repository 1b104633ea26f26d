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

/**
 * Reports campaign events to the bulkResponse endpoint. A non-200 reply adds a row to the cached
 * API calls table.
 */
public class BulkResponseTask extends AsyncTask {
    private static boolean sending = false;
    ArrayList campaignIds = null;
    Context context = null;
    JSONArray responses = null;
    CampaignEventType responseType = null;
    String value = "";

    public BulkResponseTask(Context context, ArrayList arrayList, CampaignEventType campaignEventType) {
        this.context = context;
        this.campaignIds = arrayList;
        this.responseType = campaignEventType;
    }

    public BulkResponseTask(Context context, ArrayList arrayList, CampaignEventType campaignEventType, String str) {
        this.context = context;
        this.campaignIds = arrayList;
        this.responseType = campaignEventType;
        this.value = str;
    }

    /**
     * This form supplies a prebuilt response array, used when the event code is 1001.
     */
    public BulkResponseTask(Context context, ArrayList arrayList, CampaignEventType campaignEventType, JSONArray jSONArray) {
        this.context = context;
        this.campaignIds = arrayList;
        this.responseType = campaignEventType;
        this.value = "";
        this.responses = jSONArray;
    }

    protected Void sendResponses(Void... voidArr) {
        String apiKey;
        String deviceId = Api.getDeviceId(this.context);
        String appId = "";
        try {
            // 128 is PackageManager.GET_META_DATA. Without it metaData is null. A null bundle is
            // caught as a NullPointerException, leaving both appId and apiKey "".
            ApplicationInfo applicationInfo = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), 128);
            Bundle bundle = applicationInfo.metaData;
            appId = bundle.getString("com.velverix.analytics.appid");
            apiKey = bundle.getString("com.velverix.analytics.apikey");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            apiKey = "";
        } catch (NullPointerException e) {
            e.printStackTrace();
            apiKey = "";
        }
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("app_id", appId);
            jSONObject.put("did", deviceId);
            // Code 1001 sends the caller's array as is and ignores campaignIds. Other codes build
            // one entry per id, with qid set to the code. The value is the caller's string for
            // 1000 and the event name otherwise.
            if (this.responseType.getCode() == 1001) {
                jSONObject.put("response", this.responses);
            } else {
                JSONArray jSONArray = new JSONArray();
                for (String campaignId : (ArrayList<String>) this.campaignIds) {
                    JSONObject responseJson = new JSONObject();
                    responseJson.put("campid", campaignId);
                    int code = this.responseType.getCode();
                    if (code == 1000) {
                        responseJson.put("value", this.value);
                    } else {
                        responseJson.put("value", this.responseType.toString());
                    }
                    responseJson.put("extra", "");
                    responseJson.put("qid", code);
                    jSONArray.put(responseJson);
                }
                jSONObject.put("response", jSONArray);
            }
        } catch (Exception e) {
        }
        String url = "https://api.campaign-host.example/i/templates/bulkResponse?";
        try {
            // The whole payload travels URL-encoded in the query string. If encoding fails, the
            // bare URL without args is requested.
            url = "https://api.campaign-host.example/i/templates/bulkResponse?args=" + URLEncoder.encode(jSONObject.toString(), "UTF-8") + "&api_key=" + apiKey;
        } catch (Exception e) {
        }
        HttpClient httpClient = new HttpClient(this.context);
        httpClient.request(url, "", "", true);
        // On failure, record the call and its URL in the cached API calls table
        if (httpClient.getResponseCode() != 200) {
            AnalyticsDatabase instance = AnalyticsDatabase.getInstance(this.context);
            AnalyticsRecord analyticsRecord = new AnalyticsRecord();
            // The timestamp is stored in seconds, not milliseconds.
            analyticsRecord.setTimestamp(System.currentTimeMillis() / 1000L);
            analyticsRecord.setTableName(CacheTable.ECachedApiCallsTbl.toString());
            analyticsRecord.setContent(UrlType.POST_UrlType.getValue());
            analyticsRecord.setType(ApiCallType.CMP_REPORTAPI.getValue());
            analyticsRecord.setContent(url);
            instance.insertRecord(analyticsRecord);
        }
        if (sending) {
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        return sendResponses();
    }
}
