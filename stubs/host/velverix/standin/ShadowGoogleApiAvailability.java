// Stand-in for the Play Services app, which these machines lack: a Robolectric shadow, enabled
// for every run in robolectric.properties, that answers what the device's Play Services would.
package velverix.standin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play Services is present and current (SUCCESS) unless a test sets another code.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

	private static int resultCode = ConnectionResult.SUCCESS;

	public static void setResultCode(int code) {
		resultCode = code;
	}

	@Implementation
	protected int isGooglePlayServicesAvailable(Context context) {
		return resultCode;
	}
}
