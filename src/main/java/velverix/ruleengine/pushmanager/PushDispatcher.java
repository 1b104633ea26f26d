/*
 * Routes the text of an incoming GCM message. Control strings beginning with known markers become
 * a CampaignPullTask. The intent for that task carries the rule id, an action name and Forced set
 * to "false". Any other message is parsed as JSON. When its pushtype is "direct", the "content"
 * object is shown at once through ContentDisplayer.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import velverix.context.utility.ContentDisplayer;
import velverix.ruleengine.campaign.CampaignPullTask;

/**
 * This class dispatches GCM push messages.
 */
public class PushDispatcher
{
    /**
     * A null or empty message is ignored.
     */
    public void dispatchPushMessage(String message, Context context)
    {

        if (message!=null && (!(message.isEmpty())))
        {
            String pushRuleId = "";
            String pushRuleAction = "";
            boolean isVelverixCampaignPush = true;

            // The campaign-update marker is matched whole, ignoring case, and leaves the rule id
            // and action empty. The prefix tests below are case-sensitive.
            if (message.equalsIgnoreCase("#CAMPAIGNUPDATE"))
            {
                pushRuleId = "";
                pushRuleAction = "";

            }
            else if (message.startsWith("#getallrules#update#"))
            {
                // The rule id is everything after the prefix; for example "#getallrules#update#42"
                // yields id "42" and action "updated".
                pushRuleId = message.substring("#getallrules#update#".length());
                pushRuleAction = "updated";
            }
            else if (message.startsWith("#getallrules#delete#"))
            {
                pushRuleId = message.substring("#getallrules#delete#".length());
                pushRuleAction = "deleted";
            }
            else if (message.startsWith("#ATRISK#"))
            {
                pushRuleId = message.substring("#ATRISK#".length());
                pushRuleAction = "atrisk";
            }
            else if (message.startsWith("#FUNNEL#"))
            {
                pushRuleId = message.substring("#FUNNEL#".length());
                pushRuleAction = "funnel";
            }
            else
            {
                // Text with no known marker is handled as a JSON payload below.
                isVelverixCampaignPush = false;
            }

            if (isVelverixCampaignPush)
            {

                Intent campaignIntent = new Intent();
                campaignIntent.putExtra("RuleId", pushRuleId);
                campaignIntent.putExtra("RuleAction", pushRuleAction);
                // Forced is "false" here, unlike the "true" used by GcmRegistrar.syncRules.
                campaignIntent.putExtra("Forced", "false");

                CampaignPullTask campaignPullTask = new CampaignPullTask(campaignIntent, context);
                campaignPullTask.execute(new Void[0]);
            }
            else
            {
                    try
                    {
                        // Non-JSON text, a missing pushtype or a missing content object throws,
                        // and the catch drops the message.
                        JSONObject messageJson = new JSONObject(message);
                        String pushtype = messageJson.getString("pushtype");
                        if (pushtype.equalsIgnoreCase("direct"))
                        {
                            JSONObject campaignJson = messageJson.getJSONObject("content");
                            // Only the content object is passed on, as a string, with an empty
                            // second argument.
                            new ContentDisplayer().display(context,"",campaignJson.toString());
                        }

                    } catch (Exception e)
                    {

                    }

            }
        }
    }
}
