/*
 * Sends a prebuilt GCM-id update URL to the server on a background thread.
 * GcmRegisterTask.reportGcmId creates it with the full URL as the only parameter. On a 200
 * response the shared registrar's token is saved with the app version; otherwise a timer schedules
 * GcmIdUpdateRetryTask.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Timer;

import velverix.core.network.HttpClient;
import velverix.context.utility.PrefsStore;

/**
 * This task sends the GCM Id to the server.
 * On success the GCM id and app version are stored locally, otherwise the task retries after 30 seconds.
 * 
 */
class GcmIdUpdateTask extends AsyncTask
{
    final GcmRegistrar registrar;

    GcmIdUpdateTask(GcmRegistrar registrar)
    {
        this.registrar = registrar;
    }

    /**
     * The saved version lets GcmRegistrar.getStoredRegistrationId treat the stored id as empty
     * once the app's versionCode changes, forcing a new registration.
     */
    private void saveRegistration(Context context, String registrationId)
    {
        int appVersion = GcmRegistrar.getAppVersion(context);

        PrefsStore.save("lastGCMRegisterId", registrar.registrationId, registrar.context);
        PrefsStore.putInt("lastGCMAppVersion", appVersion, registrar.context);
    }

    protected Void sendGcmIdToServer(String... params)
    {
        // The first parameter is the complete URL, including api_key, app_key and encoded args.
        String urlToHit = params[0];
        HttpClient httpClient = new HttpClient(registrar.context);
        String response = httpClient.request(urlToHit, false);

        if (httpClient.getResponseCode() == 200)
        {
            saveRegistration(registrar.context,registrar.registrationId);
        }
        else
        {
            Timer gcmSendTimer = new Timer();
            // 30*1000 = 30000 ms; the retry task receives this task instance.
            gcmSendTimer.schedule(new GcmIdUpdateRetryTask(this),30*1000);
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        return sendGcmIdToServer((String[]) params);
    }

}
