package velverix.ruleengine.pushmanager;

import java.util.TimerTask;

/**
 * Syncs the campaigns once the device is ready, or waits again.
 */
class SyncRetryTask extends TimerTask
{
    final GcmRegistrar registrar;

    SyncRetryTask(GcmRegistrar registrar)
    {
        this.registrar = registrar;
    }

    @Override
    public void run()
    {
        registrar.syncWhenDeviceReady();
    }
}
