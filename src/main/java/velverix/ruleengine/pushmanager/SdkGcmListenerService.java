package velverix.ruleengine.pushmanager;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * This service is responsible for all GCM post message processing required for SDK.
 */
public class SdkGcmListenerService extends GcmListenerService
{
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        // Only the "message" extra is read. A missing extra gives null, which the dispatcher
        // ignores.
        String message = data.getString("message");


        PushDispatcher pushDispatcher = new PushDispatcher();
        pushDispatcher.dispatchPushMessage(message,getApplicationContext());

    }

}
