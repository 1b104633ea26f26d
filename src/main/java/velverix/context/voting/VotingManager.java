package velverix.context.voting;

import android.content.Context;
import android.util.Log;

import velverix.activitysdk.Api;

/**
 * Hands a changed context category on to the rule manager while started. The category string
 * is passed on as it is: CampaignTask compares it by reference.
 */
public class VotingManager {

	private static final String TAG = "VotingManager";

	Context context = null;
	private boolean started = false;
	private boolean debug = false;

	public VotingManager(Context context) {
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

	public void startVoting(String category) {
		handOn(category);
	}

	public void onAlreadyVoted(String category) {
		handOn(category);
	}

	private void handOn(String category) {
		if (started) {
			if (debug) {
				Log.d(TAG, "context change: " + category);
			}
			Api.getInstance().handleEvent("rulemgr_context_change_event", "votingmgr_voting_type", category);
		}
	}
}
