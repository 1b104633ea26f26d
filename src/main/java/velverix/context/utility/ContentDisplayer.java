package velverix.context.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import velverix.ruleengine.pushmanager.PushActionReceiver;

/**
 * Posts a push campaign as a notification. Its click and its dismissal go to
 * PushActionReceiver with the campaign id and where the click leads.
 */
public class ContentDisplayer {

	/**
	 * content is the campaign's data: "title", "text", and for the click "redirect" (exturl,
	 * microsite, expand or anything else to launch the app) with its "url".
	 */
	public void display(Context context, String campaignId, String content) {
		try {
			JSONObject data = new JSONObject(content);
			int notificationId = (campaignId + content).hashCode() & 0x3fffffff;
			String title = data.optString("title");
			if (title.length() == 0) {
				title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
			}
			int icon = context.getApplicationInfo().icon;
			Notification notification = new Notification.Builder(context)
					.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
					.setContentTitle(title)
					.setContentText(data.optString("text"))
					.setAutoCancel(true)
					.setContentIntent(action(context, "ClickHandle", campaignId, data, notificationId * 2))
					.setDeleteIntent(action(context, "DeleteHandle", campaignId, data, notificationId * 2 + 1))
					.build();
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(notificationId, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static PendingIntent action(Context context, String forAction, String campaignId, JSONObject data, int requestCode) {
		Intent intent = new Intent(context, PushActionReceiver.class);
		intent.putExtra("For", forAction);
		intent.putExtra("RuleId", campaignId);
		intent.putExtra("RedirectFor", data.optString("redirect"));
		intent.putExtra("ExtUrl", data.optString("url"));
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
