/*
 * Uploads the host app's package name to the SDK's app-metadata endpoint once, on a background
 * thread. GcmRegistrar.uploadAppMetaData starts this task only while the "appMetaDataUploaded"
 * preference is unset. The task reads the app id and API key from the manifest meta-data and sends
 * them with the JSON args as one GET-style URL. It sets the flag only when the server answers 200
 * with a "result" of Success, so any other outcome leaves the upload to be tried again on a later
 * call.
 */
package velverix.ruleengine.pushmanager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONObject;

import velverix.core.network.HttpClient;
import velverix.context.utility.ContextUtils;
import velverix.context.utility.PrefsStore;

class AppMetaDataUploadTask  extends AsyncTask
{
    final GcmRegistrar registrar;

    AppMetaDataUploadTask(GcmRegistrar registrar)
    {
        this.registrar = registrar;
    }

    /**
     * Any failure reading meta-data, such as a missing package or a null metaData bundle (caught
     * as NullPointerException), leaves both values as empty strings and the request is still sent.
     */
    protected Void uploadAppMetaData(Void... voids)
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
            // The package name is the only field in the args JSON.
            jsonData.put("pkg",registrar.context.getPackageName());
        }
        catch (Exception e)
        {

        }

        String serverUrlString = "https://api.pushsdk.example/i/apps/updateAppMetaData?args=";
        String urlArgsString = ContextUtils.encodeArgs(jsonData.toString());
        String appTokenString = "&app_id=" + appId;
        String apiKeyString = "&api_key=" + configuredApiKey;

        // The query is built as args first, because the endpoint string already ends in "?args=",
        // then "&app_id=" and "&api_key=".
        String urlToHit = serverUrlString + urlArgsString + appTokenString + apiKeyString;

        HttpClient httpClient = new HttpClient(registrar.context);
        String response = httpClient.request(urlToHit, true);

        // Any code other than 200 skips parsing, so the flag stays unset.
        if (httpClient.getResponseCode() == 200)
        {
            // The length test rejects bodies of two characters or fewer; for example "{}" has
            // length 2 and is not parsed.
            if ((response != null) && (response.length() > 2))
            {
                try
                {
                    JSONObject responseJson = new JSONObject(response);
                    // getString throws when "result" is absent; the catch below then leaves the
                    // flag unset.
                    String uploadResult = responseJson.getString("result");
                    if ((uploadResult != null) && (uploadResult.length() > 0))
                    {
                        if (uploadResult.equalsIgnoreCase("Success"))
                        {
                            PrefsStore.save("appMetaDataUploaded",true,registrar.context);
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
     * AsyncTask runs this off the main thread; the passed params are ignored.
     */
    @Override
    protected Object doInBackground(Object[] params)
    {
        return uploadAppMetaData();
    }

}
