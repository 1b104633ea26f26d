/*
 * Holds a snapshot of user context: dates, home and office locations, gender, interests, event
 * text, custom variables and JSON blocks of device, geo and profile data. Location coordinates and
 * confidence are kept as strings and parsed on each read, with 0 returned when parsing fails.
 * Gender and location type are also kept as raw strings and mapped to enums in their getters,
 * falling back to a default value when nothing matches. Setters store what they are given; only
 * setVariablesData copies its input.
 */
package velverix.activitysdk;

import android.location.Location;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.common.types.GenderType;
import velverix.common.types.LocationType;
import velverix.common.types.ServerGenderType;

public class ContextData {

	private long date = 0;
	private Location homeLocation;
	private Location officeLocation;
	private String genderSType = "";
	/**
	 * Starts as an empty array rather than null; setInterestData can still replace it with null.
	 */
	private JSONArray userInterestData = new JSONArray();
	private String eventData = "";
	/**
	 * Null until setVariablesData runs.
	 */
	private HashMap variablesData = null;
	private JSONObject deviceMetricsData = null;
	private JSONObject geoMetricsData = null;
	private JSONObject profileData = null;
	private String locationProvider = "";
	private String locationLat = "";
	private String locationLong = "";
	private String locationType = "";
	private long locationTime = 0;
	private String locationConfidence = "";

	public long getDate() {
		return this.date;
	}

	public JSONObject getDeviceMetricsData() {
		return this.deviceMetricsData;
	}

	public String getEventData() {
		return this.eventData;
	}

	public String getGenderSType() {
		return this.genderSType;
	}

	/**
	 * Accepts either the server form or the GenderType name, ignoring case; a null, empty or
	 * unmatched string yields NOGENDERVALUE.
	 */
	public GenderType getGenderType() {
		GenderType genderType = GenderType.NOGENDERVALUE;
		if (this.genderSType != null && this.genderSType.length() > 0) {
			if ( this.genderSType.equalsIgnoreCase( ServerGenderType.GENDERSERVERMALE.toString()) || this.genderSType.equalsIgnoreCase( GenderType.MALE.toString()) ) {
				genderType = GenderType.MALE;
			} else if ( this.genderSType.equalsIgnoreCase( ServerGenderType.GENDERSERVERFEMALE.toString()) || this.genderSType.equalsIgnoreCase( GenderType.FEMALE.toString()) ) {
				genderType = GenderType.FEMALE;
			} else if ( this.genderSType.equalsIgnoreCase( ServerGenderType.GENDERSERVERUNKOWN.toString()) || this.genderSType.equalsIgnoreCase( GenderType.NOGENDERVALUE.toString()) ) {
				genderType = GenderType.NOGENDERVALUE;
			}
		}

		return genderType;
	}

	public JSONObject getGeoMetricsData() {
		return this.geoMetricsData;
	}

	public Location getHomeLocation() {
		return this.homeLocation;
	}

	public float getLocationConfidence() {
		float confidence = 0.0F;
		// A null or empty string skips parsing; an unparsable one is caught too, so both give
		// 0.0F, while "0.75" gives 0.75F.
		if (this.locationConfidence != null && this.locationConfidence.length() > 0) {
			try {
				confidence = Float.parseFloat(this.locationConfidence);
			} catch (Exception e) {
			}
		}

		return confidence;
	}

