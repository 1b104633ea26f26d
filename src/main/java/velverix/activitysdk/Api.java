/*
 * Runs the SDK as a sticky Android service that creates and drives its voting, push, counting,
 * rule and analytics managers, and offers static entry points to start, stop and query it.
 * startContext saves the given config to preferences, marks a run active under "isDevRunActive"
 * and asks the system to start the service; onStartCommand then builds the managers and reads the
 * same preference keys to decide which of them start and at what debug level. Static fields hold
 * the live instance and the application context, shared by the static methods and the getters.
 * stopContext clears the run flag and stops the managers, while onDestroy stops them only when
 * isIdle finds no pending work.
 */
package velverix.activitysdk;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import java.util.List;

import velverix.analytics.AppUsageTracker;
import velverix.analytics.FeedbackReceiver;
import velverix.core.network.HttpClient;
import velverix.context.voting.VotingManager;
import velverix.context.counthandler.CountHandler;
import velverix.context.store.AnalyticsDatabase;
import velverix.context.utility.ContextUtils;
import velverix.context.utility.PrefsStore;
import velverix.ruleengine.campaign.CampaignController;
import velverix.ruleengine.pushmanager.GcmRegistrar;

public class Api extends Service {

	private static String TAG = "Api";
	/**
	 * Global debug flag, written only by setDebugMode.
	 */
	public static boolean DEBUG = false;
	private static Context appContext = null;
	private static Api instance = null;

	/**
	 * Starts true; set false at the end of onStartCommand and by getInstance when an instance
	 * already exists, and set back to true by every stop path.
	 */
	public static boolean isApiServiceStopped = true;

	/**
	 * Empty until getDeviceId finds a value stored under "sdkDeviceId".
	 */
	static String deviceId = "";
	private static String androidId = "";
	/**
	 * Read by onStartCommand to decide whether the count handler starts, and returned as is by
	 * getIsLimitedTracking.
	 */
	static boolean limitedTracking = false;
	public static boolean isLimitedTrackingFound = false;

	/**
	 * Writes the four values under the keys that getSdkConfigInfo and onStartCommand read back, so
	 * a key renamed here alone would make those reads miss the saved value.
	 */
	private static void saveConfig(SdkConfig config, Context context) {
		PrefsStore.save("analyticsallowedstate",
				config.getAnalyticsTrackingStateAllowed(), context);
		PrefsStore.save("ruleallowedstate",
				config.getRuleEngineEventAllowedState(), context);
		PrefsStore.save("debugallowedstate", config.getDebuggingStateAllowed(),
				context);
		PrefsStore.save("gcmsenderid", config.getGcmSenderId(), context);
	}

	/**
	 * Uses the instance's manager fields directly, so it must run after onStartCommand has created
	 * them or it throws NullPointerException.
	 */
	private void setDebugMode(boolean state) {

		DEBUG = state;

		votingManager.setDebugMode(state);
		pushManager.setDebugMode(state);
		ruleManager.setDebugMode(state);
		countHandler.setDebugMode(state);
		analyticsManager.setDebugMode(state);

		HttpClient.setDebugMode(state);
		ContextUtils.setDebugMode(state);

		AnalyticsDatabase.setDebugMode(state);
	}

	/**
	 * Looks in three places in turn: the static cache, then the "sdkAndroidId" preference, then
	 * the system ANDROID_ID setting.
	 */
	public static String getAndroidId(Context context) {
		if (androidId == null || androidId.length() <= 0) {
			String androidIdStored = PrefsStore.getString("sdkAndroidId",
					context);
			if (androidIdStored != null && androidIdStored.length() > 0) {
				androidId = androidIdStored;
			} else {
				if (androidId == null || androidId.length() <= 0) {
					try {
						// Any exception is swallowed, leaving androidId as it was, so the method
						// can return an empty or null value.
						androidId = Settings.Secure.getString(
								context.getContentResolver(),
								Settings.Secure.ANDROID_ID);
					} catch (Exception e) {
					}
				}
				// Only a non-empty value is persisted, so a failed lookup is tried again on the
				// next call.
				if (androidId != null && androidId.length() > 0) {
					PrefsStore.save("sdkAndroidId", androidId, context);
				}
			}
		}
		return androidId;
	}

	public static String getDeviceId(Context context) {

		if (deviceId == null || deviceId.length() <= 0) {
			String storedDeviceId = PrefsStore.getString("sdkDeviceId", context);
			if (storedDeviceId != null && storedDeviceId.length() > 0) {
				deviceId = storedDeviceId;
			} else {
				// The task is started and not waited for, so this call returns deviceId as it is
				// at this moment, possibly still empty.
				AdvertisingIdTask advertisingIdTask = new AdvertisingIdTask(context);
				advertisingIdTask.execute();
			}
		}
		return deviceId;
	}

