package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Timer;

import velverix.activitysdk.Api;
import velverix.context.utility.PrefsStore;
import velverix.ruleengine.campaign.CampaignPullTask;

/**
 * This class registers with GCM by accessing/updating local cache and syncs campaigns.
 * Also takes care of user and app meta data upload if not uploaded yet.
 * This class is a singleton class. 
 */
public class GcmRegistrar
{
    /**
     * Single shared instance. Each getInstance call replaces its context, so later work uses the
     * most recent caller's context.
     */
    private static GcmRegistrar instance = null;

    Context context = null;

    /**
     * GcmRegisterTask writes the current id here and GcmIdUpdateTask persists it after the server
     * accepts it.
     */
    String registrationId = "";

    public static String senderId = "YOUR_GCM_SENDER_ID";
    /**
     * Static and set once the Play Services error broadcast has gone out. The shown code never
     * clears it, so the broadcast goes at most once per process.
     */
    static public boolean errorShown = false;
    static public boolean debugMode = false;
    /**
     * When true, register starts the task at once instead of waiting 3000 ms.
     */
    public static boolean retryMode = false;

    /**
     * Returns the singleton instance of the object and sets the context it works with.
     * 
     * @param context context to be used for carrying out registration
     * @return singleton instance of GcmRegistrar
     */
    public static GcmRegistrar getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new GcmRegistrar();
        }
        instance.context = context;
        return instance;
    }

    private GcmRegistrar()
    {
    }

    /**
     * Utility method to get application version.
     * 
     * @param context context to be used for getting application version
     * @return application version as integer
     */
    static int getAppVersion(Context context)
    {
        // Stays 0 if the package lookup fails.
        int appVersion = 0;
        try
        {
            PackageInfo packageInfo = context.getPackageManager() .getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionCode;

        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return appVersion;
    }

    public void onRefresh()
    {
    }

    /**
     * Checks if Google Play Services is available on device.
     * For a user resolvable error the error type is broadcast once.
     * 
     * @return true if play services are available else returns false
     */
    private boolean checkPlayServices()
    {
        boolean returnResult = false;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);

        if (resultCode == ConnectionResult.SUCCESS)
        {
            returnResult = true;
        }
        else if (apiAvailability.isUserResolvableError(resultCode))
        {
            boolean errorOccurred = false;

            String exceptionType="";
            // Only these four resolvable codes produce a broadcast. Any other resolvable code just
            // makes the check return false.
            if (resultCode == ConnectionResult.SERVICE_MISSING)
            {
                exceptionType = "InstallRequired";
                errorOccurred = true;
            }
            else if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
            {
                exceptionType = "UpdateRequired";
                errorOccurred = true;
            }
            else if (resultCode == ConnectionResult.SERVICE_DISABLED)
            {
                exceptionType = "EnableRequired";
                errorOccurred = true;
            }
            else if (resultCode == ConnectionResult.SERVICE_INVALID)
            {
                exceptionType = "ReInstallRequired";
                errorOccurred = true;
            }

            if (errorOccurred)
            {
                if (!(errorShown))
                {
                    errorShown = true;
                    Intent intent = new Intent();
                    // Lets the error broadcast reach receivers in stopped packages.
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intent.setAction("com.velverix.ErrorEvent");
                    intent.putExtra("EventType", "PlayService");
                    intent.putExtra("EventVal", exceptionType);
                    context.sendBroadcast(intent);
                }
            }
        }
        return returnResult;
    }

    /**
     * Initiates registration to GCM if play services are available and no valid registration id is stored.
     * In retry mode registration starts at once, otherwise after a delay of 3 seconds.
     */
    public void register()
    {
        boolean serviceEnabled = checkPlayServices();
        if (serviceEnabled)
        {
            // An id saved under a different app version counts as missing, so an app update forces
            // a new registration.
            registrationId = getStoredRegistrationId(context);

            if (registrationId.isEmpty() == true)
            {
                if (retryMode)
                {
                    new GcmRegisterTask(this).execute(new String[0]);
                }
                else
                {
                    Timer registrationDelayTimer = new Timer();
                    registrationDelayTimer.schedule(new RegistrationDelayTask(this), 3000);
                }
            }
        }
    }

    /**
     * Returns the persisted id, or empty if none is stored or it was saved under another app
     * version.
     */
    private String getStoredRegistrationId(Context context)
    {
        String storedRegistrationId = "";

        storedRegistrationId = PrefsStore.getString("lastGCMRegisterId", this.context);
        if (storedRegistrationId.isEmpty() == false)
        {
            int lastAppVersion = PrefsStore.getInt("lastGCMAppVersion", this.context);
            int currentAppVersion = getAppVersion(context);

            if (lastAppVersion != currentAppVersion)
            {
                storedRegistrationId = "";
            }
        }

        return storedRegistrationId;
    }

    public void setDebugMode(boolean value)
    {
        debugMode = value;
    }

    public void uploadAppMetaData()
    {
        // The upload repeats on each call until the server has once answered Success, which is
        // when AppMetaDataUploadTask sets this flag.
        boolean appMetaDataAlreadyUploaded = PrefsStore.getBoolean("appMetaDataUploaded", context);

        if (!(appMetaDataAlreadyUploaded))
        {
            new AppMetaDataUploadTask(this).execute(new Void[0]);
        }
    }

    public void uploadUserMetaData()
    {
        // Same rule as the app upload. DeviceMetaDataUploadTask sets this flag only on a Success
        // answer.
        boolean userMetaDataAlreadyUploaded = PrefsStore.getBoolean("userMetaDataUploaded", context);

        if (!(userMetaDataAlreadyUploaded))
        {
            new DeviceMetaDataUploadTask(this).execute(new Void[0]);
        }
    }

    /**
     * Requests a full campaign pull: empty rule id and action, with Forced set to "true".
     */
    final void syncRules()
    {
        try
        {
            Intent campaignIntent = new Intent();
            campaignIntent.putExtra("RuleId", "");
            campaignIntent.putExtra("RuleAction", "");
            campaignIntent.putExtra("Forced", "true");

            CampaignPullTask syncTask = new CampaignPullTask(campaignIntent, context);
            syncTask.execute(new Void[0]);
        }
        catch (Exception ex)
        {
            
        }
    }

    public void syncWhenDeviceReady()
    {
        // Rules sync only once a device id exists. Until then SyncRetryTask is scheduled 2000 ms
        // later.
        String deviceId = Api.getDeviceId(context);

        if ((deviceId != null) && (deviceId.length() > 0))
        {
            syncRules();
        }
        else
        {
            Timer firstRetryTimer = new Timer();
            firstRetryTimer.schedule(new SyncRetryTask(this),2000);
        }
    }
}
