/*
 * Turns any broadcast it receives into a start of ICSSyncIntentService with no extras, so the
 * service takes its default path over the stored feeds: no force, no single-feed filter, no
 * calendar from intent data.
 */
package org.evneria.android.icssync.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * receives broadcasts and starts the {@link ICSSyncIntentService} to sync ics-calendars.
 */
public class SyncBR extends BroadcastReceiver {
	
	private static final String TAG = "SyncBR";
	
	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.i(TAG, "onReceive: woke up, will ask for syncronization...");
			
			Intent syncIntent = new Intent(context, ICSSyncIntentService.class);
			context.startService(syncIntent);
		} catch (Exception e) {
			// Exceptions from starting the service are logged and not rethrown.
			Log.e(TAG, "exception-message: "+e.getMessage());
		}
	}
}
