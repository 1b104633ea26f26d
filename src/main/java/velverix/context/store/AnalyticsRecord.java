/*
 * A plain holder for one cache row, filled by AnalyticsDatabase's query and written back through
 * its values. Every field starts non-null, so a fresh record can be inserted after setting only
 * the fields it needs.
 */
package velverix.context.store;

/**
 * One row of the SDK's cache. The timestamp is in seconds.
 */
public class AnalyticsRecord {

	/**
	 * -1 until insertRecord or query sets the row id, which updateRecord and deleteRecord match
	 * on.
	 */
	private long id = -1;
	private String tableName = "";
	private String content = "";
	private String type = "";
	/**
	 * 0 counts as "no time": insertRecord then stamps the current time in seconds.
	 */
	private long timestamp = 0;
	private String packageName = "";
	private String eventType = "";
	/**
	 * Display counters, stored as they are in shown_count, first_shown, last_shown and
	 * display_time.
	 */
	private int shownCount = 0;
	private long firstShown = 0;
	private long lastShown = 0;
	private long displayTime = 0;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getRecordTime() {
		return timestamp;
	}

	/**
	 * The same timestamp as decimal text, for example 1500 gives "1500".
	 */
	public String getTimeStamp() {
		return "" + timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public int getShownCount() {
		return shownCount;
	}

	public void setShownCount(int shownCount) {
		this.shownCount = shownCount;
	}

	public long getFirstShown() {
		return firstShown;
	}

	public void setFirstShown(long firstShown) {
		this.firstShown = firstShown;
	}

	public long getLastShown() {
		return lastShown;
	}

	public void setLastShown(long lastShown) {
		this.lastShown = lastShown;
	}

	public long getDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(long displayTime) {
		this.displayTime = displayTime;
	}
}
