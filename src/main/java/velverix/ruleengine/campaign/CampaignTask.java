/*
 * Runs the campaign rules for a trigger category on a background thread and shows the campaigns
 * that qualify. runTrigger loads a per-day display counter, a JSON object kept in the first
 * campaign-history record. It passes every at-risk and funnel campaign to processCampaign, then
 * filters all cached records by push throttling, host gating, the dimensions the trigger enables
 * and the rule's date range. processCampaign checks the rule against the current context,
 * downloads any images, updates the record's show counts, bumps the day counter, reports received
 * and viewed events through BulkResponseTask, and hands the content to the matching display
 * helper. The counter passes through every processCampaign call as its return value and is written
 * back to the history record at the end.
 */
package velverix.ruleengine.campaign;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.AppUsageTracker;
import velverix.network.constants.CampaignEventType;
import velverix.network.constants.EventCategory;
import velverix.context.store.AnalyticsDatabase;
import velverix.context.store.AnalyticsRecord;
import velverix.context.store.CacheTable;
import velverix.context.store.TargetingRule;
import velverix.context.utility.ContentDisplayer;
import velverix.context.utility.ContextUtils;
import velverix.context.utility.PrefsStore;

class CampaignTask extends AsyncTask {
    /**
     * Supplies the Android context and the gating checks (campaign enabled, can show, blocked,
     * current rule) that decide what is shown.
     */
    final CampaignController host;
    /**
     * Passed to runTrigger to choose which rule dimensions are checked.
     */
    private String triggerType = "";

    public CampaignTask(CampaignController controller, String triggerType) {
        super();
        this.host = controller;
        this.triggerType = triggerType;
    }

