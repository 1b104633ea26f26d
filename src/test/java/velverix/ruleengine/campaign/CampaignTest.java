/*
 * Checks the campaign flow: the backend serves campaigns, a start or a push message makes the SDK
 * pull them and store them by type in cache tables, and a trigger (a custom variable, a tagged
 * event, an alarm) shows eligible ones as notifications or CampaignScreenActivity screens and
 * reports each step as bulk responses. cmp builds a campaign that runs from an hour before the
 * test to an hour after and is aimed at plan "gold", so setting that variable is the usual
 * trigger. start waits until the last campaign is stored, and started, shownScreens, notifications
 * and reports read what came out. Pulls, triggers and reports run in the background, so the tests
 * poll with waitUntil or wait for a count of backend requests before asserting.
 */
package velverix.ruleengine.campaign;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import velverix.SdkTestCase;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkConfig;
import velverix.context.store.AnalyticsDatabase;
import velverix.context.store.AnalyticsRecord;
import velverix.context.store.CacheTable;
import velverix.context.utility.CampaignScreenActivity;
import velverix.network.constants.CampaignEventType;
import velverix.ruleengine.pushmanager.SdkGcmListenerService;
import velverix.standin.BackendStandIn;
import velverix.standin.ShadowAdvertisingIdClient;

public class CampaignTest extends SdkTestCase {

	static final long HOUR = 3600000L;
	/**
	 * Taken once per test; every start and end date is an offset from it.
	 */
	final long now = System.currentTimeMillis();

	/** A running campaign, for any time of any day, for users whose variable "plan" is "gold". */
	JSONObject cmp(String id, String type, String data) throws Exception {
		// The "t-" prefix on tid is what the feedback form later echoes as tid=t-<id>.
		return new JSONObject().put("_id", id).put("tid", "t-" + id).put("t", type).put("sd", now - HOUR).put("ed", now + HOUR)
				.put("allweek", true).put("allday", true).put("data", new JSONObject(data))
				.put("aud", aud("who", "_custom_plan", "'gold'"));
	}

	static JSONObject aud(String dimension, String operand, String value) throws Exception {
		// The value goes into the JSON unquoted, so strings must carry their own quotes ("'gold'")
		// while booleans do not ("true").
		return new JSONObject("{" + dimension + ":[{operand:'" + operand + "',operator:'eq',value:" + value + ",category:'Custom Vars'}]}");
	}

	List<AnalyticsRecord> rows(CacheTable table) {
		// The stored rows of one cache table. Tests match their content or read their shown counts
		// by position.
		return AnalyticsDatabase.getInstance(app).getRecords(table, 0L, "");
	}

	/**
	 * Starts the SDK and waits until its first pull stored the campaign `last`. The first context
	 * sync is refused, so that its own triggers stay out of the tests.
	 */
	ContextSdk start(CacheTable table, String last) throws Exception {
		backend.refuse(BackendStandIn.CONTEXT_SYNC, 1);
		startSdk(new SdkConfig());
		// Matching the id with its quotes keeps a short id from matching inside a longer one, so
		// "s1" does not match "s10".
		assertTrue(waitUntil(() -> rows(table).stream().anyMatch(r -> r.getContent().contains("\"" + last + "\""))));
		return new ContextSdk(app);
	}

	void gcm(String message) {
		Intent intent = new Intent().putExtra("message", message);
		// Delivers the intent with its "message" extra to the service's start command, the way a
		// push arrives.
		Robolectric.buildService(SdkGcmListenerService.class, intent).create().startCommand(0, 1);
	}

