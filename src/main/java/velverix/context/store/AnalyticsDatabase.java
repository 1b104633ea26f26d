/*
 * Every cache row lives in the single "records" table, with its logical table name in tbl. Reads
 * filter on tbl, ts and an optional type, and are ordered by id. updateRecord and deleteRecord
 * find rows by the id that insertRecord writes back onto the record. A record must therefore be
 * inserted, or read back by a query, before it can be updated or deleted. Public reads and writes
 * are synchronized on the helper instance.
 */
package velverix.context.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's cache: one SQLite table whose rows name their logical table (CacheTable). Rows come
 * back in the order they were stored.
 */
public class AnalyticsDatabase extends SQLiteOpenHelper {

	private static final String TAG = "AnalyticsDatabase";
	private static final String DATABASE_NAME = "velverix_cache.db";
	private static final String TABLE = "records";
	/**
	 * Switches insert logging on for every instance; set through setDebugMode.
	 */
	private static boolean DEBUG = false;
	private static AnalyticsDatabase instance = null;
	private final Context context;

	private AnalyticsDatabase(Context context) {
		// Schema version 1, with an empty onUpgrade.
		super(context, DATABASE_NAME, null, 1);
		this.context = context;
	}

	/**
	 * One helper for the application; a new application context (a new process) gets a new one.
	 */
	public static synchronized AnalyticsDatabase getInstance(Context context) {
		// Compared by reference with the application context, because the instance keeps that
		// context rather than the caller's. An activity passed in therefore still matches.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new AnalyticsDatabase(context.getApplicationContext());
		}
		return instance;
	}

	public static void setDebugMode(boolean state) {
		DEBUG = state;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps deleted ids from being reused, so ordering by id follows storage
		// order.
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, tbl TEXT, content TEXT, type TEXT,"
				+ " ts INTEGER, pkg TEXT, event_type TEXT, shown_count INTEGER, first_shown INTEGER,"
				+ " last_shown INTEGER, display_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The records of one table stored at or after fromTime (seconds), of the given type when it is
	 * not empty.
	 */
	public synchronized List<AnalyticsRecord> getRecords(CacheTable table, long fromTime, String type) {
		// ts holds seconds, the unit insertRecord stamps, so fromTime must be in seconds too.
		String where = "tbl = ? AND ts >= ?";
		String[] args = new String[] { table.toString(), "" + fromTime };
		// A null or empty type adds no type filter, so rows of every type match.
		if (type != null && type.length() > 0) {
			where += " AND type = ?";
			args = new String[] { table.toString(), "" + fromTime, type };
		}
		return query(where, args);
	}

	public synchronized List<AnalyticsRecord> getAllRecords() {
		// A null selection with null arguments returns every row of every logical table.
		return query(null, null);
	}

	/**
	 * Stores the record and gives it its row id. A record without a timestamp gets the current
	 * time.
	 */
	public synchronized void insertRecord(AnalyticsRecord record) {
		// Current milliseconds divided by 1000 gives seconds, the unit the ts filter in getRecords
		// expects.
		if (record.getRecordTime() <= 0) {
			record.setTimestamp(System.currentTimeMillis() / 1000L);
		}
		// insert returns the new row id, or -1 on failure. The record keeps it for later update
		// and delete calls.
		record.setId(getWritableDatabase().insert(TABLE, null, values(record)));
		if (DEBUG) {
			Log.d(TAG, "inserted " + record.getTableName() + " #" + record.getId());
		}
	}

	public synchronized void updateRecord(AnalyticsRecord record) {
		// Every column is rewritten from the record, not only the changed ones.
		getWritableDatabase().update(TABLE, values(record), "id = ?", new String[] { "" + record.getId() });
	}

	public synchronized void deleteRecord(AnalyticsRecord record) {
		getWritableDatabase().delete(TABLE, "id = ?", new String[] { "" + record.getId() });
	}

	public synchronized void deleteRecords(CacheTable table) {
		// Clears one logical table in one statement. Rows of other logical tables share the
		// physical table and are left alone.
		getWritableDatabase().delete(TABLE, "tbl = ?", new String[] { table.toString() });
	}

	private static ContentValues values(AnalyticsRecord record) {
		ContentValues values = new ContentValues();
		values.put("tbl", record.getTableName());
		values.put("content", record.getContent());
		values.put("type", record.getType());
		values.put("ts", record.getRecordTime());
		values.put("pkg", record.getPackageName());
		values.put("event_type", record.getEventType());
		values.put("shown_count", record.getShownCount());
		values.put("first_shown", record.getFirstShown());
		values.put("last_shown", record.getLastShown());
		values.put("display_time", record.getDisplayTime());
		return values;
	}

	private List<AnalyticsRecord> query(String where, String[] args) {
		List<AnalyticsRecord> records = new ArrayList<AnalyticsRecord>();
		Cursor cursor = getReadableDatabase().query(TABLE, null, where, args, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				AnalyticsRecord record = new AnalyticsRecord();
				record.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
				record.setTableName(cursor.getString(cursor.getColumnIndexOrThrow("tbl")));
				record.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
				record.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
				record.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("ts")));
				record.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow("pkg")));
				record.setEventType(cursor.getString(cursor.getColumnIndexOrThrow("event_type")));
				record.setShownCount(cursor.getInt(cursor.getColumnIndexOrThrow("shown_count")));
				record.setFirstShown(cursor.getLong(cursor.getColumnIndexOrThrow("first_shown")));
				record.setLastShown(cursor.getLong(cursor.getColumnIndexOrThrow("last_shown")));
				record.setDisplayTime(cursor.getLong(cursor.getColumnIndexOrThrow("display_time")));
				records.add(record);
			}
		} finally {
			// Closing in finally releases the cursor even when a column lookup throws.
			cursor.close();
		}
		return records;
	}
}