    /**
     * Returns the day counter, which may be a newly created object when the input was null, so
     * callers must keep the returned value. The counter comes back unchanged when the rule fails
     * its checks or the campaign is disabled after the image downloads.
     */
    private JSONObject processCampaign(TargetingRule rule, AnalyticsRecord record, ContextData contextData, JSONObject dayCounter) {
        int shownCount = record.getShownCount();
        // The rule gets the stored shown count and the day counter, so its decision can depend on
        // earlier displays.
        boolean canDisplay = rule.canDisplay(rule.getType(), this.host.context, shownCount, dayCounter);
        if (canDisplay && rule.matches(contextData)) {
            String ruleType = rule.getType();
            String content = record.getContent();
            Bitmap bitmap = null;
            Bitmap secondBitmap = null;
            // In-app content carries a "data" object whose mode picks the image key: "ni" for
            // Fullscreen, "ii" for Miniscreen.
            if (ruleType.equalsIgnoreCase("IN-APP")) {
                String mode = "";
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(content).getJSONObject("data");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // When "data" could not be parsed, jsonObject is null and this throws; the
                    // empty catch leaves mode "", so no image is loaded.
                    mode = jsonObject.getString("mode");
                } catch (Exception e) {
                }
                if (mode.equalsIgnoreCase("Fullscreen")) {
                    try {
                        String imagePath = "";
                        if (jsonObject != null) {
                            try {
                                imagePath = jsonObject.getString("ni");
                            } catch (Exception e) {
                            }
                        }
                        // Relative image paths are resolved against the server base URL
                        if (imagePath != null && imagePath.length() > 0 && !imagePath.startsWith("http")) {
                            try (InputStream stream = new URL("https://api.campaign-host.example" + imagePath).openStream()) {
                                bitmap = BitmapFactory.decodeStream(stream);
                            } catch (Exception e) {
                                e.printStackTrace();
                                bitmap = null;
                            }
                        } else {
                            bitmap = null;
                        }
                    } catch (Exception e) {
                    }
                    // The enabled check comes after the download, which may take time; returning
                    // here skips the counting, reporting and display.
                    if (!this.host.isCampaignEnabled()) {
                        return dayCounter;
                    }
                } else if (mode.equalsIgnoreCase("Miniscreen")) {
                    try {
                        String imagePath = "";
                        if (jsonObject != null) {
                            try {
                                imagePath = jsonObject.getString("ii");
                            } catch (Exception e) {
                            }
                        }
                        if (imagePath != null && imagePath.length() > 0 && !imagePath.startsWith("http")) {
                            try (InputStream stream = new URL("https://api.campaign-host.example" + imagePath).openStream()) {
                                bitmap = BitmapFactory.decodeStream(stream);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                if (!this.host.isCampaignEnabled()) {
                    return dayCounter;
                }
            } else if (ruleType.equalsIgnoreCase("RATING")) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(content).getJSONObject("data");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String imagePath = "";
                    if (jsonObject != null) {
                        try {
                            imagePath = jsonObject.getString("di");
                        } catch (Exception e) {
                        }
                    }
                    if (imagePath != null && imagePath.length() > 0 && !imagePath.startsWith("http")) {
                        try (InputStream stream = new URL("https://api.campaign-host.example" + imagePath).openStream()) {
                            bitmap = BitmapFactory.decodeStream(stream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                }
                secondBitmap = null;
                try {
                    String imagePath = "";
                    if (jsonObject != null) {
                        try {
                            imagePath = jsonObject.getString("ai");
                        } catch (Exception e) {
                        }
                    }
                    if (imagePath != null && imagePath.length() > 0 && !imagePath.startsWith("http")) {
                        try (InputStream stream = new URL("https://api.campaign-host.example" + imagePath).openStream()) {
                            secondBitmap = BitmapFactory.decodeStream(stream);
                        } catch (Exception e) {
                            e.printStackTrace();
                            secondBitmap = null;
                        }
                    } else {
                        secondBitmap = null;
                    }
                } catch (Exception e) {
                }
                if (!this.host.isCampaignEnabled()) {
                    return dayCounter;
                }
            }
            // Non-push displays add a session tick; push displays add a pending or idle tick,
            // depending on whether campaigns are enabled, and record the template id only when
            // enabled.
            if (!rule.getType().equalsIgnoreCase("PUSH")) {
                AppUsageTracker.sessionTicks++;
            } else {
                if (this.host.isCampaignEnabled()) {
                    AppUsageTracker.pendingTicks++;
                } else {
                    AppUsageTracker.idleTicks++;
                }
                if (this.host.isCampaignEnabled()) {
                    AppUsageTracker.currentSessionTag = rule.getTemplateId();
                }
            }
            boolean firstReceived = false;
            AnalyticsDatabase db = AnalyticsDatabase.getInstance(this.host.context);
            // A lastShown of zero or less means the record was never shown, so this display also
            // counts as the first receipt and is reported below.
            if (record.getLastShown() <= 0L) {
                firstReceived = true;
                record.setDisplayTime(1L);
            }
            record.setLastShown(System.currentTimeMillis());
            // The record is saved with the new count and time before anything is displayed.
            record.setShownCount(shownCount + 1);
            if (rule.getType().equalsIgnoreCase("PUSH") && record.getFirstShown() == 0L) {
                record.setFirstShown(1L);
            }
            db.updateRecord(record);
            // Per-day display counter, keyed by the start of the current day
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Local midnight, whose epoch millis, as a string, key today's counter.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date time = calendar.getTime();
            // Example: a counter holding 2 under today's midnight key becomes 3; with no entry for
            // today, getInt throws, dayCount stays 0 and 1 is written.
            int dayCount = 0;
            if (dayCounter == null) {
                dayCounter = new JSONObject();
            }
            try {
                dayCount = dayCounter.getInt("" + time.getTime());
            } catch (Exception e) {
            }
            try {
                dayCounter.put("" + time.getTime(), dayCount + 1);
            } catch (Exception e) {
            }
            // From here, content is only the campaign's "data" object; if parsing fails, the full
            // content is kept and the id is "".
            String campaignId;
            try {
                JSONObject campaignJson = new JSONObject(content);
                content = campaignJson.getJSONObject("data").toString();
                campaignId = campaignJson.getString("_id");
            } catch (Exception e) {
                e.printStackTrace();
                campaignId = "";
            }
            ArrayList<String> campaignIds;
            // A received event is sent only on the first display; a viewed event is sent on every
            // display, each through its own asynchronous task.
            if (firstReceived) {
                campaignIds = new ArrayList<String>();
                campaignIds.add(campaignId);
                new BulkResponseTask(this.host.context, campaignIds, CampaignEventType.CmpTypeReceived).execute(new Void[0]);
            }
            campaignIds = new ArrayList<String>();
            campaignIds.add(campaignId);
            new BulkResponseTask(this.host.context, campaignIds, CampaignEventType.CmpTypeViewed).execute(new Void[0]);
            if (ruleType.equalsIgnoreCase("PUSH")) {
                // Stores the time that runTrigger's 15-minute push throttle reads.
                PrefsStore.saveLong("pushLastRunTime", System.currentTimeMillis(), this.host.context);
                new ContentDisplayer().display(this.host.context, campaignId, content);
            } else if (ruleType.equalsIgnoreCase("IN-APP")) {
                String displayMode = "";
                try {
                    // The mode is read again, now from the extracted data object, to choose the
                    // display helper.
                    displayMode = new JSONObject(content).getString("mode");
                } catch (Exception e) {
                }
                if (displayMode.equalsIgnoreCase("Fullscreen")) {
                    ContextUtils.showFullscreen(this.host.context, campaignId, content, bitmap, bitmap);
                } else if (displayMode.equalsIgnoreCase("Miniscreen")) {
                    ContextUtils.showMiniscreen(this.host.context, campaignId, content, bitmap, secondBitmap);
                }
            } else if (ruleType.equalsIgnoreCase("RATING")) {
                ContextUtils.showRating(this.host.context, campaignId, content, bitmap, secondBitmap);
            } else if (ruleType.equalsIgnoreCase("SURVEY")) {
                ContextUtils.showSurvey(this.host.context, campaignId, content);
            }
        }
        return dayCounter;
    }

    /**
     * Always returns null; the work happens in runTrigger.
     */
    protected Void runInBackground(Void... params) {
        runTrigger(this.triggerType);
        return null;
    }

    /**
     * The trigger decides which dimensions may count toward a match. Only EVENTS enables the
     * "what" check, and any other trigger leaves all four off, so no record from the main loop can
     * match; the at-risk and funnel passes still run.
     */
    public void runTrigger(String trigger) {
        ContextData currentContext = new ContextSdk(this.host.context).getCurrentContext();
        boolean checkTime;
        boolean checkWhere;
        boolean checkWho;
        boolean checkWhat;
        if (trigger == EventCategory.LOCATION.toString()) {
            checkTime = true;
            checkWhere = true;
            checkWho = true;
            checkWhat = false;
        } else if (trigger == EventCategory.TIME.toString()) {
            checkTime = true;
            checkWhere = true;
            checkWho = true;
            checkWhat = false;
        } else if (trigger == EventCategory.INTEREST.toString()) {
            checkTime = true;
            checkWhere = true;
            checkWho = true;
            checkWhat = false;
        } else if (trigger == EventCategory.EVENTS.toString()) {
            checkTime = true;
            checkWhere = true;
            checkWho = true;
            checkWhat = true;
        } else if (trigger == EventCategory.VARIABLES.toString()) {
            checkTime = true;
            checkWhere = true;
            checkWho = true;
            checkWhat = false;
        } else {
            checkTime = false;
            checkWhere = false;
            checkWho = false;
            checkWhat = false;
        }
        // The first history record holds the day counter as JSON; an empty one is inserted when
        // none exists, so the update at the end has a record to write to.
        AnalyticsDatabase db = AnalyticsDatabase.getInstance(this.host.context);
        List<AnalyticsRecord> historyRecords = db.getRecords(CacheTable.ECampaignHistoryTbl, 0L, "");
        JSONObject dayCounter = null;
        if (historyRecords != null && historyRecords.size() > 0) {
            AnalyticsRecord analyticsRecord = historyRecords.get(0);
            String content = analyticsRecord.getContent();
            if (content != null && content.length() > 0) {
                try {
                    dayCounter = new JSONObject(content);
                } catch (Exception e) {
                }
            }
        } else {
            AnalyticsRecord historyRecord = new AnalyticsRecord();
            historyRecord.setTableName(CacheTable.ECampaignHistoryTbl.toString());
            historyRecord.setContent("");
            db.insertRecord(historyRecord);
        }
        // The push table's size is used only to decide whether a current-rule push may be held as
        // the preferred one.
        List<AnalyticsRecord> pushRecords = db.getRecords(CacheTable.EAppPushCmpTbl, 0L, "");
        List<AnalyticsRecord> atRiskRecords = db.getRecords(CacheTable.EAppAtRiskCmpTbl, 0L, "");
        List<AnalyticsRecord> funnelRecords = db.getRecords(CacheTable.EAppFunnelCmpTbl, 0L, "");
        List<AnalyticsRecord> allRecords = db.getAllRecords();
        // At-risk and funnel campaigns skip the trigger and throttle filters; processCampaign's
        // own display and context checks still apply.
        if (atRiskRecords != null && atRiskRecords.size() > 0) {
            for (AnalyticsRecord atRiskRecord : atRiskRecords) {
                String content = atRiskRecord.getContent();
                dayCounter = processCampaign(new TargetingRule(content), atRiskRecord, currentContext, dayCounter);
            }
        }
        if (funnelRecords != null && funnelRecords.size() > 0) {
            for (AnalyticsRecord funnelRecord : funnelRecords) {
                String content = funnelRecord.getContent();
                dayCounter = processCampaign(new TargetingRule(content), funnelRecord, currentContext, dayCounter);
            }
        }
        boolean preferredFound = false;
        AnalyticsRecord pendingPush = null;
        // Every cached record is considered here, including ones already handled by the at-risk
        // and funnel passes.
        for (AnalyticsRecord candidate : allRecords) {
            String candidateContent = candidate.getContent();
            TargetingRule targetingRule = new TargetingRule(candidateContent);
            if (targetingRule.getType().equalsIgnoreCase("PUSH")) {
                // Push campaigns run at most once every 15 minutes
                boolean pushDue = false;
                // Example: a last run 10 minutes ago gives 600000 ms, below 900000, so the push is
                // skipped; a stored value of 0 or less makes it due at once.
                long lastPushRun = PrefsStore.getLong("pushLastRunTime", this.host.context);
                long currentTimeMillis = System.currentTimeMillis();
                if (lastPushRun <= 0L) {
                    pushDue = true;
                } else if (currentTimeMillis - lastPushRun >= 900000L) {
                    pushDue = true;
                } else if (currentTimeMillis - lastPushRun < 900000L) {
                    pushDue = false;
                }
                if (!pushDue) {
                    continue;
                }
            } else {
                // A non-push record goes on only when campaigns are enabled and canShowCampaign()
                // returns false.
                boolean isCampaignEnabled = this.host.isCampaignEnabled();
                boolean canShowCampaign = this.host.canShowCampaign();
                if (!isCampaignEnabled || canShowCampaign) {
                    continue;
                }
            }
            // The label and last display time are set on the rule before its dimension checks.
            targetingRule.setLabel(candidate.getTableName());
            targetingRule.setLastShownAt(candidate.getDisplayTime());
            // A dimension counts only when the trigger enables it; a match needs at least one
            // enabled dimension present and the rule inside its date range.
            boolean hasWho = checkWho ? targetingRule.hasWho() : false;
            boolean hasWhat = checkWhat ? targetingRule.hasWhat() : false;
            boolean hasWhere = checkWhere ? targetingRule.hasWhere() : false;
            boolean hasTimeRestriction = checkTime ? targetingRule.hasTimeRestriction() : false;
            boolean matched = false;
            if ((hasTimeRestriction || hasWhere || hasWho || hasWhat) && !targetingRule.isOutsideDateRange()) {
                matched = true;
            }
            if (matched) {
                // A matching push campaign may be held back as the pending one, shown after the loop
                if (targetingRule.getType().equalsIgnoreCase("PUSH") && this.host.isCampaignEnabled() && !this.host.isBlocked()) {
                    // The first matching push that is the current rule by template id, when the
                    // push table has more than one record, becomes the held one and is marked
                    // preferred.
                    if (this.host.isCurrentRule(targetingRule.getTemplateId()) && pushRecords.size() > 1 && pendingPush == null) {
                        preferredFound = true;
                        pendingPush = candidate;
                        continue;
                    }
                    // Without a preferred push, the first matching push is held instead.
                    if (!preferredFound && pendingPush == null) {
                        pendingPush = candidate;
                        continue;
                    }
                    // A later push that is the current rule by rule id marks a preferred push as
                    // found but is not shown itself.
                    if (this.host.isCurrentRule(targetingRule.getRuleId()) && pendingPush != null) {
                        preferredFound = true;
                        continue;
                    }
                    // While a non-preferred push is held, later matching pushes are skipped.
                    if (pendingPush != null && !preferredFound) {
                        continue;
                    }
                }
                dayCounter = processCampaign(targetingRule, candidate, currentContext, dayCounter);
                // A push shown here clears the held one, so that record is not shown after the
                // loop.
                if (targetingRule.getType().equalsIgnoreCase("PUSH")) {
                    pendingPush = null;
                }
            }
        }
        // The held push is shown with a fresh rule built from its content, so no label or last
        // display time is set on it.
        if (pendingPush != null) {
            String content = pendingPush.getContent();
            dayCounter = processCampaign(new TargetingRule(content), pendingPush, currentContext, dayCounter);
        }
        // History is read again and the counter written back; if the counter is still null, the
        // record is updated with its old content.
        List<AnalyticsRecord> updatedHistory = db.getRecords(CacheTable.ECampaignHistoryTbl, 0L, "");
        if (updatedHistory != null && updatedHistory.size() > 0) {
            AnalyticsRecord historyRecord = updatedHistory.get(0);
            if (!(historyRecord == null || dayCounter == null)) {
                historyRecord.setContent(dayCounter.toString());
            }
            db.updateRecord(historyRecord);
        }
    }

    /**
     * The AsyncTask entry point, running the trigger given to the constructor.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return runInBackground();
    }
}
