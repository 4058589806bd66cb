/*
 * Creates the preferences table for a new database, and again on an upgrade whose target version
 * is 7.
 */
package org.evneria.android.icssync.model.icssync;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PreferencesDBAdapterDBHelperDelegate implements DBHelperDelegate
{
	@Override
	public void onOpen(SQLiteDatabase db)
	{
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(PreferencesDBAdapter.TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.i("PreferencesDBAdapter", "onUpgrade: oldVersion=" + oldVersion + ", newVersion=" + newVersion);
		// Matches only a target version of exactly 7; IF NOT EXISTS in the statement leaves an
		// existing table as it is.
		if (newVersion == 7) {
			db.execSQL(PreferencesDBAdapter.TABLE_CREATE);
		}
	}
}
