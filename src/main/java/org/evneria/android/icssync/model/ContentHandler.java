/*
 * Deletes calendars, calendar events and sync entries through the calendar provider and sync-entry
 * database adapters, returning a readable text report of each step.
 * deleteContentOfSyncFeedAndCompleteCalendar chains the two feed-level steps: it removes the
 * feed's sync entries first and then every event in the calendar the feed points to. The report
 * quotes each adapter's delete return value next to the word "probably".
 */
package org.evneria.android.icssync.model;

import android.content.Context;

import java.util.Collection;
import java.util.List;

import org.evneria.android.icssync.model.androidcal.AndroidCalendar;
import org.evneria.android.icssync.model.androidcal.AndroidEvent;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
import org.evneria.android.icssync.model.icssync.SyncEntry;
import org.evneria.android.icssync.model.icssync.SyncEntryDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;

public class ContentHandler
{
	public static CharSequence deleteAllCalendarsWithId(final Context ctx, final long calId)
	{
		final List<AndroidCalendar> calList = CalendarProviderAdapter.getCalendars(ctx);
		final StringBuilder result = new StringBuilder();

		for (final AndroidCalendar androidCalendar : calList) {
			// Stops at the first calendar whose id matches; if none match, only the not-found line
			// is returned.
			if (calId == androidCalendar.get_id())
			{
				int deleteResult = CalendarProviderAdapter.deleteCalendar(ctx, calId);
				result.append("Calendar with id=" + calId + " found and deleted (probably). result=" + deleteResult);
				return result;
			}
		}
		result.append("Calendar " + calId + " not found.");
		return result;
	}

	public static CharSequence deleteAllSyncEntriesOfSyncFeed(final Context ctx,
	        final long syncFeedId)
	{
		// Only these three columns are loaded; the report lines use eventId and uid.
		final Collection<SyncEntry> syncEntries = SyncEntryDBAdapter.getSyncEntries(ctx, syncFeedId, new String[] {
				"syncFeedId",
				"eventId",
				"uid" });
		final StringBuilder result = new StringBuilder();

		result.append("Start to delete all syncEntries of syncFeed " + syncFeedId + " ("
				+ syncEntries.size() + " found):");

		// Each entry is deleted on its own and adds one report line with the adapter's result.
		for (final SyncEntry syncEntry : syncEntries) {
			int deleteResult = SyncEntryDBAdapter.deleteSyncEntry(ctx, syncEntry);
			result.append("\nSyncFeed " + syncFeedId + ": Deleted syncEntry (eventId="
					+ syncEntry.getEventId() + "; uid=" + syncEntry.getUid()
					+ ") (probably). result=" + deleteResult);
		}
		result.append("Finished deletion of syncEntries of syncFeed " + syncFeedId + "!");
		return result;
	}

	public static CharSequence deleteContentOfSyncFeedAndCompleteCalendar(final Context ctx,
	        final long syncFeedId)
	{
		final SyncFeed feed = SyncFeedDBAdapter.getSyncFeed(ctx, syncFeedId);
		final StringBuilder result = new StringBuilder();
		// Sync entries are removed even when the feed no longer exists, but events are only
		// deleted when the feed is found, since the calendar id comes from it.
		result.append(deleteAllSyncEntriesOfSyncFeed(ctx, syncFeedId));
		if (feed != null)
		{
			result.append(deleteAllEventsOfCalendar(ctx, feed.getCalendarId()));
		}
		return result;
	}

	public static CharSequence deleteAllEventsOfCalendar(final Context ctx, final long calendarId)
	{
		// Only _id and calendar_id, which the deletion needs, and title, which the report shows,
		// are requested.
		List<AndroidEvent> eventList = CalendarProviderAdapter.getEvents(ctx, calendarId, new String[] {
				"_id",
				"calendar_id",
				"title" });
		final StringBuilder result = new StringBuilder();
		result.append("Start to delete all events of calendar " + calendarId + " ("
				+ eventList.size() + " found):\n");

		for (final AndroidEvent event : eventList) {
			int deleteResult;
			// Events are deleted one by one by id; for an empty calendar the report holds just the
			// start and finish lines.
			deleteResult = CalendarProviderAdapter.deleteEvent(ctx, event.getId());
			result.append("\nDeleted event [id=" + event.getId() + "; title="
					+ event.getTitle() + "] of calendar " + event.getCalendar_id()
					+ " (probably). result=" + deleteResult);
		}
		result.append("\n----------\nFinished deletion of all events of of calendar "
				+ calendarId + " (probably).");
		return result;
	}
}
