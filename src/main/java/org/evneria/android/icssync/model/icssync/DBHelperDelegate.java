/*
 * Callbacks through which each table owner sets up its own tables on the shared database.
 */
package org.evneria.android.icssync.model.icssync;

import android.database.sqlite.SQLiteDatabase;

public interface DBHelperDelegate
{
	void onOpen(SQLiteDatabase db);

	void onCreate(SQLiteDatabase db);

	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
