package org.evneria.android.icssync;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;
import org.evneria.android.icssync.service.ICSSyncIntentService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The steps the tests and the start share, each done as the app or Android does it: a feed stored
 * as the edit-feed screen stores a new one, an .ics file, a started service's intent run through
 * the service, a screen whose list loads on a thread of its own, an item of the menu dialog shown
 * last, and white picked in the colour picker.
 */
final class AppSteps {

	static final int WIDTH = 480, HEIGHT = 800;

	private AppSteps() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new feed as the edit-feed screen fills it, not yet stored. */
	static SyncFeed newFeed(String name, String url) {
		SyncFeed feed = new SyncFeed();
		feed.setCalendarName(name);
		feed.setUrl(url);
		feed.setUsername("");
		feed.setPassword("");
		return feed;
	}

	/** Stores a new feed as the edit-feed screen does. */
	static SyncFeed storeFeed(String name, String url) {
		return SyncFeedDBAdapter.insertSyncFeed(RuntimeEnvironment.getApplication(), newFeed(name, url));
	}

	static String ics(String components) {
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n" + components + "END:VCALENDAR\r\n";
	}

	static String event(String uid, String summary, String alarms) {
		return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:20240102T100000Z\r\n"
				+ "DTEND:20240102T110000Z\r\nSUMMARY:" + summary + "\r\n" + alarms + "END:VEVENT\r\n";
	}

	static String todo(String uid, String summary) {
		return "BEGIN:VTODO\r\nUID:" + uid + "\r\nDTSTAMP:20240101T000000Z\r\nSUMMARY:" + summary
				+ "\r\nSTATUS:NEEDS-ACTION\r\nEND:VTODO\r\n";
	}

	/** Writes the text into the file; returns its path, as a feed of a local file takes it. */
	static String write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getAbsolutePath();
	}

	/** Runs a started service's intent through the service, as Android does on the service's thread. */
	static void runService(Intent intent) {
		Robolectric.buildService(ICSSyncIntentService.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	/** Runs the intent the home screen's "sync all feeds" starts. */
	static void syncAll() {
		runService(new Intent(RuntimeEnvironment.getApplication(), ICSSyncIntentService.class)
				.putExtra(ICSSyncIntentService.INTENT_EXTRA_FORCE, true));
	}

	/** Runs the intent the home screen's "sync now" of the feed starts. */
	static void syncNow(SyncFeed feed) {
		runService(new Intent(RuntimeEnvironment.getApplication(), ICSSyncIntentService.class)
				.putExtra(ICSSyncIntentService.INTENT_EXTRA_FORCE, true)
				.putExtra(ICSSyncIntentService.INTENT_EXTRA_SYNC_FEED_ID, feed.getId()));
	}

	/** Starts the home screen and waits for its list. */
	static HomeActivity startHome() throws InterruptedException {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitForList(home, "LoadSyncEntriesThread");
		return home;
	}

	/**
	 * The screen's list loads on the named thread of its own and posts its result to the main
	 * looper; then the screen is laid out, so that the list has its rows.
	 */
	static void waitForList(Activity screen, String loadThread) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (loadThread.equals(t.getName()))
				t.join(5000);
		idle();
		View root = screen.getWindow().getDecorView();
		root.measure(MeasureSpec.makeMeasureSpec(WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(HEIGHT, MeasureSpec.EXACTLY));
		root.layout(0, 0, WIDTH, HEIGHT);
	}

	/** Long-presses the row and taps the item in the context menu that opens. */
	static void contextMenu(View row, int itemId) {
		row.performLongClick();
		idle();
		choose(itemId);
	}

	/** Taps the item of the menu dialog shown last. */
	static void choose(int itemId) {
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no menu item " + itemId);
	}

	/** Drags on the screen's colour picker to its top left corner (white) and selects it. */
	static void pickWhite(Activity edit) {
		edit.findViewById(R.id.buttonPickColor).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		View picker = dialog.findViewById(R.id.colorpickerview_pickerview);
		long t = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, picker.getHeight() / 2f, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 0, 0, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0, 0, 0));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
