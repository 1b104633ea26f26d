package velverix.ruleengine.pushmanager;

import java.util.TimerTask;

/**
 * Reports the registration id again, once a device id may exist.
 */
class GcmIdReportRetryTask extends TimerTask
{
    final GcmRegisterTask task;

    GcmIdReportRetryTask(GcmRegisterTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        task.reportGcmId();
    }
}
