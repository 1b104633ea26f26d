/*
 * doInBackground runs pullCampaigns on a background thread, which first records the rule id for
 * CampaignController.isCurrentRule. A "deleted" action removes matching records locally with no
 * request. Any other action sends one GET and, on a 200 reply, routes each rule to a table through
 * tableFor and updates or inserts it through store. A pull of all campaigns then deletes the
 * stored campaigns in CAMPAIGN_TABLES that it did not return. Feedback is scheduled at the end
 * whatever happened.
 */
package velverix.ruleengine.campaign;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.FeedbackReceiver;
import velverix.context.store.AnalyticsDatabase;
import velverix.context.store.AnalyticsRecord;
import velverix.context.store.CacheTable;
import velverix.context.utility.ContextUtils;
import velverix.core.network.HttpClient;

/**
 * Pulls campaigns from the back end into their tables. The "RuleAction" extra says what the
 * pull is for: "" for all campaigns, "updated" for one, "deleted" to drop one, "atrisk" and
 * "funnel" for one of those kinds. A stored campaign keeps its counters when it is pulled again.
 */
public class CampaignPullTask extends AsyncTask {

	/** The tables that a pull of all campaigns replaces. */
	private static final CacheTable[] CAMPAIGN_TABLES = { CacheTable.EAppPushCmpTbl, CacheTable.EAppInAppCmpTbl,
			CacheTable.EAppRatingCmpTbl, CacheTable.EAppSurveyCmpTbl, CacheTable.EAppFeedbackCmpTbl };

	final Intent intent;
	final Context context;

	public CampaignPullTask(Intent intent, Context context) {
		this.intent = intent;
		this.context = context;
	}

	protected Void pullCampaigns(Void... voids) {
		String ruleId = intent.getStringExtra("RuleId");
		String ruleAction = intent.getStringExtra("RuleAction");
		String forced = intent.getStringExtra("Forced");
		ruleId = ruleId == null ? "" : ruleId;
		ruleAction = ruleAction == null ? "" : ruleAction;
		// This is set before any request, so isCurrentRule names this pull even if the request
		// fails. A missing id becomes "", which isCurrentRule never matches.
		CampaignController.setCurrentRule(ruleId);
		AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
		try {
			if (ruleAction.equalsIgnoreCase("deleted")) {
				// This walks every record in the database, not only the campaign tables. Records
				// whose content has no readable _id give null and are kept.
				for (AnalyticsRecord record : db.getAllRecords()) {
					if (ruleId.equals(campaignId(record.getContent()))) {
						db.deleteRecord(record);
					}
				}
			} else {
				ContextSdk sdk = new ContextSdk(context);
				// A missing "Forced" extra stays null here, and encodeArgs turns it into an empty
				// value.
				String url = "https://api.campaign-host.example/i/templates/getRules?app_id=" + ContextUtils.encodeArgs(sdk.getAppId())
						+ "&api_key=" + ContextUtils.encodeArgs(sdk.getApiKey())
						+ "&did=" + ContextUtils.encodeArgs(Api.getDeviceId(context))
						+ "&rule_id=" + ContextUtils.encodeArgs(ruleId)
						+ "&action=" + ContextUtils.encodeArgs(ruleAction)
						+ "&forced=" + ContextUtils.encodeArgs(forced);
				HttpClient httpClient = new HttpClient(context);
				String response = httpClient.request(url, false);
				// Any other code, including -1 when the request fails, leaves the tables as they
				// were. An exception part way through the loop keeps the rules stored so far and
				// skips the pruning.
				if (httpClient.getResponseCode() == 200) {
					JSONArray rules = new JSONObject(response).getJSONArray("rules");
					Set<String> pulled = new HashSet<String>();
					for (int i = 0; i < rules.length(); i++) {
						JSONObject rule = rules.getJSONObject(i);
						CacheTable table = tableFor(ruleAction, rule.optString("t"));
						if (table != null) {
							store(db, table, rule);
							// Only rules that reach a table count as pulled. On a full pull, a
							// rule of unknown type is not stored, and any older copy with its id
							// is pruned.
							pulled.add(rule.optString("_id"));
						}
					}
					// Only a pull of all campaigns prunes. The at-risk and funnel tables are not
					// in CAMPAIGN_TABLES, so they are never pruned here.
					if (ruleAction.length() == 0) {
						for (CacheTable table : CAMPAIGN_TABLES) {
							for (AnalyticsRecord record : db.getRecords(table, 0L, "")) {
								// campaignId gives null for unreadable content, and pulled never
								// holds null, so such records in these tables are deleted.
								if (!pulled.contains(campaignId(record.getContent()))) {
									db.deleteRecord(record);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The catch swallows every failure, so this runs after both branches, on success or error.
		FeedbackReceiver.scheduleFeedback(context);
		return null;
	}

	/**
	 * The action wins over the type. With "atrisk", every rule goes to the at-risk table whatever
	 * its "t". Otherwise the type is compared without case: action "updated" with t "in-app" gives
	 * EAppInAppCmpTbl, and a missing "t" reads as "" and gives null.
	 */
	private static CacheTable tableFor(String ruleAction, String type) {
		if (ruleAction.equalsIgnoreCase("atrisk")) {
			return CacheTable.EAppAtRiskCmpTbl;
		} else if (ruleAction.equalsIgnoreCase("funnel")) {
			return CacheTable.EAppFunnelCmpTbl;
		} else if (type.equalsIgnoreCase("PUSH")) {
			return CacheTable.EAppPushCmpTbl;
		} else if (type.equalsIgnoreCase("IN-APP")) {
			return CacheTable.EAppInAppCmpTbl;
		} else if (type.equalsIgnoreCase("RATING")) {
			return CacheTable.EAppRatingCmpTbl;
		} else if (type.equalsIgnoreCase("SURVEY")) {
			return CacheTable.EAppSurveyCmpTbl;
		} else if (type.equalsIgnoreCase("FEEDBACK")) {
			return CacheTable.EAppFeedbackCmpTbl;
		}
		return null;
	}

	/**
	 * Replaces the content of the stored campaign with the same id, or stores it anew.
	 */
	private static void store(AnalyticsDatabase db, CacheTable table, JSONObject rule) {
		String id = rule.optString("_id");
		// The first record whose content has the same _id wins, so only that one of any duplicates
		// is updated. A rule without _id reads as "".
		List<AnalyticsRecord> records = db.getRecords(table, 0L, "");
		for (AnalyticsRecord record : records) {
			if (id.equals(campaignId(record.getContent()))) {
				record.setContent(rule.toString());
				db.updateRecord(record);
				return;
			}
		}
		AnalyticsRecord record = new AnalyticsRecord();
		record.setTableName(table.toString());
		record.setContent(rule.toString());
		db.insertRecord(record);
	}

	private static String campaignId(String content) {
		try {
			// getString throws when the content is not JSON or has no _id, and the catch turns
			// that into null.
			return new JSONObject(content).getString("_id");
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return pullCampaigns();
	}
}
