/*
 * Registered as activity lifecycle callbacks, it turns each activity's start and its stop into an
 * "_activity" event for the SDK's analytics manager. The other four callbacks do nothing.
 */
package velverix.activitysdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

/**
 * From API 14 on, records each activity's start and stop by its class name, as openSession and
 * closeSession do below it.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

	private static void track(Activity activity) {
		// Any exception, whether from getting the Api instance or from recording the event, is
		// swallowed here. A tracking failure therefore does not reach the host activity's
		// lifecycle callback.
		try {
			Api.getInstance().getAnalyticsManager().trackActivity(activity.getClass().getName());
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		track(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		track(activity);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
