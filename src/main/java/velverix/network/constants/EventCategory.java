package velverix.network.constants;

/**
 * What changed in the device context. CampaignTask compares the trigger with toString() by
 * reference, so the string is handed on as it is.
 */
public enum EventCategory {
	LOCATION, TIME, INTEREST, EVENTS, VARIABLES
}
