/*
 * Base for background sync services: it holds a partial wake lock so the CPU keeps running from
 * the first handled intent until the service is destroyed. The lock is taken in onHandleIntent, so
 * a subclass that overrides it gets the lock only by calling the super method. It also offers a
 * helper that clears a feed's active flag in the database.
 */
package org.evneria.android.icssync.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;

public abstract class AbstractSyncIntentService
extends IntentService 
{
	private static final String TAG = "AbstractSyncIntentService";
	
	/**
	 * {@link PowerManager.WakeLock} to keep CPU active while syncing in background
	 */
	private PowerManager.WakeLock mWakeLock;
	
	public AbstractSyncIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		aquireWakeLock(getApplicationContext());
	}
	
	@Override
	public void onDestroy()
	{
		releaseWakeLock(getApplicationContext());
		super.onDestroy();
	}
	
	protected void aquireWakeLock(Context ctx) {
		PowerManager mgr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		// The lock is created once and reused for later intents.
		if (mWakeLock == null)
			mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // The isHeld check keeps it to a single acquire, so the one release in onDestroy frees it.
        if ((mWakeLock != null) && (!mWakeLock.isHeld())) {
            mWakeLock.acquire();
        	Log.d(TAG, "setWakeLock: new wake-lock set!");
        } else
        	Log.w(TAG, "setWakeLock: wake-lock was already hold!");
	}
	
	protected void releaseWakeLock(Context ctx) {
        // Skips a lock that was never created or is no longer held.
        if ((mWakeLock != null) && mWakeLock.isHeld()) {
            mWakeLock.release();
        	Log.d(TAG, "releaseWakeLock: wake-lock released!");
        } else
        	Log.w(TAG, "releaseWakeLock: there was nothing to release!");
	}
	
	/**
	 * assures that the feed's flag active is deleted in the DB
	 */
	protected void assureFeedNotActive(SyncFeed feed) {
		// Writes to the database only when the flag is actually set.
		if (feed.isActive()) {
			feed.setActive(false);
			SyncFeedDBAdapter.writeSyncFeed(getApplicationContext(), feed);
		}
	}
}
