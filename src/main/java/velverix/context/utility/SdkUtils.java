package velverix.context.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import velverix.activitysdk.ContextApplication;
import velverix.context.counthandler.DataBackupReceiver;

public class SdkUtils {

	/**
	 * Opens the feedback form in the browser. NEW_TASK because the context may not be an
	 * activity.
	 */
	public static void showFeedbackForm(Context context, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the alarm that FeedbackReceiver.scheduleFeedback sets, matched by the same intent
	 * and request code. Nothing happens before initSdk has given the application context.
	 */
	public static void cancelFeedbackAlarm() {
		Context context = ContextApplication.getAppContext();
		if (context == null) {
			return;
		}
		Intent intent = new Intent(context, DataBackupReceiver.class);
		intent.setAction(Intent.ACTION_BOOT_COMPLETED);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
	}
}
