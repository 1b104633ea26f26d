/*
 * Parses a JSON rule string into fields and decides whether a template may be shown now. The
 * constructor hands the string to parseRule, which fills in the date window, frequency limits,
 * weekday and hour window, and four condition arrays (where, when, who, what) taken from the "aud"
 * object; any missing or malformed key leaves its default. canDisplay applies the date,
 * foreground-app, show-count and per-day range checks using counts the caller passes in. matches
 * combines the condition groups, and every group that is present must pass. Within a group,
 * boolean, location and who conditions must all pass, time ranges need any one to pass, and a
 * group with no usable result passes.
 */
package velverix.context.store;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.ContextData;
import velverix.analytics.AppUsageTracker;

public class TargetingRule
{
	/**
	 * Filled from "_id"; stays "" when the rule has none.
	 */
	private String ruleId						= "";
	private String templateId					= "";
	private String type							= "";
	/**
	 * Epoch milliseconds compared with System.currentTimeMillis(); -1 means the rule gave no date.
	 */
	private long startDate						= -1;
	private long endDate						= -1;
	/**
	 * Either "always" or an integer string; a value that fails to parse, or one of zero or less,
	 * imposes no limit in canDisplay.
	 */
	private String showLimit					= "";
	/**
	 * "lt" or "gt" selects how canDisplay compares the summed daily counts with rangeValue; any
	 * other non-empty value adds no restriction.
	 */
	private String rangeStatus					= "";
	private String rangeValue					= "";
	/**
	 * Number of days, counting today, whose counts are summed; "0" sums every recorded day.
	 */
	private String pastDays						= "";
	private long lastShownAt					= -1;
	/**
	 * Each condition array is assigned only when the rule's array is non-empty, so null means the
	 * group is absent.
	 */
	private JSONArray whereConditions			= null;
	private JSONArray whenConditions			= null;
	private JSONArray whatConditions			= null;
	private JSONArray whoConditions				= null;
	/**
	 * Weekday numbers that isWithinTime compares with Calendar.DAY_OF_WEEK minus one, so 0 is
	 * Sunday and 6 is Saturday; null when the rule has no days.
	 */
	private ArrayList<Integer> days			= null;
	private boolean allWeek						= false;
	private boolean allDay						= false;
	/**
	 * Inclusive hours of day read from the rule's "time" object; -1 means unset, and isWithinTime
	 * then fails the hour check unless allDay is true.
	 */
	private int startHour						= -1;
	private int endHour							= -1;
	/**
	 * JSON text of the rule's "data" object, kept only when that object is non-empty.
	 */
	private String extraData					= "";
	private String label						= "";

	/**
	 * If the string is not valid JSON or is an empty object, every field keeps its default and the
	 * rule has no conditions.
	 */
	public TargetingRule(String rule)
	{
		parseRule(rule);
	}

	public String getRuleId()
	{
		return ruleId;
	}

