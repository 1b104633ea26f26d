/*
 * Runs on the timer's thread and starts a fresh GcmRegisterTask for the stored registrar, so each
 * firing executes a new task instance.
 */
package velverix.ruleengine.pushmanager;

import java.util.TimerTask;

/**
 * Starts the registration that GcmRegistrar.register put off.
 */
class RegistrationDelayTask extends TimerTask
{
    final GcmRegistrar registrar;

    RegistrationDelayTask(GcmRegistrar registrar)
    {
        this.registrar = registrar;
    }

    @Override
    public void run()
    {
        new GcmRegisterTask(registrar).execute(new String[0]);
    }
}