	public static Api getInstance() {
		if (instance == null) {
			instance = new Api();
			// onStartCommand never reads its intent, so passing null works; it also installs this
			// object as the static instance.
			instance.onStartCommand(null, 0, 0);
			// Overrides the false that onStartCommand just set, so an instance built here reports
			// itself as stopped.
			isApiServiceStopped = true;
		} else {
			isApiServiceStopped = false;
		}
		return instance;
	}

	/**
	 * Rebuilds the config from preferences using the same four keys saveConfig writes.
	 */
	public static SdkConfig getSdkConfigInfo(Context context) {
		SdkConfig config = new SdkConfig();
		config.setAnalyticsTrackingAllowedState(PrefsStore.getBoolean(
				"analyticsallowedstate", context));
		config.setRuleEngineEventStateAllowed(PrefsStore.getBoolean(
				"ruleallowedstate", context));
		config.setDebuggingStateAllowed(PrefsStore.getBoolean(
				"debugallowedstate", context));
		config.setGcmSenderId(PrefsStore.getString("gcmsenderid", context));
		return config;
	}

	private void stopServiceIfIdle() {

		if (instance != null) {

			isApiServiceStopped = true;

			// Managers are stopped only when isIdle reports no cached demo data, no active rules
			// and no active run.
			if (isIdle()) {
				stopAllManagers();
			}
		}
	}

	/**
	 * Restarts the SDK with the stored config when a run was active but the service is no longer
	 * listed as running.
	 */
	public static void handlePhoneRestartState(Context context) {
		boolean status = PrefsStore.getBoolean("isDevRunActive", context);
		if (status) {
			boolean isServiceRunning = isServiceRunning(Api.class.getName(),
					context);
			if (!isServiceRunning) {
				SdkConfig sdkConfig = Api.getSdkConfigInfo(context);
				Api.startContext(context, sdkConfig);
			}
		}
	}

	private void stopAllManagers() {

		// Each stop sits in its own try block so one failing manager does not keep the rest, or
		// stopSelf, from running.
		try {
			// getInstance returns the existing instance here and sets isApiServiceStopped to
			// false; the last line of this method sets it back to true.
			Api.getInstance().getAnalyticsManager().pauseTracking();
		} catch (Exception e) {
		}
		try {
			Api.getInstance().getVotingManager().stop();
		} catch (Exception e) {
		}
		try {
			Api.getInstance().getPushManager().onRefresh();
		} catch (Exception e) {
		}
		try {
			Api.getInstance().getCountHandler().stop();
		} catch (Exception e) {
		}
		try {
			Api.getInstance().getRuleManager().stop();
		} catch (Exception e) {
		}
		stopSelf();
		// Clearing the instance makes the next getInstance build and start a fresh one.
		instance = null;
		isApiServiceStopped = true;
	}

	public static boolean isServiceRunning(String serviceClassName,
			Context context) {

		final ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		final String packageName = context.getApplicationContext()
				.getPackageName();

		// Integer.MAX_VALUE asks for every running service, so none is cut off from the search.
		final List<RunningServiceInfo> services = activityManager
				.getRunningServices(Integer.MAX_VALUE);

		boolean isServiceFound = false;

		for (int i = 0; i < services.size(); i++) {
			// A match needs both the class name and this app's package, so the same class name in
			// another app does not count.
			if (serviceClassName.equals(services.get(i).service.getClassName())
					&& packageName
							.equals(services.get(i).service.getPackageName())) {
				isServiceFound = true;
				break;
			}
		}
		return isServiceFound;
	}

	public static boolean getIsLimitedTracking(Context context) {
		// The task is started and not waited for; the value returned is the flag as it stands
		// before the task completes.
		LimitedTrackingTask task = new LimitedTrackingTask(context);
		task.execute();
		return limitedTracking;
	}

	public static void startContext(Context context, SdkConfig config) {

		appContext = context;

		if (config != null) {
			saveConfig(config, context);
		}

		FeedbackReceiver.scheduleFeedback(context);

		Intent intent = new Intent(context, Api.class);
		// startService returns at once; onStartCommand runs later on the main thread, after this
		// method has finished.
		context.startService(intent);

		try {

			// Sets "_ref" to "self" only when no referrer is stored yet; any failure here is
			// ignored and startup continues.
			String referrer = (String) ContextSdk.getCustomVariable(
					"_ref", context);
			if (referrer == null || referrer.length() <= 0) {
				ContextSdk.setCustomVariable("_ref", "self", context);
			}
		} catch (Exception e) {

		}

		try {
			String app_installer = (String) ContextSdk.getCustomVariable(
					"_installer", context);
			if (app_installer == null || app_installer.length() <= 0) {
				// When the package manager reports no installer, "self" is stored instead, so
				// "_installer" is always set after the first successful run.
				app_installer = context.getPackageManager()
						.getInstallerPackageName(context.getPackageName());
				if (app_installer != null && app_installer.length() > 0) {
					ContextSdk
							.setCustomVariable("_installer", app_installer,
									context);
				} else {
					ContextSdk.setCustomVariable("_installer", "self", context);
				}
			}
		} catch (Exception e) {

		}

		// Saved last; isIdle and handlePhoneRestartState read this flag to tell whether a run is
		// active.
		PrefsStore.save("isDevRunActive", true, context);
	}

