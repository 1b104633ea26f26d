// Stand-in for the Play Services app, which these machines lack: a Robolectric shadow, enabled
// for every run in robolectric.properties, that answers the advertising id lookup.
package velverix.standin;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers an advertising id made for this run, and a limit-ad-tracking flag that a test may set.
 */
@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {

	public static final String ADVERTISING_ID = UUID.randomUUID().toString();
	private static boolean limitAdTracking = false;

	public static void setLimitAdTracking(boolean limit) {
		limitAdTracking = limit;
	}

	@Implementation
	protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
		return new AdvertisingIdClient.Info(ADVERTISING_ID, limitAdTracking);
	}
}
