package velverix.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The host app's own install-referrer receiver: keeps the referrer it was handed and how often.
 */
public class HostReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences("host", Context.MODE_PRIVATE);
		prefs.edit().putString("referrer", intent.getStringExtra("referrer")).putInt("referrals", prefs.getInt("referrals", 0) + 1).commit();
	}
}
