/*
 * Robolectric tests of TestActivity's read and delete buttons. setUp stores two file-backed feeds,
 * "iamgod" and "Work", each with one event titled "Meeting" plus its uid, and syncs them. It then
 * starts the home screen, picks the test menu item and builds TestActivity from the intent home
 * started. click() finds the first EditText as the id field and the second as the output, types an
 * id, presses the button with the given label and returns the output text. The read checks match
 * the text the screen prints, and the delete checks confirm that the other feed's data survives.
 */
package org.evneria.android.icssync;

import static org.evneria.android.icssync.AppSteps.event;
import static org.evneria.android.icssync.AppSteps.ics;
import static org.evneria.android.icssync.AppSteps.startHome;
import static org.evneria.android.icssync.AppSteps.storeFeed;
import static org.evneria.android.icssync.AppSteps.syncAll;
import static org.evneria.android.icssync.AppSteps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncEntryDBAdapter;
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

/** The debug screen, opened from the home menu while a feed is named "iamgod". */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private SyncFeed god;
	private SyncFeed work;
	private TestActivity screen;

	@Before
	public void setUp() throws Exception {
		HostStandIns.install(false);
		// The uid names both the ICS file and the event, so the two feeds stay apart on disk and
		// in the calendar.
		god = feed("iamgod", "a");
		work = feed("Work", "b");
		syncAll();
		// Re-read after the sync, which is when the calendar ids get stored.
		god = SyncFeedDBAdapter.getSyncFeed(context, god.getId());
		work = SyncFeedDBAdapter.getSyncFeed(context, work.getId());

		PreferencesDBAdapter.storeEulaAccepted(context, true);
		HomeActivity home = startHome();
		// Clicking the menu item only records the intent; the screen is then built from it by
		// hand.
		shadowOf(home).clickMenuItem(R.id.home_menu_test);
		screen = Robolectric.buildActivity(TestActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	@Test
	public void readButtonsListWhatTheyNameAndAnEmptyIdShowsTheError() throws Exception {
		// An empty id cannot be parsed as a number; the screen shows the exception as its result
		// text instead of throwing.
		assertTrue(click("", "Read All SyncEntries of SyncFeed").startsWith("java.lang.NumberFormatException"));

		String calendars = click("", "Read Calendars");
		// The trailing "\n" pins the whole value, so calendar id 1 does not also match a line such
		// as "_id = 12".
		assertTrue(calendars.contains("_id = " + god.getCalendarId() + "\n"));
		assertTrue(calendars.contains("calendar_displayName = iamgod\n"));
		assertTrue(click("", "Read SyncFeeds").contains("url = " + work.getUrl() + "\n"));
		String prefs = click("", "Read ICSSyncPrefs");
		assertTrue(prefs.startsWith("Last lastGlobalSync = "));
		// syncAll in setUp stored a last global sync time, so the text must not end in null.
		assertFalse(prefs.endsWith("null"));
		assertTrue(click("" + god.getCalendarId(), "Read Events of calendar").contains("title = Meeting a\n"));
		assertTrue(click("" + work.getId(), "Read All SyncEntries of SyncFeed").contains("uid = b\n"));
	}

	@Test
	public void deleteButtonsRemoveWhatTheyNameForTheGivenId() throws Exception {
		// Each delete is checked against the other feed, whose single event or entry must remain.
		click("" + god.getCalendarId(), "Delete all events of calendar");
		assertEquals(0, CalendarProviderAdapter.getEvents(context, god.getCalendarId()).size());
		assertEquals(1, CalendarProviderAdapter.getEvents(context, work.getCalendarId()).size());

		click("" + god.getId(), "Delete all SEs of SF");
		assertEquals(0, SyncEntryDBAdapter.getSyncEntries(context, god.getId(), null).size());
		assertEquals(1, SyncEntryDBAdapter.getSyncEntries(context, work.getId(), null).size());

		// Clears the feed's entries and events, but its calendar must still exist.
		click("" + work.getId(), "Delete content of SF");
		assertEquals(0, SyncEntryDBAdapter.getSyncEntries(context, work.getId(), null).size());
		assertEquals(0, CalendarProviderAdapter.getEvents(context, work.getCalendarId()).size());
		assertNotNull(CalendarProviderAdapter.getCalendar(context, work.getCalendarId()));

		click("" + god.getCalendarId(), "Delete calendar");
		assertNull(CalendarProviderAdapter.getCalendar(context, god.getCalendarId()));
		assertNotNull(CalendarProviderAdapter.getCalendar(context, work.getCalendarId()));
	}

	/** Types the id into the screen's id field, presses the button and returns the result text. */
	private String click(String id, String label) {
		// Every view in the window, gathered depth-first from the decor view.
		List<View> views = new ArrayList<View>();
		collect(screen.getWindow().getDecorView(), views);
		List<EditText> edits = new ArrayList<EditText>();
		for (View v : views) {
			if (v instanceof EditText)
				edits.add((EditText) v);
		}
		// The first EditText is the id field and the second the result; fewer than two makes get
		// throw.
		edits.get(0).setText(id);
		// Every button with the label is clicked. If none matches, nothing is clicked and the
		// previous result text is returned.
		for (View v : views) {
			if (v instanceof Button && label.contentEquals(((Button) v).getText()))
				v.performClick();
		}
		return edits.get(1).getText().toString();
	}

	/** The views in screen order. */
	private static void collect(View v, List<View> views) {
		// Pre-order: a parent comes before its children, and children come in index order.
		views.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), views);
	}

	private SyncFeed feed(String name, String uid) throws Exception {
		// newFile throws if the file already exists, so each feed needs its own uid.
		return storeFeed(name, write(folder.newFile(uid + ".ics"), ics(event(uid, "Meeting " + uid, ""))));
	}
}
