/*
 * Gets a GCM token for the shared GcmRegistrar and reports it to the server. registerWithGcm runs
 * in the background, picks the sender id and stores the token on the registrar. It calls
 * reportGcmId only for a non-empty token. reportGcmId waits for a device id, polling every second
 * through GcmIdReportRetryTask, then builds the update URL and hands it to GcmIdUpdateTask. A
 * returned message containing "Error :" makes onPostExecute schedule a full re-registration five
 * minutes later.
 */
package velverix.ruleengine.pushmanager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.context.utility.PrefsStore;

/**
 * Registers with GCM and reports the obtained registration id to the server.
 */
class GcmRegisterTask extends AsyncTask
{
    final GcmRegistrar registrar;

    GcmRegisterTask(GcmRegistrar registrar)
    {
        this.registrar = registrar;
    }

    /**
     * Without a device id nothing is sent; the one-second retry below re-enters this path until an
     * id exists.
     */
    void reportGcmId()
    {
        String deviceId = velverix.activitysdk.Api.getDeviceId(registrar.context);

        if ((deviceId != null) && (deviceId.length() > 0))
        {
            String androidId = velverix.activitysdk.Api.getAndroidId(registrar.context);

            String appApiKey = "";
            String appApiAppKey = "";
            String appId = "";
            try
            {
                // Any exception here, including a null metaData bundle, leaves all three values as
                // empty strings.
                ApplicationInfo ai = registrar.context.getPackageManager().getApplicationInfo(registrar.context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                appId = bundle.getString("com.velverix.analytics.appid");
                appApiAppKey = bundle.getString("com.velverix.analytics.appkey");
                appApiKey = bundle.getString("com.velverix.analytics.apikey");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            JSONObject jsonData = new JSONObject();
            try
            {
                jsonData.put("app_id", appId);
                jsonData.put("device_id", deviceId);
                jsonData.put("android_id", androidId);
                jsonData.put("gcm_id", registrar.registrationId);
            }
            catch (JSONException e)
            {
               e.printStackTrace();
            }

            // The key and app key go straight into the query; only the JSON args are URL-encoded
            // below.
            String urlString = "https://api.pushsdk.example/i/gcm/update?api_key=" + appApiKey + "&app_key=" + appApiAppKey;
            String urlArgsString = "&args=" + java.net.URLEncoder.encode(jsonData.toString());
            String urlToHit = urlString + urlArgsString;

            GcmIdUpdateTask gcmIdUpdateTask = new GcmIdUpdateTask(registrar);
            // GcmIdUpdateTask saves the token only after a 200 reply and retries on its own
            // otherwise.
            gcmIdUpdateTask.execute(new String[]{urlToHit});

        }
        else
        {
            Timer timer = new Timer();
            timer.schedule(new GcmIdReportRetryTask(this),1000);
        }
    }

    protected String registerWithGcm(String... params)
    {
        String registrationMsg = "";
        try
        {
            // A non-empty sender id saved under "gcmsenderid" overrides the static
            // GcmRegistrar.senderId.
            String appGcmSenderId = PrefsStore.getString("gcmsenderid", registrar.context);
            String gcmSenderId = GcmRegistrar.senderId;
            if ((appGcmSenderId != null) && (appGcmSenderId.length() > 0))
            {
                gcmSenderId = appGcmSenderId;
            }
            InstanceID instanceID=InstanceID.getInstance(registrar.context);
            // getToken blocks on network work, which is why it runs here inside doInBackground.
            registrar.registrationId = instanceID.getToken(gcmSenderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            registrationMsg = "Dvice registered, registration ID=" + registrar.registrationId;

            // A null or empty token skips reporting, but the returned message has no "Error :"
            // prefix, so no retry is scheduled.
            if ((registrar.registrationId != null) && !(registrar.registrationId.isEmpty()))
            {
                reportGcmId();
            }
        }
        catch (IOException ex)
        {
            // The "Error :" prefix is the marker onRegistrationResult searches for.
            registrationMsg = "Error :" + ex.getMessage();

        }
        catch (Exception ex)
        {
            registrationMsg = "Error :" + ex.getMessage();
        }

        return registrationMsg;

    }

    /**
     * The delay is 5*60*1000 = 300000 ms; only messages containing "Error :" trigger it.
     */
    protected void onRegistrationResult(String result)
    {
        if (result.contains("Error :"))
        {
            Timer retryTimer = new Timer();
            retryTimer.schedule(new GcmRegisterRetryTask(this),5*60*1000);
        }
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        return registerWithGcm((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // onPostExecute runs on the main thread with the string registerWithGcm returned.
        onRegistrationResult((String) result);
    }
}
