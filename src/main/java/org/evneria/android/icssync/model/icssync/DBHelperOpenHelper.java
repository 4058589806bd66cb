package org.evneria.android.icssync.model.icssync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.evneria.android.icssync.Constants;

/**
 * Forwards the SQLiteOpenHelper callbacks to every delegate registered in the DBHelper.
 */
class DBHelperOpenHelper
extends SQLiteOpenHelper
{
	final DBHelper dbHelper;

	DBHelperOpenHelper(DBHelper dbHelper, Context context) {
		// Schema version 14. Raising it makes SQLiteOpenHelper call onUpgrade with the old and new
		// numbers on the next open.
		super(context, Constants.DB_NAME, null, DBHelper.DATABASE_VERSION);
		this.dbHelper = dbHelper;
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		for (DBHelperDelegate delegate : dbHelper.delegates) {
			try {
				delegate.onCreate(db);
			} catch (Exception e) {
				Log.e(DBHelper.TAG, "Error in onOpen() of delegate " + delegate, e);
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A failing delegate is logged and skipped so the others still run, and the new version is
		// still recorded, so this delegate is not called again in onCreate.
		for (DBHelperDelegate delegate : dbHelper.delegates) {
			try {
				delegate.onCreate(db);
			} catch (Exception e) {
				Log.e(DBHelper.TAG, "Error in onCreate() of delegate " + delegate, e);
			}
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every delegate receives the same old/new pair and must handle its own version range. A
		// failing delegate is logged and rethrown, so SQLiteOpenHelper rolls the upgrade back and
		// keeps the old version, and the next open tries it again.
		for (DBHelperDelegate delegate : dbHelper.delegates) {
			try {
				delegate.onUpgrade(db, oldVersion, newVersion);
			} catch (Exception e) {
				Log.e(DBHelper.TAG, "Error in onUpgrade() of delegate " + delegate, e);
				throw e;
			}
		}
	}
}
