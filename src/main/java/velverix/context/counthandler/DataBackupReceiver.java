package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velverix.activitysdk.Api;
import velverix.analytics.FeedbackReceiver;

/**
 * Receives BOOT_COMPLETED, from the system after a reboot and from the alarm that
 * FeedbackReceiver sets for a feedback campaign's start.
 */
public class DataBackupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Api.handlePhoneRestartState(context);
			FeedbackReceiver.scheduleFeedback(context);
		}
	}
}
