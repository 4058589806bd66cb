/*
 * Drives one feed served by a local HTTP server through the app's sync, in three rounds on the
 * same calendar. The first run must create a calendar with the feed's name, color and
 * X-WR-TIMEZONE and map an all-day event and a recurring one with its reminder. The second run,
 * after a remote change, must update, remove and add events without uploading anything. The third
 * run, after edits made through the calendar provider, must upload them in a single PUT. The
 * server holds the served body and counts PUTs across the rounds, and the feed is looked up again
 * by id for each check.
 */
package org.evneria.android.icssync;

import static org.evneria.android.icssync.AppSteps.newFeed;
import static org.evneria.android.icssync.AppSteps.syncNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract.Events;

import org.evneria.android.icssync.model.androidcal.AndroidCalendar;
import org.evneria.android.icssync.model.androidcal.AndroidEvent;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpSyncTest {

	/** An all-day event and a recurring one with an exception date and an alarm. */
	static final String HOLIDAY = "BEGIN:VEVENT\r\nUID:holiday\r\nDTSTAMP:20240101T000000Z\r\n"
			+ "DTSTART;VALUE=DATE:20240105\r\nDTEND;VALUE=DATE:20240106\r\nSUMMARY:Holiday\r\nEND:VEVENT\r\n";
	/**
	 * The recurrence drops one occurrence by EXDATE and carries a display alarm 15 minutes before,
	 * which must come out as the rule string and a 15-minute reminder checked below.
	 */
	static final String STANDUP = "BEGIN:VEVENT\r\nUID:standup\r\nDTSTAMP:20240101T000000Z\r\n"
			+ "DTSTART:20240108T090000Z\r\nDTEND:20240108T091500Z\r\nRRULE:FREQ=WEEKLY;COUNT=10\r\n"
			+ "EXDATE:20240115T090000Z\r\nSUMMARY:Standup\r\n"
			+ "BEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:Standup\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\n";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A new server for each test, closed again in tearDown.
	 */
	private FeedHttpServer server;

	@Before
	public void setUp() throws Exception {
		HostStandIns.install(false);
		server = new FeedHttpServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void httpFeedSyncsDownAndLocalChangesArePutBack() throws Exception {
		// The time zone line and both events are served at one path, and the upload in the last
		// round is PUT back to the same path.
		server.put("/work.ics", ics("Europe/Berlin", HOLIDAY + STANDUP));
		SyncFeed feed = feed(server.url("/work.ics"), false);
		syncNow(feed);

		// Read again so the calendar id that the sync stored on the feed is seen.
		feed = SyncFeedDBAdapter.getSyncFeed(context, feed.getId());
		AndroidCalendar calendar = CalendarProviderAdapter.getCalendar(context, feed.getCalendarId());
		assertEquals("Work", calendar.getCalendarDisplayName());
		assertEquals(0xff336699, calendar.getCalendarColor());
		assertEquals("Europe/Berlin", calendar.getCalendarTimeZone());
		AndroidEvent holiday = event(feed, "Holiday");
		assertTrue(holiday.isAllDay());
		AndroidEvent standup = event(feed, "Standup");
		assertEquals("FREQ=WEEKLY;COUNT=10", standup.getRrule());
		assertEquals(15, standup.getReminders().iterator().next().getMinutes());

		// remote: the holiday renamed, the standup gone, a review new
		server.put("/work.ics", ics("Europe/Berlin", HOLIDAY.replace("Holiday", "Vacation")
				+ STANDUP.replace("standup", "review").replace("Standup", "Review")));
		// The holiday keeps its UID and so must be updated, the standup UID disappears and the
		// review UID is new.
		syncNow(feed);
		// The same row id shows the rename updated the existing event rather than deleting and
		// inserting it.
		assertEquals(holiday.getId(), event(feed, "Vacation").getId());
		assertNull(event(feed, "Standup"));
		AndroidEvent review = event(feed, "Review");
		// A change that came only from the server must not trigger an upload.
		assertEquals(0, server.puts.get());

		// local, as a calendar app does it: a change, a new event, a deletion
		ContentValues values = new ContentValues();
		values.put(Events.TITLE, "Trip");
		context.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, holiday.getId()), values, null, null);
		// The same ContentValues is reused: TITLE is overwritten and calendar, times and zone are
		// added for the insert.
		values.put(Events.TITLE, "Lunch");
		values.put(Events.CALENDAR_ID, feed.getCalendarId());
		// The start and end instants are one hour apart; the end must be written back in the
		// event's Berlin zone, as the DTEND check below expects.
		values.put(Events.DTSTART, 1704801600000L);
		values.put(Events.DTEND, 1704805200000L);
		values.put(Events.EVENT_TIMEZONE, "Europe/Berlin");
		context.getContentResolver().insert(Events.CONTENT_URI, values);
		context.getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, review.getId()), null, null);
		syncNow(feed);

		// All three local changes (rename, insert, delete) go up together as one PUT.
		assertEquals(1, server.puts.get());
		String put = server.get("/work.ics");
		assertTrue(put, put.contains("SUMMARY:Trip") && put.contains("SUMMARY:Lunch")
				&& put.contains("DTEND;TZID=Europe/Berlin:20240109T140000"));
		// Review was deleted locally and Vacation renamed to Trip, so neither title may remain in
		// the upload.
		assertFalse(put, put.contains("Review") || put.contains("Vacation"));
	}

	static String ics(String timezone, String events) {
		// Puts the X-WR-TIMEZONE line ahead of the events before AppSteps.ics wraps them.
		return AppSteps.ics("X-WR-TIMEZONE:" + timezone + "\r\n" + events);
	}

	/** Stores a feed as the edit-feed screen does. */
	static SyncFeed feed(String url, boolean readOnly) {
		SyncFeed feed = newFeed("Work", url);
		feed.setCalendarColor(0xff336699);
		feed.setReadOnly(readOnly);
		// The returned feed is the stored one, and its id is what later lookups use.
		return SyncFeedDBAdapter.insertSyncFeed(RuntimeEnvironment.getApplication(), feed);
	}

	/** The feed's event with the title, reminders read, or null. */
	static AndroidEvent event(SyncFeed feed, String title) {
		Context app = RuntimeEnvironment.getApplication();
		// The feed is read again on every call because its calendar id is set by the sync; the
		// match is then loaded once more through getEvent so its reminders are filled.
		for (AndroidEvent event : CalendarProviderAdapter.getEvents(app, SyncFeedDBAdapter.getSyncFeed(app, feed.getId()).getCalendarId()))
			if (title.equals(event.getTitle()))
				return CalendarProviderAdapter.getEvent(app, event.getCalendar_id(), event.getId());
		return null;
	}
}
