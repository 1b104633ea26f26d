package velverix.analytics;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import velverix.SdkTestCase;
import velverix.activitysdk.ContextSdk;
import velverix.context.store.AnalyticsDatabase;
import velverix.context.store.AnalyticsRecord;

public class ReferrerAndPackageTest extends SdkTestCase {

	/**
	 * The store sends the referrer to the SDK's receiver alone, so the host's own receiver gets it only from there.
	 * Robolectric would hand an explicit broadcast to every receiver of the action, so it is delivered as Android does.
	 */
	@Test
	public void installReferrerIsStoredAndHandedOn() {
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
		new InstallReferrerReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=news"));

		assertEquals("utm_source=news", ContextSdk.getReferrer(app));
		assertEquals("com.android.vending", ContextSdk.getInstaller(app));
		assertEquals("utm_source=news", app.getSharedPreferences("host", Context.MODE_PRIVATE).getString("referrer", null));
		assertEquals(1, app.getSharedPreferences("host", Context.MODE_PRIVATE).getInt("referrals", 0));
	}

	@Test
	public void packageEventsAreRecorded() {
		send(Intent.ACTION_PACKAGE_ADDED);
		send(Intent.ACTION_PACKAGE_REMOVED);

		List<String> events = new ArrayList<String>();
		for (AnalyticsRecord record : AnalyticsDatabase.getInstance(app).getAllRecords()) {
			events.add(record.getEventType() + " " + record.getPackageName());
		}
		assertEquals("[install x.y, remove x.y]", events.toString());
	}

	/** Robolectric's manifest receivers carry the actions but not the data scheme, so the broadcast names its receiver. */
	private void send(String action) {
		app.sendBroadcast(new Intent(action, Uri.parse("package:x.y")).setComponent(new ComponentName(app, FeedbackReceiver.class)));
		idle();
	}
}
