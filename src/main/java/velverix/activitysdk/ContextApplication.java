/*
 * Sets up the SDK when the application starts: it keeps the application context, installs
 * CrashHandler as the default handler for uncaught exceptions and, on Ice Cream Sandwich and
 * later, registers an activity lifecycle tracker. handleUncaughtException records a crash as an
 * "_app_crash" event, then ends the process.
 */
package velverix.activitysdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

@SuppressLint("NewApi")
public class ContextApplication extends Application {

	private static Context appContext = null;

	/**
	 * The application context that initSdk was given, or null before it ran.
	 */
	public static Context getAppContext() {
		return appContext;
	}

	public static void handleUncaughtException(Thread thread, Throwable e) {
		String stackTraceVal = null;
		try {
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			stackTraceVal = writer.toString();
		} catch (Exception ex) {
		}

		HashMap eventJson = new HashMap();
		// The "stack" key is added only when the trace was rendered, so a failed render sends the
		// event with an empty map.
		if (stackTraceVal != null && stackTraceVal.length() > 0) {
			eventJson.put("stack", stackTraceVal);
		}
		ContextSdk.tagEvent("_app_crash", eventJson);

		try {
			e.printStackTrace();
		} catch (Exception ex) {
		}
		// Ends the process with status 1 after the event is tagged and the trace printed.
		System.exit(1);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void initSdk(Context context, Application application) {
		appContext = application.getApplicationContext();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		// Activity lifecycle callbacks exist only from API 14, so older devices get the crash
		// handler alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ActivityLifecycleTracker tracker = new ActivityLifecycleTracker();
			application.registerActivityLifecycleCallbacks(tracker);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initSdk(this.getApplicationContext(), this);
	}
}
