package velverix.ruleengine.campaign;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import velverix.context.utility.CampaignScreenActivity;

/**
 * The rule manager: runs the campaign evaluation for each context change while campaigns are
 * enabled.
 */
public class CampaignController {

	private static final String TAG = "CampaignController";
	/** The rule id that the latest pull named. */
	private static String currentRuleId = "";

	Context context = null;
	private boolean started = false;
	private boolean debug = false;

	public CampaignController(Context context) {
		this.context = context;
	}

	public void setDebugMode(boolean state) {
		debug = state;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isCampaignEnabled() {
		return started;
	}

	public void fetchRules(String trigger) {
		if (debug) {
			Log.d(TAG, "evaluate campaigns for " + trigger);
		}
		new CampaignTask(this, trigger).execute(new Void[0]);
	}

	/**
	 * True while one of the SDK's campaign screens is up. CampaignTask then holds every other
	 * non-push campaign back.
	 */
	public boolean canShowCampaign() {
		return CampaignScreenActivity.isShowing();
	}

	/**
	 * True when the user has blocked this app's notifications.
	 */
	public boolean isBlocked() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			return !manager.areNotificationsEnabled();
		}
		return false;
	}

	public boolean isCurrentRule(String ruleId) {
		return ruleId != null && ruleId.length() > 0 && ruleId.equals(currentRuleId);
	}

	static void setCurrentRule(String ruleId) {
		currentRuleId = ruleId == null ? "" : ruleId;
	}
}
