/*
 * Exercises the calendar manager opened from the home menu and the edit calendar screen it opens
 * for result. setUp fills the calendar provider with two calendars of a calendar app around one
 * made by syncing a feed from a local .ics file. It then opens the manager and waits until its
 * list, loaded on its own thread, is laid out. The tests check the row names, that the feed's
 * calendar is dimmed, marked with an icon and offers no context menu, that deleting a free
 * calendar removes it with its events, and that name and colour are saved only on Save.
 */
package org.evneria.android.icssync;

import static org.evneria.android.icssync.AppSteps.event;
import static org.evneria.android.icssync.AppSteps.ics;
import static org.evneria.android.icssync.AppSteps.idle;
import static org.evneria.android.icssync.AppSteps.pickWhite;
import static org.evneria.android.icssync.AppSteps.startHome;
import static org.evneria.android.icssync.AppSteps.storeFeed;
import static org.evneria.android.icssync.AppSteps.syncAll;
import static org.evneria.android.icssync.AppSteps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The calendar manager (home menu) and the edit calendar screen it opens from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class CalendarManagerActivityTest {

	/**
	 * Holds the local .ics file the feed syncs from; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<CalendarManagerActivity> controller;
	private CalendarManagerActivity manager;
	private SyncFeed feed;
	/**
	 * Provider ids of the calendar-app calendars, kept to look them up after deletes and edits.
	 */
	private long privateCalendarId;
	private long otherCalendarId;

	/** Calendars in this order: one of a calendar app, the one a feed's sync (from a local file) made, another of a calendar app. */
	@Before
	public void setUp() throws Exception {
		HostStandIns.install(false);
		privateCalendarId = calendarOfACalendarApp("Private");
		// storeFeed takes the file's absolute path as the feed's URL.
		feed = storeFeed("Work", write(folder.newFile("work.ics"), ics(event("a", "Meeting", ""))));
		syncAll();
		// The sync made the feed's calendar, so the feed is read again to get the calendar id the
		// sync stored.
		feed = SyncFeedDBAdapter.getSyncFeed(context, feed.getId());
		// Created after the sync, so it comes third in the list, after the feed's calendar.
		otherCalendarId = calendarOfACalendarApp("Other");
		openFromHomeMenu();
	}

	@Test
	public void listsCalendarsMarksTheFeedsOneAndDeletesAFreeOneWithItsEvents() throws Exception {
		// Three rows: Private, the feed's Work calendar and Other. The feed's row shows its
		// calendar id in parentheses.
		assertEquals(3, list().getChildCount());
		assertEquals("(" + feed.getCalendarId() + ")", rowText(1, R.id.android_calendar_id));
		assertRow(0, "Private", false);
		assertRow(1, "Work", true);
		assertRow(2, "Other", false);

		// the feed's calendar offers nothing
		Dialog before = ShadowDialog.getLatestDialog();
		row(1).performLongClick();
		idle();
		// The same dialog object as before means the long press on the feed's row opened no menu.
		assertTrue(ShadowDialog.getLatestDialog() == before);

		contextMenu(0, R.id.delete_calendar);
		assertEquals("Calendar deleted", ShadowToast.getTextOfLatestToast());
		// Private had two events and is one calendar, so the manager's log must contain these
		// counts in exactly this form.
		assertTrue(ShadowLog.getLogsForTag("CalendarManagerActivity").get(0).msg.contains("CalendarEvents: (2/2)\nCalendars: (1/1)"));
		assertNull(CalendarProviderAdapter.getCalendar(context, privateCalendarId));
		assertEquals(0, CalendarProviderAdapter.getEvents(context, privateCalendarId).size());
		// Deleting Private leaves the two events of Other untouched.
		assertEquals(2, CalendarProviderAdapter.getEvents(context, otherCalendarId).size());
		// The deletion reloads the list on its thread, so the test waits before counting the two
		// rows left.
		waitForList();
		assertEquals(2, list().getChildCount());
		assertRow(0, "Work", true);
		assertRow(1, "Other", false);
	}

	@Test
	public void editCalendarSavesNameAndColourAndCancelKeepsThem() throws Exception {
		// Row 2 is Other, which calendarOfACalendarApp created with Color.BLUE.
		Activity edit = edit(2);
		assertEquals("Other", ((EditText) edit.findViewById(R.id.editTextAndroidCalendarName)).getText().toString());
		((EditText) edit.findViewById(R.id.editTextAndroidCalendarName)).setText("Ignored");
		pickWhite(edit);
		// Cancel gives RESULT_CANCELED, and neither the typed name nor the picked white reaches
		// the provider.
		edit.findViewById(R.id.buttonCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		AndroidCalendar calendar = CalendarProviderAdapter.getCalendar(context, otherCalendarId);
		assertEquals("Other", calendar.getCalendarDisplayName());
		assertEquals(Color.BLUE, calendar.getCalendarColor());

		edit = edit(2);
		((EditText) edit.findViewById(R.id.editTextAndroidCalendarName)).setText("Family");
		pickWhite(edit);
		edit.findViewById(R.id.buttonSave).performClick();
		assertTrue(edit.isFinishing());
		calendar = CalendarProviderAdapter.getCalendar(context, otherCalendarId);
		assertEquals("Family", calendar.getCalendarDisplayName());
		assertEquals(Color.WHITE, calendar.getCalendarColor());

		// back on the manager, the list is read again
		manager.onWindowFocusChanged(true);
		waitForList();
		assertEquals("Family", rowText(2, R.id.android_calendar_display_name));
	}

	private long calendarOfACalendarApp(String name) {
		ContentValues calendar = new ContentValues();
		calendar.put(Calendars.NAME, name);
		calendar.put(Calendars.CALENDAR_DISPLAY_NAME, name);
		calendar.put(Calendars.CALENDAR_COLOR, Color.BLUE);
		// The URI of the inserted row ends in its new id, which is parsed as a long.
		long id = Long.parseLong(context.getContentResolver().insert(Calendars.CONTENT_URI, calendar).getLastPathSegment());
		// Two events a day (86,400,000 ms) apart, each lasting 3,600,000 ms, one hour. Deleting
		// the calendar must remove both.
		for (int i = 0; i < 2; i++) {
			ContentValues event = new ContentValues();
			event.put(Events.CALENDAR_ID, id);
			event.put(Events.TITLE, "Dentist " + i);
			event.put(Events.DTSTART, 1704189600000L + i * 86400000L);
			event.put(Events.DTEND, 1704193200000L + i * 86400000L);
			context.getContentResolver().insert(Events.CONTENT_URI, event);
		}
		return id;
	}

	/** A calendar used by a feed is dimmed and marked. */
	private void assertRow(int position, String name, boolean hasFeed) {
		assertEquals(name, rowText(position, R.id.android_calendar_display_name));
		// Alpha must be exactly 0.5 for a feed's calendar and 1 otherwise, because a delta of 0
		// allows no rounding.
		assertEquals(hasFeed ? 0.5f : 1f, row(position).findViewById(R.id.calendar_list_entry_content).getAlpha(), 0f);
		assertEquals(hasFeed ? View.VISIBLE : View.GONE, row(position).findViewById(R.id.sync_feed_exists_for_calendar_icon).getVisibility());
	}

	private void openFromHomeMenu() throws Exception {
		// With the licence accepted, the home screen opens no licence dialog, so later dialog
		// checks see only the manager's own.
		PreferencesDBAdapter.storeEulaAccepted(context, true);
		HomeActivity home = startHome();
		shadowOf(home).clickMenuItem(R.id.home_menu_calendar_manager);
		// The manager is built from the intent the home menu click starts, so it gets exactly what
		// the home screen sends.
		controller = Robolectric.buildActivity(CalendarManagerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		manager = controller.get();
		waitForList();
	}

	/** Chooses "edit" in the row's context menu and opens the edit screen with the intent the manager sends. */
	private Activity edit(int position) {
		contextMenu(position, R.id.edit_calendar);
		// The manager must start the edit screen for result, with the menu item's id as the
		// request code.
		IntentForResult request = shadowOf(manager).getNextStartedActivityForResult();
		assertEquals(R.id.edit_calendar, request.requestCode);
		return Robolectric.buildActivity(EditCalendarActivity.class, request.intent).setup().get();
	}

	/** The list loads on a thread of its own and posts its result to the main looper. */
	private void waitForList() throws Exception {
		// Joins LoadAndroidCalendarThread, runs the main looper and lays the screen out at 480 by
		// 800, so the list has child rows.
		AppSteps.waitForList(manager, "LoadAndroidCalendarThread");
	}

	private ListView list() {
		return manager.getListView();
	}

	private View row(int position) {
		// getChildAt returns laid-out rows only, so it needs the layout that waitForList does, and
		// an index past them gives null.
		return list().getChildAt(position);
	}

	private String rowText(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	/** Long-presses the row and taps the item in the context menu that opens. */
	private void contextMenu(int position, int itemId) {
		AppSteps.contextMenu(row(position), itemId);
	}
}
