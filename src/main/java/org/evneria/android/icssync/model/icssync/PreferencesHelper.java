package org.evneria.android.icssync.model.icssync;

import android.content.Context;
import android.util.Log;

import java.util.Collection;
import java.util.HashSet;

import org.evneria.android.icssync.service.BootBR;

/**
 * Helper class to update the Alarm interval corresponding to
 * the according alarm manager.
 */
public final class PreferencesHelper {

	/**
	 * Used for output lines from this class.
	 */
	private static final String TAG = "PreferencesHelper";

	private PreferencesHelper() {}

	/**
	 * Set the sync interval when a SyncFeed that
	 * is part of the syncFeedList was changed or deleted or added.
	 *
	 * @param context
	 * 		The context.
	 * @param adapter
	 * 		The adapter containing all SyncFeeds.
	 * @param changedSyncFeed
	 * 		The SyncFeed to update.
	 */
	public static void updateAlarmManagerSyncInterval(Context context, final SyncFeedListViewAdapter adapter, SyncFeed changedSyncFeed){
		// A HashSet keeps each feed once. SyncFeed equality is by id, so two list items with the
		// same id count once. Feeds with a negative id are kept apart by identity. Null items are
		// skipped.
		Collection<SyncFeed> list = new HashSet<SyncFeed>();
		for(int i=0; i<adapter.getCount(); i++){
			if(adapter.getItem(i) != null)
				list.add(adapter.getItem(i));
		}
		updateAlarmManagerSyncInterval(context, list, changedSyncFeed);
	}

	/**
	 * Set the sync interval when a SyncFeed that
	 * is part of the syncFeedList was changed or deleted or added.
	 *
	 * @param context
	 * 		The context.
	 * @param syncFeedList
	 * 		The list containing all SyncFeeds.
	 * @param changedSyncFeed
	 * 		The SyncFeed to update.
	 */
	public static void updateAlarmManagerSyncInterval(Context context, Collection<SyncFeed> syncFeedList, SyncFeed changedSyncFeed){
		// Starts at 0 because gcd(0, x) = x, so the first interval seeds the result. If nothing
		// contributes, 0 is the value stored.
		long autoSyncInterval = 0L;
		int networkOption = PreferencesDBAdapter.getGlobalAutoSyncNetworkOptions(context);
		Log.i(TAG, "networkOption=" + networkOption);
		if(networkOption != PreferencesDBAdapterGlobalAutoSyncNetworkOptions.OFF && syncFeedList != null){
			for(SyncFeed syncFeed : syncFeedList){
				if(syncFeed != null){
					long newInterval = -1;
					// The changed feed's interval wins over the list item with the same id, which
					// may still hold the old value.
					if(changedSyncFeed != null && changedSyncFeed.equals(syncFeed))
						newInterval = changedSyncFeed.getSyncInterval();
					else
						newInterval = syncFeed.getSyncInterval();
					// An interval of -1 is skipped. An interval of 0 passes, but gcd(a, 0) = a, so
					// it leaves the result unchanged.
					if(newInterval >= 0){
						// only update interval if syncFeed has a non-negative interval
						autoSyncInterval = gcd(autoSyncInterval, newInterval);
					}
				}
			}
		}
		// Example: feeds at 30 min and 45 min with a global 60 min give gcd 15 min (900000 ms), so
		// every interval is a multiple of the alarm period.
		if(networkOption != PreferencesDBAdapterGlobalAutoSyncNetworkOptions.OFF // global preference enabled
				&& syncFeedList != null && !syncFeedList.isEmpty()){ // at least one syncFeed available?
			autoSyncInterval = gcd(autoSyncInterval, // combine the syncFeed intervals with the global interval
					PreferencesDBAdapter.getGlobalSyncInterval(context));
		}
		long oldSyncInterval = PreferencesDBAdapter.getSyncInterval(context);
		Log.i(TAG, "The computed gcd of the " + (syncFeedList != null ? syncFeedList.size() : 0) + " intervals of the syncfeeds AND the globalSyncInterval is '" + (autoSyncInterval/1000/60) + "min'; Sync interval currently is '" + oldSyncInterval + "'.");
		// Stores the value and calls BootBR.setAlarm only when it differs from the stored one.
		if(oldSyncInterval != autoSyncInterval){
			PreferencesDBAdapter.storeSyncInterval(context, autoSyncInterval);
			BootBR.setAlarm(context);
			Log.i(TAG, "The sync interval was succesfully changed from " +
					oldSyncInterval + " (" + oldSyncInterval/1000/60 + "min)" + " to '" +
					autoSyncInterval + " (" + autoSyncInterval/1000/60 + "min)'.");
		}
	}

	/**
	 * Euclid's algorithm on non-negative inputs: gcd(1800000, 2700000) = 900000, and gcd(a, 0) =
	 * a.
	 */
	private static long gcd(long a, long b) {
		  while (b != 0L) {
		      long h = a % b;
		      a = b;
		      b = h;
		  }
		  return a;
	}

}
