/*
 * Sends the device's current time-zone offset to the SDK's device-metadata endpoint once, on a
 * background thread. GcmRegistrar.uploadUserMetaData starts it only while the
 * "userMetaDataUploaded" preference is unset. The app id and API key come from the manifest
 * meta-data and go into the URL beside the JSON args. The flag is saved only on a 200 response
 * whose "result" equals Success, ignoring case, so failures are retried on the next call from
 * GcmRegistrar.
 */
package velverix.ruleengine.pushmanager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.TimeZone;

import org.json.JSONObject;

import velverix.core.network.HttpClient;
import velverix.context.utility.ContextUtils;
import velverix.context.utility.PrefsStore;

class DeviceMetaDataUploadTask extends AsyncTask
{
    final GcmRegistrar registrar;

    DeviceMetaDataUploadTask(GcmRegistrar registrar)
    {
        this.registrar = registrar;
    }

    /**
     * If the package lookup fails or metaData is null (the NullPointerException case), app id and
     * key stay empty strings and the request is still made.
     */
    protected Void uploadDeviceMetaData(Void... voids)
    {
        String appId = "";
        String configuredApiKey = "";
        try
        {
            ApplicationInfo ai = registrar.context.getPackageManager().getApplicationInfo(registrar.context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            configuredApiKey = bundle.getString("com.velverix.analytics.apikey");
            appId = bundle.getString("com.velverix.analytics.appid");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        JSONObject jsonData = new JSONObject();

        try
        {
            // getOffset at the current instant includes daylight saving; milliseconds are divided
            // by 1000 to give seconds, for example UTC+5:30 gives 19800000 / 1000 = 19800.
            jsonData.put("tz", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
        }
        catch (Exception e)
        {

        }

        String serverUrlString = "https://api.pushsdk.example/i/apps/updateDeviceMetaData?args=";
        String urlArgsString = ContextUtils.encodeArgs(jsonData.toString());
        String appTokenString = "&app_id=" + appId;
        String apiKeyString = "&api_key=" + configuredApiKey;

        // Order matters: the endpoint string ends in "?args=", so the encoded JSON must come
        // directly after it.
        String urlToHit = serverUrlString + urlArgsString + appTokenString + apiKeyString;

        HttpClient httpClient = new HttpClient(registrar.context);
        String response = httpClient.request(urlToHit, true);

        // Non-200 responses leave the flag unset.
        if (httpClient.getResponseCode() == 200)
        {
            // Bodies of length 2 or less, such as "{}", are not parsed.
            if ((response != null) && (response.length() > 2))
            {
                try
                {
                    JSONObject responseJson = new JSONObject(response);
                    // A missing "result" key throws and is swallowed, leaving the flag unset.
                    String uploadResult = responseJson.getString("result");
                    if ((uploadResult != null) && (uploadResult.length() > 0))
                    {
                        if (uploadResult.equalsIgnoreCase("Success"))
                        {
                            // This key is what GcmRegistrar.uploadUserMetaData checks before
                            // starting another upload.
                            PrefsStore.save("userMetaDataUploaded",true,registrar.context);
                        }
                    }
                }
                catch (Exception e)
                {

                }
            }
        }
        return null;
    }

    /**
     * Runs on the AsyncTask worker thread; params are unused.
     */
    @Override
    protected Object doInBackground(Object[] params)
    {
        return uploadDeviceMetaData();
    }

}
