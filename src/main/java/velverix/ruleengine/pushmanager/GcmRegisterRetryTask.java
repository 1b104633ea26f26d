/*
 * When the timer fires, a new GcmRegisterTask is built on the same registrar and executed, because
 * an AsyncTask instance can be executed only once.
 */
package velverix.ruleengine.pushmanager;

import java.util.TimerTask;

/**
 * Registers again after a failed registration.
 */
class GcmRegisterRetryTask extends TimerTask
{
    final GcmRegisterTask task;

    GcmRegisterRetryTask(GcmRegisterTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        new GcmRegisterTask(task.registrar).execute(new String[0]);
    }
}
