/*
 * Does two jobs: a static scheduler for feedback campaigns and a broadcast handler that logs app
 * install and removal events. scheduleFeedback reads cached campaign records from
 * AnalyticsDatabase. It opens a feedback form for a campaign whose sd–ed window holds the current
 * time; otherwise it sets an alarm for the next campaign's start, or cancels the alarm when
 * nothing is pending. onReceive turns package-added and package-removed broadcasts into
 * AnalyticsRecord rows with a timestamp in seconds.
 */
package velverix.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.context.counthandler.DataBackupReceiver;
import velverix.context.store.AnalyticsDatabase;
import velverix.context.store.AnalyticsRecord;
import velverix.context.store.CacheTable;
import velverix.context.utility.ContextUtils;
import velverix.context.utility.SdkUtils;

public class FeedbackReceiver extends BroadcastReceiver {

	/**
	 * Set from the argument on every onReceive call; scheduleFeedback uses its own context
	 * parameter instead.
	 */
	Context context;
	
	public static void scheduleFeedback(Context context)
	{
		AnalyticsDatabase analyticsDatabase 			= AnalyticsDatabase.getInstance(context);
		long now = System.currentTimeMillis();
		// A null or empty list leaves any existing alarm untouched, since both cancel calls sit
		// inside this branch.
		List<AnalyticsRecord> lcmp_list = analyticsDatabase.getRecords(CacheTable.EAppFeedbackCmpTbl, 0L, "");	
		if (lcmp_list != null && lcmp_list.size() > 0)
		{
	    	Collections.sort(lcmp_list, new StartTimeComparator());
			boolean found_current=false;
			JSONObject match_json = null;
			
			//check if campaign is running NOW
			for(AnalyticsRecord rec:lcmp_list)
			{
				JSONObject jsonData = null;
				try
				{
					jsonData = new JSONObject(rec.getContent());
					// sd and ed are compared with currentTimeMillis, so they must be epoch
					// milliseconds; the window counts both ends, start <= now <= end. Records with
					// unparsable content or a missing field are skipped.
					long start_time = jsonData.getLong("sd");
					long end_time	= jsonData.getLong("ed");
					
					if (now > end_time)
						continue;
					
					if (now < start_time)
						continue;
					
					found_current = true;
					match_json = jsonData;
					break;
				}
				catch(Exception e)
				{
					continue;							
				}
			}
			
			boolean found_future=false;
			
			//otherwise look for a campaign that starts later
			if (found_current == false)
			{
				// Takes the first record in sorted order whose start is at or after now and whose
				// end is not before its start; now is overwritten with that start, so it becomes
				// the alarm time.
				for(AnalyticsRecord rec:lcmp_list)
				{
					JSONObject jsonData = null;
					try
					{
						jsonData = new JSONObject(rec.getContent());
						long start_time = jsonData.getLong("sd");
						long end_time	= jsonData.getLong("ed");
						
						
						//send alarm on start_time
						if (start_time < now)
							continue;
						
						if (end_time < start_time)
							continue;
							
						found_future = true;
						now = start_time;
						match_json = jsonData;
						break;
																
					}
					catch(Exception e)
					{
						continue;							
					}		
				}
			}
				
			if (found_current && match_json != null) {   
					
				String campaign_app_key = "";	
				String campaign_app_id = "";	
				String campaign_api_key = "";   
				
				try {
					ApplicationInfo ai;
				
					// If the manifest has no meta-data, the bundle is null, the
					// NullPointerException is caught, and all three keys stay empty.
					ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					Bundle bundle = ai.metaData;
					
					campaign_app_key 	= bundle.getString("com.velverix.analytics.appkey");					
					campaign_api_key	= bundle.getString("com.velverix.analytics.apikey");
					campaign_app_id	= bundle.getString("com.velverix.analytics.appid");
			
				} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
				} catch (NullPointerException e) {
						e.printStackTrace();
				}		

				String version_name = "";
				int version_code 	= 0;
				try
				{
					version_name 	= context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;		
					version_code 	= context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
				}
				catch (Exception e)
				{

				}
				
				/* Avoid crash if "tid" is not found in campaign data */
				String tid = "";
				try
				{
					tid = match_json.getString("tid");
				}
				catch(JSONException e)
				{
					
				}
				
				/* Avoid crash if "_id" is not found in campaign data */
				String cid = "";
				try
				{
					cid = match_json.getString("_id");
				}
				catch(JSONException e)
				{
					
				}
				
				// Every text argument goes through ContextUtils.encodeArgs; version_code is a
				// number and is appended as is.
				String action_url = 	 "https://forms.example/feedbackform?&app_id="	+ContextUtils.encodeArgs(campaign_app_id)
										+"&api_key="	+ContextUtils.encodeArgs(campaign_api_key)
										+"&app_key="	+ContextUtils.encodeArgs(campaign_app_key)
										+"&tid="		+ContextUtils.encodeArgs(tid)
										+"&did="		+ContextUtils.encodeArgs(Api.getDeviceId(context))
										+"&cid="		+ContextUtils.encodeArgs(cid)
										+"&v_code="		+version_code
										+"&v_name="		+ContextUtils.encodeArgs(version_name);
												
				SdkUtils.showFeedbackForm(context, action_url);

			
				
			} else if ((found_future)&&(match_json!=null)) {
				//set alarm for the campaign start time
				SdkUtils.cancelFeedbackAlarm();
				// Cancels any earlier feedback alarm first, then sets a wall-clock wake-up alarm
				// at the campaign start that broadcasts to DataBackupReceiver with the
				// boot-completed action.
				Intent intentAlarm = new Intent(context, DataBackupReceiver.class); 
				intentAlarm.setAction(Intent.ACTION_BOOT_COMPLETED);
				PendingIntent pendingIntentAlarm = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.RTC_WAKEUP,now,pendingIntentAlarm);
				return;
			}
			else
			{
				//no running or upcoming campaign
				SdkUtils.cancelFeedbackAlarm();
			}
				
		}
	

		
	}
	
	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		
		this.context 			= context;
		
		String pkg_name = "";
		try
		{
			// For a package URI such as "package:a.b.c" this yields "a.b.c"; a missing data URI
			// throws, the exception is caught, and the name stays empty.
			pkg_name = receivedIntent.getData().getEncodedSchemeSpecificPart();		
		}
		catch (Exception e)
		{
			
		}
		// Actions other than package added and package removed are ignored.
		if(receivedIntent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
		{
			
	
			if (receivedIntent != null)
			{
				AnalyticsDatabase analyticsDatabase 			= AnalyticsDatabase.getInstance(this.context);
				
				//Store the install event in the DB
				AnalyticsRecord analyticsrecord		   			= new AnalyticsRecord();
				
				analyticsrecord.setPackageName(pkg_name);
				analyticsrecord.setEventType("install");
				// Timestamp in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
				analyticsrecord.setTimestamp( (System.currentTimeMillis()/1000L) );
				
				analyticsDatabase.insertRecord(analyticsrecord);
			}	
		
		}//endif
		else
			if (receivedIntent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
			{
				if (receivedIntent != null)
				{	
					AnalyticsDatabase analyticsDatabase 			= AnalyticsDatabase.getInstance(this.context);

					//Store the remove event in the DB
					
					AnalyticsRecord analyticsrecord		   			= new AnalyticsRecord();
					
					analyticsrecord.setPackageName(pkg_name);
					analyticsrecord.setEventType("remove");
					analyticsrecord.setTimestamp( (System.currentTimeMillis()/1000L) );
					
					analyticsDatabase.insertRecord(analyticsrecord);
				}
			}//end if
			
		
	}//end onReceive

}