	/**
	 * Does nothing until startContext() or onCreate() has set appContext.
	 * The managers are stopped only while a service instance exists: before the system created
	 * one, or after an earlier stop, there are none.
	 */
	public static void stopContext() {
		isApiServiceStopped = true;
		if (appContext != null) {
			PrefsStore.save("isDevRunActive", false, appContext);
			if (instance != null) {
				// Since instance is non-null here, getInstance simply returns it.
				Api.getInstance().stopAllManagers();
			}
		}
	}

	private VotingManager votingManager = null;

	public VotingManager getVotingManager() {
		// Reads from the static instance rather than this object, so it throws
		// NullPointerException when no instance exists; the getters below work the same way.
		return instance.votingManager;
	}

	// Events for Api subsystems can be handled here
	public void handleEvent(String event, String messageId, String message) {
		// Event names match case-insensitively; an unknown event is ignored, and a null event
		// throws NullPointerException.
		if (event.equalsIgnoreCase("votingmgr_start_voting")) {
			getVotingManager().startVoting(message);
		} else if (event
				.equalsIgnoreCase("votingmgr_already_voted")) {
			getVotingManager().onAlreadyVoted(message);
		} else if (event
				.equalsIgnoreCase("rulemgr_context_change_event")) {
			getRuleManager().fetchRules(message);
		}
	}

	// PUSH FEATURE
	private GcmRegistrar pushManager = null;

	public GcmRegistrar getPushManager() {
		return instance.pushManager;
	}

	// RULE FEATURE
	private CampaignController ruleManager = null;

	public CampaignController getRuleManager() {
		return instance.ruleManager;
	}

	private CountHandler countHandler = null;

	public CountHandler getCountHandler() {
		return instance.countHandler;
	}

	private AppUsageTracker analyticsManager = null;

	public AppUsageTracker getAnalyticsManager() {
		return instance.analyticsManager;
	}

	public boolean isIdle() {
		boolean isDemoCacheFull = PrefsStore.getBoolean("isDemoCacheFull",
				appContext);
		boolean isRuleActive = PrefsStore.getBoolean("isRulesActive",
				appContext);
		boolean isRunActive = PrefsStore.getBoolean("isDevRunActive",
				appContext);
		// Idle only when all three flags are false, e.g. an active rule alone keeps the service
		// running.
		if (isDemoCacheFull || isRuleActive || isRunActive) {
			return false;
		} else
			return true;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		appContext = getApplicationContext();
		instance = this;
	}

	/**
	 * Stops the managers only when the service is idle; otherwise they keep the state they had.
	 */
	@Override
	public void onDestroy() {
		stopServiceIfIdle();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		appContext = getApplicationContext();
		instance = this;

		// Voting, push and count managers are created once per instance, so later start commands
		// leave them as they are.
		if (this.votingManager == null) {
			this.votingManager = new VotingManager(appContext);
			this.votingManager.setDebugMode(false);
			this.votingManager.start();
		}

		if (pushManager == null) {

			pushManager = GcmRegistrar
					.getInstance(appContext);
			pushManager.setDebugMode(false);
			pushManager.register();
			pushManager.uploadAppMetaData();
			pushManager.uploadUserMetaData();
			pushManager.syncWhenDeviceReady();
		}

		if (countHandler == null) {

			countHandler = new CountHandler(appContext);
			// Called for its side effect of loading or requesting the device ID before the count
			// handler may start.
			getDeviceId(appContext);
			if (!limitedTracking) {
				countHandler.setDebugMode(false);
				countHandler.start();
			}

		}

		boolean isEngineDebugOn = PrefsStore.getBoolean("debugallowedstate",
				appContext);

		// Unlike the three managers above, the rule and analytics managers are built anew on every
		// start command.
		ruleManager = new CampaignController(appContext);
		boolean isRuleEngineOn = PrefsStore.getBoolean("ruleallowedstate",
				appContext);
		if (isRuleEngineOn) {
			ruleManager.setDebugMode(isEngineDebugOn);
			ruleManager.start();
		} else {
			ruleManager.setDebugMode(isEngineDebugOn);
			ruleManager.stop();
		}

		analyticsManager = new AppUsageTracker(appContext);
		boolean isAnalyticsOn = PrefsStore.getBoolean("analyticsallowedstate",
				appContext);
		if (isAnalyticsOn) {
			analyticsManager
					.setDebugMode(isEngineDebugOn);
			analyticsManager.startTracking();
		} else {
			analyticsManager
					.setDebugMode(isEngineDebugOn);
			analyticsManager.pauseTracking();

		}
		HttpClient.setDebugMode(isEngineDebugOn);
		ContextUtils.setDebugMode(isEngineDebugOn);

		AnalyticsDatabase.setDebugMode(isEngineDebugOn);

		// Re-applies the debug flag to every manager, the push manager included.
		setDebugMode(isEngineDebugOn);

		isApiServiceStopped = false;

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
}