	List<Intent> started() {
		List<Intent> intents = new ArrayList<Intent>();
		// Inserting each popped intent at the front reverses the order in which they are popped,
		// and the loop empties the queue, so each call sees only new starts.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			intents.add(0, i);
		}
		return intents;
	}

	List<String> shownScreens() {
		List<String> shown = new ArrayList<String>();
		for (Intent i : started()) {
			// Each screen is named by the extras "velverix.campaignId" and "velverix.kind", e.g.
			// "mini:Miniscreen".
			shown.add(i.getStringExtra("velverix.campaignId") + ":" + i.getStringExtra("velverix.kind"));
		}
		return shown;
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The bulk responses received so far, one "campid:qid:value" each. */
	List<String> reports() throws Exception {
		List<String> all = new ArrayList<String>();
		for (Map<String, String> query : backend.received(BackendStandIn.BULK_RESPONSE)) {
			// Each request's "args" holds a "response" array, and every entry becomes one item. As
			// the tests show, qid 1 to 4 carry Received, Viewed, Clicked and Deleted, qid 1000
			// carries a rating, and a question id carries a survey answer.
			JSONArray response = new JSONObject(query.get("args")).getJSONArray("response");
			for (int i = 0; i < response.length(); i++) {
				JSONObject r = response.getJSONObject(i);
				all.add(r.getString("campid") + ":" + r.getString("qid") + ":" + r.getString("value"));
			}
		}
		return all;
	}

	List<String> awaitReports(int count) throws Exception {
		// Counts requests, not entries, and waits up to 10 s. idle then lets main-looper work
		// finish before anything is read.
		backend.await(BackendStandIn.BULK_RESPONSE, count, 10000);
		idle();
		return reports();
	}

	String today() {
		// Midnight of the local day in milliseconds, the key under which the history counts shows.
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.set(java.util.Calendar.HOUR_OF_DAY, 0);
		day.set(java.util.Calendar.MINUTE, 0);
		day.set(java.util.Calendar.SECOND, 0);
		day.set(java.util.Calendar.MILLISECOND, 0);
		return "" + day.getTimeInMillis();
	}

	@Test
	public void pullStoresEachTypeAndPushesActOnOneRule() throws Exception {
		String[] types = { "PUSH", "IN-APP", "RATING", "SURVEY", "FEEDBACK" };
		for (String type : types) {
			backend.putCampaign(cmp(type, type, "{title:'v1'}"));
		}
		// FEEDBACK was put last, so its row signals that the whole first pull is stored.
		ContextSdk sdk = start(CacheTable.EAppFeedbackCmpTbl, "FEEDBACK");
		String[] lists = { sdk.getPushCmps(), sdk.getInAppCmps(), sdk.getRatingCmps(), sdk.getSurveyCmps(), sdk.getFeedbackCmps() };
		for (int i = 0; i < types.length; i++) {
			// Splitting on "_id" gives two parts only when the list holds exactly one campaign.
			assertTrue(types[i], lists[i].contains("\"_id\":\"" + types[i] + "\"") && lists[i].split("\"_id\"").length == 2);
		}

		// Both campaigns change, but the push names only PUSH, so RATING must keep "v1": the pull
		// goes by rule id.
		backend.putCampaign(cmp("PUSH", "PUSH", "{title:'v2'}"));
		backend.putCampaign(cmp("RATING", "RATING", "{title:'v2'}"));
		gcm("#getallrules#update#PUSH");
		assertTrue(waitUntil(() -> sdk.getPushCmps().contains("v2")));
		assertTrue(sdk.getRatingCmps().contains("v1"));

		// A delete is handled on the device alone, so the pull count must stay the same.
		int pulls = backend.received(BackendStandIn.PULL).size();
		gcm("#getallrules#delete#IN-APP");
		assertTrue(waitUntil(() -> sdk.getInAppCmps().isEmpty()));
		assertEquals(pulls, backend.received(BackendStandIn.PULL).size());

		backend.putCampaign(cmp("risk", "PUSH", "{}"));
		// An at-risk push pulls the named campaign into the at-risk list and leaves the push list
		// without it.
		gcm("#ATRISK#risk");
		assertTrue(waitUntil(() -> sdk.getAtRiskCmps().contains("\"risk\"")));
		assertFalse(sdk.getPushCmps().contains("\"risk\""));
	}

	@Test
	public void variableShowsEachEligibleCampaignAndReportsIt() throws Exception {
		backend.putCampaign(cmp("p1", "PUSH", "{title:'Sale',text:'Today only'}"));
		backend.putCampaign(cmp("full", "IN-APP", "{mode:'Fullscreen',title:'Full'}"));
		backend.putCampaign(cmp("mini", "IN-APP", "{mode:'Miniscreen',title:'Mini'}"));
		backend.putCampaign(cmp("r1", "RATING", "{title:'Rate us'}"));
		backend.putCampaign(cmp("s1", "SURVEY", "{questions:[]}"));
		ContextSdk sdk = start(CacheTable.EAppSurveyCmpTbl, "s1");
		idle();
		// Nothing shows before the variable is set, because every audience needs plan "gold".
		assertTrue(started().isEmpty());

		ContextSdk.setCustomVariable("plan", "gold", app);
		// Five campaigns, each with Received and Viewed, make 10 reports.
		List<String> reports = awaitReports(10);
		for (String id : new String[] { "p1", "full", "mini", "r1", "s1" }) {
			assertTrue(id, reports.contains(id + ":1:CmpTypeReceived") && reports.contains(id + ":2:CmpTypeViewed"));
		}
		assertEquals(1, notifications().size());
		assertEquals("Sale", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		// The push became a notification, so only four screens start, in the order the campaigns
		// were stored.
		assertEquals("[full:Fullscreen, mini:Miniscreen, r1:Rating, s1:Survey]", shownScreens().toString());
		// The history holds one JSON object per line, keyed by the day's start; all 5 shows
		// happened today.
		assertEquals("\n{\"" + today() + "\":5}\n", sdk.getCmpsHistory());
	}

	@Test
	public void taggedEventShowsCampaignsWhoseEventsHappened() throws Exception {
		backend.putContext(ShadowAdvertisingIdClient.ADVERTISING_ID, new JSONObject("{events:'purchase'}"));
		// With no time of their own, only a tagged event (EVENTS) can match these.
		for (String[] c : new String[][] { { "bought", "purchase" }, { "refunded", "refund" } }) {
			backend.putCampaign(cmp(c[0], "IN-APP", "{mode:'Fullscreen'}").put("allweek", false).put("allday", false)
					.put("aud", aud("what", c[1], "true")));
		}
		startSdk(new SdkConfig());
		// Waits for both in-app rows and for the synced "purchase" event row, so that tagging
		// finds the event stored.
		assertTrue(waitUntil(() -> rows(CacheTable.EAppInAppCmpTbl).size() == 2 && rows(CacheTable.EEventsFrequentTbl).size() == 1));

		// Only "bought" names purchase; "refunded" waits for a refund that never comes.
		ContextSdk.tagEvent("purchase", null);
		assertEquals("[bought:1:CmpTypeReceived, bought:2:CmpTypeViewed]", awaitReports(2).toString());
		assertEquals("[bought:Fullscreen]", shownScreens().toString());
	}

	@Test
	public void datesShowLimitConditionsAndDayCounterHoldCampaignsBack() throws Exception {
		// capped allows fewer than 2 shows over the past day, once allows one show, and always has
		// no limit. ended and later fall outside their dates, and silver needs another plan.
		backend.putCampaign(cmp("capped", "IN-APP", "{mode:'Fullscreen'}")
				.put("fre", new JSONObject("{rangeStatus:'lt',rangeValue:'2',pastDays:'1'}")));
		backend.putCampaign(cmp("once", "IN-APP", "{mode:'Fullscreen'}").put("fre", new JSONObject("{show:'1'}")));
		backend.putCampaign(cmp("always", "IN-APP", "{mode:'Fullscreen'}"));
		backend.putCampaign(cmp("ended", "IN-APP", "{mode:'Fullscreen'}").put("sd", now - 2 * HOUR).put("ed", now - HOUR));
		backend.putCampaign(cmp("later", "IN-APP", "{mode:'Fullscreen'}").put("sd", now + HOUR).put("ed", now + 2 * HOUR));
		backend.putCampaign(cmp("silver", "IN-APP", "{mode:'Fullscreen'}").put("aud", aud("who", "_custom_plan", "'silver'")));
		backend.putCampaign(cmp("p1", "PUSH", "{title:'Sale'}"));
		ContextSdk sdk = start(CacheTable.EAppPushCmpTbl, "p1");

		ContextSdk.setCustomVariable("plan", "gold", app);
		// The first setting shows capped, once, always and the push p1: 4 campaigns times 2
		// reports gives 8.
		awaitReports(8);
		ContextSdk.setCustomVariable("plan", "gold", app);
		// The second setting adds one report and shows only "always" again, which makes 5 shows
		// for the day.
		List<String> reports = awaitReports(9);
		assertEquals(9, reports.size());
		assertEquals("[capped:Fullscreen, once:Fullscreen, always:Fullscreen, always:Fullscreen]", shownScreens().toString());
		assertEquals(1, notifications().size());
		assertEquals("\n{\"" + today() + "\":5}\n", sdk.getCmpsHistory());
		// Rows keep the order in which the campaigns were put, so index 2 is "always", shown
		// twice.
		assertEquals(2, rows(CacheTable.EAppInAppCmpTbl).get(2).getShownCount());

		// A full pull keeps the counters of the campaigns that stay and drops the others.
		backend.removeCampaign("capped");
		gcm("#CAMPAIGNUPDATE");
		assertTrue(waitUntil(() -> rows(CacheTable.EAppInAppCmpTbl).size() == 5));
		// With "capped" dropped, "always" moves to index 1 and keeps its count of 2.
		assertEquals(2, rows(CacheTable.EAppInAppCmpTbl).get(1).getShownCount());
	}

	@Test
	public void anOpenScreenHoldsOtherScreensBackUntilItCloses() throws Exception {
		backend.putCampaign(cmp("mini", "IN-APP", "{mode:'Miniscreen'}"));
		// p1 targets tier "vip", so only setting that variable shows it.
		backend.putCampaign(cmp("p1", "PUSH", "{}").put("aud", aud("who", "_custom_tier", "'vip'")));
		start(CacheTable.EAppPushCmpTbl, "p1");
		ContextSdk.setCustomVariable("plan", "gold", app);
		awaitReports(2);
		// Builds and opens the mini screen from its intent, so a campaign screen is now open.
		ActivityController<CampaignScreenActivity> screen = Robolectric.buildActivity(CampaignScreenActivity.class, started().get(0))
				.setup();

		ContextSdk.setCustomVariable("tier", "vip", app);
		assertEquals("[mini:1:CmpTypeReceived, mini:2:CmpTypeViewed, p1:1:CmpTypeReceived, p1:2:CmpTypeViewed]",
				awaitReports(4).toString());
		// The push was still shown and reported, but no screen started while the mini screen was
		// open.
		assertTrue(started().isEmpty());

		// Destroying the screen frees the way, so setting plan again starts a screen.
		screen.pause().stop().destroy();
		ContextSdk.setCustomVariable("plan", "gold", app);
		assertTrue(waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
	}

	@Test
	public void clickRatingAndSurveyAnswersReachTheBackEnd() throws Exception {
		backend.putCampaign(cmp("p1", "PUSH", "{title:'Sale',redirect:'exturl',url:'http://shop.example/sale'}"));
		backend.putCampaign(cmp("full", "IN-APP", "{mode:'Fullscreen',text:'New',button:'Go',url:'http://shop.example/new'}"));
		backend.putCampaign(cmp("r1", "RATING", "{title:'Rate us'}"));
		backend.putCampaign(cmp("s1", "SURVEY", "{questions:[{id:'q1',text:'Like it?',options:['Yes','No']},"
				+ "{id:'q2',text:'Why?',options:['A']}]}"));
		start(CacheTable.EAppSurveyCmpTbl, "s1");
		ContextSdk.setCustomVariable("plan", "gold", app);
		awaitReports(8);
		List<Intent> screens = started();

		// The notification's content intent reports Clicked (qid 3) and opens the url; its delete
		// intent reports Deleted (qid 4).
		notifications().get(0).contentIntent.send();
		idle();
		assertTrue(awaitReports(9).contains("p1:3:CmpTypeClicked"));
		assertEquals("http://shop.example/sale", shadowOf(app).getNextStartedActivity().getDataString());
		notifications().get(0).deleteIntent.send();
		idle();
		assertTrue(awaitReports(10).contains("p1:4:CmpTypeDeleted"));

		// In the fullscreen layout the button is the second view.
		List<View> views = views(screens.get(0));
		assertEquals("Go", ((Button) views.get(1)).getText());
		views.get(1).performClick();
		assertTrue(awaitReports(11).contains("full:3:CmpTypeClicked"));
		assertEquals("http://shop.example/new", shadowOf(app).getNextStartedActivity().getDataString());

		views = views(screens.get(1));
		((RatingBar) views.get(1)).setRating(4);
		views.get(2).performClick();
		assertTrue(awaitReports(12).contains("r1:1000:4"));

		// The backend records even a refused request, so it still counts as the 13th report. The
		// SDK keeps the call as a "cmp_report" row holding the full request URL.
		backend.refuse(BackendStandIn.BULK_RESPONSE, 1);
		views = views(screens.get(2));
		((RadioButton) ((RadioGroup) views.get(1)).getChildAt(1)).setChecked(true);
		views.get(4).performClick();
		assertTrue(awaitReports(13).contains("s1:q1:No"));
		assertEquals(13, reports().size());
		assertTrue(waitUntil(() -> rows(CacheTable.ECachedApiCallsTbl).size() == 1));
		assertEquals("cmp_report", rows(CacheTable.ECachedApiCallsTbl).get(0).getType());
		String cached = rows(CacheTable.ECachedApiCallsTbl).get(0).getContent();
		assertTrue(cached, cached.startsWith("https://api.campaign-host.example/i/templates/bulkResponse?args=") && cached.contains("q1"));
	}

	@Test
	public void aReportStartedWithoutArgumentsIsSent() throws Exception {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add("c1");
		// Run with no execute arguments, the task must still send the report, with Clicked as qid
		// 3.
		new BulkResponseTask(app, ids, CampaignEventType.CmpTypeClicked).execute();
		assertEquals("[c1:3:CmpTypeClicked]", awaitReports(1).toString());
	}

	static JSONObject usage(String operand, String operator, Object value) throws Exception {
		// An App Usage condition under "who", comparing a profile number with operator and value.
		return new JSONObject().put("who", new JSONArray().put(new JSONObject().put("operand", operand)
				.put("operator", operator).put("value", value).put("category", "App Usage")));
	}

	@Test
	public void numberConditionsAndMissingDaysHoldCampaignsBack() throws Exception {
		// Minutes since the epoch; "seen" is set 10 minutes back.
		int minutes = (int) (System.currentTimeMillis() / 60000);
		backend.putContext(ShadowAdvertisingIdClient.ADVERTISING_ID,
				new JSONObject().put("profile", new JSONObject().put("score", 4.5).put("seen", minutes - 10)));
		// Not all week and no days: no day matches.
		backend.putCampaign(cmp("nodays", "IN-APP", "{mode:'Fullscreen'}").put("allweek", false));
		// The score of 4.5 is not greater than 5, so "high" stays hidden.
		backend.putCampaign(cmp("high", "IN-APP", "{mode:'Fullscreen'}").put("aud", usage("score", "gt", 5)));
		// "seen" is only 10 minutes back, and this condition with 30 does not match.
		backend.putCampaign(cmp("long-ago", "IN-APP", "{mode:'Fullscreen'}").put("aud", usage("seen", "minutes", 30)));
		// 4.5 <= 4.5 holds, so "low" is the only campaign shown.
		backend.putCampaign(cmp("low", "IN-APP", "{mode:'Fullscreen'}").put("aud", usage("score", "lte", 4.5)));
		startSdk(new SdkConfig());
		assertTrue(waitUntil(() -> rows(CacheTable.EAppInAppCmpTbl).size() == 4 && rows(CacheTable.EUserProfileTbl).size() == 1));

		ContextSdk.setCustomVariable("plan", "gold", app);
		assertTrue(awaitReports(2).contains("low:2:CmpTypeViewed"));
		// The set drops repeats, so it checks which campaigns showed, not how often.
		assertEquals("[low:Fullscreen]", new TreeSet<String>(shownScreens()).toString());
	}

	/** The views of the campaign screen that the intent starts, top to bottom. */
	static List<View> views(Intent intent) {
		CampaignScreenActivity screen = Robolectric.buildActivity(CampaignScreenActivity.class, intent).setup().get();
		// The campaign's views sit two levels below the content frame: its first child's first
		// child.
		ViewGroup layout = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			views.add(layout.getChildAt(i));
		}
		return views;
	}

	String form(String cid) {
		// The form URL carries the host's keys, the tid, the device id, the campaign id and the
		// app version (code 3, name 1.2.0).
		return "https://forms.example/feedbackform?&app_id=host-app-id&api_key=host-api-key&app_key=host-app-key&tid=t-" + cid
				+ "&did=" + ShadowAdvertisingIdClient.ADVERTISING_ID + "&cid=" + cid + "&v_code=3&v_name=1.2.0";
	}

	@Test
	public void runningFeedbackOpensTheForm() throws Exception {
		backend.putCampaign(cmp("f1", "FEEDBACK", "{}"));
		start(CacheTable.EAppFeedbackCmpTbl, "f1");
		// A running feedback campaign opens its form right after the pull, with no trigger.
		assertTrue(waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(form("f1"), intent.getDataString());
	}

	@Test
	public void futureFeedbackSetsTheAlarmWhichOpensTheFormAndEndedOneCancelsIt() throws Exception {
		backend.putCampaign(cmp("p1", "PUSH", "{}"));
		start(CacheTable.EAppPushCmpTbl, "p1");
		// Starts a little after the pull that a push asks for.
		long startsAt = System.currentTimeMillis() + 3000;
		backend.putCampaign(cmp("f1", "FEEDBACK", "{}").put("sd", startsAt));
		gcm("#CAMPAIGNUPDATE");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertTrue(waitUntil(() -> alarms.peekNextScheduledAlarm() != null));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm is set for the campaign's start date exactly, and no form opens before it.
		assertEquals(startsAt, alarm.triggerAtTime);
		assertTrue(started().isEmpty());

		assertTrue(waitUntil(() -> System.currentTimeMillis() > startsAt));
		// Firing the alarm after the start time opens the same form.
		alarm.operation.send();
		assertTrue(waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
		assertEquals(form("f1"), shadowOf(app).getNextStartedActivity().getDataString());

		// The same campaign, now ended; the next full pull must cancel its alarm.
		backend.putCampaign(cmp("f1", "FEEDBACK", "{}").put("sd", now - 2 * HOUR).put("ed", now - HOUR));
		gcm("#CAMPAIGNUPDATE");
		assertTrue(waitUntil(() -> alarms.getScheduledAlarms().isEmpty()));
	}
}
