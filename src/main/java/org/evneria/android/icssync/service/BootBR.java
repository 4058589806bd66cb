package org.evneria.android.icssync.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;

/**
 * This Broadcast Receiver is listening for {@link Intent.ACTION_BOOT_COMPLETED} and becomes active when the system has booted.
 * This enables us to symmetrically handle two things which we have to always do: set the sync-alarm && clear "active" flags
 * (services needs to be killed 'cause of beeing aborted; could also be done by {@link BroadcastReceiver}-trick static from previous VMs)
 */
public class BootBR
extends BroadcastReceiver
{
	private static final String TAG = "BootBR";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// No sync can still be running after a reboot, so any active flag is left over from an
		// aborted service and is cleared first.
		clearActiveFlags(context);
		setAlarm(context);
	}

	private static void clearActiveFlags(Context ctx)
	{
		for (SyncFeed feed : SyncFeedDBAdapter.getSyncFeeds(ctx)) {
			if (feed.isActive()) {
				feed.setActive(false);
				SyncFeedDBAdapter.writeSyncFeed(ctx, feed);
			}
		}
	}
	
	/**
	 * Set the 'activation alarm' for this app. So until this app is de-installed, the {@link SyncBR} will be called periodically
	 * --> SyncFeeds with sync-interval needs to be synced
	 * 
	 * @param ctx
	 */
	public static void setAlarm(Context ctx)
	{
		Log.i(TAG, "setAlarm: start");
		long syncInterval = PreferencesDBAdapter.getSyncInterval(ctx);
		
		AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		
		Intent i = new Intent(ctx, SyncBR.class);
		i.putExtra("org.evneria.android.icssync.message.sync.br", "intent set at " + new Date());
		
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent every time.
		// Calling setAlarm again therefore replaces the earlier alarm, and cancel() matches it.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// An interval of zero or less turns auto-sync off by cancelling the existing alarm.
		if (syncInterval <= 0) {
			mgr.cancel(pi);
			Log.i(TAG, "Canceled all Alarms that belonged to " + SyncBR.class.getSimpleName() + ".class!"
					+ " No auto-sync will be done, until at least one calendar is set to a sync-interval.");
		} else {
			long firstTime = Calendar.getInstance().getTimeInMillis();
				
			// The first run comes one interval from now, not immediately. For example, 3600000 ms
			// fires about an hour later.
			firstTime += syncInterval;
			
			int type = AlarmManager.RTC_WAKEUP; // rtc_w.type = wake up the device
			
			// RTC alarms that come due during sleep are delivered at the next wake-up instead of
			// waking the device.
			if (PreferencesDBAdapter.getOnlySyncIfAwake(ctx))
				type = AlarmManager.RTC; // rtc.type = don't wake up the device from sleep!
			
			// Inexact repeating lets the system batch alarms, so runs may drift from the exact
			// interval.
			mgr.setInexactRepeating(type, firstTime, syncInterval, pi);
				
			Log.i(TAG, "setAlarm: finished;"
					+ "\t next repeating will occure on '" + new Date(firstTime) 
					+ "', onlySyncIfAwakeMode=" + type);
		}
	}
}
