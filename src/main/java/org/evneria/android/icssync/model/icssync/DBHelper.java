/*
 * Holds one process-wide gateway to the app's SQLite database. It builds the open helper lazily
 * from the first Context it receives and hands out readable and writable handles. It also lets a
 * thread group its writes into one transaction. The delegates registered at creation are the hooks
 * the open helper calls to create and upgrade the tables.
 */
package org.evneria.android.icssync.model.icssync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

public final class DBHelper
{
	/**
	 * Passed to the open helper as the schema version; raising it makes SQLiteOpenHelper call
	 * onUpgrade with the stored version and this one.
	 */
	static final int DATABASE_VERSION = 14;
	static final String TAG = DBHelper.class.getName();

	private DBHelperOpenHelper openHelper;

	/**
	 * Each thread sees only its own transaction handle, set by beginTransaction and cleared by
	 * endTransaction.
	 */
	private ThreadLocal<SQLiteDatabase> transactionDBs = new ThreadLocal<SQLiteDatabase>();
	private DBHelper() {
	}

	/**
	 * Filled once in getInstance and read by the open helper's callbacks; as a HashSet, the order
	 * in which delegates run is not defined.
	 */
	Set<DBHelperDelegate> delegates = new HashSet<DBHelperDelegate>();

	public synchronized void addDelegate(DBHelperDelegate delegate) {
		delegates.add(delegate);
	}

	public synchronized SQLiteDatabase getWritableDatabase(Context context)
	{
		// While this thread has a transaction open, writes go through that same handle and so join
		// the transaction.
		SQLiteDatabase transactionDB = transactionDBs.get();
		if (transactionDB != null)
			return transactionDB;

		return getOpenHelper(context).getWritableDatabase();
	}

	/**
	 * Starts a transaction on the writable database and binds that database to the current thread,
	 * so that {@link #getWritableDatabase(Context)} returns it until {@link #endTransaction(Context)} is called.
	 */
	public synchronized void beginTransaction(Context context)
	{
		SQLiteDatabase db = getOpenHelper(context).getWritableDatabase();
		db.beginTransaction();
		transactionDBs.set(db);
	}

	public synchronized void setTransactionSuccessful(Context context)
	{
		// Throws if this thread never called beginTransaction or has already ended it.
		SQLiteDatabase db = transactionDBs.get();
		if (db == null)
			throw new IllegalStateException("No transactionDB found.");

		db.setTransactionSuccessful();
	}

	public synchronized void endTransaction(Context context)
	{
		SQLiteDatabase db = transactionDBs.get();
		if (db == null)
			throw new IllegalStateException("No transactionDB found");

		db.endTransaction();
		// Once cleared, later getWritableDatabase calls on this thread fall back to the shared
		// handle.
		transactionDBs.remove();
	}

	public synchronized SQLiteDatabase getReadableDatabase(Context context) {
		// Ignores the thread's transaction binding.
		return getOpenHelper(context).getReadableDatabase();
	}

	private synchronized DBHelperOpenHelper getOpenHelper(Context context) {
		// Only the first context is used; later calls reuse the helper built from it.
		if (openHelper == null)
			openHelper = new DBHelperOpenHelper(this, context);

		return openHelper;
	}

	private static DBHelper _instance;

	public static synchronized DBHelper getInstance() {
		if (_instance == null) {
			synchronized (DBHelper.class) {
				if (_instance == null) {
					_instance = new DBHelper();

					// Delegates are added before the instance is returned, so the open helper has
					// all three when it first creates or upgrades the database.
					_instance.addDelegate(new SyncFeedDBAdapterDBHelperDelegate());
					_instance.addDelegate(new SyncEntryDBAdapterDBHelperDelegate());
					_instance.addDelegate(new PreferencesDBAdapterDBHelperDelegate());
				}
			}
		}
		return _instance;
	}
}
