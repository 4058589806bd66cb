/*
 * Drives the home screen the way a user would and checks what it lists and what it starts. This
 * covers the first start with the EULA and trial notice, the feed rows and their icons, and adding
 * and editing through the edit screen. It also covers each delete choice, starting the sync
 * service for one feed or all feeds, opening a sync error, the hidden test menu item, progress
 * broadcasts and recycled rows. launch builds the activity, keeps its controller and waits until
 * the list has loaded on its own thread. Every step that changes the list waits the same way
 * before rows are read. Started activities and services are only recorded, so the tests build or
 * run them themselves and hand results back through returnTo and runService. Local .ics files come
 * from the temporary folder.
 */
package org.evneria.android.icssync;

import static org.evneria.android.icssync.AppSteps.choose;
import static org.evneria.android.icssync.AppSteps.event;
import static org.evneria.android.icssync.AppSteps.ics;
import static org.evneria.android.icssync.AppSteps.idle;
import static org.evneria.android.icssync.AppSteps.pickWhite;
import static org.evneria.android.icssync.AppSteps.storeFeed;
import static org.evneria.android.icssync.AppSteps.todo;
import static org.evneria.android.icssync.AppSteps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.evneria.android.icssync.model.androidcal.AndroidCalendar;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncEntryDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeedListViewAdapter;
import org.evneria.android.icssync.service.ICSSyncIntentService;
import org.evneria.android.todo.model.db.TodoListDbUtil;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * Gives each test its own directory for the local .ics files that serve as feed URLs; it is
	 * removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by launch and used by returnTo and the menu tests; home stays null until a test
	 * launches, which runService checks.
	 */
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;

	@Before
	public void setUp() {
		HostStandIns.install(true);
	}

	@Test
	public void firstStartShowsEulaAndTrialThenListsStoredFeedWithItsStatus() throws Exception {
		storeFeed("Work", "https://calendar.example.org/work.ics");

		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
		// Launched without storing EULA acceptance, so the EULA dialog is the latest dialog here.
		launch(launcher);

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the accept click posted, such as storing the acceptance and showing the trial
		// toast.
		idle();
		assertTrue(PreferencesDBAdapter.isCurrentEulaAccepted(context));
		assertEquals("Trial version: 20 days left", ShadowToast.getTextOfLatestToast());

		assertEquals(1, list().getChildCount());
		assertEquals("Work", rowText(0, R.id.textView_feed_title));
		assertEquals("https://calendar.example.org/work.ics", rowText(0, R.id.txtFeedUrl).trim());
		assertEquals("[not yet synced]", rowText(0, R.id.textView_feed_lastsyncdate));
		assertEquals("Last sync of all feeds: never", text(R.id.bottomLastGlobalSync));
		assertEquals("Global sync interval: Every 12 hours", text(R.id.bottomGlobalSyncInterval));
	}

	@Test
	public void onlyFeedsNeverSyncedAutomaticallyShowTheManualSyncIcon() throws Exception {
		String[] names = {"Global", "Never", "Hourly"};
		// The third interval is one hour in milliseconds: 60 × 60 × 1000 = 3600000.
		long[] intervals = {TimeIntervalClass.SYNCINTERVAL_USE_GLOBAL_SETTING, TimeIntervalClass.SYNCINTERVAL_NO_AUTO_SYNC, 3600000L};
		for (int i = 0; i < names.length; i++) {
			SyncFeed feed = storeFeed(names[i], "/feeds/" + names[i] + ".ics");
			feed.setSyncInterval(intervals[i]);
			SyncFeedDBAdapter.writeSyncFeed(context, feed);
		}
		start();
		// The row's title is the assertion message; only the "Never" row may show the manual sync
		// icon, while the rest must be GONE.
		for (int i = 0; i < names.length; i++)
			assertEquals(rowText(i, R.id.textView_feed_title), rowText(i, R.id.textView_feed_title).equals("Never") ? View.VISIBLE : View.GONE,
					row(i).findViewById(R.id.imageView_feed_sync).getVisibility());
	}

	@Test
	public void addedFeedIsListedAndSetsTheAlarmInterval() throws Exception {
		start();
		home.findViewById(R.id.bottomButtonAddFeed).performClick();
		// The add button starts the edit screen for a result; home is paused and stopped as
		// Android would do when another screen covers it.
		IntentForResult add = shadowOf(home).getNextStartedActivityForResult();
		controller.pause().stop();

		Activity edit = Robolectric.buildActivity(EditSyncFeedActivity.class, add.intent).setup().get();
		((EditText) edit.findViewById(R.id.editTextSyncUrl)).setText("https://calendar.example.org/new.ics");
		((EditText) edit.findViewById(R.id.editTextSyncCalendarName)).setText("New");
		// third option: every 15 minutes
		((Spinner) edit.findViewById(R.id.spinnerSyncInterval)).setSelection(2);
		// Lets the spinner's selection callback run before Save reads the chosen interval.
		idle();
		edit.findViewById(R.id.buttonSave).performClick();
		returnTo(add, edit);

		assertEquals("New", rowText(0, R.id.textView_feed_title));
		// 15 × 60000 = 900000 ms, the interval the saved feed must give the repeating alarm.
		assertEquals(15 * 60000L, shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void editedFeedGivesItsCalendarTheNewNameAndColour() throws Exception {
		AndroidCalendar calendar = new AndroidCalendar();
		calendar.setName("Work");
		calendar.setCalendarDisplayName("Work");
		calendar.setCalendarColor(Color.BLUE);
		calendar = CalendarProviderAdapter.addCalendar(context, calendar);
		SyncFeed feed = storeFeed("Work", "https://calendar.example.org/work.ics");
		feed.setCalendarId(calendar.get_id());
		// Written back so the stored feed refers to the calendar just added, which the edit must
		// then rename and recolour.
		SyncFeedDBAdapter.writeSyncFeed(context, feed);
		start();

		contextMenu(0, R.id.editFeed);
		IntentForResult editIntent = shadowOf(home).getNextStartedActivityForResult();
		controller.pause().stop();
		Activity edit = Robolectric.buildActivity(EditSyncFeedActivity.class, editIntent.intent).setup().get();
		((EditText) edit.findViewById(R.id.editTextSyncCalendarName)).setText("Office");
		pickWhite(edit);
		edit.findViewById(R.id.buttonSave).performClick();
		returnTo(editIntent, edit);

		assertEquals("Office", rowText(0, R.id.textView_feed_title));
		calendar = CalendarProviderAdapter.getCalendar(context, calendar.get_id());
		assertEquals("Office", calendar.getCalendarDisplayName());
		assertEquals(Color.WHITE, calendar.getCalendarColor());
	}

	@Test
	public void eachDeleteChoiceRemovesWhatItSaysAndAbortRemovesNothing() throws Exception {
		SyncFeed[] feeds = new SyncFeed[4];
		for (int i = 0; i < feeds.length; i++)
			feeds[i] = storeFeed("Feed" + i, icsFile("uid" + i, true));
		AppSteps.syncAll();
		for (int i = 0; i < feeds.length; i++)
			feeds[i] = SyncFeedDBAdapter.getSyncFeed(context, feeds[i].getId());
		start();

		deleteFromContextMenu(0, R.id.cancel_deletion);
		assertEquals(4, SyncFeedDBAdapter.getSyncFeeds(context).size());
		assertEquals(4, home.getListAdapter().getCount());

		// Each delete takes row 0, so after each one the next feed moves up: Feed0, then Feed1,
		// then Feed2, leaving Feed3.
		deleteFromContextMenu(0, R.id.perform_deletion_only_syncfeed);
		assertEquals("Feed deleted", ShadowToast.getTextOfLatestToast());
		assertNull(SyncFeedDBAdapter.getSyncFeed(context, feeds[0].getId()));
		// The feed's sync entries go with it, while its calendar is kept.
		assertEquals(0, SyncEntryDBAdapter.getSyncEntries(context, feeds[0].getId(), null).size());
		assertNotNull(CalendarProviderAdapter.getCalendar(context, feeds[0].getCalendarId()));
		assertEquals(3, home.getListAdapter().getCount());
		assertEquals("Feed1", rowText(0, R.id.textView_feed_title));

		deleteFromContextMenu(0, R.id.perform_deletion_also_delete_calendar);
		assertNull(SyncFeedDBAdapter.getSyncFeed(context, feeds[1].getId()));
		assertNull(CalendarProviderAdapter.getCalendar(context, feeds[1].getCalendarId()));
		assertNotNull(TodoListDbUtil.queryTodoListById(context, feeds[1].getTodoListId(), null));

		// The one event counted before the full clean makes the zero afterwards show that the
		// clean removed it.
		assertEquals(1, CalendarProviderAdapter.getEvents(context, feeds[2].getCalendarId()).size());
		deleteFromContextMenu(0, R.id.perform_full_clean);
		assertNull(SyncFeedDBAdapter.getSyncFeed(context, feeds[2].getId()));
		assertNull(CalendarProviderAdapter.getCalendar(context, feeds[2].getCalendarId()));
		assertEquals(0, CalendarProviderAdapter.getEvents(context, feeds[2].getCalendarId()).size());
		assertNull(TodoListDbUtil.queryTodoListById(context, feeds[2].getTodoListId(), null));

		assertEquals(1, home.getListAdapter().getCount());
		assertEquals("Feed3", rowText(0, R.id.textView_feed_title));
	}

	@Test
	public void syncNowStartsTheServiceForTheFeedAndItsRunUpdatesTheRow() throws Exception {
		SyncFeed feed = storeFeed("Work", icsFile("a", false));
		start();

		contextMenu(0, R.id.syncFeed);
		// The service is only recorded here, not run; runService runs it so the row can be checked
		// afterwards.
		Intent sync = shadowOf(home).getNextStartedService();
		assertEquals(ICSSyncIntentService.class.getName(), sync.getComponent().getClassName());
		// The default of -1 makes the check fail if the feed id extra is missing.
		assertEquals(feed.getId(), sync.getLongExtra(ICSSyncIntentService.INTENT_EXTRA_SYNC_FEED_ID, -1));
		assertTrue(sync.getBooleanExtra(ICSSyncIntentService.INTENT_EXTRA_FORCE, false));
		runService(sync);

		assertTrue(rowText(0, R.id.textView_feed_lastsyncdate).startsWith("Last sync:"));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.imageView_feed_successful).getVisibility());
		// a single feed's sync is no sync of all feeds
		assertEquals("Last sync of all feeds: never", text(R.id.bottomLastGlobalSync));
	}

	@Test
	public void syncAllStartsTheForcedServiceForAllFeeds() throws Exception {
		storeFeed("Work", icsFile("a", false));
		storeFeed("Home", icsFile("b", false));
		start();

		home.findViewById(R.id.bottomButtonSyncAllFeeds).performClick();
		Intent sync = shadowOf(home).getNextStartedService();
		// With no feed id extra, the service is asked to sync every feed.
		assertFalse(sync.hasExtra(ICSSyncIntentService.INTENT_EXTRA_SYNC_FEED_ID));
		assertTrue(sync.getBooleanExtra(ICSSyncIntentService.INTENT_EXTRA_FORCE, false));
		runService(sync);

		assertTrue(rowText(0, R.id.textView_feed_lastsyncdate).startsWith("Last sync:"));
		assertTrue(rowText(1, R.id.textView_feed_lastsyncdate).startsWith("Last sync:"));
		// Unlike the single-feed sync, a sync of all feeds replaces the "never" in the bottom
		// line.
		assertFalse(text(R.id.bottomLastGlobalSync).endsWith("never"));
	}

	@Test
	public void showErrorOpensTheFeedsLastSyncError() throws Exception {
		// A path inside the folder that is never created, so the sync fails with a
		// FileNotFoundException that the error screen must show.
		String missing = new File(folder.getRoot(), "gone.ics").getAbsolutePath();
		SyncFeed feed = storeFeed("Gone", missing);
		// Synced before launch, so the first list load already shows the failed icon.
		AppSteps.syncNow(feed);
		start();
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.imageView_feed_failed).getVisibility());

		contextMenu(0, R.id.showError);
		Intent show = shadowOf(home).getNextStartedActivity();
		Activity error = Robolectric.buildActivity(ShowSyncErrorActivity.class, show).setup().get();
		String text = ((TextView) error.findViewById(R.id.syncErrorText)).getText().toString();
		assertTrue(text, text.contains("java.io.FileNotFoundException: There was no file found for the path '" + missing + "'!"));
	}

	@Test
	public void testItemAppearsOnlyWithAnIamgodFeed() throws Exception {
		storeFeed("Work", "https://calendar.example.org/work.ics");
		start();
		assertNull(optionsMenu().findItem(R.id.home_menu_test));

		storeFeed("iamgod", "https://calendar.example.org/god.ics");
		// Pausing and resuming reloads the feeds, so the new feed is counted when the menu is
		// built again.
		controller.pause().resume();
		waitForList();
		assertNotNull(optionsMenu().findItem(R.id.home_menu_test));
		shadowOf(home).clickMenuItem(R.id.home_menu_test);
		assertEquals(TestActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void syncNowMovesTheRowsProgressOnAfterEachPartOfTheSync() throws Exception {
		AppSteps.syncNow(storeFeed("Work", icsFile("a", true)));
		String progress = "";
		// Gathers the values of every progress broadcast sent during the sync, in order, as a
		// space-separated string; a missing value shows up as -1.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (HomeActivity.BROADCAST_SYNC_FEED_PROGRESS.equals(sent.getAction()))
				progress += " " + sent.getIntExtra(HomeActivity.BROADCAST_SYNC_FEED_PROGRESS_VALUE, -1);
		// start 10, fetch 20, then calendar, todo list, incoming items, remote deletions, local
		// deletions, local changes and new local items 10 each
		assertTrue(progress, progress.startsWith(" 10 30 40 50 60 70 80 90 100"));
	}

	private String icsFile(String uid, boolean withTodo) throws Exception {
		return write(folder.newFile(uid + ".ics"), ics(event(uid, "Meeting", "") + (withTodo ? todo("todo-" + uid, "Task") : "")));
	}

	/** Launches the home screen with the EULA accepted before, as after the first start. */
	private void start() throws Exception {
		// Storing the acceptance first keeps the EULA dialog from opening, so the tests reach the
		// list directly.
		PreferencesDBAdapter.storeEulaAccepted(context, true);
		launch(new Intent(context, HomeActivity.class));
	}

	private void launch(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume, as a normal launch would.
		controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		home = controller.get();
		waitForList();
	}

	/** The list loads on a thread of its own and posts its result to the main looper. */
	private void waitForList() throws Exception {
		// Waits for the background thread by its name, then lets its posted result run on the main
		// looper.
		AppSteps.waitForList(home, "LoadSyncEntriesThread");
	}

	/** Runs the started service's intent through the service, as Android would on its thread. */
	private void runService(Intent intent) throws Exception {
		AppSteps.runService(intent);
		// With no home screen launched, there is no list to wait for.
		if (home != null)
			waitForList();
	}

	/** Hands the finished screen's result back to the home screen, which then comes back. */
	private void returnTo(IntentForResult request, Activity finished) throws Exception {
		// The edit screen must have finished on Save, otherwise it has set no result to hand back.
		assertTrue(finished.isFinishing());
		// Delivers the finished screen's result code and intent to home's result callback, as
		// Android does before home comes back.
		shadowOf(home).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		// Restart and resume, as Android brings a covered screen back; resuming reloads the list,
		// which is then waited for.
		controller.restart().resume();
		waitForList();
	}

	private ListView list() {
		return home.getListView();
	}

	private View row(int position) {
		// getChildAt indexes the rows that exist on screen, so positions are only valid for
		// visible rows.
		return list().getChildAt(position);
	}

	private String rowText(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	private Menu optionsMenu() {
		// A new menu is built and prepared on each call, so the items reflect the feeds stored at
		// that moment.
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Long-presses the row and taps the item in the context menu that opens. */
	private void contextMenu(int position, int itemId) {
		AppSteps.contextMenu(row(position), itemId);
	}

	private void deleteFromContextMenu(int position, int itemId) throws Exception {
		// Delete opens a choice; choose taps the given option, and the list then reloads on its
		// thread.
		contextMenu(position, R.id.deleteFeed);
		choose(itemId);
		waitForList();
	}

	@Test
	public void aRowRecycledForAnotherFeedShowsNeitherTheEarlierFeedsProgressNorItsUpdates() throws Exception {
		SyncFeed first = storeFeed("Feed0", "/feeds/0.ics");
		storeFeed("Feed1", "/feeds/1.ics");
		start();
		SyncFeedListViewAdapter adapter = (SyncFeedListViewAdapter) home.getListAdapter();
		View row = row(0);
		// Progress 50 for the first feed marks the row it is bound to as syncing.
		adapter.updateSingleSyncFeedRow(first.getId(), 50);
		assertSyncing(true, row);
		// on a scroll, the list hands the row to another feed
		adapter.getView(1, row, list());
		// After getView binds the row to Feed1, none of the first feed's progress may remain on
		// it.
		assertSyncing(false, row);
		// A later update for the first feed must not reach the row, which now shows Feed1.
		adapter.updateSingleSyncFeedRow(first.getId(), 60);
		assertSyncing(false, row);
	}

	private static void assertSyncing(boolean syncing, View row) {
		// When not syncing, the bar is INVISIBLE rather than GONE.
		assertEquals(syncing ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.progressBar_feed_performsync).getVisibility());
		assertEquals(syncing, ((TextView) row.findViewById(R.id.textView_feed_lastsyncdate)).getText().toString().startsWith("Syncing"));
	}
}
