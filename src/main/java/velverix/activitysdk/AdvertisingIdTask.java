package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import velverix.context.utility.PrefsStore;

/**
 * <p>
 * AdvertisingIdTask is used to get the Advertising ID of Google Play Services
 * and assign it to deviceId variable of Api class.
 */
final class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {
    final Context context;

    AdvertisingIdTask(Context ctx) {
        context = ctx;
    }

    /**
     * Runs off the main thread because getAdvertisingIdInfo blocks and refuses to run on the main
     * thread. If that call throws, Api.deviceId keeps whatever value it already had.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            Api.deviceId = adInfo.getId();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services.
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The Android ID is used only when no non-empty id is present at this point.
        if (Api.deviceId == null || Api.deviceId.length() <= 0) {
            // fall back to the Android ID
            try {
                Api.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }
        }
        // Only a non-empty id is saved, so a failed lookup never overwrites a stored
        // "sdkDeviceId".
        if (Api.deviceId != null && Api.deviceId.length() > 0) {
            // save device id to preferences
            PrefsStore.save("sdkDeviceId", Api.deviceId, context);
        }
        return null;
    }
}
