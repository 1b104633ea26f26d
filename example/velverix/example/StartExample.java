package velverix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkConfig;
import velverix.ruleengine.pushmanager.GcmRegistrar;
import velverix.standin.BackendStandIn;

/**
 * Starts the SDK in a host app as Android would, against the back-end stand-in, and prints what
 * came of it. Robolectric is the host: it creates ContextApplication from the host manifest.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		BackendStandIn backend = BackendStandIn.start();
		backend.putCampaign(new JSONObject("{\"_id\":\"welcome\",\"tid\":\"t-welcome\",\"t\":\"IN-APP\","
				+ "\"data\":{\"mode\":\"Fullscreen\",\"title\":\"Welcome\",\"text\":\"Thanks for installing\"}}"));
		Application context = RuntimeEnvironment.getApplication();
		GcmRegistrar.retryMode = true;
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e0c2a9b7f4e31");

		// What the app does: start the SDK. Then what Android does for its startService.
		Api.startContext(context, new SdkConfig());
		Robolectric.buildService(Api.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);

		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && (backend.received(BackendStandIn.GCM_UPDATE).isEmpty()
				|| backend.received(BackendStandIn.PULL).isEmpty() || backend.received(BackendStandIn.CONTEXT_SYNC).isEmpty())) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		ContextSdk sdk = new ContextSdk(context);
		System.out.println("SDK version:   " + ContextSdk.getSdkVersion());
		System.out.println("app id:        " + sdk.getAppId());
		System.out.println("device id:     " + sdk.getDeviceId());
		System.out.println("android id:    " + sdk.getAndroidId());
		System.out.println("referrer:      " + ContextSdk.getReferrer(context) + ", installer: " + ContextSdk.getInstaller(context));
		for (String path : new String[] { BackendStandIn.APP_META_DATA, BackendStandIn.DEVICE_META_DATA,
				BackendStandIn.GCM_UPDATE, BackendStandIn.PULL, BackendStandIn.CONTEXT_SYNC }) {
			System.out.println("back end got " + path + ": " + backend.received(path));
		}
		System.out.println("pulled in-app campaigns:" + sdk.getInAppCmps());
		backend.stop();
	}
}
