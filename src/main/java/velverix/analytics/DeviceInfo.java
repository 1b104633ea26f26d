/*
 * Gathers device, OS, locale, carrier, screen and app-version facts through small static getters
 * and packs them into JSON in three shapes. buildEncodedPayload returns a URL-encoded JSON string
 * with underscore-prefixed keys plus stored custom variables. buildAnalyticsJson returns nested
 * sections, two of them chosen by flags, plus place, RAM, battery and storage sections.
 * buildIdentityJson returns one flat object with short keys and a device id. The getters share no
 * state and read the Context, Locale, TimeZone and Build values current at call time, so each call
 * reflects the device's settings at that moment.
 */
package velverix.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.ContextUtils;

public class DeviceInfo {

	public DeviceInfo()
	{
		
	}
	public static String getAppVersionName(Context context)
	{
		
		String appversionname="1.0";
		// Only a failed package lookup is replaced by "1.0"; if the package declares no
		// versionName, the result can still be null.
		try
		{
			appversionname=context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
		
		}
		catch(PackageManager.NameNotFoundException e)
		{
		
			appversionname="1.0";
			
		}
		
		return appversionname;
	}
	public static String getAppVersionForApi(Context context)
	{
		
		String appversionname="1.0";
		try
		{
			appversionname=context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
		
			// Dots become colons, so "2.3.1" is returned as "2:3:1"; a null or empty name is
			// returned unchanged.
			if(appversionname != null && appversionname.length() > 0)
			{
				appversionname=appversionname.replaceAll("\\.", ":");
			}
		}
		catch(PackageManager.NameNotFoundException e)
		{
		
			appversionname="1.0";
			
		}
		
		return appversionname;
	}
	
	public static String getAppPackageName(Context context)
	{
		// Falls back to "1.0" only if getPackageName throws; otherwise the real package name is
		// returned.
		String packageName="1.0";
		try
		{
			packageName= context.getPackageName();
			
		}
		catch(Exception e)
		{
			
		}

		return packageName;
	}
	public static String getCarrierName(Context context) 
	{
		// Stays empty when the SIM is absent, locked or not ready, or when a null service causes a
		// NullPointerException that is caught.
		String carrierName="";
		try	
		{
			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			int simStatus = manager.getSimState();
			
			// Only a ready SIM yields a name; getNetworkOperatorName reports the network the
			// device is registered on, which can differ from the SIM issuer while roaming.
			if (simStatus == TelephonyManager.SIM_STATE_READY) {
				carrierName = manager.getNetworkOperatorName();
			}

			
		}
		catch (NullPointerException e) {
			
		}
		return carrierName;

	}
	public static String getOsVersion()
	{
		return android.os.Build.VERSION.RELEASE; 
	}
	public static String getOsVersionTag()
	{
		// Prefixes "a" and swaps dots for colons, so release "8.1.0" becomes "a8:1:0".
		return "a"+android.os.Build.VERSION.RELEASE.replaceAll("\\.",":"); 
	}
	
	public static String getLocale()
	{
		Locale l = Locale.getDefault();

		// Joins language and country, e.g. "en_US"; a locale with no country gives "en_".
		return  l.getLanguage()+"_"+l.getCountry();
	}
	
	public static String getCountryCode()
	{
		Locale l = Locale.getDefault();

		return  l.getCountry();
	}
	
	public static String getAppVersionCode(Context context)
	{
		String vcode="0";
		int code=0;
		try
		{
			code=context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
			
		}
		catch(PackageManager.NameNotFoundException e)
		{
			code=0;
		}
		// A missing package leaves code at 0, giving "0"; otherwise the integer versionCode
		// becomes its decimal string, e.g. 42 gives "42".
		vcode=""+code;
		return vcode;
		
	}
	
	public static String getDeviceModel()
	{
		return Build.MANUFACTURER + " " + Build.MODEL; 
	}
	
