/*
 * Gives DBHelper the SyncFeed table through its create, open and upgrade callbacks. Create and
 * upgrade run the same statement, so an upgrade only builds the table when it is absent and keeps
 * an existing table's columns as they are, while open does nothing.
 */
package org.evneria.android.icssync.model.icssync;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates the SyncFeed table for DBHelper: one column per SyncFeed.FieldName entry.
 */
public class SyncFeedDBAdapterDBHelperDelegate implements DBHelperDelegate {
	/**
	 * SQLite has no boolean type, so the flag columns are integers defaulting to 0, and IF NOT
	 * EXISTS keeps a second run of the statement from failing.
	 */
	private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS SyncFeed (\n" +
	"id integer primary key autoincrement,\n" +
	"readOnly integer not null default 0,\n" +
	"url text null,\n" +
	"username text null,\n" +
	"password text null,\n" +
	"allowUntrustedCertificates integer not null default 0,\n" +
	"calendarId integer null,\n" +
	"calendarName text null,\n" +
	"calendarColor integer not null default 0,\n" +
	"todoListId integer null,\n" +
	"lastSyncTime integer null,\n" +
	"lastSyncSuccessful integer not null default 0,\n" +
	"lastSyncError text null,\n" +
	"lastSyncStatus text null,\n" +
	"syncInterval integer not null default 0,\n" +
	"active integer not null default 0\n" +
	")";

	@Override
	public void onOpen(SQLiteDatabase db) {
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Creates the table if it is missing.
		db.execSQL(TABLE_CREATE);
	}

}