	public double getLocationLat() {
		double latitude = 0.0D;

		try {
			// There is no empty check here: null and "" both throw inside parseDouble, and the
			// exception is printed and 0.0 returned, while "48.85" gives 48.85.
			latitude = Double.parseDouble(this.locationLat);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return latitude;
	}

	public double getLocationLong() {
		double longitude = 0.0D;

		try {
			// Parses the same way as getLocationLat, returning 0.0 for a null, empty or invalid
			// string.
			longitude = Double.parseDouble(this.locationLong);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return longitude;
	}

	public String getLocationProvider() {
		// Turns a null provider into "" so callers need no null check.
		return this.locationProvider != null && this.locationProvider.length() > 0 ? this.locationProvider : "";
	}

	public long getLocationTime() {
		return this.locationTime;
	}

	public LocationType getLocationType() {
		if (this.locationType == null) {
			// A null type is replaced in the field itself, so this getter changes the object's
			// state.
			this.locationType = "";
		}

		LocationType type = LocationType.OTHER;
		// Matching ignores case, e.g. "Home" yields HOME, and "transit" maps to TRANSPORT; any
		// string not listed stays OTHER.
		if ( this.locationType.equalsIgnoreCase("home") ) {
			type = LocationType.HOME;
		}  else if ( this.locationType.equalsIgnoreCase("bar") ){
			type = LocationType.BAR;
		}  else if ( this.locationType.equalsIgnoreCase("cafe") ){
			type = LocationType.CAFE;
		}  else if ( this.locationType.equalsIgnoreCase("life_style") ){
			type = LocationType.LIFE_STYLE;
		}  else if ( this.locationType.equalsIgnoreCase("office") ){
			type = LocationType.OFFICE;
		}  else if ( this.locationType.equalsIgnoreCase("none") ){
			type = LocationType.NONE;
		}  else if ( this.locationType.equalsIgnoreCase("other") ){
			type = LocationType.OTHER;
		}  else if ( this.locationType.equalsIgnoreCase("park") ){
			type = LocationType.PARK;
		}  else if ( this.locationType.equalsIgnoreCase("restaurant") ){
			type = LocationType.RESTAURANT;
		}  else if ( this.locationType.equalsIgnoreCase("school") ){
			type = LocationType.SCHOOL;
		}  else if ( this.locationType.equalsIgnoreCase("shopping_mall") ){
			type = LocationType.SHOPPING_MALL;
		}  else if ( this.locationType.equalsIgnoreCase("super_market") ){
			type = LocationType.SUPER_MARKET;
		}  else if ( this.locationType.equalsIgnoreCase("train_station") ){
			type = LocationType.TRAIN_STATION;
		}  else if ( this.locationType.equalsIgnoreCase("transit") ){
			type = LocationType.TRANSPORT;
		}  else if ( this.locationType.equalsIgnoreCase("university") ){
			type = LocationType.UNIVERSITY;
		}  else if ( this.locationType.equalsIgnoreCase("worship_place") ){
			type = LocationType.WORSHIP_PLACE;
		}

		return type;
	}

	public Location getOfficeLocation() {
		return this.officeLocation;
	}

	public JSONObject getProfileData() {
		return this.profileData;
	}

	public JSONArray getUserInterestData() {
		return this.userInterestData;
	}

	public HashMap getVariablesData() {
		return this.variablesData;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setDeviceMetricsData(JSONObject deviceMetricsData) {
		this.deviceMetricsData = deviceMetricsData;
	}

	public void setEventData(String eventData) {
		this.eventData = eventData;
	}

	/**
	 * Stores the raw string; getGenderType does the mapping when it is read.
	 */
	public void setGenderType(String genderSType) {
		this.genderSType = genderSType;
	}

	public void setGeoMetricsData(JSONObject geoMetricsData) {
		this.geoMetricsData = geoMetricsData;
	}

	public void setHomeLocation(Location homeLocation) {
		this.homeLocation = homeLocation;
	}

	public void setInterestData(JSONArray userInterestData) {
		this.userInterestData = userInterestData;
	}

	public void setLocationConfidence(String locationConfidence) {
		this.locationConfidence = locationConfidence;
	}

	public void setLocationLat(String locationLat) {
		this.locationLat = locationLat;
	}

	public void setLocationLong(String locationLong) {
		this.locationLong = locationLong;
	}

	public void setLocationProvider(String locationProvider) {
		this.locationProvider = locationProvider;
	}

	public void setLocationTime(long locationTime) {
		this.locationTime = locationTime;
	}

	public void setLocationType(String locationType) {
		this.locationType = locationType;
	}

	public void setOfficeLocation(Location officeLocation) {
		this.officeLocation = officeLocation;
	}

	public void setProfileData(JSONObject profileData) {
		this.profileData = profileData;
	}

	public void setVariablesData(Map map) {
		// Copies each entry into a new map, so later changes to the caller's map do not show here;
		// a null map throws NullPointerException.
		this.variablesData = new HashMap();
		Iterator iterator = map.entrySet().iterator();

		while(iterator.hasNext()) {
			Entry entry = (Entry)iterator.next();
			this.variablesData.put(entry.getKey(), entry.getValue());
		}

	}
}
