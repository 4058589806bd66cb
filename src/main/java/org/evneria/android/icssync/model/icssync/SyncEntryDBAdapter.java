package org.evneria.android.icssync.model.icssync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Database adapter for syncEntry db model.
 */
public final class SyncEntryDBAdapter {

	/**
	 * Used for output lines from this class.
	 */
	private static final String TAG = "SyncEntryDBAdapter";

	private SyncEntryDBAdapter(){
	}

	private static final String TABLE = "SyncEntry";

	private static final String TABLE_OLD = "SyncEntryOld";

	private static final String TABLE_TMP = "SyncEntryTmp";

	/*
	 * Inserts
	 */
	public static SyncEntry insertSyncEntry(Context context, SyncEntry syncEntry){
		ContentValues values = syncEntry.getContentValues();

		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase(context);
		// A row with the same syncFeedId and uid makes SQLiteDatabase.insert return -1, and then
		// null is returned. The entry's newEntry flag stays true either way.
		if (db.insert(TABLE, null, values) == -1)
			return null;

		return syncEntry;
	}

	/*
	 * Deletions
	 */
	public static int deleteSyncEntry(Context context, SyncEntry syncEntry){
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase(context);
		// Matches by syncFeedId and uid, the primary key, so entries of other feeds with the same
		// uid stay.
		int result = db.delete(TABLE, SyncEntry.FieldName.syncFeedId + "=? AND " + SyncEntry.FieldName.uid + "=?", new String[]{String.valueOf(syncEntry.getSyncFeedId()), syncEntry.getUid()});
		if(result != 1){
			if(result == 0)
				Log.e(TAG, "syncEntry with uid=" + syncEntry.getUid() + " could no be deleted! result=" + result);
			else
				Log.w(TAG, "Unkown result=" + result + " on delete syncEntry with uid=" + syncEntry.getUid() + "!");
		}
		return result;
	}

	public static int deleteAllSyncEntries(Context context, long syncFeedId, int type) {
		// Only uid is fetched. Each delete matches that uid within this feed only.
		Collection<SyncEntry> syncEntries = getSyncEntries(context, new String[]{SyncEntry.FieldName.uid}, SyncEntry.FieldName.syncFeedId + "=? AND " + SyncEntry.FieldName.type + "=?", new String[]{String.valueOf(syncFeedId), String.valueOf(type)});

		int count = 0;
		// No matching entries gives 0.
		if(syncEntries != null && syncEntries.size() > 0) {
			for(SyncEntry syncEntry : syncEntries) {
				count += DBHelper.getInstance().getWritableDatabase(context).delete(TABLE, SyncEntry.FieldName.syncFeedId + " = ? AND " + SyncEntry.FieldName.uid + " = ?", new String[]{String.valueOf(syncFeedId), syncEntry.getUid()});
			}
		}
		return count;
	}

	/*
	 * Selections
	 */
	/**
	 * @param context
	 * @param syncFeedId
	 * @param columnsToReturn
	 * 		If it is null or empty all columns will be returned.
	 * @return
	 * 		The list containing the resulting SyncEntries.
 	 */
	public static Collection<SyncEntry> getSyncEntries(Context context, long syncFeedId, String[] columnsToReturn){
		return getSyncEntries(context, columnsToReturn, SyncEntry.FieldName.syncFeedId + "=?", new String[]{String.valueOf(syncFeedId)});
	}

	/**
	 * @param context
	 * @param columnsToReturn
	 * 		If it is null or empty all columns will be returned.
	 * @param whereClause
	 * @param selectionArgs
	 * @return
	 * 		The list containing the resulting SyncEntries.
	 */
	public static Collection<SyncEntry> getSyncEntries(Context context, String[] columnsToReturn, String whereClause, String[] selectionArgs){
		Collection<SyncEntry> result = new LinkedList<SyncEntry>();

		SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase(context);
		// A null projection makes SQLite return all columns.
		Cursor cursor = db.query(TABLE, columnsToReturn == null || columnsToReturn.length <= 0 ?
				null : columnsToReturn, whereClause, selectionArgs, null, null, null);
		try {
			// moveToFirst is false on an empty result, so the list is empty, never null.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					result.add(new SyncEntry(cursor));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	public static SyncEntry getSyncEntryBySyncFeedIdAndEventId(Context context, long syncFeedId, long eventId, String... columnsToReturn){
		SyncEntry result = null;

		SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase(context);
		// The numeric ids are inlined into the SQL. If several rows share the eventId, only the
		// first row read is returned.
		Cursor cursor = db.query(true, TABLE, columnsToReturn == null || columnsToReturn.length <=0 ?
				null : columnsToReturn, SyncEntry.FieldName.syncFeedId + "=" + syncFeedId + " AND " + SyncEntry.FieldName.eventId + "=" + eventId, null, null, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				result = new SyncEntry(cursor);
			}
		}
		finally{
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	public static SyncEntry getSyncEntry(Context context, long syncFeedId, String uid, String... columnsToReturn){
		SyncEntry result = null;

		SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase(context);
		// uid is bound as an argument. A null uid becomes the string "null" through
		// String.valueOf.
		Cursor cursor = db.query(true, TABLE, columnsToReturn == null || columnsToReturn.length <=0 ?
				null : columnsToReturn, SyncEntry.FieldName.syncFeedId + "=" + syncFeedId + " AND " + SyncEntry.FieldName.uid + "=?", new String[]{String.valueOf(uid)}, null, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				result = new SyncEntry(cursor);
			}
		}
		finally{
			if (cursor != null)
				cursor.close();
		}
		return result;
	}


	/*
	 * Updates
	 */
	/**
	 * This method will insert given syncEntry in the database if it is a new one
	 * or overwrite it if it it already exists (same syncFeedId and uid combination).
	 *
	 * @param context The context.
	 * @param syncEntry The syncEntry to insert or update.
	 * @return syncEntry or null if it could not be created/updated.
	 *
	 * @throws IllegalStateException if the database table SyncEntry is inconsistent.
	 */
	public static SyncEntry writeSyncEntry(Context context, SyncEntry syncEntry){

		if(syncEntry.isNewEntry()){
			syncEntry = insertSyncEntry(context, syncEntry);
		} else {
			ContentValues values = syncEntry.getContentValues();
			// syncFeedId and uid form the key in the where clause. Removing them means an update
			// never moves an entry to another key.
			values.remove(SyncEntry.FieldName.syncFeedId);
			values.remove(SyncEntry.FieldName.uid);
			int updateRows = DBHelper.getInstance().getWritableDatabase(context).update(TABLE, values, SyncEntry.FieldName.syncFeedId+ "=" + syncEntry.getSyncFeedId() + " AND " + SyncEntry.FieldName.uid + "=?", new String[]{String.valueOf(syncEntry.getUid())});
			// 0 rows means no entry has that key, and null is returned. More than 1 row means the
			// primary key was not kept.
			if (updateRows != 1) {
				if (updateRows == 0)
					syncEntry = null;
				else {
					throw new IllegalStateException("Inconsistent database: affectedRows=" + updateRows + " syncFeedId=" + syncEntry.getSyncFeedId() + " uid=" + syncEntry.getUid());
				}
			}
		}
		return syncEntry;
	}

}
