package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Asks Google Play Services whether the user limits ad tracking, and keeps the answer in
 * Api.limitedTracking. Like AdvertisingIdTask it runs off the main thread, because the lookup
 * blocks. A failed lookup leaves the flags as they were.
 */
final class LimitedTrackingTask extends AsyncTask<Void, Void, Void> {
    final Context context;

    LimitedTrackingTask(Context ctx) {
        context = ctx;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            Api.limitedTracking = adInfo.isLimitAdTrackingEnabled();
            Api.isLimitedTrackingFound = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