	public void setLastShownAt(long lastShownAt)
	{
		this.lastShownAt = lastShownAt;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	/*
	*
	* Checks if a template can be shown or not
	*
	* Checks shows limit
	* Checks shows range
	* Checks if there is any package running on the device
	* Checks start and end date
	*
	* */
	public boolean canDisplay(String activity, Context context, int pastShowCt, JSONObject userProfile)
	{
		// res is never changed, so the method returns true unless one of the checks below returns
		// false early.
		boolean res								= true;
		long sd									= startDate;
		long ed									= endDate;

		// The date window applies only when a positive start date was parsed; the current time
		// must then lie between startDate and endDate inclusive.
		if(sd > 0)
		{
			long currentTime					= System.currentTimeMillis();

			if(currentTime < sd || currentTime > ed)
			{
				return false;
			}
		}

		// getTopPackage returns the package on top when it is another app's and "" otherwise,
		// including when the task lookup throws.
		String packageRunning					= getTopPackage(context);

		// Only the IN-APP, RATING and SURVEY types, matched ignoring case, are blocked by a
		// non-empty top package that differs from this app's package.
		if((activity.equalsIgnoreCase("IN-APP") || activity.equalsIgnoreCase("RATING") || activity.equalsIgnoreCase("SURVEY")) && (packageRunning != null && packageRunning.length() > 0 && !packageRunning.equalsIgnoreCase(context.getPackageName())))
		{
			return false;
		}

		/*****
			checks show limit
		 *****/

		if(!showLimit.equalsIgnoreCase("always"))
		{
			// showLim stays 0 when the string does not parse, which skips the limit. Example: with
			// show "3", a pastShowCt of 3 blocks display and 2 lets it through.
			int showLim							= 0;

			try
			{
				showLim							= Integer.parseInt(showLimit);
			}
			catch (Exception e)
			{

			}

			if(showLim > 0)
			{
				if(pastShowCt >= showLim) return false;
			}
		}

		/**
			checks range limit
		 **/

		if(rangeStatus != null && rangeStatus.length() > 0)
		{
			if(rangeValue != null && rangeValue.length() > 0)
			{
				if(pastDays != null && pastDays.length() > 0)
				{
					// pastDayCount starts at -1 so that the check below can tell a failed parse
					// apart from a real 0.
					int rangeLimit			= 0;
					int pastDayCount		= -1;

					try
					{
						rangeLimit = Integer.parseInt(rangeValue);
						pastDayCount = Integer.parseInt(pastDays);
					}
					catch (Exception e)
					{

					}

					// A rangeValue of 0 or a parse failure disables the range check. pastDayCount
					// stays -1 when either value fails to parse, because both share one try.
					if (rangeLimit != 0 && pastDayCount != -1)
					{
						// userProfile maps day-start timestamps in milliseconds, stored as string
						// keys, to integer counts; a null or empty profile skips the range check.
						if (userProfile != null && userProfile.keys() != null && userProfile.keys().hasNext())
						{
							// with zero past days every recorded day counts
							boolean countAllDays = false;
							boolean rangeRestriction = false;
							Date startDate = null;
							Date endDate = null;

							// countAllDays makes every key count, and rangeRestriction marks that
							// keys before today may count too.
							if(pastDayCount == 0)
							{
								countAllDays = true;
								rangeRestriction = true;
							}
							else
							{
								// Midnight today in the device's local time zone; keys have to
								// equal this value exactly to count as today.
								Calendar cal = Calendar.getInstance();
								cal.setTime(new Date());
								cal.set(Calendar.HOUR_OF_DAY, 0);
								cal.set(Calendar.MINUTE, 0);
								cal.set(Calendar.SECOND, 0);
								cal.set(Calendar.MILLISECOND, 0);

								endDate = cal.getTime();

								// Moves back pastDayCount minus one days. Example: pastDays 7
								// moves back 6 days, so the window covers today and the six days
								// before it.
								cal.add(Calendar.DAY_OF_MONTH, ((pastDayCount - 1) * -1));

								startDate = cal.getTime();

								// With pastDays 1 the start and end are equal, so only the key for
								// today's midnight counts.
								if(startDate.getTime() != endDate.getTime())
								{
									rangeRestriction = true;
								}
							}

							Iterator<String> it = userProfile.keys();
							int ct = 0;

							while (it.hasNext())
							{
								boolean isInRange = false;
								// Long.parseLong runs outside the try, so a key that is not a
								// number throws a NumberFormatException out of canDisplay.
								long key = Long.parseLong(it.next());

								if (countAllDays)
								{
									isInRange = true;
								}
								else
								{
									// The exact match on today's midnight counts even when
									// rangeRestriction is false; with the restriction on, any key
									// at or after the start also counts, including keys dated
									// later than today.
									if(key == endDate.getTime())
									{
										isInRange = true;
									}
									else if(rangeRestriction)
									{
										if (key >= startDate.getTime())
										{
											isInRange = true;
										}
									}
								}

								try
								{
									if (isInRange)
									{
										// A value that getInt cannot read as an int is skipped,
										// and the count keeps what it had already summed.
										ct += userProfile.getInt("" + key);
									}
								}
								catch (Exception e)
								{

								}
							}

							// With "lt" the sum must stay below the limit, and with "gt" it must
							// exceed it. Example: a sum of 5 against a limit of 5 blocks display
							// under both.
							if (rangeStatus.equalsIgnoreCase("lt"))
							{
								if (ct >= rangeLimit)
								{
									return false;
								}
							}
							else if (rangeStatus.equalsIgnoreCase("gt"))
							{
								if (ct <= rangeLimit)
								{
									return false;
								}
							}
						}
					}
				}
			}
		}

		return res;
	}

	public String getType() { return type;}

	/**
	 * Decides whether matches runs isWithinTime. It is true when there are when conditions, when
	 * allWeek or allDay is set, when days is non-empty, or when both hours are set. With allDay
	 * true but no days and allWeek false, isWithinTime then fails its day check.
	 */
	public boolean hasTimeRestriction()
	{
		boolean has									= false;

		try
		{
			if (whenConditions != null && whenConditions.length() > 0)
			{
				has								= true;
			}

			if (allWeek == true || allDay == true)
			{
				has								= true;
			}

			if (allWeek == true || (days != null && days.size() > 0))
			{
				has								= true;
			}

			if(allDay == true || (startHour != -1 && endHour != -1))
			{
				has								= true;
			}
		}
		catch (Exception e)
		{

		}

		return has;
	}

	/**
	 * Evaluates "time" and "custom" conditions against the current local hour and minute. A
	 * condition with any other operand adds no result.
	 */
	private boolean matchesTime(JSONArray whenConditions)
	{
		boolean res									= true;
		ArrayList<Boolean> results							= new ArrayList<Boolean>();
		// Seconds are read and passed along, but checkTimeRange's second comparisons hold for
		// every value from 0 to 59, so they never change a result.
		Calendar cal								= Calendar.getInstance();
		int currentHour								= cal.get(Calendar.HOUR_OF_DAY);
		int currentMinute							= cal.get(Calendar.MINUTE);
		int currentSecond							= cal.get(Calendar.SECOND);

		if(whenConditions != null && whenConditions.length() > 0)
		{
			for(int i = 0; i < whenConditions.length(); i++)
			{
				try
				{
					JSONObject condition			= whenConditions.getJSONObject(i);

					if(condition != null)
					{
						// A condition missing "operand" or "operator" throws here; the catch then
						// skips that condition only.
						String operand				= condition.getString("operand");
						String operator				= condition.getString("operator");
						JSONArray ranges				= null;
						String range					= null;
						boolean isInOperator	= false;

						if(operand.equalsIgnoreCase("time"))
						{
							ranges						= condition.getJSONArray("value");

							if (ranges != null && ranges.length() > 0)
							{
								// Any operator other than "in" leaves isInOperator false, which
								// gives the "nin" behaviour.
								if (operator.equalsIgnoreCase("in")) isInOperator = true;
								else if (operator.equalsIgnoreCase("nin")) isInOperator = false;

								for (int k = 0; k < ranges.length(); k++)
								{
									// Each entry is "start-end" in whole hours, and only the first
									// two parts are used. Example: "9-17" gives 9 and 17. A
									// non-numeric part throws, and the catch drops the rest of
									// that condition's ranges.
									String bounds[] = ranges.getString(k).split("-");

									if (bounds != null && bounds.length >= 2)
									{
										Boolean isRangeMatch = checkTimeRange(operand, operator, isInOperator, currentHour, Integer.parseInt(bounds[0]), currentMinute, currentSecond, Integer.parseInt(bounds[1]));
										results.add(isRangeMatch);
									}
								}
							}
						}
						else if(operand.equalsIgnoreCase("custom"))
						{
							// A "custom" condition holds a single "start-end" string and is always
							// checked as "in", whatever its operator.
							range						= condition.getString("value");

							if(range != null && range.length() > 0)
							{
								String bounds[] = range.split("-");

								if(bounds != null && bounds.length >= 2)
								{
									Boolean isRangeMatch							= checkTimeRange(operand, operator, true, currentHour, Integer.parseInt(bounds[0]), currentMinute, currentSecond, Integer.parseInt(bounds[1]));
									results.add(isRangeMatch);
								}
							}
						}
					}
				}
				catch (Exception e)
				{

				}
			}
		}

		// One true range is enough for the whole set to pass, and no recorded results counts as a
		// pass.
		if(results.size() > 0)
		{
			int ct									= 0;

			for(Boolean r : results)
			{
				// res is overwritten on each iteration; only the count of true results decides the
				// final value.
				res									= r.booleanValue();

				if(res == true)
				{
					ct++;
				}
			}

			if(ct == 0) res							= false;
			else res								= true;
		}
		else
		{
			res										= true;
		}

		return res;
	}

	/**
	 * Asks ActivityManager for the single most recent task and reads the package of its top
	 * activity.
	 */
	private String getTopPackage(Context ctx)
	{
		String packageName						= "";

		try
		{
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			// An empty task list makes get(0) throw, and the catch turns that into "".
			ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
			packageName								= componentInfo.getPackageName();

			if(packageName.equalsIgnoreCase(ctx.getPackageName())) packageName = "";
		}
		catch (Exception e)
		{
			packageName								= "";
		}

		return packageName;
	}

	/**
	 * The second comparisons always hold for values from 0 to 59, so only hour and minute decide
	 * the result. "in" is true from minute 1 of the start hour through minute 0 of the end hour;
	 * "nin" is true outside that.
	 */
	private Boolean checkTimeRange(String operand, String operator, boolean isInOperator, int currentHour, int sdHour, int currentMinute, int currentSecond, int edHour)
	{
		boolean res					= false;

		// An empty operand or operator gives false. Example for range 9 to 17 with "in": 9:00 is
		// false, 9:01 and 17:00 are true, and 17:01 is false. With "nin": 9:00 and 17:01 are true,
		// and 12:00 is false.
		if(operand != null && operand.length() > 0)
		{
			if(operator != null && operator.length() > 0)
			{
				if(isInOperator)
				{
					if((currentHour >= sdHour && (currentHour != sdHour || currentMinute >= 1) && currentSecond >= 0) && (currentHour <= edHour && (currentHour != edHour || currentMinute <= 0) && currentSecond <= 59))
					{
						res = true;
					}
				}
				else
				{
					if((currentHour <= sdHour && (currentHour != sdHour || currentMinute <= 0) && currentSecond <= 59) || (currentHour >= edHour && (currentHour != edHour || currentMinute >= 1) && currentSecond >= 0))
					{
						res						= true;
					}
				}
			}
		}

		return new Boolean(res);
	}

	/**
	 * Evaluates the "what" conditions: each "eq" condition whose value is boolean checks whether
	 * its operand is a key in AppUsageTracker.recordedEvents. True requires the key to be present
	 * and false requires it to be absent.
	 */
	private boolean matchesBooleanConditions(JSONArray conditionsArray, String eventData)
	{
		boolean res								= false;
		ArrayList<Boolean> results						= new ArrayList<Boolean>();

		if(conditionsArray != null && conditionsArray.length() > 0)
		{
			// eventData only has to be non-empty and its content is never read. When it is null or
			// empty no result is recorded, and the method returns true.
			if(eventData != null && eventData.length() > 0)
			{
				for(int i = 0; i < conditionsArray.length(); i++)
				{
					try
					{
						JSONObject condition	= conditionsArray.getJSONObject(i);

						if(condition != null)
						{
							String operand		= condition.getString("operand");
							String operator		= condition.getString("operator");
							boolean value		= condition.getBoolean("value");

							if(operand != null && operand.length() > 0)
							{
								if(operator != null && operator.length() > 0)
								{
									// Operators other than "eq" record nothing, so such conditions
									// neither pass nor fail the group.
									if(operator.equalsIgnoreCase("eq"))
									{
										if(value == true)
										{
											if (isKnownKey(operand)) results.add(new Boolean(true));
											else results.add(new Boolean(false));
										}
										else
										{
											if (!isKnownKey(operand)) results.add(new Boolean(true));
											else results.add(new Boolean(false));
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{

					}
				}
			}
		}

		// Every recorded result must be true. Example: results true, false, true give ct 2 against
		// size 3, so the method returns false.
		if(results.size() > 0)
		{
			int ct								= 0;

			for(Boolean r : results)
			{
				res								= r.booleanValue();

				if(res == true) ct++;
			}

			if(results.size() == ct)
			{
				res								= true;
			}
			else
			{
				res								= false;
			}
		}
		else
		{
			res									= true;
		}

		return res;
	}

	/**
	 * Evaluates the "where" conditions. cd.getLocationType() is dereferenced before any null
	 * check, so cd and its location type must be non-null. "Location" conditions compare the
	 * location type's string form with the operand, case-sensitively. "Geo" conditions look up the
	 * operand among cd's geo data keys.
	 */
	private boolean matchesLocationConditions(JSONArray conditionsArray, ContextData cd)
	{
		boolean res						= false;
		ArrayList<Boolean> results				= new ArrayList<Boolean>();
		// location type
		String currentLocation			= cd.getLocationType().toString();

		if(conditionsArray != null && conditionsArray.length() > 0)
		{
			if(currentLocation != null && currentLocation.length() > 0)
			{
				for(int i = 0; i < conditionsArray.length(); i++)
				{
					try
					{
						JSONObject condition	= conditionsArray.getJSONObject(i);

						if(condition != null)
						{
							String operand		= condition.getString("operand");
							String operator		= condition.getString("operator");
							String category		= condition.getString("category");

							if(operand != null && operand.length() > 0)
							{
								if(operator != null && operator.length() > 0)
								{
									// A missing "category" makes getString throw earlier, and the
									// catch skips that condition.
									if(category.equalsIgnoreCase("Location"))
									{
										boolean value		= condition.getBoolean("value");

										if (operator.equalsIgnoreCase("eq"))
										{
											if (value)
											{
												// A value of true requires the location to equal the
												// operand, and false requires it to differ.
												if (currentLocation.equals(operand))
												{
													results.add(new Boolean(true));
												}
												else
												{
													results.add(new Boolean(false));
												}
											}
											else
											{
												if (!currentLocation.equals(operand))
												{
													results.add(new Boolean(true));
												}
												else
												{
													results.add(new Boolean(false));
												}
											}
										}
									}
									else if(category.equalsIgnoreCase("Geo"))
									{
										// A geo condition's value must be a JSON array of accepted
										// strings; if the geo data lacks the operand key, no
										// result is recorded and the condition is ignored.
										JSONArray value = condition.getJSONArray("value");
										JSONObject geoDataObj		= cd.getGeoMetricsData();

										if(geoDataObj != null && geoDataObj.length() > 0)
										{
											Iterator<String> geoKeys		= geoDataObj.keys();
											String currentGeoValue		= null;

											if(geoKeys != null && geoKeys.hasNext())
											{
												while(geoKeys.hasNext())
												{
													String key			= geoKeys.next();

													// Keys are compared with the operand ignoring case;
													// the first key that matches is the only one used.
													if(!key.equalsIgnoreCase(operand)) continue;
													else currentGeoValue = key;

													try
													{
														// A geo value that is not a String throws a
														// ClassCastException; the catch then records nothing
														// for this condition.
														currentGeoValue		= (String) geoDataObj.get(currentGeoValue);

														if(value != null && value.length() > 0 && currentGeoValue != null)
														{
															boolean inCondResult		= false;
															boolean ninCondResult		= true;

															// "in" stops at the first entry equal ignoring case
															// and succeeds; "nin" stops at the first such entry
															// and fails.
															for(int k = 0; k < value.length(); k++)
															{
																String targetValue		= value.getString(k);

																if(operator.equalsIgnoreCase("in"))
																{
																	if(targetValue.equalsIgnoreCase(currentGeoValue))
																	{
																		inCondResult		= true;

																		break;
																	}
																}
																else if(operator.equalsIgnoreCase("nin"))
																{
																	if(targetValue.equalsIgnoreCase(currentGeoValue))
																	{
																		ninCondResult	= false;
																		break;
																	}
																}
															}

															// A result is recorded only for the "in" and "nin"
															// operators; any other operator leaves the condition
															// unrecorded.
															if(operator.equalsIgnoreCase("in"))
															{
																if(inCondResult == true)
																{
																	results.add(new Boolean(true));
																	break;
																}
																else
																{
																	results.add(new Boolean(false));
																	break;
																}
															}
															else if(operator.equalsIgnoreCase("nin"))
															{
																if(ninCondResult == true)
																{
																	results.add(new Boolean(true));
																	break;
																}
																else
																{
																	results.add(new Boolean(false));
																	break;
																}
															}
														}
													}
													catch (Exception e)
													{

													}

													// Ends the key scan after the first key that
													// matches, whether or not a result was recorded.
													break;
												}
											}
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{

					}
				}
			}
		}

		// As in the other condition groups, all recorded results must be true, and no results
		// means a pass.
		if(results.size() > 0)
		{
			int ct							= 0;

			for(Boolean r : results)
			{
				res							= r.booleanValue();

				if(res == true) ct++;
			}

			if(results.size() == ct)
			{
				res							= true;
			}
			else
			{
				res							= false;
			}
		}
		else
		{
			res								= true;
		}

		return res;
	}

	/**
	 * Returns true only when the condition holds. Integer and String casts assume value and
	 * profileValue have matching boxed types; Long, Float and Double profile values and the
	 * minutes, hours and days operators take any number. Any ClassCastException or
	 * NullPointerException propagates to the caller's catch, and that condition then records no
	 * result.
	 */
	private boolean matchesCondition(ContextData cd, String operand, String operator, String category, Object value)
	{
		boolean res								= false;
		String deviceValue								= null;
		String gender							= null;
		JSONArray interests						= null;
		Object profileValue						= null;

		// An "atrisk" operand seeds gender with "True", so eq, ne, in and nin compare against it
		// unless a device value is found or Demographics supplies a stored gender.
		if(operand.equalsIgnoreCase("atrisk"))
		{
			gender								= "True";
		}

		// For Demographics the stored gender replaces the seed only when it is non-empty.
		if(category.equalsIgnoreCase("Demographics"))
		{
			String storedGender					= cd.getGenderSType();

			if(storedGender != null && storedGender.length() > 0) gender = storedGender;
		}

		// Interests are used only by the in and nin operators.
		if(category.equalsIgnoreCase("Interests"))
		{
			JSONArray storedInterests		= cd.getUserInterestData();

			if(storedInterests != null && storedInterests.length() > 0) interests = storedInterests;
		}

		// For Device the first data key equal to the operand, ignoring case, supplies deviceValue;
		// a value that is not a String leaves deviceValue null.
		if(category.equalsIgnoreCase("Device"))
		{
			JSONObject deviceDataObj			= cd.getDeviceMetricsData();

			if(deviceDataObj != null && deviceDataObj.length() > 0)
			{
				Iterator<String> deviceKeys		= deviceDataObj.keys();
				String currentDeviceValue		= null;

				if(deviceKeys != null && deviceKeys.hasNext())
				{
					while(deviceKeys.hasNext())
					{
						String key				= deviceKeys.next();

						if(!key.equalsIgnoreCase(operand)) continue;
						else currentDeviceValue = key;

						try
						{
							deviceValue					= (String) deviceDataObj.get(currentDeviceValue);
						}
						catch (Exception e)
						{

						}

						break;
					}
				}
			}
		}

		// For App Usage the first profile key equal to the operand, ignoring case, supplies
		// profileValue with its stored type, which then selects the comparison branch below.
		if(category.equalsIgnoreCase("App Usage"))
		{
			JSONObject profile						= cd.getProfileData();

			if(profile != null && profile.length() > 0)
			{
				try
				{
					Iterator<String> profileKeys	= profile.keys();
					String currentProfileValue		= null;

					if(profileKeys != null && profileKeys.hasNext())
					{
						while(profileKeys.hasNext())
						{
							String key				= profileKeys.next();

							if(!key.equalsIgnoreCase(operand)) continue;
							else currentProfileValue = key;

							profileValue			= profile.get(currentProfileValue);

							if(profileValue != null) break;
						}
					}
				}
				catch (Exception e){}
			}
		}

		// Custom variables are looked up as "_" plus the operand, then as "_custom_" plus the
		// operand, then, for operands that start with "_custom_", without that prefix. Example:
		// operand "score" tries "_score" then "_custom_score". Operand "_custom_score" tries
		// "__custom_score", "_custom__custom_score", then "score".
		if(category.equalsIgnoreCase("Custom Vars"))
		{
			HashMap variables						= cd.getVariablesData();

			if(variables != null && variables.keySet() != null && variables.keySet().size() > 0)
			{
				String key							= "_" + operand;
				String customKey							= "_custom_" + operand;
				String matchedKey							= "";
				boolean hasKey						= false;
				boolean hasCustomKey						= false;
				boolean hasUnprefixedKey						= false;

				if(variables.containsKey(key))
				{
					hasKey							= true;
					matchedKey							= key;
				}

				if(variables.containsKey(customKey))
				{
					hasCustomKey							= true;
					matchedKey							= customKey;
				}

				if(operand.startsWith("_custom_"))
				{
					matchedKey							= operand.substring("_custom_".length());
					key								= matchedKey;

					if(variables.containsKey(key))
					{
						hasUnprefixedKey						= true;
					}
				}

				// When several keys exist, "_" plus the operand wins over "_custom_" plus the
				// operand, which wins over the stripped form.
				if(hasKey || hasCustomKey || hasUnprefixedKey)
				{
					if(hasKey)
					{
						key							= "_" + operand;
						profileValue							= variables.get(key);
					}
					else if(hasCustomKey)
					{
						key							= "_custom_" + operand;
						profileValue							= variables.get(key);
					}
					else if(hasUnprefixedKey)
					{
						key							= matchedKey;
						profileValue							= variables.get(key);
					}
				}
			}
		}

		// do the comparison
		if(operator.equalsIgnoreCase("minutes"))
		{
			// The minutes, hours and days operators treat profileValue as a count of those units
			// since the epoch, and value as the minimum that must have elapsed. Minutes needs an
			// Integer or Long profile value.
			if(profileValue.getClass() == Integer.class || profileValue.getClass() == Long.class)
			{
				long nowDate				= System.currentTimeMillis() / 1000;
				int totalMinutes			= (int) nowDate / 60;

				Long profileDate			= ((Number)profileValue).longValue();

				if((int) (totalMinutes - profileDate) >= ((Integer)value).intValue()) return true;
			}
		}
		else if(operator.equalsIgnoreCase("hours"))
		{
			// Example for days, which works the same way: now is 20000 days since the epoch, the
			// profile holds 19990 and value is 7, so 10 is at least 7 and the result is true.
			long nowDate				= System.currentTimeMillis() / 1000;
			int totalHours				= (int) (nowDate / 60) / 60;

			Long profileDate			= ((Number)profileValue).longValue();

			if((int) (totalHours - profileDate) >= ((Integer)value).intValue()) return true;
		}
		else if(operator.equalsIgnoreCase("days"))
		{
			long nowDate				= System.currentTimeMillis() / 1000;
			int totalDays				= (int) (nowDate / 60 / 60) / 24;

			Long profileDate			= ((Number)profileValue).longValue();

			if((int) (totalDays - profileDate) >= ((Integer)value).intValue()) return true;
		}
		else if(operator.equalsIgnoreCase("gt"))
		{
			// Integer profile values need an Integer value. Long values compare as longs. Float
			// and Double values are both narrowed to float before comparing, and lt, gte and lte
			// follow the same scheme.
			if(profileValue != null)
			{
				if(profileValue.getClass() == Integer.class)
				{
					Integer prof				= (Integer) profileValue;
					Integer val				= ((Integer)value);

					if(prof.intValue() > val.intValue()) return true;
				}
				else if(profileValue.getClass() == Long.class)
				{
					Long prof				= ((Long)profileValue);
					Long val				= ((Number)value).longValue();

					if(prof > val) return true;
				}
				else if(profileValue.getClass() == Float.class)
				{
					Float prof				= ((Number)profileValue).floatValue();
					Float val				= ((Number)value).floatValue();

					if(prof > val) return true;
				}
				else if(profileValue.getClass() == Double.class)
				{
					Float prof				= ((Number)profileValue).floatValue();
					Float val				= ((Number)value).floatValue();

					if(prof > val) return true;
				}
			}
		}
		else if(operator.equalsIgnoreCase("lt"))
		{
			if(profileValue != null)
			{
				if(profileValue.getClass() == Integer.class)
				{
					Integer prof				= (Integer) profileValue;
					Integer val				= ((Integer)value);

					if(prof.intValue() < val.intValue()) return true;
				}
				else if(profileValue.getClass() == Long.class)
				{
					Long prof				= ((Long)profileValue);
					Long val				= ((Number)value).longValue();

					if(prof < val) return true;
				}
				else if(profileValue.getClass() == Float.class)
				{
					Float prof				= ((Number)profileValue).floatValue();
					Float val				= ((Number)value).floatValue();

					if(prof < val) return true;
				}
				else if(profileValue.getClass() == Double.class)
				{
					Float prof				= ((Number)profileValue).floatValue();
					Float val				= ((Number)value).floatValue();

					if(prof < val) return true;
				}
			}
		}
		else if(operator.equalsIgnoreCase("gte"))
		{
			if(profileValue != null)
			{
				if(profileValue.getClass() == Integer.class)
				{
					Integer prof				= (Integer) profileValue;
					Integer val				= ((Integer)value);

					if(prof.intValue() >= val.intValue()) return true;
				}
				else if(profileValue.getClass() == Long.class)
				{
					Long prof				= ((Long)profileValue);
					Long val				= ((Number)value).longValue();

					if(prof >= val) return true;
				}
				else if(profileValue.getClass() == Float.class)
				{
					Float prof				= ((Number)profileValue).floatValue();
					Float val				= ((Number)value).floatValue();
					if(prof >= val) return true;
				}
				else if(profileValue.getClass() == Double.class)
				{
					Float prof				= ((Number)profileValue).floatValue();
					Float val				= ((Number)value).floatValue();
					if(prof >= val) return true;
				}
			}
		}
		else if(operator.equalsIgnoreCase("lte"))
		{
			if(profileValue != null)
			{
				if(profileValue.getClass() == Integer.class)
				{
					Integer prof				= (Integer) profileValue;
					Integer val				= ((Integer)value);

					if(prof.intValue() <= val.intValue()) return true;
				}
				else if(profileValue.getClass() == Long.class)
				{
					Long prof				= ((Long)profileValue);
					Long val				= ((Number)value).longValue();

					if(prof <= val) return true;
				}
				else if(profileValue.getClass() == Float.class)
				{
					Float prof				= ((Number)profileValue).floatValue();
					Float val				= ((Number)value).floatValue();

					if(prof <= val) return true;
				}
				else if(profileValue.getClass() == Double.class)
				{
					Float prof				= ((Number)profileValue).floatValue();
					Float val				= ((Number)value).floatValue();

					if(prof <= val) return true;
				}
			}
		}
		else if(operator.equalsIgnoreCase("eq"))
		{
			// deviceValue takes priority, then gender, then profileValue; interests are not used
			// by eq or ne.
			if(deviceValue != null)
			{
				if(((String)value).equalsIgnoreCase(deviceValue)) return true;
			}
			else if(gender != null)
			{
				if(((String)value).equalsIgnoreCase(gender)) return true;
			}
			else if(profileValue != null)
			{
				if(profileValue.getClass() == String.class)
				{
					if(((String)profileValue).equalsIgnoreCase(((String)value))) return true;
				}
				else if(profileValue.getClass() == Integer.class)
				{
					if(((Integer)profileValue).intValue() == ((Integer)value).intValue()) return true;
				}
				else if(profileValue.getClass() == Long.class)
				{
					if(((Long)profileValue).longValue() == ((Number)value).longValue()) return true;
				}
				else if(profileValue.getClass() == Float.class)
				{
					if(((Number)profileValue).floatValue() == ((Number)value).floatValue()) return true;
				}
				else if(profileValue.getClass() == Double.class)
				{
					if(((Number)profileValue).floatValue() == ((Number)value).floatValue()) return true;
				}
			}
		}
		else if(operator.equalsIgnoreCase("ne"))
		{
			if(deviceValue != null)
			{
				if(!((String)value).equalsIgnoreCase(deviceValue)) return true;
			}
			else if(gender != null)
			{
				if(!((String)value).equalsIgnoreCase(gender)) return true;
			}
			else if(profileValue != null)
			{
				if(profileValue.getClass() == String.class)
				{
					if(!((String)profileValue).equalsIgnoreCase(((String)value))) return true;
				}
				else if(profileValue.getClass() == Long.class)
				{
					if(((Long)profileValue).longValue() != ((Number)value).longValue()) return true;
				}
				else if(profileValue.getClass() == Integer.class)
				{
					if(((Integer)profileValue).intValue() != ((Integer)value).intValue()) return true;
				}
				else if(profileValue.getClass() == Float.class)
				{
					if(((Number)profileValue).floatValue() != ((Number)value).floatValue()) return true;
				}
				else if(profileValue.getClass() == Double.class)
				{
					if(((Number)profileValue).floatValue() != ((Number)value).floatValue()) return true;
				}
			}
		}
		else if(operator.equalsIgnoreCase("in"))
		{
			// value must be a JSONArray. Non-empty string entries are compared, ignoring case,
			// with the device value, the gender or any interest in that order of priority;
			// profileValue is never used, so App Usage and Custom Vars conditions fail "in".
			// Entries that are not strings are skipped by the catch.
			JSONArray values					= (JSONArray)value;

			if(values != null && values.length() > 0)
			{
				boolean condStatus				= false;

				for(int i = 0; i < values.length(); i++)
				{
					try
					{
						String val				= (String)values.get(i);

						if(val != null && val.length() > 0)
						{
							if(deviceValue != null)
							{
								if(val.equalsIgnoreCase(deviceValue))
								{
									condStatus			= true;
									break;
								}
							}
							else if(gender != null)
							{
								if(val.equalsIgnoreCase(gender))
								{
									condStatus			= true;
									break;
								}
							}
							else if(interests != null)
							{
								boolean matched			= false;

								for(int j = 0; j < interests.length(); j++)
								{
									String interest			= (String) interests.get(j);

									if(val.equalsIgnoreCase(interest))
									{
										condStatus		= true;
										matched			= true;

										break;
									}
								}

								if(matched)
								{
									break;
								}
								else
								{
									continue;
								}
							}
						}
					}
					catch (Exception e)
					{

					}
				}

				if(condStatus) return true;
			}
		}
		else if(operator.equalsIgnoreCase("nin"))
		{
			// Starts true and fails on the first entry equal to the device value, the gender or an
			// interest. With none of those available it stays true for a non-empty array; an empty
			// array falls through to false.
			JSONArray values					= (JSONArray)value;

			if(values != null && values.length() > 0)
			{
				boolean condStatus				= true;

				for(int i = 0; i < values.length(); i++)
				{
					try
					{
						String val				= (String)values.get(i);

						if(val != null && val.length() > 0)
						{
							if(deviceValue != null)
							{
								if(val.equalsIgnoreCase(deviceValue))
								{
									condStatus			= false;
									break;
								}
							}
							else if(gender != null)
							{
								if(val.equalsIgnoreCase(gender))
								{
									condStatus			= false;
									break;
								}
							}
							else if(interests != null)
							{
								boolean noneMatched		= true;

								for(int j = 0; j < interests.length(); j++)
								{
									String interest			= (String) interests.get(j);

									if(val.equalsIgnoreCase(interest))
									{
										condStatus		= false;
										noneMatched		= false;

										break;
									}
								}

								if(noneMatched)
								{
									continue;
								}
								else
								{
									break;
								}
							}
						}
					}
					catch (Exception e)
					{

					}
				}

				if(condStatus) return true;
			}
		}

		// Unknown operators and comparisons that did not hold both return false.
		return res;
	}

	/**
	 * Evaluates each "who" condition through matchesCondition; a condition whose fields are
	 * missing, or whose comparison throws, records nothing. All recorded results must pass, and no
	 * results means a pass.
	 */
	private boolean matchesAllConditions(JSONArray conditionsArray, ContextData cd)
	{
		boolean res									= false;
		ArrayList<Boolean> results							= new ArrayList<Boolean>();

		if(conditionsArray != null && conditionsArray.length() > 0)
		{
			if(cd != null)
			{
				for(int i = 0; i < conditionsArray.length(); i++)
				{
					try
					{
						JSONObject condition							= conditionsArray.getJSONObject(i);

						if(condition != null)
						{
							String operand								= condition.getString("operand");
							String operator								= condition.getString("operator");
							// "value" is read as an untyped Object so that matchesCondition can
							// cast it to suit the operator.
							Object value									= condition.get("value");
							String category									= condition.getString("category");

							if(operand != null && operand.length() > 0)
							{
								if(operator != null && operator.length() > 0)
								{
									boolean passed							= matchesCondition(cd, operand, operator, category, value);

									results.add(new Boolean(passed));
								}
							}
						}
					}
					catch (Exception e)
					{

					}
				}
			}
		}

		if(results.size() > 0)
		{
			int ct												= 0;

			for(Boolean r : results)
			{
				res												= r.booleanValue();

				if(res == true) ct++;
			}

			if(results.size() == ct)
			{
				res												= true;
			}
			else
			{
				res												= false;
			}
		}
		else
		{
			res													= true;
		}

		return res;
	}

	/**
	 * Returns -2 when a condition's operand falls outside the fixed list (compared ignoring case),
	 * -1 when any recorded condition fails, and 0 otherwise. An empty array or a null cd gives 0.
	 */
	private int checkDeviceConditions(JSONArray whoConditions, ContextData cd)
	{
		boolean res									= false;
		ArrayList<Boolean> results							= new ArrayList<Boolean>();

		if(whoConditions != null && whoConditions.length() > 0)
		{
			if(cd != null)
			{
				for(int i = 0; i < whoConditions.length(); i++)
				{
					try
					{
						JSONObject condition							= whoConditions.getJSONObject(i);

						if(condition != null)
						{
							String operand								= condition.getString("operand");
							String operator								= condition.getString("operator");
							Object value									= condition.get("value");
							String category									= condition.getString("category");

							if(operand != null && operand.length() > 0)
							{
								if(operator != null && operator.length() > 0)
								{
									// The -2 return happens as soon as this condition is reached,
									// even if earlier conditions were already evaluated.
									if(!operand.equalsIgnoreCase("did") && !operand.equalsIgnoreCase("d") && !operand.equalsIgnoreCase("c") && !operand.equalsIgnoreCase("cc") && !operand.equalsIgnoreCase("p") && !operand.equalsIgnoreCase("pv") && !operand.equalsIgnoreCase("r") && !operand.equalsIgnoreCase("l") && !operand.equalsIgnoreCase("tz") && !operand.equalsIgnoreCase("av") && !operand.equalsIgnoreCase("ap") && !operand.equalsIgnoreCase("ac"))
									{
										return -2;
									}

									boolean passed							= matchesCondition(cd, operand, operator, category, value);
									results.add(new Boolean(passed));
								}
							}
						}
					}
					catch (Exception e)
					{

					}
				}
			}
		}

		if(results.size() > 0)
		{
			int ct												= 0;

			for(Boolean r : results)
			{
				res												= r.booleanValue();

				if(res == true) ct++;
			}

			if(results.size() == ct)
			{
				res												= true;
			}
			else
			{
				res												= false;
			}
		}
		else
		{
			res													= true;
		}

		if(!res) return -1;

		return 0;
	}

	/**
	 * Scans the static AppUsageTracker.recordedEvents array for an object whose "key" equals the
	 * argument, ignoring case.
	 */
	private boolean isKnownKey(String key)
	{
		try
		{
			// Any exception, such as a null array or an entry without "key", ends the scan and
			// yields false, even if a later entry would have matched.
			for (int i = 0; i < AppUsageTracker.recordedEvents.length(); i++)
			{
				JSONObject obj = AppUsageTracker.recordedEvents.getJSONObject(i);

				if (obj != null)
				{
					if (obj.getString("key").equalsIgnoreCase(key))
					{
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{

		}

		return false;
	}

	/**
	 * Counts the groups that are present and the ones that pass, and returns true only when every
	 * present group passes; a rule with no groups matches. The when group is present according to
	 * hasTimeRestriction, not only according to whenConditions.
	 */
	public boolean matches(ContextData cd)
	{
		boolean res											= true;
		boolean hasWhat										= hasWhat();
		boolean hasWhere									= hasWhere();
		boolean hasWhen										= hasTimeRestriction();
		boolean hasWho										= hasWho();

		int resPass											= 0;
		int ct												= 0;

		if(hasWhat)
		{
			ct++;

			if(matchesWhat(cd))
			{
				resPass++;
			}
		}

		if(hasWhere)
		{
			ct++;

			if(matchesWhere(cd))
			{
				resPass++;
			}
		}

		if(hasWhen)
		{
			ct++;

			if(isWithinTime())
			{
				resPass++;
			}
		}

		if(hasWho)
		{
			ct++;

			if(matchesWho(cd))
			{
				resPass++;
			}
		}

		// Example: what and who are present, what passes and who fails, so ct is 2 and resPass is
		// 1, and the rule does not match.
		if(ct != resPass)
		{
			res									= false;
		}
		else
		{
			res									= true;
		}

		return res;
	}

	public String getTemplateId()
	{
		return templateId;
	}

	/**
	 * No what conditions means a pass; otherwise matchesBooleanConditions decides using the event
	 * data in cd.
	 */
	public boolean matchesWhat(ContextData cd)
	{
		boolean res								= false;

		if(whatConditions != null && whatConditions.length() > 0)
		{
			if(whatConditions != null && whatConditions.length() > 0)
			{
				res								= matchesBooleanConditions(whatConditions, cd.getEventData());
			}
		}
		else
		{
			res									= true;
		}

		return res;
	}

	/**
	 * No where conditions means a pass; otherwise cd must be non-null, since
	 * matchesLocationConditions reads its location type at once.
	 */
	public boolean matchesWhere(ContextData cd)
	{
		boolean res								= false;

		if(whereConditions != null && whereConditions.length() > 0)
		{
			if(whereConditions != null && whereConditions.length() > 0)
			{
				res								= matchesLocationConditions(whereConditions, cd);
			}
		}
		else
		{
			res									= true;
		}

		return res;
	}

	/**
	 * Uses matchesAllConditions, which accepts any operand, unlike getWhoResult, which limits
	 * operands to a fixed list.
	 */
	public boolean matchesWho(ContextData cd)
	{
		boolean res									= false;

		if(whoConditions != null && whoConditions.length() > 0)
		{
			if(whoConditions != null && whoConditions.length() > 0)
			{
				res									= matchesAllConditions(whoConditions, cd);
			}
		}
		else
		{
			res										= true;
		}

		return res;
	}

	/**
	 * Gives 0 when there are no who conditions; otherwise it passes on checkDeviceConditions' code
	 * of 0, -1 or -2.
	 */
	public int getWhoResult(ContextData cd)
	{
		int res										= 0;

		if(whoConditions != null && whoConditions.length() > 0)
		{
			if(whoConditions != null && whoConditions.length() > 0)
			{
				res									= checkDeviceConditions(whoConditions, cd);
			}
		}

		return res;
	}

	/*
		Matches the current week day against the chosen days (unless all week),
		the current hour against the start and end hour (unless all day)
		and the current time against the "when" conditions
	 */

	public boolean isWithinTime()
	{
		// Uses the device's default time zone for both the weekday and the hour.
		boolean res								= false;
		Calendar cal							= Calendar.getInstance();
		int dayOfWeek							= cal.get(Calendar.DAY_OF_WEEK);
		int currentHour							= cal.get(Calendar.HOUR_OF_DAY);
		boolean didMatchDay						= false;

		if(allWeek == true)
		{
			didMatchDay							= true;
		}
		else
		{
			// When allWeek is false and no days were given, no day matches.
			if(days != null) for(Integer day : days)
			{
				// day plus one maps onto Calendar's numbering, where Sunday is 1. Example: a day
				// of 2 matches DAY_OF_WEEK 3, which is Tuesday.
				if(dayOfWeek == day.intValue() + 1)
				{
					didMatchDay					= true;

					break;
				}
			}
		}

		boolean didMatchTime					= false;

		if(allDay == true)
		{
			didMatchTime						= true;
		}
		else
		{
			// Both hours are inclusive. Example: start 9 and end 17 match from 9:00 through 17:59.
			// A start above the end, such as 22 and 6, matches no hour.
			if(startHour != -1 && currentHour >= startHour)
			{
				if(endHour != -1 && currentHour <= endHour)
				{
					didMatchTime				= true;
				}
			}
		}

		boolean didMatchOtherTimes				= true;

		// whenConditions are checked on top of the day and hour window, and all three checks must
		// hold.
		if(whenConditions != null && whenConditions.length() > 0)
		{
			if(whenConditions != null && whenConditions.length() > 0)
			{
				didMatchOtherTimes				= matchesTime(whenConditions);
			}
			else
			{
				didMatchOtherTimes				= false;
			}
		}

		if(didMatchDay && didMatchTime && didMatchOtherTimes)
		{
			res									= true;
		}

		return res;
	}

	public boolean hasWhere()
	{
		return whereConditions != null && whereConditions.length() > 0;
	}

	public boolean hasWhat()
	{
		return whatConditions != null && whatConditions.length() > 0;
	}

	public boolean hasWho()
	{
		return whoConditions != null && whoConditions.length() > 0;
	}

	/*
	 * Checks if the current date is out of the startDate and endDate
	 * */
	public boolean isOutsideDateRange()
	{
		// Unlike canDisplay, this needs both dates to be positive before it applies; the bounds
		// themselves are inclusive.
		long ed									= endDate;
		long sd									= startDate;

		if(ed > 0 && sd > 0)
		{
			if(System.currentTimeMillis() > ed || System.currentTimeMillis() < sd)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Reads the keys "_id", "tid", "t", "sd", "ed", "fre", "allweek", "allday", "time", "days",
	 * "aud" and "data". Each key has its own try, so a missing or mistyped key leaves only its own
	 * field at the default.
	 */
	private void parseRule(String rule)
	{
		JSONObject ruleObj						= null;

		try
		{
			ruleObj								= new JSONObject(rule);

			// An empty object returns before any field is set.
			if(ruleObj == null) return;

			if(ruleObj.length() <= 0) return;
		}
		catch (Exception e)
		{
			return;
		}

		try
		{
			ruleId								= ruleObj.getString("_id");
		}
		catch (Exception e)
		{

		}

		try
		{
			templateId								= ruleObj.getString("tid");
		}
		catch (Exception e)
		{

		}

		try
		{
			type								= ruleObj.getString("t");
		}
		catch (Exception e)
		{

		}

		try
		{
			startDate								= ruleObj.getLong("sd");
		}
		catch (Exception e)
		{

		}

		try
		{
			endDate								= ruleObj.getLong("ed");
		}
		catch (Exception e)
		{

		}

		JSONObject freqObj					= null;

		try
		{
			// The "fre" object supplies "show", "rangeStatus", "rangeValue" and "pastDays", all
			// read as strings for canDisplay to parse; an empty or missing object leaves them "".
			freqObj								= ruleObj.getJSONObject("fre");

			if(freqObj != null && freqObj.length() <= 0) freqObj = null;
		}
		catch (Exception e)
		{
			freqObj								= null;
		}

		if(freqObj != null)
		{
			try
			{
				showLimit						= freqObj.getString("show");
			}
			catch (Exception e)
			{

			}

			try
			{
				rangeStatus						= freqObj.getString("rangeStatus");
			}
			catch (Exception e)
			{

			}

			try
			{
				rangeValue						= freqObj.getString("rangeValue");
			}
			catch (Exception e)
			{

			}

			try
			{
				pastDays						= freqObj.getString("pastDays");
			}
			catch (Exception e)
			{

			}
		}

		try
		{
			allWeek								= ruleObj.getBoolean("allweek");
		}
		catch (Exception e)
		{

		}

		try
		{
			allDay								= ruleObj.getBoolean("allday");
		}
		catch (Exception e)
		{

		}

		JSONObject timeObj					= null;

		try
		{
			// The "time" object supplies the start and end hours; a missing entry leaves that hour
			// at -1.
			timeObj							= ruleObj.getJSONObject("time");

			if(timeObj != null && timeObj.length() <= 0) timeObj = null;
		}
		catch (Exception e)
		{
			timeObj								= null;
		}

		if(timeObj != null)
		{
			try
			{
				startHour						= timeObj.getInt("start");
			}
			catch (Exception e)
			{

			}

			try
			{
				endHour							= timeObj.getInt("end");
			}
			catch (Exception e)
			{

			}
		}

		try
		{
			// An entry that is not an integer throws and stops the loop, and the days already
			// added stay in the list.
			JSONArray dayArray					= ruleObj.getJSONArray("days");

			if(dayArray != null && dayArray.length() > 0)
			{
				days							= new ArrayList<Integer>();

				for(int i = 0; i < dayArray.length(); i++)
				{
					days.add(dayArray.getInt(i));
				}
			}
		}
		catch (Exception e)
		{

		}

		// get targeting rule
		JSONObject targetingObj				= null;

		try
		{
			// The "aud" object holds the where, when, who and what arrays; an empty or missing
			// object leaves all four null.
			targetingObj							= ruleObj.getJSONObject("aud");

			if(targetingObj != null && targetingObj.length() <= 0) targetingObj = null;
		}
		catch (Exception e)
		{
			targetingObj							= null;
		}

		if(targetingObj != null)
		{
			// Get where
			try
			{
				JSONArray conditions				= targetingObj.getJSONArray("where");

				if(conditions != null && conditions.length() > 0)
				{
					whereConditions						= conditions;
				}
			}
			catch (Exception e)
			{

			}


			// Get when
			try
			{
				JSONArray conditions				= targetingObj.getJSONArray("when");

				if(conditions != null && conditions.length() > 0)
				{
					whenConditions						= conditions;
				}
			}
			catch (Exception e)
			{

			}

			// Get who
			try
			{
				JSONArray conditions				= targetingObj.getJSONArray("who");

				if(conditions != null && conditions.length() > 0)
				{
					whoConditions						= conditions;
				}
			}
			catch (Exception e)
			{

			}

			// Get what
			try
			{
				JSONArray conditions				= targetingObj.getJSONArray("what");

				if(conditions != null && conditions.length() > 0)
				{
					whatConditions						= conditions;
				}
			}
			catch (Exception e)
			{

			}

		}

		// get extra data
		try
		{
			JSONObject data					= ruleObj.getJSONObject("data");

			// extraData is set only for a non-empty object; otherwise it stays "".
			if(data != null && data.length() > 0) extraData = data.toString();
		}
		catch (Exception e){}
	}
}
