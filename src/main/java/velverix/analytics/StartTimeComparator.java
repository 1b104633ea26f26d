package velverix.analytics;

import java.util.Comparator;

import org.json.JSONObject;

import velverix.context.store.AnalyticsRecord;

/**
 * Orders feedback campaigns by their start time ("sd"), earliest first. A campaign without a
 * readable start goes last.
 */
class StartTimeComparator implements Comparator<AnalyticsRecord> {

	@Override
	public int compare(AnalyticsRecord first, AnalyticsRecord second) {
		return Long.compare(startTime(first), startTime(second));
	}

	private static long startTime(AnalyticsRecord record) {
		try {
			return new JSONObject(record.getContent()).getLong("sd");
		} catch (Exception e) {
			return Long.MAX_VALUE;
		}
	}
}
