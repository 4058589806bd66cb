/*
 * Creates and migrates the SQLite table for sync entries, whose key is the pair of feed id and
 * item uid. A fresh database gets the newest layout at once in onCreate. onUpgrade runs, in order,
 * only the steps an older version still lacks: rebuild the table with the composite key, add the
 * type column, then rebuild it so that type loses its default.
 */
package org.evneria.android.icssync.model.icssync;

import android.database.sqlite.SQLiteDatabase;

public class SyncEntryDBAdapterDBHelperDelegate implements DBHelperDelegate {
	private static final String TABLE_CREATE_DB_6 = "CREATE TABLE IF NOT EXISTS SyncEntry (\n" +
	"syncFeedId integer not null,\n" +
	"uid text not null,\n" +
	"eventId integer not null,\n" +
	"md5HashRemote text null,\n" +
	"md5HashLocal text null,\n" +
	"syncTime integer null,\n" +
	"CONSTRAINT SyncFeedPK PRIMARY KEY (syncFeedId, uid)\n"+
	")";
	
	private static final String TABLE_CREATE_DB_11 = "CREATE TABLE IF NOT EXISTS SyncEntry (\n" +
	"syncFeedId integer not null,\n" +
	"uid text not null,\n" +
	"eventId integer not null,\n" +
	"md5HashRemote text null,\n" +
	"md5HashLocal text null,\n" +
	"syncTime integer null,\n" +
	"type integer not null default 0,\n" +
	"CONSTRAINT SyncFeedPK PRIMARY KEY (syncFeedId, uid)\n"+
	")";

	private static final String TABLE_CREATE_DB_13 = "CREATE TABLE IF NOT EXISTS SyncEntry (\n" +
	"syncFeedId integer not null,\n" +
	"uid text not null,\n" +
	"eventId integer not null,\n" +
	"md5HashRemote text null,\n" +
	"md5HashLocal text null,\n" +
	"syncTime integer null,\n" +
	"type integer not null,\n" +
	"CONSTRAINT SyncFeedPK PRIMARY KEY (syncFeedId, uid)\n"+
	")";
	/**
	 * SELECT * copies by position, so the new layout must list its columns in the same order as
	 * the renamed table, with type last where ALTER TABLE put it.
	 */
	private static final String[] UPDATE_DB_13 = {
		"ALTER TABLE SyncEntry RENAME TO SyncEntryTmp",
		TABLE_CREATE_DB_13,
		"INSERT INTO SyncEntry SELECT * FROM SyncEntryTmp;",
		"DROP TABLE SyncEntryTmp;"
	};
	
	private static final String[] UPDATE_6_REORGANISE_PK = new String[]{
		"ALTER TABLE SyncEntry RENAME TO SyncEntryOld",
		TABLE_CREATE_DB_6,
		"INSERT INTO SyncEntry SELECT syncFeedId, uid, eventId, md5HashRemote, md5HashLocal, syncTime FROM SyncEntryOld",
	};

	@Override
	public void onOpen(SQLiteDatabase db) {
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE_DB_13);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		/**
		 * Added a new type field and changed the primary key.
		 */
		if (oldVersion == 1 && newVersion >= 12) {
			// Version 1 with a target of 12 or higher skips the stepwise path and runs only the
			// final rebuild.
			for (String sql : UPDATE_DB_13) db.execSQL(sql);
		} else {
			// For example, an upgrade from version 5 runs all three steps, while one from version
			// 11 or 12 runs only the last.
			if (oldVersion < 6) {
				for(String sql : UPDATE_6_REORGANISE_PK) {
					db.execSQL(sql);
				}
			}				
			if (oldVersion < 11) {
				db.execSQL(UPDATE_DB_11_ADD_SYNC_FEED_TYPE);
			}
			if (oldVersion < 13) {
				for (String sql : UPDATE_DB_13) db.execSQL(sql);					
			}
		}
	}

	/*
	 * Updates
	 */
	private static final String UPDATE_DB_11_ADD_SYNC_FEED_TYPE = "ALTER TABLE SyncEntry ADD COLUMN type integer not null default 0";

	private static final String UPDATE_DB_3_ADD_SYNC_FEED_ID = "ALTER TABLE SyncEntry ADD COLUMN syncFeedId integer null";

	private static final String UPDATE_DB_2_ADD_CALENDAR_ID = "ALTER TABLE SyncEntry ADD COLUMN calendarId integer null";

}
