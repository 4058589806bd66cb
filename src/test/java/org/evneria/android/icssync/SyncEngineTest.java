package org.evneria.android.icssync;

import static org.evneria.android.icssync.AppSteps.event;
import static org.evneria.android.icssync.AppSteps.ics;
import static org.evneria.android.icssync.AppSteps.idle;
import static org.evneria.android.icssync.AppSteps.newFeed;
import static org.evneria.android.icssync.AppSteps.runService;
import static org.evneria.android.icssync.AppSteps.storeFeed;
import static org.evneria.android.icssync.AppSteps.syncNow;
import static org.evneria.android.icssync.AppSteps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.evneria.android.icssync.model.androidcal.AndroidEvent;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncEntry;
import org.evneria.android.icssync.model.icssync.SyncEntryDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;
import org.evneria.android.todo.model.Todo;
import org.evneria.android.todo.model.TodoProviderUriHelper;
import org.evneria.android.todo.model.db.TodoDbUtil;
import org.evneria.android.todo.model.db.TodoListDbUtil;
import org.junit.After;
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
 * The sync jobs over FTP, with a local file, the import of an opened .ics and the todo sync, each
 * run as the app runs it: a stored feed and the home screen's "sync now" intent through the service.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {

	/**
	 * One VALARM block; the tests write it twice in a row to make a duplicate.
	 */
	private static final String ALARM = "BEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:Soon\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Set only by startFtpServer; tearDown stops it when a test started one.
	 */
	private FtpServer ftpServer;

	@Before
	public void setUp() {
		HostStandIns.install(true);
	}

	@After
	public void tearDown() {
		if (ftpServer != null)
			ftpServer.stop();
	}

	@Test
	public void ftpFeedIsSyncedDownAndALocalChangeIsStoredBackOnTheServer() throws Exception {
		File home = folder.newFolder("ftp");
		File remote = new File(home, "work.ics");
		write(remote, ics(event("ftp-1", "Meeting", "")));
		// Port 0 in startFtpServer lets the system pick a free port, which it returns.
		int port = startFtpServer(home, "anna", "secret");
		SyncFeed feed = newFeed("Work", "ftp://127.0.0.1:" + port + "/work.ics");
		feed.setUsername("anna");
		feed.setPassword("secret");
		// Username and password are stored on the feed, apart from the URL.
		feed = SyncFeedDBAdapter.insertSyncFeed(context, feed);

		syncNow(feed);
		AndroidEvent event = onlyEvent(feed);
		assertEquals("Meeting", event.getTitle());

		changeTitle(event, "Moved");
		syncNow(feed);
		assertTrue(read(remote).contains("SUMMARY:Moved"));
		// The upload over FTP must also leave the feed marked as last synced successfully.
		assertTrue(SyncFeedDBAdapter.getSyncFeed(context, feed.getId()).isLastSyncSuccessful());
	}

	@Test
	public void localFileIsReadFixedOnceAndWrittenBack() throws Exception {
		File file = folder.newFile("local.ics");
		write(file, ics(event("local-1", "Meeting", ALARM + ALARM)));
		SyncFeed feed = storeFeed("Local", file.getAbsolutePath());

		syncNow(feed);
		// The first sync flags the feed as fixed and rewrites the file with a single VALARM, which
		// maps to one reminder.
		assertTrue(PreferencesDBAdapter.isVAlarmFixPerformed(context, feed));
		assertEquals(1, count(read(file), "BEGIN:VALARM"));
		AndroidEvent event = onlyEvent(feed);
		assertEquals("Meeting", event.getTitle());
		assertEquals(1, event.getReminders().size());

		changeTitle(event, "Moved");
		syncNow(feed);
		assertTrue(read(file).contains("SUMMARY:Moved"));

		// the fix is done once per feed: duplicates written later stay in the file
		write(file, ics(event("local-1", "Moved", ALARM + ALARM)));
		syncNow(feed);
		// With the feed already flagged, the rewritten duplicate stays in the file.
		assertEquals(2, count(read(file), "BEGIN:VALARM"));
	}

	@Test
	public void openedIcsIsImportedIntoTheChosenCalendarAndTheScreenCloses() throws Exception {
		ContentValues calendar = new ContentValues();
		calendar.put(CalendarContract.Calendars.NAME, "Other");
		context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
		calendar.put(CalendarContract.Calendars.NAME, "Chosen");
		// Chosen is inserted after Other; the spinner position 1 chosen below is expected to pick
		// it.
		long chosen = ContentUris.parseId(context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar));
		File file = folder.newFile("invite.ics");
		write(file, ics(event("imp-1", "Party", "") + event("imp-2", "Dinner", "")));

		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/calendar");
		OpenICSActivity open = Robolectric.buildActivity(OpenICSActivity.class, view).setup().get();
		// Waits, up to about 5 seconds, until parsing is done and import is enabled.
		for (int i = 0; i < 100 && !open.findViewById(R.id.openics_btn_import).isEnabled(); i++) {
			Thread.sleep(50);
			idle();
		}
		((Spinner) open.findViewById(R.id.openics_calendar_spin)).setSelection(1);
		open.findViewById(R.id.openics_btn_import).performClick();
		// The progress dialog is taken before the service runs so its final value can be checked
		// after.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The import starts a service, which Robolectric does not run itself; it is run here by
		// hand.
		runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		List<AndroidEvent> events = CalendarProviderAdapter.getEvents(context, chosen);
		assertEquals(2, events.size());
		assertEquals(100, progress.getProgress());
		assertTrue(open.isFinishing());
	}

	@Test
	public void todosFollowTheFeedBothWaysAndAnUnchangedSyncChangesNothing() throws Exception {
		File file = folder.newFile("todos.ics");
		write(file, ics(AppSteps.todo("t-1", "Buy milk") + AppSteps.todo("t-2", "Call Bob")));
		SyncFeed feed = storeFeed("Chores", file.getAbsolutePath());

		syncNow(feed);
		feed = SyncFeedDBAdapter.getSyncFeed(context, feed.getId());
		assertEquals("Chores", TodoListDbUtil.queryTodoListById(context, feed.getTodoListId(), null).getListName());
		assertEquals(2, todos(feed).size());

		// the todo app gives the first todo two categories; the feed then changes it and drops the other
		Todo milk = todo(feed, "Buy milk");
		ContentValues values = new ContentValues();
		values.put("categories", "home,shop");
		context.getContentResolver().update(TodoProviderUriHelper.createTodoUri(feed.getTodoListId(), milk.get_id()), values, null, null);
		// The file now keeps only t-1, renamed, so t-2 must be removed and milk updated.
		write(file, ics(AppSteps.todo("t-1", "Buy oat milk")));
		syncNow(feed);
		assertEquals(1, todos(feed).size());
		milk = todo(feed, "Buy oat milk");
		// The local categories survive the remote rename.
		assertEquals(new HashSet<String>(Arrays.asList("home", "shop")), milk.getCategories());

		values.clear();
		values.put("summary", "Buy soy milk");
		context.getContentResolver().update(TodoProviderUriHelper.createTodoUri(feed.getTodoListId(), milk.get_id()), values, null, null);
		syncNow(feed);
		String stored = read(file);
		// The local summary change is written back to the file.
		assertTrue(stored.contains("SUMMARY:Buy soy milk"));

		long modified = file.lastModified();
		syncNow(feed);
		assertEquals(stored, read(file));
		// A sync with nothing changed on either side must neither change nor rewrite the file, as
		// the same content and modified time show.
		assertEquals(modified, file.lastModified());
		assertEquals(1, todos(feed).size());
	}

	@Test
	public void aTodoMadeInTheTodoAppIsUploadedWithItsSyncEntrysUidAndStaysTheSameTodo() throws Exception {
		File file = folder.newFile("todos.ics");
		write(file, ics(AppSteps.todo("t-1", "Buy milk")));
		SyncFeed feed = storeFeed("Chores", file.getAbsolutePath());
		syncNow(feed);
		feed = SyncFeedDBAdapter.getSyncFeed(context, feed.getId());
		ContentValues values = new ContentValues();
		values.put("summary", "Buy printer ink");
		values.put("categories", "office");
		context.getContentResolver().insert(TodoProviderUriHelper.createTodoUri(feed.getTodoListId()), values);

		syncNow(feed);
		long id = todo(feed, "Buy printer ink").get_id();
		String uid = "UID:" + SyncEntryDBAdapter.getSyncEntryBySyncFeedIdAndEventId(context, feed.getId(), id, "uid").getUid() + "\r\n";
		syncNow(feed);
		syncNow(feed);
		assertEquals(id, todo(feed, "Buy printer ink").get_id());
		assertEquals(Collections.singleton("office"), todo(feed, "Buy printer ink").getCategories());
		assertEquals(1, count(read(file), uid));
		assertEquals(2, count(read(file), "BEGIN:VTODO"));

		values.clear();
		values.put("summary", "Buy toner");
		context.getContentResolver().update(TodoProviderUriHelper.createTodoUri(feed.getTodoListId(), id), values, null, null);
		syncNow(feed);
		assertEquals(1, count(read(file), uid));
		assertEquals(id, todo(feed, "Buy toner").get_id());
	}

	/** Starts an FTP server on 127.0.0.1 and a free port with a user who may write in the home folder. */
	private int startFtpServer(File home, String name, String password) throws Exception {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission lets the user upload files into the home folder.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user);
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		// Binds to the loopback address; port 0 means a free port is picked.
		listenerFactory.setPort(0);
		Listener listener = listenerFactory.createListener();
		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(users);
		factory.addListener("default", listener);
		ftpServer = factory.createServer();
		ftpServer.start();
		// Read after start, when port 0 has been replaced by the bound port.
		return listener.getPort();
	}

	private AndroidEvent onlyEvent(SyncFeed feed) {
		long calendarId = SyncFeedDBAdapter.getSyncFeed(context, feed.getId()).getCalendarId();
		// Exactly one event is expected in the feed's calendar; it is then loaded again through
		// getEvent so its reminders are filled.
		List<AndroidEvent> events = CalendarProviderAdapter.getEvents(context, calendarId, "_id");
		assertEquals(1, events.size());
		return CalendarProviderAdapter.getEvent(context, calendarId, events.get(0).getId());
	}

	/** Changes the event's title as a calendar app does, through the calendar provider. */
	private void changeTitle(AndroidEvent event, String title) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.TITLE, title);
		context.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.getId()), values, null, null);
	}

	private List<Todo> todos(SyncFeed feed) {
		return TodoDbUtil.queryTodosByListId(context, feed.getTodoListId(), null, null, null, null);
	}

	private Todo todo(SyncFeed feed, String summary) {
		for (Todo todo : todos(feed))
			if (summary.equals(todo.getSummary()))
				return todo;
		throw new AssertionError("no todo " + summary);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static int count(String text, String part) {
		// The -1 limit keeps trailing empty pieces, so pieces minus one counts every occurrence:
		// "xAyA" split on "A" gives "x", "y", "" and so 2, where the default split would drop the
		// last empty piece and give 1. The part is used as a regular expression.
		return text.split(part, -1).length - 1;
	}

	@Test
	public void twoFeedsWithTheSameEventUidKeepEachTheirOwnSyncEntry() throws Exception {
		// Both files hold an event with UID same-1, so the two feeds each keep an entry for it.
		File a = folder.newFile("a.ics"), b = folder.newFile("b.ics");
		write(a, ics(event("same-1", "Meeting", "") + event("a-2", "Lunch", "")));
		write(b, ics(event("same-1", "Meeting", "")));
		SyncFeed feedA = storeFeed("A", a.getAbsolutePath()), feedB = storeFeed("B", b.getAbsolutePath());
		syncNow(feedA);
		syncNow(feedB);

		// feed A's calendar is deleted, so A drops all its entries; then the event leaves A's file
		CalendarProviderAdapter.deleteCalendar(context, SyncFeedDBAdapter.getSyncFeed(context, feedA.getId()).getCalendarId());
		// The sync after the calendar deletion runs with A's entries gone, and B must still have
		// exactly one event.
		syncNow(feedA);
		syncNow(feedB);
		onlyEvent(feedB);
		write(a, ics(event("a-2", "Lunch", "")));
		syncNow(feedA);
		// Once same-1 leaves A's file, A holds no entry for it.
		assertNull(SyncEntryDBAdapter.getSyncEntry(context, feedA.getId(), "same-1"));
		syncNow(feedB);
		onlyEvent(feedB);
		// B's entry for the shared UID is untouched: one event in its calendar and one VEVENT in
		// its file.
		assertEquals(1, count(read(b), "BEGIN:VEVENT"));
	}

	@Test
	public void aVersion11DatabaseKeepsItsEntriesAndANewEntryWithAStoredKeyIsNotStored() {
		// Creates the app's database by hand at version 11, with a SyncEntry table keyed on feed
		// id and UID, before the app opens it.
		SQLiteDatabase old = context.openOrCreateDatabase("NLICSSync", 0, null);
		old.execSQL("CREATE TABLE SyncEntry (syncFeedId integer not null, uid text not null, eventId integer not null, md5HashRemote text null, "
				+ "md5HashLocal text null, syncTime integer null, type integer not null default 0, CONSTRAINT SyncFeedPK PRIMARY KEY (syncFeedId, uid))");
		old.execSQL("INSERT INTO SyncEntry VALUES (1, 'u-1', 5, 'r', 'l', 0, 1)");
		old.setVersion(11);
		old.close();
		// Opening through the adapter keeps the old row and its event id.
		assertEquals(5, SyncEntryDBAdapter.getSyncEntry(context, 1, "u-1").getEventId());

		SyncEntry again = new SyncEntry(SyncEntry.TYPE_VEVENT, "u-1");
		again.setSyncFeedId(1);
		// Writing an entry whose feed id and UID are already stored returns null and stores
		// nothing.
		assertNull(SyncEntryDBAdapter.writeSyncEntry(context, again));
	}
}
