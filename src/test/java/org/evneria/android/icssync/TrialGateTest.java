/*
 * Robolectric tests of what an expired trial blocks. setUp stores an installation date 21 days in
 * the past. One test adds a calendar with no feed and checks that a long press in the calendar
 * manager is not handled and opens no dialog. The other stores a feed and checks that syncAll
 * leaves its last sync time, the calendar list and the last global sync untouched.
 */
package org.evneria.android.icssync;

import static org.evneria.android.icssync.AppSteps.event;
import static org.evneria.android.icssync.AppSteps.ics;
import static org.evneria.android.icssync.AppSteps.storeFeed;
import static org.evneria.android.icssync.AppSteps.syncAll;
import static org.evneria.android.icssync.AppSteps.waitForList;
import static org.evneria.android.icssync.AppSteps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.ListView;

import java.util.Date;

import org.evneria.android.icssync.model.androidcal.AndroidCalendar;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The trial (PurchaseActivityTest shows a fresh install in it and an older one expired): once it
 * has expired, what it gates.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialGateTest {

	/**
	 * Milliseconds per day: 24 * 60 * 60 * 1000 = 86400000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		HostStandIns.install(false);
		// 21 * DAY = 1814400000 ms before now.
		PreferencesDBAdapter.storeInstallationDate(context, new Date(System.currentTimeMillis() - 21 * DAY));
	}

	@Test
	public void calendarManagerOffersNoEditOrDeleteForACalendarWithoutFeed() throws Exception {
		AndroidCalendar calendar = new AndroidCalendar();
		calendar.setName("Private");
		calendar.setCalendarDisplayName("Private");
		CalendarProviderAdapter.addCalendar(context, calendar);

		CalendarManagerActivity manager = Robolectric.buildActivity(CalendarManagerActivity.class).setup().get();
		// The list is filled by the background thread with this name, so its rows exist only after
		// this wait.
		waitForList(manager, "LoadAndroidCalendarThread");
		ListView list = manager.getListView();
		assertEquals(1, list.getChildCount());

		// false means no listener consumed the long press.
		assertFalse(list.getChildAt(0).performLongClick());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void forcedSyncSyncsNothing() throws Exception {
		SyncFeed feed = storeFeed("Work", write(folder.newFile("a.ics"), ics(event("a", "Meeting", ""))));
		feed = SyncFeedDBAdapter.getSyncFeed(context, feed.getId());
		// May well be null for a feed that has never synced; it is only compared after syncAll.
		Date neverSynced = feed.getLastSyncTime();

		syncAll();

		feed = SyncFeedDBAdapter.getSyncFeed(context, feed.getId());
		assertEquals(neverSynced, feed.getLastSyncTime());
		assertEquals(0, CalendarProviderAdapter.getCalendars(context).size());
		assertNull(PreferencesDBAdapter.getLastGlobalSync(context));
	}
}
