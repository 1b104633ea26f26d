package velverix.ruleengine.pushmanager;

import java.util.TimerTask;

/**
 * Sends the registration id to the server again after the server refused it.
 */
class GcmIdUpdateRetryTask extends TimerTask
{
    final GcmIdUpdateTask task;

    GcmIdUpdateRetryTask(GcmIdUpdateTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        new GcmRegisterTask(task.registrar).reportGcmId();
    }
}
