package org.evneria.android.icssync.model.icssync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Database adapter for syncFeed db model.
 */
public final class SyncFeedDBAdapter {

	/**
	 * Used for output lines from this class.
	 */
	private static final String TAG = "SyncFeedDBAdapter";

	private SyncFeedDBAdapter(){
	}

	private static final String TABLE = "SyncFeed";

	/*
	 * Inserts
	 */
	/**
	 * Stores the given feed as a new row and gives it the id of that row.
	 */
	public static SyncFeed insertSyncFeed(Context context, SyncFeed syncFeed){
		ContentValues values = syncFeed.getContentValues(false, true);

		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase(context);
		syncFeed.setId(db.insert(TABLE, null, values));
		syncFeed.unmarkDirtyAll();

		return syncFeed;
	}

	/*
	 * Deletions
	 */
	public static int deleteSyncFeed(Context context, SyncFeed syncFeed){
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase(context);
		int result = db.delete(TABLE, SyncFeed.FieldName.id + "=?", new String[]{String.valueOf(syncFeed.getId())});
		if(result != 1)
			Log.e(TAG, "syncFeed with id=" + syncFeed.getId() + " could no be deleted! result=" + result);
		return result;
	}

	/*
	 * Selections
	 */
	/**
	 * @return All stored feeds, ordered by id; empty, never null, when there are none.
	 */
	public static Collection<SyncFeed> getSyncFeeds(Context context){
		Collection<SyncFeed> result = new LinkedList<SyncFeed>();

		SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase(context);
		Cursor cursor = db.query(TABLE, null, null, null, null, null, SyncFeed.FieldName.id);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					SyncFeed syncFeed = new SyncFeed();
					syncFeed.readFromCursor(cursor);
					result.add(syncFeed);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * @return The feed with the given id or <code>null</code> if there is none.
	 */
	public static SyncFeed getSyncFeed(Context context, long id){
		SyncFeed result = null;

		SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase(context);
		Cursor cursor = db.query(TABLE, null, SyncFeed.FieldName.id + "=?", new String[]{String.valueOf(id)}, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				result = new SyncFeed();
				result.readFromCursor(cursor);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/*
	 * Updates
	 */
	/**
	 * Writes the dirty columns of a stored feed by its id, then unmarks them. The dummy feed
	 * (id -1) of an import is never stored.
	 */
	public static void writeSyncFeed(Context context, SyncFeed syncFeed){
		if(syncFeed.isDummySyncFeed())
			return;

		ContentValues values = syncFeed.getContentValues(true, true);
		if(values.size() > 0)
			DBHelper.getInstance().getWritableDatabase(context).update(TABLE, values, SyncFeed.FieldName.id + "=?", new String[]{String.valueOf(syncFeed.getId())});
		syncFeed.unmarkDirtyAll();
	}

}
