/*
 * Handles the install-referrer broadcast by first passing it on to other receivers of that action
 * declared in the same app. It then saves the referrer and installer as custom variables.
 * Forwarding creates each receiver class by reflection and calls its onReceive directly.
 */
package velverix.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import velverix.activitysdk.ContextSdk;

public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		forwardReferrer(context, intent);
	}

	public void forwardReferrer(Context context, Intent intent){

		
		List<ResolveInfo> wakeReceivers = context.getPackageManager().queryBroadcastReceivers(
			new Intent("com.android.vending.INSTALL_REFERRER"),
			0
		); 
		
		for (ResolveInfo ri : wakeReceivers) {
	
			String action = intent.getAction();
	
			// Forwards only to receivers in this package, never to this class itself, and only
			// when the incoming action is the referrer action; an error from a forwarded receiver
			// is printed and the loop goes on.
			if(ri.activityInfo.packageName.equals(context.getPackageName()) &&
				 "com.android.vending.INSTALL_REFERRER".equals(action) &&
				 !this.getClass().getName().equals(ri.activityInfo.name)
				){
	
				try {
					
					Class<?> receiverClass = Class.forName(ri.activityInfo.name);
					BroadcastReceiver receiverHandler = (BroadcastReceiver)receiverClass.newInstance();
					
					receiverHandler.onReceive(context, intent);

				} catch(Throwable t){
					t.printStackTrace();
				}
			}
		}
		// Runs whatever the action, after any forwarding.
		storeReferrer(context, intent);

	}
	
	public void storeReferrer(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null)
		{
			ContextSdk.setCustomVariable("_ref",referrer,context);
		}
		
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		// An app with no recorded installer, such as a sideloaded one, is stored as "self".
		if (installer != null && installer.length() > 0)
			ContextSdk.setCustomVariable("_installer",installer,context);
		else
			ContextSdk.setCustomVariable("_installer","self",context);
	}
}
