package org.evneria.android.icssync.model.icssync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.Date;

import org.evneria.android.icssync.model.AbstractModel;

/**
 * Stores app preferences as key/type/value rows in ICSSyncPrefs, one row per key. The getters
 * check the stored type tag and, in most cases, write a default when the row is missing.
 */
public class PreferencesDBAdapter
extends AbstractModel
{
	private static final long serialVersionUID = 3391818975856367547L;

	private static final String TAG = "PreferencesDBAdapter";

	private static final String TABLE = "ICSSyncPrefs";
	/**
	 * The statement PreferencesDBAdapterDBHelperDelegate runs. The value column has text
	 * affinity, so numbers come back as text and getInt/getLong convert them.
	 */
	static final String TABLE_CREATE =
		"CREATE TABLE IF NOT EXISTS ICSSyncPrefs (\n" +
		PreferencesDBAdapterColumnName.key + " text not null primary key,\n" +
		PreferencesDBAdapterColumnName.type + " text not null,\n" +
		PreferencesDBAdapterColumnName.value + " text \n" +
		")";

	/**
	 * Returns the preference that only sync's when the phone is awake or not. And writes the default value into db
	 * if there isn't a previously set value in there.
	 *
	 * @param context The context class that has access to the db.
	 *
	 * @return true if the sync only works when the phone is awake, false if the phone wake up, when necessary
	 */
	public static boolean getOnlySyncIfAwake(Context context)
	{
		boolean result = true;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// retrieve the value (or null, if not there)
			if (context == null)
				throw new IllegalArgumentException("(context == null)");

			db = DBHelper.getInstance().getReadableDatabase(context);
			// A distinct query on the primary key, so at most one row comes back. The key is
			// spliced into a quoted literal, which works only because the row names contain no
			// single quote.
			cursor = db.query(true, TABLE, null,
					PreferencesDBAdapterColumnName.key + " = '" + PreferencesDBAdapterRowName.onlySyncIfAwake + "'",
					null, null, null, null, null);

			// check the value
			if(cursor.moveToFirst()){
				// getColumnIndex finds the column because the null projection selects all columns.
				String type = cursor.getString(cursor.getColumnIndex(PreferencesDBAdapterColumnName.type));
				if(type == null || type.equals(PreferencesDBAdapterTypes.booleanValue) == false){
					// The value is of an unexpected type.
					setOnlySyncIfAwake(context, false);		// overwrites the old value
					Log.e(TAG, "getOnlySyncIfAwake: Found illegal value; set to '" + false + "'!");
				}

				// check if it's true or false
				int value = cursor.getInt(cursor.getColumnIndex(PreferencesDBAdapterColumnName.value));
				// Booleans are stored as 1 or 0; any other stored number counts as false.
				if(value == 1)
					result = true;
				else
					result = false;
			}
			else{
				// there was no value retrieved from the db
				setOnlySyncIfAwake(context, false);
				// The default written and returned for a missing row is false.
				result = false;
				Log.i(TAG, "getOnlySyncIfAwake: Found no value; set to '" + false + "'!");
			}
		} finally {
			// Only the cursor is closed here; the database stays open for the shared helper.
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Stores the value in the db.
	 *
	 * @param onlySyncIfAwake The value that should be stored in the db.
	 * @param context The context class.
	 */
	public static void setOnlySyncIfAwake(Context context, boolean onlySyncIfAwake) {
		if (context == null)
			throw new IllegalArgumentException("(context == null)");

		ContentValues values = new ContentValues();
		values.put(PreferencesDBAdapterColumnName.key, PreferencesDBAdapterRowName.onlySyncIfAwake);
		values.put(PreferencesDBAdapterColumnName.type, PreferencesDBAdapterTypes.booleanValue);
		values.put(PreferencesDBAdapterColumnName.value, onlySyncIfAwake);

		// If a transaction was begun on this thread, this is that transaction's database.
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase(context);
		// Delete runs before insert because key is the primary key; a plain insert of an existing
		// key would not replace the row.
		try {
			db.delete(TABLE,
					PreferencesDBAdapterColumnName.key + " = '" + PreferencesDBAdapterRowName.onlySyncIfAwake + "'",
					null);
			db.insert(TABLE, null, values);
		} finally {
			// The database is shared and stays open: closing it breaks the queries of other threads.
		}
		Log.i(TAG ,"setOnlySyncIfAwake to '" + onlySyncIfAwake + "' in the db!");
	}


	public static int getGlobalAutoSyncNetworkOptions(Context context) {
		// Default for a missing or mistyped row is ALWAYS_ON (2).
		int result = PreferencesDBAdapterGlobalAutoSyncNetworkOptions.ALWAYS_ON;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			if (context == null)
				throw new IllegalArgumentException("(context == null)");

			db = DBHelper.getInstance().getReadableDatabase(context);
			cursor = db.query(true, TABLE, null,
					PreferencesDBAdapterColumnName.key + " = '" + PreferencesDBAdapterRowName.globalAutoSyncNetworkOptions + "'",
					null, null, null, null, null);

			// check the value
			if (cursor.moveToFirst()) {
				String type = cursor.getString(cursor.getColumnIndex(PreferencesDBAdapterColumnName.type));
				if (type == null || type.equals(PreferencesDBAdapterTypes.intValue) == false) {
					// The value is of an unexpected type.
					setGlobalAutoSyncNetworkOptions(context, result); // overwrites the old value
					Log.e(TAG, "getGlobalAutoSyncNetworkOptions: Found illegal value; set to '"+ result + "'!");
				}
				else {
					// Just get the value from the source.
					result = cursor.getInt(cursor.getColumnIndex(PreferencesDBAdapterColumnName.value));
				}
			}
			else {
				// there was no value retrieved from the db
				setGlobalAutoSyncNetworkOptions(context, result);
				Log.i(TAG, "getGlobalAutoSyncNetworkOptions: Found no value; set to '"+ result + "'!");
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
	public static void setGlobalAutoSyncNetworkOptions(Context context, int globalAutoSyncNetworkOptions) {
		if (context == null)
			throw new IllegalArgumentException("(context == null)");

		// Only 0 (OFF), 1 (ONLY_ON_WIFI) and 2 (ALWAYS_ON) are accepted; anything else throws
		// before the database is touched.
		if(globalAutoSyncNetworkOptions < PreferencesDBAdapterGlobalAutoSyncNetworkOptions.OFF || globalAutoSyncNetworkOptions > PreferencesDBAdapterGlobalAutoSyncNetworkOptions.ALWAYS_ON)
			throw new IllegalArgumentException("globalAutoSyncNetworkOptions '" + globalAutoSyncNetworkOptions + "' must be one of GlobalAutoSyncNetworkOptions!");

		ContentValues values = new ContentValues();
		values.put(PreferencesDBAdapterColumnName.key, PreferencesDBAdapterRowName.globalAutoSyncNetworkOptions);
		values.put(PreferencesDBAdapterColumnName.type, PreferencesDBAdapterTypes.intValue);
		values.put(PreferencesDBAdapterColumnName.value, globalAutoSyncNetworkOptions);

		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase(context);
		try {
			db.delete(TABLE,
					PreferencesDBAdapterColumnName.key + " = '" + PreferencesDBAdapterRowName.globalAutoSyncNetworkOptions + "'",
					null);
			db.insert(TABLE, null, values);
		} finally {
			// The database is shared and stays open: closing it breaks the queries of other threads.
		}
		Log.i(TAG ,"setGlobalAutoSyncNetworkOptions to '" + globalAutoSyncNetworkOptions + "' in the db!");
	}

	/**
	 * Store the global sync interval in the db.
	 *
	 * @param context The application context
	 * @param interval The global sync interval in msec
	 */
	public static void storeGlobalSyncInterval(Context context, long interval) {
		// The interval is not validated; zero or negative values are stored as given, under the
		// long tag that getGlobalSyncInterval expects.
		ContentValues values = new ContentValues();
		values.put(PreferencesDBAdapterColumnName.key, PreferencesDBAdapterRowName.globalSyncInterval);
		values.put(PreferencesDBAdapterColumnName.type, PreferencesDBAdapterTypes.longValue);
		values.put(PreferencesDBAdapterColumnName.value, interval);

		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase(context);
		try {
			db.delete(TABLE, PreferencesDBAdapterColumnName.key + " = '" + PreferencesDBAdapterRowName.globalSyncInterval + "'", null);
			db.insert(TABLE, null, values);
		} finally {
			// The database is shared and stays open: closing it breaks the queries of other threads.
		}
		Log.i(TAG ,"Stored globalSyncInterval of '" + interval + "'msec in the db!");
	}

	/**
	 * Retrieve the current value for the global sync interval. If the value has not been stored yet,
	 * it will be set to the default value of 1/2 day and stored.
	 * Its unit is milliseconds.
	 * If the type of the retrieved value is not 'long', it will also be set to the default value.
	 *
	 * @param context The global app context.
	 * @return The global sync interval.
	 */
	public static long getGlobalSyncInterval(Context context) {
		// Context is checked before any lookup. The default of 43,200,000 ms is 12 h × 60 min × 60
		// s × 1000 ms.
		if(context == null)
			throw new IllegalArgumentException("(context == null)");

		// default value (1/2 day)
		long result = 43200000L;

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try{
			db = DBHelper.getInstance().getReadableDatabase(context);
			cursor = db.query(true, TABLE, null,
					PreferencesDBAdapterColumnName.key + " = '" + PreferencesDBAdapterRowName.globalSyncInterval + "'",
					null, null, null, null, null);

			// check the value
			if(cursor.moveToFirst()){
				String type = cursor.getString(cursor.getColumnIndex(PreferencesDBAdapterColumnName.type));
				if(type == null || type.equals(PreferencesDBAdapterTypes.longValue) == false){
					// The value is of an unexpected type.
					storeGlobalSyncInterval(context, result);
					Log.e(TAG, "Found illegal value for preference globalSyncInterval; set to '" + result + "' msecs!");
				}
				else {
					// getLong converts the text value back to milliseconds.
					result = cursor.getLong(cursor.getColumnIndex(PreferencesDBAdapterColumnName.value));
				}
			}
			else{
				// there was no value retrieved from the db
				storeGlobalSyncInterval(context, result);
				Log.i(TAG, "Found no value for preference globalSyncInterval; set to '" + result + "' msecs!");
			}
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Store the sync interval in the db.
	 *
	 * @param context The application context
	 * @param interval The sync interval in msec
	 */
	public static void storeSyncInterval(Context context, long interval) {
		// Stored under the long tag; any other tag makes getSyncInterval reset the row to 12 h.
		ContentValues values = new ContentValues();
		values.put(PreferencesDBAdapterColumnName.key, PreferencesDBAdapterRowName.syncInterval);
		values.put(PreferencesDBAdapterColumnName.type, PreferencesDBAdapterTypes.longValue);
		values.put(PreferencesDBAdapterColumnName.value, interval);

		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase(context);
		try {
			db.delete(TABLE, PreferencesDBAdapterColumnName.key + " = '" + PreferencesDBAdapterRowName.syncInterval + "'", null);
			db.insert(TABLE, null, values);
		} finally {
			// The database is shared and stays open: closing it breaks the queries of other threads.
		}
		Log.i(TAG ,"Stored syncInterval of '" + interval + "'msec in the db!");
	}

	/**
	 * Retrieve the current value for the sync interval.
	 * If the value has not been stored yet, it will be set to the default value of 1/2 day and stored.
	 * If the type of the retrieved value is not 'long', it will also be set to the default value.
	 * Its unit is milliseconds.
	 *
	 * @param context The global app context.
	 * @return The sync interval.
	 */
	public static long getSyncInterval(Context context) {
		// Same default and fallback rules as getGlobalSyncInterval, but under the syncInterval
		// key.
		if(context == null)
			throw new IllegalArgumentException("(context == null)");

		// default value (1/2 day)
		long result = 43200000L;

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try{
			db = DBHelper.getInstance().getReadableDatabase(context);
			cursor = db.query(true, TABLE, null,
					PreferencesDBAdapterColumnName.key + " = '" + PreferencesDBAdapterRowName.syncInterval + "'",
					null, null, null, null, null);

			// check the value
			if(cursor.moveToFirst()){
				String type = cursor.getString(cursor.getColumnIndex(PreferencesDBAdapterColumnName.type));
				if(type == null || type.equals(PreferencesDBAdapterTypes.longValue) == false){
					// The value is of an unexpected type.
					Log.e(TAG, "Found illegal value for syncIntervall; will set to '" + result + "' msecs!");
					storeSyncInterval(context, result);
				}
				else
					result = cursor.getLong(cursor.getColumnIndex(PreferencesDBAdapterColumnName.value));
			}
			else{
				// there was no value retrieved from the db
				Log.i(TAG, "Found no value for syncIntervall; will set to '" + result + "' msecs!");
				storeSyncInterval(context, result);
			}
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Stores the date for the last time the complete sync, for all SyncFeed's was performed.
	 *
	 * @param context The app context
	 * @param lastGlobalSync The date of the last global sync
	 */
	public static void storeLastGlobalSync(Context context, Date lastGlobalSync) {
		// lastGlobalSync must not be null; its epoch milliseconds are stored under the long tag.
		ContentValues values = new ContentValues();
		values.put(PreferencesDBAdapterColumnName.key, PreferencesDBAdapterRowName.lastGlobalSync);
		values.put(PreferencesDBAdapterColumnName.type, PreferencesDBAdapterTypes.longValue);
		values.put(PreferencesDBAdapterColumnName.value, lastGlobalSync.getTime());

		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase(context);
		try {
			db.delete(TABLE, PreferencesDBAdapterColumnName.key + " = '" + PreferencesDBAdapterRowName.lastGlobalSync + "'", null);
			db.insert(TABLE, null, values);
		} finally {
			// The database is shared and stays open: closing it breaks the queries of other threads.
		}
		Log.i(TAG ,"Stored lastGlogalSync of '" + lastGlobalSync + "' (" + lastGlobalSync.getTime() + "msec) in the db!");
	}

	/**
	 * Retrieves the date for the last time the complete sync, for all SyncFeed's was performed.
	 * If the value has not been stored yet OR if the type is not 'long' then it returns NULL as an
	 * invalid value.
	 *
	 * @param context The app context
	 * @return The date of the last global sync
	 */
	public static Date getLastGlobalSync(Context context) {
		// 0 doubles as "no valid value": a missing row, a wrong type tag or a stored time of 0 or
		// earlier all yield null.
		long lastGlobalSync = 0;
		if(context == null)
			throw new IllegalArgumentException("(context == null)");

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// An SQLiteException from opening the database or from the query yields null.
			db = DBHelper.getInstance().getReadableDatabase(context);
			cursor = db.query(true, TABLE, null,
					PreferencesDBAdapterColumnName.key + " = '" + PreferencesDBAdapterRowName.lastGlobalSync + "'",
					null, null, null, null, null);
		}
		catch(SQLiteException e){
			// The value could not be queried; treat it as not stored.
			return null;
		}

		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String type = cursor.getString(cursor.getColumnIndex(PreferencesDBAdapterColumnName.type));
					// Any other type tag leaves the value at 0 and so returns null; unlike most
					// getters, nothing is rewritten.
					if (type != null && type.equals(PreferencesDBAdapterTypes.longValue)) {
						lastGlobalSync = cursor.getLong(cursor.getColumnIndex(PreferencesDBAdapterColumnName.value));
					}
				}
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return lastGlobalSync > 0 ? new Date(lastGlobalSync) : null;
	}


	/**
	 * Stores the date, when this plugin was installed in the db.
	 *
	 * @param context The app context
	 * @param installationDate The installation date.
	 */
	public static void storeInstallationDate(Context context, Date installationDate) {
		// installationDate must not be null; its epoch milliseconds are stored under the long tag.
		ContentValues values = new ContentValues();
		values.put(PreferencesDBAdapterColumnName.key, PreferencesDBAdapterRowName.installationDate);
		values.put(PreferencesDBAdapterColumnName.type, PreferencesDBAdapterTypes.longValue);
		values.put(PreferencesDBAdapterColumnName.value, installationDate.getTime());

		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase(context);
		try {
			db.delete(TABLE, PreferencesDBAdapterColumnName.key + " = '" + PreferencesDBAdapterRowName.installationDate + "'", null);
			db.insert(TABLE, null, values);
		} finally {
			// The database is shared and stays open: closing it breaks the queries of other threads.
		}
		Log.i(TAG ,"Stored installationDate of '" + installationDate + "' (" + installationDate.getTime() + "msec) in the db!");
	}

	/**
	 * Retrieves the date when this plugin was installed.
	 * If the value has not been stored yet, the current date is stored and returned.
	 * If the type is not 'long' then it returns NULL as an invalid value.
	 *
	 * @param context The app context
	 * @return The installation date
	 */
	public static Date getInstallationDate(Context context) {
		// A missing row is created with the current time. A mistyped or non-positive value returns
		// null and is not rewritten.
		long installationDate = 0;
		if(context == null)
			throw new IllegalArgumentException("(context == null)");

		// get a database object to operate on
		SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase(context);
		Cursor cursor;

		// This query is not guarded, so a failure to open or query is thrown to the caller.
		cursor = db.query(true, TABLE, null, PreferencesDBAdapterColumnName.key + " = '" + PreferencesDBAdapterRowName.installationDate + "'", null, null, null, null, null);

		try {
			if (cursor.moveToFirst()) {
				String type = cursor.getString(cursor
						.getColumnIndex(PreferencesDBAdapterColumnName.type));
				if(type != null && type.equals(PreferencesDBAdapterTypes.longValue))
					installationDate = cursor.getLong(cursor.getColumnIndex(PreferencesDBAdapterColumnName.value));
			} else {
				// No value stored yet; store and return the current date.
				Date date = new Date();
				// The stored and the returned date are the same instant, so later calls keep
				// returning it.
				storeInstallationDate(context, date);
				return date;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return installationDate > 0 ? new Date(installationDate) : null;
	}

	/**
	 * Retrieves the value of the eula version which is stored in Preferences,
	 * The default value is 0.
	 *
	 * @param context The app context.
	 * @return
	 * 		<code>true</code>, if the retrieved version number is 1, otherwise <code>false</code>.
	 */
	public static boolean isCurrentEulaAccepted(Context context) {
		if(context == null)
			throw new IllegalArgumentException("(context == null)");

		// get a database object to operate on
		SQLiteDatabase db;
		Cursor cursor = null;

		// Starts as NOT_ACCPTED (0).
		int result = PreferencesDBAdapterAcceptedEulaVersion.NOT_ACCPTED;
		// Any exception, including one from the writes below, makes the method return false.
		try {
			db = DBHelper.getInstance().getReadableDatabase(context);
			cursor = db.query(true, TABLE, null,
							PreferencesDBAdapterColumnName.key + " = '" + PreferencesDBAdapterRowName.eulaVersion + "'",
							null, null, null, null, null);

			if (cursor.moveToFirst()) {
				String type = cursor.getString(cursor.getColumnIndex(PreferencesDBAdapterColumnName.type));
				// A mistyped row is rewritten as not accepted.
				if (type == null || type.equals(PreferencesDBAdapterTypes.intValue) == false) {
					// The value is of an unexpected type.
					storeEulaAccepted(context, false);
					Log.e(TAG, "getEulaAccepted: Found illegal value; set to '" + result + "'!");
				}
				result = cursor.getInt(cursor.getColumnIndex(PreferencesDBAdapterColumnName.value));
			} else {
				// there was no value retrieved from the db
				storeEulaAccepted(context, false);
				Log.i(TAG, "getEulaAccepted: Found no value; set to '" + result + "'!");
			}
		} catch(Exception e){
			return false;
		} finally {
			if(cursor != null)
				cursor.close();
		}
		// Only VERSION_1 (1) counts as accepted; 0 or any other stored number does not.
		return result == 1;
	}

	/**
	 * Stores the version of the accepted eula in the db.
	 *
	 * @param context The context class
	 * @param accept <code>true</code> to accept the current eula or <code>false</code> to not accept the version.
	 */
	public static void storeEulaAccepted(Context context, boolean accept) {
		if (context == null)
			throw new IllegalArgumentException("(context == null)");

		ContentValues values = new ContentValues();
		values.put(PreferencesDBAdapterColumnName.key, PreferencesDBAdapterRowName.eulaVersion);
		// Must be the int tag, or isCurrentEulaAccepted rewrites the row as not accepted.
		values.put(PreferencesDBAdapterColumnName.type, PreferencesDBAdapterTypes.intValue);
		// Accepting stores VERSION_1, which is the value isCurrentEulaAccepted() checks for.
		values.put(PreferencesDBAdapterColumnName.value, accept
				? PreferencesDBAdapterAcceptedEulaVersion.VERSION_1
				: PreferencesDBAdapterAcceptedEulaVersion.NOT_ACCPTED);

		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase(context);
		try {
			db.delete(TABLE, PreferencesDBAdapterColumnName.key + " = '" + PreferencesDBAdapterRowName.eulaVersion + "'", null);
			db.insert(TABLE, null, values);
		} finally {
			// The database is shared and stays open: closing it breaks the queries of other threads.
		}
		Log.i(TAG ,"storeEulaAccepted to '" + (accept ? PreferencesDBAdapterAcceptedEulaVersion.VERSION_1 : PreferencesDBAdapterAcceptedEulaVersion.NOT_ACCPTED) + "' in the db!");
	}

	//// Beginn: VAlarm ////

	/**
	 * Gets a value indicating whether the VAlarm fix has been performed for the given SyncFeed.
	 * If no valid value is stored, <code>false</code> is stored.
	 *
	 * @param context The context class that is connected to the db.
	 * @param syncFeed The persisted SyncFeed.
	 */
	public static boolean isVAlarmFixPerformed(Context context, SyncFeed syncFeed) {
		// syncFeed must not be null; its id forms the row key, e.g. id 5 gives "vAlarmFix.5".
		if (context == null)
			throw new IllegalArgumentException("(context == null)");

		// Create the current rowKey.
		String rowKey = PreferencesDBAdapterRowName.vAlarmFix_Prefix + syncFeed.getId();

		// default value
		boolean result = false;

		// get a database object to operate on
		SQLiteDatabase db;

		// Declare a cursor that holds the db row.
		Cursor cursor = null;
		try {
			db = DBHelper.getInstance().getReadableDatabase(context);
			// The key is bound as a selection argument because it is built from a feed id, not a
			// constant.
			cursor = db.query(true, TABLE, null,
							PreferencesDBAdapterColumnName.key + " = ?",
							new String[] { rowKey }, null, null, null, null);

			if(cursor.moveToFirst()){
				String type = cursor.getString(cursor.getColumnIndex(PreferencesDBAdapterColumnName.type));
				// A mistyped row is rewritten as false for this feed only.
				if(type == null || type.equals(PreferencesDBAdapterTypes.booleanValue) == false){
					// The value is of an unexpected type.
					setVAlarmFixPerformed(context, syncFeed, false);	// overwrites the old value
					Log.e(TAG, "isVAlarmFixPerformed: Found illegal value; set to 'false'");
				}
				int iResult = cursor.getInt(cursor.getColumnIndex(PreferencesDBAdapterColumnName.value));
				if(iResult == 1)
					result = true;
				else
					result = false;
			} else{
				// there was no value retrieved from the db
				setVAlarmFixPerformed(context, syncFeed, false);
				Log.i(TAG, "getEulaAccepted: Found no value; set to 'false'");
			}
		} catch(Exception e){
			// Any failure yields the value determined so far.
		} finally {
			if(cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * Sets a value indicating whether the VAlarm fix has been performed for the given SyncFeed.
	 *
	 * @param context The context class that is connected to the db.
	 * @param syncFeed The persisted SyncFeed.
	 * @param performedVAlarmFix <code>true</code> if the fix has been performed.
	 */
	public static void setVAlarmFixPerformed(Context context, SyncFeed syncFeed, boolean performedVAlarmFix) {
		if (context == null)
			throw new IllegalArgumentException("(context == null)");

		// Create the current rowKey.
		String rowKey = PreferencesDBAdapterRowName.vAlarmFix_Prefix + syncFeed.getId();

		ContentValues values = new ContentValues();
		values.put(PreferencesDBAdapterColumnName.key, rowKey);
		values.put(PreferencesDBAdapterColumnName.type, PreferencesDBAdapterTypes.booleanValue);
		// Stored as 1 or 0 under the boolean tag that isVAlarmFixPerformed checks for.
		values.put(PreferencesDBAdapterColumnName.value, performedVAlarmFix);

		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase(context);
		try {
			// Delete then insert keeps exactly one row per feed key.
			db.delete(TABLE, PreferencesDBAdapterColumnName.key + " = ?", new String[] { rowKey });
			db.insert(TABLE ,null , values);
		} finally {
			// The database is shared and stays open: closing it breaks the queries of other threads.
		}
		Log.i(TAG ,"setVAlarmFixPerformed to '" + performedVAlarmFix + "' in the db!");
	}
	//// End: VAlarm ////
}
