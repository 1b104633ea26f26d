package velverix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;
import velverix.analytics.AppUsageTracker;
import velverix.ruleengine.pushmanager.GcmRegistrar;
import velverix.standin.BackendStandIn;
import velverix.standin.ShadowAdvertisingIdClient;
import velverix.standin.ShadowGoogleApiAvailability;

/**
 * Runs a test in the host app (ContextApplication, the host manifest) against a fresh back-end
 * stand-in. The SDK keeps its state in statics, as one process would; they are set back here,
 * since Robolectric keeps one class loader across tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

	/** Time enough for the SDK's 1 s and 2 s waits for a device id to have run out. */
	private static final long START_RETRIES = 2500;

	protected Application app;
	protected BackendStandIn backend;
	private long lastStart = 0;

	@Before
	public void setUpHost() throws Exception {
		setStatic(Api.class, "instance", null);
		setStatic(Api.class, "appContext", null);
		setStatic(Api.class, "deviceId", "");
		setStatic(Api.class, "androidId", "");
		setStatic(Api.class, "limitedTracking", false);
		Api.isLimitedTrackingFound = false;
		Api.isApiServiceStopped = true;
		setStatic(GcmRegistrar.class, "instance", null);
		GcmRegistrar.errorShown = false;
		GcmRegistrar.retryMode = true;
		AppUsageTracker.recordedEvents = new JSONArray();
		setStatic(Class.forName("velverix.ruleengine.campaign.CampaignController"), "currentRuleId", "");
		setStatic(Class.forName("velverix.context.utility.CampaignScreenActivity"), "screensUp", 0);
		ShadowGoogleApiAvailability.setResultCode(0);
		ShadowAdvertisingIdClient.setLimitAdTracking(false);
		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
		backend = BackendStandIn.start();
	}

	/**
	 * Lets the SDK's timers and queued tasks finish first, so none of them reaches into the next
	 * test's back end.
	 */
	@After
	public void tearDownHost() throws Exception {
		long wait = lastStart + START_RETRIES - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait);
		}
		drainTasks();
		Field instance = Api.class.getDeclaredField("instance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			Api.stopContext();
		}
		idle();
		drainTasks();
		backend.stop();
	}

	/**
	 * Waits until every AsyncTask queued so far has run: they run one after another.
	 */
	protected static void drainTasks() throws Exception {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				return null;
			}
		}.execute().get(30, TimeUnit.SECONDS);
	}

	/**
	 * What the app and Android do: startContext, then the system creates and starts the service.
	 */
	protected Api startSdk(SdkConfig config) {
		lastStart = System.currentTimeMillis();
		Api.startContext(app, config);
		return Robolectric.buildService(Api.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the main looper and the SDK's threads run until the condition holds or 20 s pass.
	 */
	protected static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
