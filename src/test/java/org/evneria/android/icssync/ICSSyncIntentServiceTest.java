/*
 * Tests the rules by which one run of the sync service picks which feeds to sync, judging each
 * feed by whether the run stamped its last sync time. The run helper records the time before
 * handing the intent to the service, and synced compares the stored stamp against it. Feeds are
 * stored with chosen intervals and last sync times, while preferences and Robolectric shadows
 * supply the network option, Wi-Fi state and last global sync. Together they cover Wi-Fi and
 * auto-sync gating, the force extra, per-feed and global turns, account creation on the first run,
 * and the release of the wake lock held by an intent-data sync.
 */
package org.evneria.android.icssync;

import static org.evneria.android.icssync.AppSteps.event;
import static org.evneria.android.icssync.AppSteps.ics;
import static org.evneria.android.icssync.AppSteps.newFeed;
import static org.evneria.android.icssync.AppSteps.runService;
import static org.evneria.android.icssync.AppSteps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;
import org.evneria.android.icssync.service.ICSSyncIntentService;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The rules by which a run of the service picks what it syncs. A feed counts as synced by a run
 * when the run stamped its last sync time.
 */
@RunWith(RobolectricTestRunner.class)
public class ICSSyncIntentServiceTest {

	private static final long MINUTE = 60000L;
	private static final long HOUR = 60 * MINUTE;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		HostStandIns.install(false);
	}

	@Test
	public void withoutWifiOrWithAutoSyncOffOnlyAForcedRunSyncsAndTheAccountIsCreated() throws Exception {
		// Interval 0 and never synced, so whether it syncs depends only on the gating under test.
		SyncFeed feed = feed(0, null);
		// No account exists before the first run; the run must add it even when it syncs nothing.
		assertEquals(0, AccountManager.get(context).getAccountsByType(Constants.ACCOUNT_TYPE).length);

		// With option 1, an unforced run while Wi-Fi is down syncs nothing, and the same run with
		// Wi-Fi up syncs the feed.
		PreferencesDBAdapter.setGlobalAutoSyncNetworkOptions(context, 1);
		wifi(false);
		assertFalse(synced(feed, run(alarm())));
		assertEquals(Constants.ACCOUNT_NAME, AccountManager.get(context).getAccountsByType(Constants.ACCOUNT_TYPE)[0].name);
		wifi(true);
		assertTrue(synced(feed, run(alarm())));

		// With option 0, an unforced run syncs nothing, but the force extra still makes a run
		// sync.
		PreferencesDBAdapter.setGlobalAutoSyncNetworkOptions(context, 0);
		assertFalse(synced(feed, run(alarm())));
		assertTrue(synced(feed, run(alarm().putExtra(ICSSyncIntentService.INTENT_EXTRA_FORCE, true))));
	}

	@Test
	public void aRunSyncsTheFeedsWhoseTurnHasComeAndStoresTheGlobalSyncOnlyOnTheGlobalTurn() throws Exception {
		// Interval 0 ties the feed to the global turn; the others are an hourly feed two hours
		// old, an hourly feed ten minutes old, and interval -1, which never syncs by itself.
		SyncFeed global = feed(0, ago(13 * HOUR));
		SyncFeed due = feed(HOUR, ago(2 * HOUR));
		SyncFeed recent = feed(HOUR, ago(10 * MINUTE));
		SyncFeed never = feed(-1, null);
		// The global sync was an hour ago, inside the 12-hour default, so this run is not the
		// global turn and must leave the stored time unchanged.
		Date lastGlobalSync = ago(HOUR);
		PreferencesDBAdapter.storeLastGlobalSync(context, lastGlobalSync);

		long run = run(alarm());
		assertTrue(synced(due, run));
		assertFalse(synced(global, run) || synced(recent, run) || synced(never, run));
		assertEquals(lastGlobalSync, PreferencesDBAdapter.getLastGlobalSync(context));

		// 12 hours, the default global interval, have passed
		PreferencesDBAdapter.storeLastGlobalSync(context, ago(13 * HOUR));
		// With the global turn due, only the interval-0 feed syncs; the hourly feed synced by the
		// previous run is no longer due.
		run = run(alarm());
		assertTrue(synced(global, run));
		assertFalse(synced(due, run) || synced(recent, run) || synced(never, run));
		// The stored global time at or after the run start shows this run stamped it.
		assertTrue(PreferencesDBAdapter.getLastGlobalSync(context).getTime() >= run);

		// forced for one feed: that feed only, though it never syncs by itself; no global sync
		lastGlobalSync = PreferencesDBAdapter.getLastGlobalSync(context);
		run = run(alarm().putExtra(ICSSyncIntentService.INTENT_EXTRA_FORCE, true)
				.putExtra(ICSSyncIntentService.INTENT_EXTRA_SYNC_FEED_ID, never.getId()));
		assertTrue(synced(never, run));
		assertFalse(synced(global, run) || synced(due, run) || synced(recent, run));
		assertEquals(lastGlobalSync, PreferencesDBAdapter.getLastGlobalSync(context));
	}

	@Test
	public void theWakeLockOfAnIntentDataSyncIsReleasedWhenTheServiceIsDoneWithTheNextIntent() {
		// The service is created but onHandleIntent is called directly, on the test thread.
		ServiceController<ICSSyncIntentService> service = Robolectric.buildService(ICSSyncIntentService.class).create();
		// The intent-data sync takes the calendar bytes from the "ics" extra and is expected to
		// leave its wake lock held when it returns.
		service.get().onHandleIntent(alarm().putExtra(ICSSyncIntentService.INTENT_EXTRA_SYNC_FROM_INTENT_DATA, true)
				.putExtra("ics", ics(event("a", "Meeting", "")).getBytes(StandardCharsets.UTF_8)));
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		assertTrue(first.isHeld());
		service.get().onHandleIntent(alarm());
		service.destroy();
		// The first lock is expected released only after a following intent has been handled and
		// the service destroyed.
		assertFalse(first.isHeld());
	}

	/** The intent SyncBR starts the service with when the alarm goes off. */
	private Intent alarm() {
		return new Intent(context, ICSSyncIntentService.class);
	}

	/** Runs the intent through the service as Android does on the service's thread; returns its start time. */
	private long run(Intent intent) {
		// Taken before the run, so any stamp the run writes is at or after it, while stamps set up
		// by feed are earlier.
		long start = System.currentTimeMillis();
		runService(intent);
		return start;
	}

	private boolean synced(SyncFeed feed, long run) {
		Date lastSync = SyncFeedDBAdapter.getSyncFeed(context, feed.getId()).getLastSyncTime();
		// A null last sync time means the feed was never synced.
		return lastSync != null && lastSync.getTime() >= run;
	}

	private void wifi(boolean connected) {
		ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
		// The flags after the subtype mark Wi-Fi as available and as connected or not.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	private static Date ago(long millis) {
		return new Date(System.currentTimeMillis() - millis);
	}

	/** A feed on a local .ics file with the given interval and last sync time. */
	private SyncFeed feed(long interval, Date lastSync) throws Exception {
		// Each feed gets its own temp file, and the file name is used both as the feed name and as
		// the event's UID.
		File file = folder.newFile();
		SyncFeed feed = newFeed(file.getName(), write(file, ics(event(file.getName(), "Meeting", ""))));
		feed.setSyncInterval(interval);
		// Stored as given, so the test decides which feeds are due.
		feed.setLastSyncTime(lastSync);
		return SyncFeedDBAdapter.insertSyncFeed(context, feed);
	}
}
