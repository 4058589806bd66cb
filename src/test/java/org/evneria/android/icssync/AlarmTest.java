/*
 * Checks how the app schedules the repeating sync alarm, with Robolectric's AlarmManager shadow
 * showing what is set. One test gives PreferencesHelper feeds with their own interval, the global
 * one (0) and never (-1). The stored interval becomes their greatest common divisor, and the alarm
 * is set only when that value changes. The other test runs BootBR as the boot broadcast. That
 * clears the feeds' active flags and sets the alarm, whose broadcast reaches SyncBR and starts the
 * sync service; with an interval of 0 the alarm is cancelled.
 */
package org.evneria.android.icssync;

import static org.evneria.android.icssync.AppSteps.newFeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Collection;
import java.util.List;

import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;
import org.evneria.android.icssync.model.icssync.PreferencesHelper;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;
import org.evneria.android.icssync.service.BootBR;
import org.evneria.android.icssync.service.ICSSyncIntentService;
import org.evneria.android.icssync.service.SyncBR;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	/**
	 * MINUTE is 60,000 ms and HOUR is 3,600,000 ms; both are long, matching the intervals the
	 * adapters store and return.
	 */
	private static final long MINUTE = 60000L;
	private static final long HOUR = 60 * MINUTE;

	private final Context context = RuntimeEnvironment.getApplication();
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		HostStandIns.install(false);
		alarms = shadowOf(context.getSystemService(AlarmManager.class));
	}

	@Test
	public void intervalIsTheGcdOfFeedsAndGlobalAndTheAlarmIsSetOnlyWhenItChanges() {
		SyncFeed own = feed(2 * HOUR);
		feed(0);	// uses the global interval
		feed(-1);	// never
		Collection<SyncFeed> feeds = SyncFeedDBAdapter.getSyncFeeds(context);
		PreferencesDBAdapter.storeGlobalSyncInterval(context, HOUR);
		PreferencesDBAdapter.storeSyncInterval(context, HOUR);

		// The feeds give 2 h for the own feed and 1 h for the feed on the global interval, and the
		// never feed adds nothing, so the GCD is 1 h. That equals the stored 1 h, so no alarm is
		// set.
		PreferencesHelper.updateAlarmManagerSyncInterval(context, feeds, null);
		assertNull(alarms.getNextScheduledAlarm());

		// the edited feed counts with its new interval, the list still holds the old one
		SyncFeed edited = SyncFeedDBAdapter.getSyncFeed(context, own.getId());
		edited.setSyncInterval(45 * MINUTE);
		// With the edited feed at 45 min and the global hour, gcd(45, 60) = 15 minutes. That
		// differs from the stored hour, so it is stored and a repeating RTC_WAKEUP alarm is set.
		PreferencesHelper.updateAlarmManagerSyncInterval(context, feeds, edited);
		assertEquals(15 * MINUTE, PreferencesDBAdapter.getSyncInterval(context));
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(15 * MINUTE, alarm.getIntervalMs());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
	}

	@Test
	public void bootClearsActiveFlagsAndSetsTheAlarmWhichStartsTheServiceAndNoIntervalCancelsIt() {
		SyncFeed feed = feed(HOUR);
		feed.setActive(true);
		SyncFeedDBAdapter.writeSyncFeed(context, feed);
		PreferencesDBAdapter.storeSyncInterval(context, HOUR);
		// Syncing only while awake gives the alarm the type RTC, which does not wake the device,
		// instead of the RTC_WAKEUP of the first test.
		PreferencesDBAdapter.setOnlySyncIfAwake(context, true);

		boot();
		assertFalse(SyncFeedDBAdapter.getSyncFeed(context, feed.getId()).isActive());
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(HOUR, alarm.getIntervalMs());
		assertEquals(AlarmManager.RTC, alarm.getType());

		// the alarm's broadcast, delivered to the receiver it names
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(SyncBR.class.getName(), fired.getComponent().getClassName());
		// The receiver gets the intent the alarm saved and should start ICSSyncIntentService.
		new SyncBR().onReceive(context, fired);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ICSSyncIntentService.class.getName(), service.getComponent().getClassName());

		// With an interval of 0, the next boot must leave no alarm at all.
		PreferencesDBAdapter.storeSyncInterval(context, 0);
		boot();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	/**
	 * Stores a feed with the interval in ms: 0 takes the global interval and -1 means never.
	 */
	private SyncFeed feed(long interval) {
		SyncFeed feed = newFeed("Feed", "https://calendar.example.org/feed.ics");
		feed.setSyncInterval(interval);
		return SyncFeedDBAdapter.insertSyncFeed(context, feed);
	}

	/** Android hands BOOT_COMPLETED to the receivers the manifest registers for it. */
	private void boot() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(boot, 0);
		// The manifest must list BootBR first for BOOT_COMPLETED; its onReceive is then called
		// directly with the boot intent.
		assertEquals(BootBR.class.getName(), receivers.get(0).activityInfo.name);
		new BootBR().onReceive(context, boot);
	}
}