	public static String getPlatformName()
	{
		return "Android"; 
	}
	
	public static String getScreenResolution(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		// Pixel size of the default display in its current orientation, so the same phone can give
		// "1080x1920" in portrait and "1920x1080" in landscape.
		display.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		return width+"x"+height; 
	}
	
	/**
	 * Builds the flat payload, serializes it and URL-encodes it as UTF-8 for use in a query
	 * string; fields put before a JSONException stay in the output, and later ones are skipped.
	 */
	public static String buildEncodedPayload(Context context){
		
		final JSONObject json = new JSONObject();

		try {
			json.put("_device", getDeviceModel());
			json.put("_os", getPlatformName());
			json.put("_os_version", getOsVersion());
			json.put("_carrier", getCarrierName(context));
			json.put("_resolution", getScreenResolution(context));
			json.put("_locale", getLocale());
			long now = System.currentTimeMillis();
			// Offset from UTC in seconds at this instant, daylight saving included; UTC+5:30 gives
			// 19800000 ms / 1000 = "19800".
			json.put("_tz", "" + (TimeZone.getDefault().getOffset(now) / 1000));
			json.put("_app_version", getAppVersionName(context));
			json.put("_app_code", getAppVersionCode(context));
			json.put("_app_package", getAppPackageName(context));	
			// Has its own try, so a JSON failure in the place data does not drop the custom
			// variables that follow; only JSONException is caught here.
			try
			{
				//Get the places of present user
				ContextData contextData = new ContextSdk(context).getCurrentContext();		 			
					
				//Create Json object of places and put it to json object 
				JSONObject jsonPlaces = new JSONObject();
				jsonPlaces.put("_t", contextData.getLocationType().toString());							
				
				//Put all context json objects
				JSONObject jsonContext = new JSONObject();
				jsonContext.put("places", jsonPlaces);
				json.put("context",jsonContext);
			}
			catch (JSONException e) {
				
			}
			
			//Add support for custom variables
			final SharedPreferences custom_settings = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
			Map<String,?> keys = custom_settings.getAll();
			if (keys!=null && keys.entrySet()!=null && keys.entrySet().size() > 0)
			{
				for(Map.Entry<String,?> entry : keys.entrySet())
				{
					// Keys that already start with an underscore keep their name, and others get
					// "_custom_" prepended, so "plan" becomes "_custom_plan"; because put
					// replaces, a stored key equal to a built-in one such as "_os" overwrites it.
					if (entry.getKey().startsWith("_"))
						json.put(entry.getKey(),entry.getValue());
					else
						json.put("_custom_" + entry.getKey(),entry.getValue());		
				}	
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String sJson = json.toString();
		try {
			// Java always supports UTF-8, so callers get the encoded form rather than the raw JSON
			// kept in the catch.
			sJson = URLEncoder.encode(sJson, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		
		}
		return sJson;
	}
	
	/* Collects device, app, place, RAM, battery and storage info into one JSON object */
	public static JSONObject buildAnalyticsJson(Context context, boolean do_appinfo, boolean do_deviceinfo)
	{
		 JSONObject data = new JSONObject();
		 // Each section has its own try, so one failing source leaves the other sections in place;
		 // only the device and app sections depend on the flags, and the rest are always
		 // attempted.
		 if (do_deviceinfo)
		 {
			 	try {
					JSONObject data_deviceinfo = new JSONObject();
					data_deviceinfo.put("_d"	, getDeviceModel());
					data_deviceinfo.put("_p"	, getPlatformName());
					data_deviceinfo.put("_pv"	, getOsVersion());
					data_deviceinfo.put("_c"	, getCarrierName(context));	
					data_deviceinfo.put("_r"	, getScreenResolution(context));
					data_deviceinfo.put("_cc"	, getCountryCode());
					data_deviceinfo.put("_l"	, getLocale());
					
					long now_dev = System.currentTimeMillis();
					data_deviceinfo.put("_tz"	, "" + (TimeZone.getDefault().getOffset(now_dev) / 1000));
					data.put("deviceinfo",data_deviceinfo);
			 	}
			 	catch (Exception e)
			 	{}
		 }
		 if (do_appinfo)
		 {
			 	try {
					JSONObject data_appinfo= new JSONObject();
					data_appinfo.put("_av"	, getAppVersionName(context));
					data_appinfo.put("_ac"	, getAppVersionCode(context));	
					data_appinfo.put("_ap"	, getAppPackageName(context));	
					data.put("appinfo",data_appinfo);
			 	}
			 	catch (Exception e)
			 	{}
		 }
		 	
		 	// Only JSONException is caught here, while the sections below catch any Exception.
		 	try
		 	{
		 		ContextData contextData = new ContextSdk(context).getCurrentContext();		 			
			 	JSONObject data_places = new JSONObject();  
			 	data_places.put("_t", contextData.getLocationType().toString());
			 	data.put("places", data_places);
		 	} 	
			catch (JSONException  e)
			{
			}
		 	try 
		 	{
		 		JSONObject data_ram = new JSONObject();  
		 		// RAM and storage figures are stored as strings by concatenating them with "".
		 		data_ram.put("_f"	, "" + ContextUtils.getRam(0, context));
		 		data_ram.put("_t"	, "" + ContextUtils.getRam(1, context));
		 		data.put("ram", data_ram);
		 	}
		 	catch (Exception e) {
			
		 	}
		 	
		 	try
			{
		 		data.put("battery" , ContextUtils.getBatteryInfo(context));
			}
			catch (Exception e)
			{	
			}	
		 	 
		 	try
		 	{
		 		JSONObject data_space = new JSONObject(); 
		 		data_space.put("_i_f"	, "" + ContextUtils.getFreeSpace(true));
		 		data_space.put("_i_t"	, "" + ContextUtils.getTotalSpace(true));
		 		data_space.put("_e_f"	, "" + ContextUtils.getFreeSpace(false));
		 		data_space.put("_e_t"	, "" + ContextUtils.getTotalSpace(false));
		 		data.put("space", data_space);	 	 		
			}
		 	catch (Exception e)
			{	
			}	
		 	
		 	return data;
	}
	
	/* Builds the identity data of this device and app */
	public static JSONObject buildIdentityJson(Context context)
	{
		JSONObject data = new JSONObject();
		
	 	// One try covers every field, so the first exception stops filling and the object is
	 	// returned with only the fields put so far. Versions use the colon forms from
	 	// getOsVersionTag and getAppVersionForApi, and RAM and storage values are put as returned
	 	// rather than as strings.
	 	try {
			data.put("did", Api.getDeviceId(context));
			data.put("d"	, getDeviceModel());
			data.put("p"	, getPlatformName());
			data.put("pv"	, getOsVersionTag());
			data.put("c"	, getCarrierName(context));	
			data.put("r"	, getScreenResolution(context));
			data.put("cc", getCountryCode());
			data.put("l", getLocale());
			
			long now_dev = System.currentTimeMillis();
			data.put("tz"	, "" + (TimeZone.getDefault().getOffset(now_dev) / 1000));
			data.put("av"	, getAppVersionForApi(context));
			data.put("ac"	, getAppVersionCode(context));	
			data.put("ap"	, getAppPackageName(context));	

			data.put("rf", ContextUtils.getRam(0, context));
			data.put("rt", ContextUtils.getRam(1, context));
			
			data.put("sif", ContextUtils.getFreeSpace(true));
			data.put("sit", ContextUtils.getTotalSpace(true));
			data.put("sef", ContextUtils.getFreeSpace(false));
			data.put("set", ContextUtils.getTotalSpace(false));		
	 	}
	 	catch (Exception e)
	 	{}
		
		return data;
	}

}
