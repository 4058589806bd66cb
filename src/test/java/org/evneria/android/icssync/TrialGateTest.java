package org.evneria.android.icssync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import org.evneria.android.icssync.model.androidcal.AndroidCalendar;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * The trial (PurchaseActivityTest shows a fresh install in it and an older one expired): once it
 * has expired, what it gates.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialGateTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		HostStandIns.install(false);
		PreferencesDBAdapter.storeInstallationDate(context, new Date(System.currentTimeMillis() - 21 * DAY));
	}

	@Test
	public void calendarManagerOffersNoEditOrDeleteForACalendarWithoutFeed() throws Exception {
		AndroidCalendar calendar = new AndroidCalendar();
		calendar.setName("Private");
		calendar.setCalendarDisplayName("Private");
		CalendarProviderAdapter.addCalendar(context, calendar);

		CalendarManagerActivity manager = Robolectric.buildActivity(CalendarManagerActivity.class).setup().get();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ("LoadAndroidCalendarThread".equals(t.getName()))
				t.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		View root = manager.getWindow().getDecorView();
		root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		ListView list = manager.getListView();
		assertEquals(1, list.getChildCount());

		assertFalse(list.getChildAt(0).performLongClick());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void forcedSyncSyncsNothing() throws Exception {
		File file = folder.newFile("a.ics");
		try (FileWriter out = new FileWriter(file)) {
			out.write("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:a\r\n"
					+ "DTSTAMP:20240101T000000Z\r\nDTSTART:20240102T100000Z\r\nSUMMARY:Meeting\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
		}
		SyncFeed feed = new SyncFeed();
		feed.setCalendarName("Work");
		feed.setUrl(file.getAbsolutePath());
		feed.setUsername("");
		feed.setPassword("");
		feed = SyncFeedDBAdapter.getSyncFeed(context, SyncFeedDBAdapter.insertSyncFeed(context, feed).getId());
		Date neverSynced = feed.getLastSyncTime();

		Intent intent = new Intent(context, ICSSyncIntentService.class).putExtra(ICSSyncIntentService.INTENT_EXTRA_FORCE, true);
		Robolectric.buildService(ICSSyncIntentService.class, intent).create().get().onHandleIntent(intent);

		feed = SyncFeedDBAdapter.getSyncFeed(context, feed.getId());
		assertEquals(neverSynced, feed.getLastSyncTime());
		assertEquals(0, CalendarProviderAdapter.getCalendars(context).size());
		assertNull(PreferencesDBAdapter.getLastGlobalSync(context));
	}
}
