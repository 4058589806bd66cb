/*
 * Robolectric tests of two-way feed sync against a local FeedHttpServer, which serves an ICS file
 * and records what clients PUT back. Each test builds a feed with the HttpSyncTest helpers and
 * syncs it through AppSteps. Some tests then edit events through the content resolver, as a
 * calendar app would, and sync again. Assertions read the uploaded file with server.get, the
 * number of uploads with server.puts, and the stored feed and calendar from the database.
 * BusyCalendarProvider swaps in a calendar provider whose next calendar query throws once, to show
 * that a failed lookup leaves the server's copy alone.
 */
package org.evneria.android.icssync;

import static org.evneria.android.icssync.AppSteps.startHome;
import static org.evneria.android.icssync.AppSteps.syncAll;
import static org.evneria.android.icssync.AppSteps.syncNow;
import static org.evneria.android.icssync.HttpSyncTest.HOLIDAY;
import static org.evneria.android.icssync.HttpSyncTest.STANDUP;
import static org.evneria.android.icssync.HttpSyncTest.event;
import static org.evneria.android.icssync.HttpSyncTest.feed;
import static org.evneria.android.icssync.HttpSyncTest.ics;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;

import org.evneria.android.icssync.model.androidcal.AndroidEvent;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.providers.calendar.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

	/**
	 * One application context serves the feed database, the calendar provider and the string
	 * resources in every test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private FeedHttpServer server;
	private SyncFeed feed;

	@Before
	public void setUp() throws Exception {
		HostStandIns.install(false);
		server = new FeedHttpServer();
		// Each test starts from this Berlin-zoned file holding both events; a test that serves
		// another body replaces it under the same path.
		server.put("/work.ics", ics("Europe/Berlin", HOLIDAY + STANDUP));
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void syncWithNothingChangedChangesAndUploadsNothing() {
		feed = feed(server.url("/work.ics"), false);
		syncNow(feed);
		// Nothing has changed locally, so a repeat sync must leave both sides as they are and must
		// not have uploaded anything so far.
		assertSecondSyncChangesNothing(0);
		change(event(feed, "Holiday").getId(), Events.TITLE, "Trip");
		syncNow(feed);
		// The sync just before uploads the renamed event once; the idle sync inside the helper
		// must add none, so the running count stays at 1.
		assertSecondSyncChangesNothing(1);
	}

	@Test
	public void readOnlyFeedUploadsNothing() {
		feed = feed(server.url("/work.ics"), true);
		syncNow(feed);
		change(event(feed, "Holiday").getId(), Events.TITLE, "Trip");
		syncNow(feed);
		// server.puts counts every PUT since the server started, so 0 means neither sync uploaded
		// anything.
		assertEquals(0, server.puts.get());
	}

	@Test
	public void recurringAndAllDayEventsKeepTheirTimesRulesExceptionsAndAlarmsAcrossARoundTrip() {
		feed = feed(server.url("/work.ics"), false);
		syncNow(feed);
		change(event(feed, "Holiday").getId(), Events.DESCRIPTION, "Away");
		// The provider holds both excluded dates in one comma-separated value; the upload is
		// expected to hold them as two separate EXDATE lines.
		change(event(feed, "Standup").getId(), Events.EXDATE, "20240115T090000Z,20240122T090000Z");
		syncNow(feed);

		String put = server.get("/work.ics");
		// Each expected property must appear followed by CRLF. A joined
		// "EXDATE:20240115T090000Z,20240122T090000Z" therefore fails the first EXDATE check,
		// because a comma follows the date, not a line end.
		for (String line : new String[] {"DTSTART;VALUE=DATE:20240105", "DTEND;VALUE=DATE:20240106", "DESCRIPTION:Away",
				"DTSTART;TZID=Europe/Berlin:20240108T100000", "DURATION:PT15M", "RRULE:FREQ=WEEKLY;COUNT=10",
				"EXDATE:20240115T090000Z", "EXDATE:20240122T090000Z", "TRIGGER:-PT15M"})
			assertTrue(line + " in\n" + put, put.contains(line + "\r\n"));

		// Clearing the column stores null, and the next upload must then carry no EXDATE line at
		// all.
		change(event(feed, "Standup").getId(), Events.EXDATE, null);
		syncNow(feed);
		assertFalse(server.get("/work.ics").contains("EXDATE"));
	}

	@Test
	public void changedIcsTimezoneUpdatesTheCalendar() {
		feed = feed(server.url("/work.ics"), false);
		syncNow(feed);
		// Same events, now under the New York zone, to check that the calendar's zone follows the
		// file.
		server.put("/work.ics", ics("America/New_York", HOLIDAY + STANDUP));
		syncNow(feed);
		// Re-read from the database so the calendar id is the one the sync stored.
		feed = SyncFeedDBAdapter.getSyncFeed(context, feed.getId());
		assertEquals("America/New_York", CalendarProviderAdapter.getCalendar(context, feed.getCalendarId()).getCalendarTimeZone());
	}

	@Test
	public void eachFailureEndsInTheRowsShortMessage() throws Exception {
		server.status("/secret.ics", 401);
		// Binding port 0 takes a free port, and closing the socket frees it again, so nothing
		// listens there and connecting fails.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Each case pairs a feed URL with the short failure text its home-list row must show:
		// missing file, 401, refused connection and an unknown scheme.
		String[][] cases = {
				{server.url("/missing.ics"), context.getString(R.string.err_short_get_http_url_not_found)},
				{server.url("/secret.ics"), context.getString(R.string.err_short_get_http_unauthorized)},
				{"http://127.0.0.1:" + closedPort + "/work.ics", context.getString(R.string.syncer_errormessage_m1_noConnection)},
				{"httpx://127.0.0.1/work.ics", context.getString(R.string.syncer_errormessage_m2_malFormedUrl)}};
		// The returned feeds are not kept; syncAll picks up every stored feed.
		for (String[] c : cases)
			feed(c[0], false);
		syncAll();

		PreferencesDBAdapter.storeEulaAccepted(context, true);
		HomeActivity home = startHome();
		// The check expects row i to show case i's feed, so the list must keep the feeds in the
		// order they were created.
		for (int i = 0; i < cases.length; i++) {
			// A null convertView makes the adapter build a fresh row for each position.
			View row = home.getListAdapter().getView(i, null, home.getListView());
			assertEquals(cases[i][1], ((TextView) row.findViewById(R.id.textView_feed_lastfailuremsg)).getText().toString());
		}
	}

	@Test
	public void httpsFeedAllowingUntrustedCertificatesSyncsFromASelfSignedServer() throws Exception {
		try (FeedHttpServer https = new FeedHttpServer(FeedHttpServer.newKey())) {
			https.put("/work.ics", ics("Europe/Berlin", HOLIDAY));
			feed = feed(https.url("/work.ics"), true);
			feed.setAllowUntrustedCertificates(true);
			// Written back so the stored feed carries the flag as well as this object.
			SyncFeedDBAdapter.writeSyncFeed(context, feed);
			syncNow(feed);
			feed = SyncFeedDBAdapter.getSyncFeed(context, feed.getId());
			// The status and error are joined into the failure message, so a failed run shows why
			// the sync did not succeed.
			assertEquals(feed.getLastSyncStatus() + feed.getLastSyncError(), true, feed.isLastSyncSuccessful());
		}
	}

	@Test
	public void httpsFeedWithATrustedCertificateSyncsBothWaysAndAnUntrustedOneFailsAlone() throws Exception {
		try (FeedHttpServer selfSigned = new FeedHttpServer(FeedHttpServer.newKey());
				FeedHttpServer trusted = new FeedHttpServer(FeedHttpServer.trustedKey())) {
			selfSigned.put("/work.ics", ics("Europe/Berlin", HOLIDAY));
			trusted.put("/work.ics", ics("Europe/Berlin", HOLIDAY));
			SyncFeed untrustedFeed = feed(selfSigned.url("/work.ics"), false);
			feed = feed(trusted.url("/work.ics"), false);
			// One syncAll covers both feeds: the self-signed server must fail without stopping the
			// trusted feed's sync.
			syncAll();

			untrustedFeed = SyncFeedDBAdapter.getSyncFeed(context, untrustedFeed.getId());
			assertFalse(untrustedFeed.isLastSyncSuccessful());
			// The exact status string the stored feed must carry after the failed download.
			assertEquals("get:1", untrustedFeed.getLastSyncStatus());
			change(event(feed, "Holiday").getId(), Events.TITLE, "Trip");
			syncNow(feed);
			// The new title reaching the trusted server shows that the upload works as well as the
			// download.
			assertTrue(trusted.get("/work.ics"), trusted.get("/work.ics").contains("SUMMARY:Trip"));
		}
	}

	/** Changes a column of the event as a calendar app does, through the provider. */
	private void change(long eventId, String column, String value) {
		// A null value is stored as null, which clears the column, as the EXDATE test relies on.
		ContentValues values = new ContentValues();
		values.put(column, value);
		context.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), values, null, null);
	}

	/**
	 * Snapshots the local events and the remote file, syncs once more and checks both are
	 * unchanged. puts is the expected PUT count for the whole test so far, not just for this sync.
	 */
	private void assertSecondSyncChangesNothing(int puts) {
		String local = localEvents();
		String remote = server.get("/work.ics");
		syncNow(feed);
		assertEquals(local, localEvents());
		assertEquals(remote, server.get("/work.ics"));
		assertEquals(puts, server.puts.get());
	}

	private String localEvents() {
		// The feed is re-read for its calendar id; the comparison rests on the event list's
		// toString.
		return CalendarProviderAdapter.getEvents(context, SyncFeedDBAdapter.getSyncFeed(context, feed.getId()).getCalendarId()).toString();
	}

	@Test
	public void aCalendarLookupThatFailsOnceKeepsTheFeedsEventsOnTheServer() {
		feed = feed(server.url("/work.ics"), false);
		syncNow(feed);
		String remote = server.get("/work.ics");
		// Set before registration, so the very next calendar query of the sync is the one that
		// throws.
		BusyCalendarProvider.busy = true;
		// Registers the subclass under the calendar authority, so the next provider calls in this
		// test reach it.
		Robolectric.buildContentProvider(BusyCalendarProvider.class).create(CalendarContract.AUTHORITY);
		syncNow(feed);
		// The failed lookup must leave the server's file exactly as it was and send no PUT.
		assertEquals(0, server.puts.get());
		assertEquals(remote, server.get("/work.ics"));
		// The recurring event keeps its rule locally as well.
		assertEquals("FREQ=WEEKLY;COUNT=10", event(feed, "Standup").getRrule());
	}

	@Test
	public void remoteWeekDurationsAndATimezoneJavaDoesNotKnowAreConverted() {
		// The zone name "Eastern Standard Time" is not a Java zone id. DURATION:P1W and
		// TRIGGER:-P1W use week units, which the sync must turn into an end time and reminder
		// minutes.
		server.put("/work.ics", AppSteps.ics("BEGIN:VTIMEZONE\r\nTZID:Eastern Standard Time\r\n"
				+ "BEGIN:STANDARD\r\nDTSTART:16011104T020000\r\nRRULE:FREQ=YEARLY;BYDAY=1SU;BYMONTH=11\r\n"
				+ "TZOFFSETFROM:-0400\r\nTZOFFSETTO:-0500\r\nEND:STANDARD\r\n"
				+ "BEGIN:DAYLIGHT\r\nDTSTART:16010311T020000\r\nRRULE:FREQ=YEARLY;BYDAY=2SU;BYMONTH=3\r\n"
				+ "TZOFFSETFROM:-0500\r\nTZOFFSETTO:-0400\r\nEND:DAYLIGHT\r\nEND:VTIMEZONE\r\n"
				+ "BEGIN:VEVENT\r\nUID:course\r\nDTSTAMP:20240101T000000Z\r\n"
				+ "DTSTART;TZID=Eastern Standard Time:20240108T090000\r\nDURATION:P1W\r\nSUMMARY:Course\r\n"
				+ "BEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:Course\r\nTRIGGER:-P1W\r\nEND:VALARM\r\nEND:VEVENT\r\n"));
		feed = feed(server.url("/work.ics"), false);
		syncNow(feed);
		AndroidEvent course = event(feed, "Course");
		// One week is 7 * 24 * 3600000 = 604800000 ms between start and end.
		assertEquals(7 * 24 * 3600000L, course.getDtend().getTime() - course.getDtstart().getTime());
		// A one-week alarm is 7 * 24 * 60 = 10080 minutes.
		assertEquals(7 * 24 * 60, course.getReminders().iterator().next().getMinutes());
		// 8 January falls between the first Sunday of November and the second Sunday of March, so
		// the STANDARD part applies and its offset is -0500.
		assertEquals("GMT-05:00", course.getEventTimezone());
	}

	/** The calendar provider, whose next calendar query fails once, as a provider that is busy may. */
	public static class BusyCalendarProvider extends CalendarProvider {
		/**
		 * Static because Robolectric creates the provider instance, so the test can set the flag
		 * without holding that instance.
		 */
		static boolean busy;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// startsWith covers both the calendar list path and a single calendar's path such as
			// /calendars/5; event and reminder queries pass through.
			if (busy && uri.getPath().startsWith("/calendars")) {
				// Cleared before throwing, so exactly one query fails and the following ones reach
				// the real query.
				busy = false;
				throw new IllegalStateException("provider busy");
			}
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
	}
}
