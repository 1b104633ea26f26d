/*
 * Handles taps on and dismissals of push notifications sent to this receiver. The "For" extra
 * picks the branch: ClickHandle reports a click for the rule id through BulkResponseTask, then
 * opens a target chosen by "RedirectFor". DeleteHandle reports a deletion only. Depending on the
 * redirect type, a click views an external URL, sends a microsite broadcast, or launches the host
 * app's main activity. An empty or unknown "For" value does nothing.
 */
package velverix.ruleengine.pushmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import velverix.network.constants.CampaignEventType;
import velverix.ruleengine.campaign.BulkResponseTask;

/**
 * This class handles click and delete actions on push notifications.
 */
public class PushActionReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        handleAction(context, intent);
    }

    /**
     * A null or empty "For" extra is ignored, and so is any value other than ClickHandle or
     * DeleteHandle.
     */
    public void handleAction(Context context, Intent intent)
    {
        String forAction = intent.getStringExtra("For");
        if ((forAction!=null) && (!(forAction.isEmpty())))
        {
            String pushRuleId = intent.getStringExtra("RuleId");
            if (forAction.equalsIgnoreCase("ClickHandle"))
            {

                ArrayList<String> pushNotificationIdList = new ArrayList<String>();
                // BulkResponseTask takes a list, so the single rule id is wrapped in a one-element
                // list.
                pushNotificationIdList.add(pushRuleId);

                BulkResponseTask bulkResponseTask = new BulkResponseTask(context, pushNotificationIdList, CampaignEventType.CmpTypeClicked);
                bulkResponseTask.execute(new Void[0]);

                String redirectFor = intent.getStringExtra("RedirectFor");
                String extUrl = intent.getStringExtra("ExtUrl");

                // A missing or empty RedirectFor falls through to launching the app.
                if ((redirectFor != null) && (!(redirectFor.isEmpty())))
                {
                    if (redirectFor.equalsIgnoreCase("expand"))
                    {
                        // nothing to open for an expanded notification
                    }
                    else if (redirectFor.equalsIgnoreCase("exturl"))
                    {
                        try
                        {
                            Intent openActivityIntent;
                            if (extUrl.startsWith("http://") || extUrl.startsWith("https://"))
                            {
                                openActivityIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(extUrl));
                                // A BroadcastReceiver context has no activity task, so starting an
                                // activity from it needs FLAG_ACTIVITY_NEW_TASK.
                                openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            else
                            {
                                if (extUrl.startsWith("app://"))
                                {
                                    openActivityIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(extUrl));
                                    openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                else
                                {
                                    extUrl = "http://" + extUrl;
                                    openActivityIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(extUrl));
                                    openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                            }
                            // Any failure here, such as no activity handling the URI or a missing
                            // ExtUrl extra, is caught and only printed, so nothing opens.
                            context.startActivity(openActivityIntent);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else if (redirectFor.equalsIgnoreCase("microsite"))
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        broadcastIntent.setAction("com.velverix.CampaignEvent");
                        broadcastIntent.putExtra("Clicked","True");
                        // The regex \" matches a double quote, so every quote is removed; a value
                        // of "page" wrapped in quotes becomes page.
                        broadcastIntent.putExtra("Exturl",extUrl.replaceAll("\\\"",""));

                        boolean receiverRegistered = false;
                        try
                        {
                            // The broadcast is sent only if some receiver matches the action; an
                            // empty result or an exception falls back to launching the app.
                            List<ResolveInfo> queryBroadcastReceivers = context.getPackageManager().queryBroadcastReceivers(broadcastIntent, 0);
                            if (queryBroadcastReceivers != null && queryBroadcastReceivers.size() > 0)
                            {
                                receiverRegistered = true;
                            }
                            else
                            {
                                receiverRegistered = false;
                            }
                        }
                        catch (Exception e)
                        {
                            receiverRegistered = false;
                        }

                        if (receiverRegistered)
                        {
                            context.sendBroadcast(broadcastIntent);
                        }
                        else
                        {

                            // getLaunchIntentForPackage supplies the host app's main launcher
                            // activity, which is opened in a new task.
                            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        }

                    }
                    else
                    {
                        // A RedirectFor value that matches none of the known types also just
                        // launches the app.
                        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                }
                else
                {
                    Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
            else if (forAction.equalsIgnoreCase("DeleteHandle"))
            {
                ArrayList<String> pushNotificationIdList = new ArrayList<String>();
                pushNotificationIdList.add(pushRuleId);

                // Dismissal is reported with CmpTypeDeleted and nothing is opened.
                BulkResponseTask bulkResponseTask = new BulkResponseTask(context, pushNotificationIdList, CampaignEventType.CmpTypeDeleted);
                bulkResponseTask.execute(new Void[0]);

            }
        }
    }
}
