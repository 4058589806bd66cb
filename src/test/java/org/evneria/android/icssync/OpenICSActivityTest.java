/*
 * Tests the screen that VIEW intents for .ics data open, with files, a content URI, an HTTP URI, a
 * broken file and a missing one. Each source is opened through open, which checks the manifest
 * routing, builds the activity into the screen field and polls until background parsing has
 * replaced the "parsing" text. summary then reads that text for the checks. The remaining checks
 * cover which of the import and create-feed controls are shown or enabled, and that "create feed"
 * hands the source's plain path to EditSyncFeedActivity.
 */
package org.evneria.android.icssync;

import static org.evneria.android.icssync.AppSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The screen a VIEW of an .ics file, content or http URI opens: its summary and "create feed". */
@RunWith(RobolectricTestRunner.class)
public class OpenICSActivityTest {

	/**
	 * The first %s is the UID and the second holds the date lines, each test adding its own
	 * DTSTART, DTEND, DURATION or LOCATION.
	 */
	private static final String EVENT = "BEGIN:VEVENT\r\nUID:%s\r\nDTSTAMP:20240101T000000Z\r\n%s\r\nSUMMARY:Meeting\r\nEND:VEVENT\r\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by each open call and read by summary and the checks.
	 */
	private OpenICSActivity screen;

	@Before
	public void setUp() {
		HostStandIns.install(false);
	}

	@Test
	public void fileShowsTheEventAndTaskAndCreateFeedOpensTheFeedEditorWithItsUrl() throws Exception {
		// One event and one task: the summary shows the event's fields and only a count for the
		// task.
		Uri file = Uri.fromFile(ics("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
				+ String.format(EVENT, "a", "DTSTART;VALUE=DATE:20240102\r\nDTEND;VALUE=DATE:20240103\r\nLOCATION:Room 1")
				+ "BEGIN:VTODO\r\nUID:t\r\nDTSTAMP:20240101T000000Z\r\nSUMMARY:Task\r\nEND:VTODO\r\nEND:VCALENDAR\r\n"));
		open(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "text/calendar"));
		// Start carries "(all day)", and End shows DTEND's exclusive date as given.
		assertEquals("Events: 1\nSummary: Meeting\nLocation: Room 1\nStart: Jan 2, 2024 (all day)\nEnd: Jan 3, 2024\n\nTasks: 1", summary());

		screen.findViewById(R.id.openics_btn_sync_feed).performClick();
		// Choosing "create feed" closes this screen and starts the feed editor.
		assertTrue(screen.isFinishing());
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditSyncFeedActivity.class.getName(), edit.getComponent().getClassName());
		EditSyncFeedActivity editor = Robolectric.buildActivity(EditSyncFeedActivity.class, edit).setup().get();
		assertEquals(file.getPath(), ((EditText) editor.findViewById(R.id.editTextSyncUrl)).getText().toString());
	}

	@Test
	public void contentUriShowsTheEventCountAndOffersNoFeed() throws Exception {
		// what a mail app's provider serves for an attachment
		Uri attachment = Uri.parse("content://mail/attachments/7");
		// Registers the stream the shadow content resolver serves for this URI.
		shadowOf(context.getContentResolver()).registerInputStream(attachment, new ByteArrayInputStream(("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
				+ "PRODID:-//test//EN\r\n" + String.format(EVENT, "a", "DTSTART:20240102T100000Z")
				+ String.format(EVENT, "b", "DTSTART:20240103T100000Z") + "END:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8)));
		open(new Intent(Intent.ACTION_VIEW).setDataAndType(attachment, "text/calendar"));
		// With two events the summary is only the count, without per-event fields.
		assertEquals("Events: 2", summary());
		// A content URI offers no feed, so the whole create-feed container is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.openics_create_feed_container).getVisibility());
	}

	@Test
	public void httpUriShowsTheEventWithItsDuration() throws Exception {
		// try-with-resources closes the server when the test ends, even if a check fails.
		try (FeedHttpServer server = new FeedHttpServer()) {
			server.put("/cal.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
					+ String.format(EVENT, "a", "DTSTART:20240102T100000Z\r\nDURATION:PT1H") + "END:VCALENDAR\r\n");
			open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(server.url("/cal.ics")), "text/calendar"));
			// The Start and End text are not pinned here; only the field order and the DURATION
			// value as given are checked.
			assertTrue(summary().startsWith("Events: 1\nSummary: Meeting\nStart: "));
			assertTrue(summary().contains("\nDuration: PT1H\nEnd: "));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.openics_create_feed_container).getVisibility());
			// The HTTP URL is shown unchanged as the feed's URL.
			assertEquals(server.url("/cal.ics"), ((TextView) screen.findViewById(R.id.openics_url)).getText().toString());
		}
	}

	@Test
	public void brokenFileShowsParsingFailedAndOffersNoImport() throws Exception {
		open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(ics("BEGIN:VCALENDAR\r\nthis is no calendar\r\n")), "text/calendar"));
		assertEquals(context.getString(R.string.openics_parsing_calendar_failed), summary());
		// Parsing failed, so import is disabled while creating a feed from the source stays
		// possible.
		assertFalse(screen.findViewById(R.id.openics_btn_import).isEnabled());
		assertTrue(screen.findViewById(R.id.openics_btn_sync_feed).isEnabled());
	}

	/** Starts the screen the VIEW intent resolves to and waits for its parsing thread to post the summary. */
	private void open(Intent view) throws Exception {
		// Checks that the manifest routes this VIEW intent to this screen before the screen is
		// built.
		assertEquals(OpenICSActivity.class.getName(), context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		screen = Robolectric.buildActivity(OpenICSActivity.class, view).setup().get();
		String parsing = context.getString(R.string.openics_parsing_calendar);
		// Polls up to 100 times, 50 ms apart (about 5 seconds), while the text still reads the
		// parsing message; idle between sleeps lets the posted summary reach the view, and on
		// timeout the caller's assertion fails.
		for (int i = 0; i < 100 && parsing.equals(summary()); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	private String summary() {
		return ((TextView) screen.findViewById(R.id.openics_content_description)).getText().toString();
	}

	private File ics(String text) throws Exception {
		File file = folder.newFile();
		// FileWriter uses the platform default charset; the test texts are plain ASCII.
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
		return file;
	}

	@Test
	public void aFileWithASpaceInItsNameCreatesAFeedForItsPathAndAMissingOneLogsWhy() throws Exception {
		// Spaces in both the folder and the file name.
		File spaced = new File(folder.newFolder("my feeds"), "team calendar.ics");
		AppSteps.write(spaced, AppSteps.ics(String.format(EVENT, "a", "DTSTART:20240102T100000Z")));
		open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(spaced), "text/calendar"));
		screen.findViewById(R.id.openics_btn_sync_feed).performClick();
		Intent edit = shadowOf(screen).getNextStartedActivity();
		EditSyncFeedActivity editor = Robolectric.buildActivity(EditSyncFeedActivity.class, edit).setup().get();
		// The editor receives the path with its spaces as they are.
		assertEquals(spaced.getPath(), ((EditText) editor.findViewById(R.id.editTextSyncUrl)).getText().toString());

		// A missing file ends as "parsing failed" and logs a line under the screen's tag that
		// names the file.
		open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(folder.getRoot(), "gone.ics")), "text/calendar"));
		assertEquals(context.getString(R.string.openics_parsing_calendar_failed), summary());
		assertTrue(ShadowLog.getLogsForTag("OpenICSActivity").stream().anyMatch(log -> log.msg.contains("gone.ics")));
	}
}
