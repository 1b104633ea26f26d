/*
 * Receives instance-ID token refresh callbacks; the handler takes no action.
 */
package velverix.ruleengine.pushmanager;

import com.google.android.gms.iid.InstanceIDListenerService;

public class SdkGcmIDListenerService extends InstanceIDListenerService
{
    @Override
    public void onTokenRefresh()
    {
    }

}
