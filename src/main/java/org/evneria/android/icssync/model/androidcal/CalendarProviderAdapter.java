package org.evneria.android.icssync.model.androidcal;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import org.evneria.android.icssync.Syncer;
import org.evneria.android.icssync.URIConstants;
import org.evneria.android.icssync.model.icssync.SyncEntry;

/**
 * Static helpers that map AndroidCalendar, AndroidEvent and AndroidReminder objects to rows of the
 * calendar content provider. Every cursor opened here is closed in a finally block, even when
 * reading a row throws.
 */
public class CalendarProviderAdapter {

	private static final String TAG = "CalendarProviderAdapter";

	private static final Uri CALENDARS_URI = URIConstants.getCalendarsUri(true);
	private static final Uri EVENTS_URI = URIConstants.getEventsUri();
	private static final Uri EVENT_REMINDERS_URI= URIConstants.getEventRemindersUri();

	/**
	 * Returns every calendar row as an AndroidCalendar. A null cursor or a cursor with no rows
	 * gives an empty list, never null.
	 */
	public static List<AndroidCalendar> getCalendars(Context context) {
		List<AndroidCalendar> result = new LinkedList<AndroidCalendar>();

		Cursor cursor = context.getContentResolver().query(CALENDARS_URI, null, null, null, null);
		try	{
			if(cursor != null && cursor.moveToFirst()) {
				do {
					AndroidCalendar androidCalendar = new AndroidCalendar();
					androidCalendar.readFromCursor(cursor);
					result.add(androidCalendar);
				} while(cursor.moveToNext());
			}
		}
		finally {
			if(cursor != null)
				cursor.close();
		}

		return result;
	}



	/**
	 * Adds the given calendar to the android calendar.
	 * Returns the added calendar
	 * @param androidCalendar
	 * @return
	 */
	public static AndroidCalendar addCalendar(Context context, AndroidCalendar androidCalendar)
	{
		AndroidCalendar result = null;

		Log.d(TAG, "Adding calendar ...");
		ContentValues values = androidCalendar.getContentValues();
		// The provider assigns the id on insert, so any id the object carries is dropped before
		// writing.
		values.remove("_id");
		Uri calendarsUri;
		try {
			calendarsUri = context.getContentResolver().insert(CALENDARS_URI, values);
		} catch (Exception e) {
			Log.w(TAG, "values.size: " + values.size());
			Log.e(TAG, "Exception on insertin calendar-values: " + e.getMessage());
			throw new IllegalStateException("Could not insert values! " , e);
		}
		Log.d(TAG, "Calendar inserted, now requering for uri " + calendarsUri);
		// The row is read back from the returned uri so the result carries the provider-assigned
		// id and any defaults. If no row can be read, null is returned.
		Cursor cursor = context.getContentResolver().query(calendarsUri, null, null, null, null);
		try	{
			if(cursor != null && cursor.moveToFirst()) {
				result = new AndroidCalendar();
				result.readFromCursor(cursor);
			}
		}
		finally {
			if(cursor != null)
				cursor.close();
		}

		return result;

	}

	/**
	 * Gets the calendar with the given id.
	 * Returns <code>null</code> if not found.
	 * @param id
	 * @return
	 */
	public static AndroidCalendar getCalendar(Context context, long id) {
		AndroidCalendar result = null;

		String where = "_id=?";
		Cursor cursor = context.getContentResolver().query(CALENDARS_URI, null, where, new String[] {Long.toString(id)}, null);

		try	{
			// There should be only AND HAS TO BE only one entry since we
			// query for the id!
			if(cursor != null && cursor.moveToFirst()) {
				result = new AndroidCalendar();
				result.readFromCursor(cursor);
			}
		}
		finally {
			if(cursor != null)
				cursor.close();
		}
		return result;
	}

	public static void updateCalendar(Context context, AndroidCalendar androidCalendar) {
		ContentValues values = androidCalendar.getContentValues();
		// The id must not(!) be written to the values! It has to be used to identify the calendar to update!
		values.remove("_id");
		context.getContentResolver().update(ContentUris.withAppendedId(CALENDARS_URI, androidCalendar.get_id()), values, null, null);
	}

	/**
	 * Deletes the calendar with the given id. Returns 1 if the calendar could be deleted.
	 * 0 when it could not be deleted.
	 *
	 * @param id
	 * @return
	 */
	public static int deleteCalendar(Context context, long id) {
		Uri calendarUri = ContentUris.withAppendedId(CALENDARS_URI, id);
	    int result = context.getContentResolver().delete(calendarUri, null, null);
	    if(result == 1)
	    	Log.i(TAG, "Deleted calendar with id=" + id + "!");
	    else if(result == 0)
	    	Log.e(TAG, "Calendar with id="+id+" could no be deleted! result="+result+"; did one exist?");
	    else
	    	Log.w(TAG, "Unkown result="+result+" on delete calendar with id="+id+"!");
	    // Returns the provider's row count: 1 when the calendar was deleted, 0 when no row
	    // matched. Any other count is only logged.
	    return result;
	}

	/**
	 * Deletes events.
	 * @param context
	 * @param androidCalendarId id of the calendar to which the events belong.
	 * @return
	 */
	public static int deleteAllEvents(Context context, long androidCalendarId)
	{
		int result = 0;
		// Only the _id column is loaded, since deleting needs nothing else.
		List<AndroidEvent> events = getEvents(context, androidCalendarId, "_id");
		if(events != null && events.size() > 0)	{
			int totalEvents = events.size();
			for (AndroidEvent androidEvent : events)	{
				// Events are deleted one at a time, so the sum counts rows actually removed. For
				// example, 5 events with one failed delete gives 4 and an error log.
				result += deleteEvent(context, androidEvent.getId());
			}
			if(result == totalEvents) {
				Log.d(TAG, "Deleted all '" + result + "' events of calendar " + androidCalendarId + " successfully!");
			} else if(result > 0 && result < totalEvents) {
				Log.e(TAG, "Could just delete '"+result+"' events (of "+totalEvents+") of the calendar " + androidCalendarId +".");
			}
			else if(result == 0) {
				Log.e(TAG, "Could not delete ANY ("+result+") syncEntries (of "+totalEvents+") of the calendar " + androidCalendarId +".");
			}
			else {
				Log.w(TAG, "Unkown result="+result+" on deleteAllEvents with id="+androidCalendarId+"!");
			}
		}
		else {
			Log.w(TAG, "events was empty, nothing to delete!");
		}
		// Returns 0 when the calendar has no events.
		return result;
	}

	/**
	 * Returns the events of one calendar, or an empty list when there are none. Only the requested
	 * columns are filled in each AndroidEvent.
	 */
	public static List<AndroidEvent> getEvents(Context context, long androidCalendarId, String... includeFields) {
		List<AndroidEvent> result = new LinkedList<AndroidEvent>();

		String where = "calendar_id=?";
		String[] selectionArgs = new String[] {String.valueOf(androidCalendarId)};

		Cursor cursor = null;
		try	{
			// A null or empty includeFields passes a null projection, which returns all columns.
			cursor = context.getContentResolver().query(EVENTS_URI, isNotEmpty(includeFields) ? includeFields : null, where, selectionArgs , null);
			if(cursor != null && cursor.moveToFirst()) {
				do {
					AndroidEvent androidEvent = new AndroidEvent();
					androidEvent.readFromCursor(cursor);
					result.add(androidEvent);
				} while(cursor.moveToNext());
			}
		}
		finally {
			if(cursor != null)
				cursor.close();
		}
		return result;
	}

	private static boolean isNotEmpty(String ... strings) {
		return (strings != null && strings.length > 0);
	}

	/**
	 * Returns the event with the given id or <code>null</code> if no such exists.
	 * @param context
	 * @param calendarId
	 * @param id
	 * @return
	 */
	public static AndroidEvent getEvent(Context context, long calendarId, long id) {
		return getEvent(context, calendarId, id, null, true);
	}

	/**
	 * Returns the event with the given id or <code>null</code> if no such exists.
	 * @param context
	 * @param calendarId
	 * @param id
	 * @param columnNames the columns to be included. <code>null</code> means all columns.
	 * @return
	 */
	public static AndroidEvent getEvent(Context context, long calendarId, long id, String[] columnNames, boolean readReminders) {
		AndroidEvent result = null;
		String where = "calendar_id=? AND _id=?";
		String[] selectionArgs = new String[] {
				Long.toString(calendarId),
				Long.toString(id)
		};

		Cursor cursor = context.getContentResolver().query(EVENTS_URI, columnNames, where, selectionArgs , null);
		try	{
			// There should be only AND HAS TO BE only one entry since we
			// query for the id!
			if(cursor != null && cursor.moveToFirst()) {
				result = new AndroidEvent();
				// well if calendarId & id are not in the columnNames, this does not work!
				result.readFromCursor(cursor);
				// The filter pins both calendar_id and _id, so a second row is reported as an
				// error instead of silently using the first.
				if(cursor.moveToNext())
					throw new IllegalStateException("Query which is supposed to use primary key field(s) returned multiple records! " + String.format("calendar_id=%s AND _id=%s", (Object[]) selectionArgs));
				if (readReminders)
					result.setReminders(getEventRemindersForEvent(context, result.getId()));
			}
		}
		finally {
			if(cursor != null)
				cursor.close();
		}
		return result;
	}

	public static AndroidEvent addEvent(Context context, AndroidEvent event) {
		return addEvent(context, event, true);
	}

	public static AndroidEvent addEvent(Context context, AndroidEvent event, boolean writeMarked) {
		AndroidEvent result = null;
		ContentValues values = event.getContentValues(writeMarked, false);

		// nothing to write
		if (null == values || values.size() <= 0)
			return null;


		values.remove("_id");
		Uri eventUri;
		try {
			eventUri = context.getContentResolver().insert(EVENTS_URI, values);
		} catch (Exception e) {
			Log.e(TAG, "Error on insert: \nevent=" + event + "\nvalues="+values);
			throw new RuntimeException("event: " + event.toString(), e);
		}
		Cursor cursor = context.getContentResolver().query(eventUri, null, null, null, null);
		try	{
			if(cursor != null && cursor.moveToFirst()) {
				result = new AndroidEvent();
				result.readFromCursor(cursor);
			} else
				throw new IllegalStateException("Could not get the just written event!");
			// The provider-assigned id is copied to the caller's event first, because
			// writeEventReminders attaches that id to each reminder.
			event.setId(result.getId());
			Set<AndroidReminder> androidReminders = writeEventReminders(context, event, true);
			result.setReminders(androidReminders);
		}
		finally {
			if(cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Events with a non-empty rrule are replaced by deleting and re-inserting them from vEvent.
	 * All other events are updated in place and read back. A null event or a negative id is
	 * rejected before any provider call.
	 */
	public static AndroidEvent updateEvent(Context context, AndroidEvent event, SyncEntry syncEntry, VEvent vEvent, Calendar iCalendar) {
		if(event==null)
			throw new IllegalArgumentException("event==null");
		if(event.getId() < 0)
			throw new IllegalArgumentException("event.getId()<0");

		AndroidEvent result;
		if (null != event.getRrule() && event.getRrule().length() > 0)
		{
			result = circumventUpdateEvent(context, event, syncEntry, vEvent,	iCalendar);
		}
		else {
			ContentValues values = event.getContentValues(true, true);
			Uri eventUri = ContentUris.withAppendedId(EVENTS_URI, event.getId());
			context.getContentResolver().update(eventUri, values, null, null);
			Cursor cursor = context.getContentResolver().query(eventUri, null, null, null, null);
			try	{
				if(cursor != null && cursor.moveToFirst()) {
					result = new AndroidEvent();
					result.readFromCursor(cursor);
				} else
					throw new IllegalStateException("Could not get the just written event!");
				event.setId(result.getId());
				Set<AndroidReminder> androidReminders = writeEventReminders(context, event, true);
				result.setReminders(androidReminders);
			}
			finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * The re-inserted row gets a new id, so syncEntry is pointed at it. The old calendar id is set
	 * after copying from vEvent so the new event stays in the same calendar.
	 */
	private static AndroidEvent circumventUpdateEvent(Context context, AndroidEvent event,
			SyncEntry syncEntry, VEvent vEvent, Calendar iCalendar) {
		// Recurring events are deleted and added again instead of being updated.
		deleteEvent(context, event.getId());

		Long calendarId = event.getCalendar_id();
		event = new AndroidEvent();
		Syncer.copyToLocalEvent(vEvent, event, iCalendar, false);
		event.setCalendar_id(calendarId);
		event = CalendarProviderAdapter.addEvent(context, event);
		syncEntry.setEventId(event.getId());
		return event;
	}

	/**
	 * Insert the AndroidEvent-Reminders to the AndroidContentProvider.
	 * This method needs to distinguish between inserts and updates
	 * (tries to update and clears reminders that do not match any remaining ones).
	 *
	 * @param context -
	 * @param event - The Event the reminders belong to.
	 * @param readBack - Shows if we want to read the reminders back.
	 * @return the reminders read back, or <code>null</code>.
	 */
	private static Set<AndroidReminder> writeEventReminders(Context context, AndroidEvent event, boolean readBack) {
		Set<AndroidReminder> result;

		if (null == event)
			throw new IllegalArgumentException("event == null");

		if (null == event.getReminders())
			result = null;
		else {
			if (event.getId() < 0)
				throw new IllegalArgumentException("event.id must be set here!");

			Set<AndroidReminder> originalEventReminders = getEventRemindersForEvent(context, event.getId());

			for (AndroidReminder reminder : event.getReminders()) {
				reminder.setEventId(event.getId());
				// Reminders that already exist are updated, the others inserted.
				boolean isUpdate = originalEventReminders.remove(reminder);

				ContentValues values = reminder.getContentValues(true, isUpdate);
				values.remove("_id");
				if (isUpdate) {
					// An update with no values left to write is skipped.
					if (values.size() <= 0 )
						continue;
					else {
						Uri reminderUri = ContentUris.withAppendedId(EVENT_REMINDERS_URI, reminder.getId());
						context.getContentResolver().update(reminderUri, values, null, null);
					}
				}
				else {
					context.getContentResolver().insert(EVENT_REMINDERS_URI, values);
				}
			}

			// Delete the original reminders that were not matched by the loop before.
			for (AndroidReminder reminder : originalEventReminders) {
				// An id of -1 marks a reminder with no row id, which cannot be addressed for
				// deletion.
				if (reminder.getId() != -1) {
					Uri uri = ContentUris.withAppendedId(EVENT_REMINDERS_URI, reminder.getId());
					context.getContentResolver().delete(uri, null, new String[] {});
				}
			}
			// Reading back after all writes returns the reminders as the provider now stores them.
			result = !readBack ? null : getEventRemindersForEvent(context, event.getId());
		}
		return result;
	}

	/**
	 * Returns the reminders of one event as a set, empty when there are none. Only the four
	 * reminder columns are queried.
	 */
	private static Set<AndroidReminder> getEventRemindersForEvent(Context context, long eventId) {
		Set<AndroidReminder> eventReminders = new HashSet<AndroidReminder>();
		String where = "event_id=?";
		String[] selectionArgs = new String[] {Long.toString(eventId)};
		String[] projection = {"event_id", "_id", "method", "minutes"};
		Cursor eventRemindersCursor = context.getContentResolver().query(EVENT_REMINDERS_URI, projection, where, selectionArgs, null);
		try {
			// moveToNext from the initial position visits every row, so no separate moveToFirst is
			// needed.
			while (eventRemindersCursor != null && eventRemindersCursor.moveToNext()) {
				AndroidReminder reminder = new AndroidReminder();
				reminder.readFromCursor(eventRemindersCursor);
				eventReminders.add(reminder);
			}
		} finally {
			if (eventRemindersCursor != null)
				eventRemindersCursor.close();

		}
		return eventReminders;
	}

	/**
	 * Deletes the event with the given id. Returns 1 if the event could be deleted.
	 * 0 when it could not be deleted.
	 *
	 * @param id
	 * @return
	 */
	public static int deleteEvent(Context context, long id) {
		Uri eventUri = ContentUris.withAppendedId(EVENTS_URI, id);
		int result = context.getContentResolver().delete(eventUri, null, null);
		// Returns the provider's row count: 1 on success and 0 when no row matched. Other counts
		// are only logged.
		if (result != 1) {
		    if (result == 0)
		    	Log.e(TAG, "Event with id="+id+" could no be deleted! result="+result);
		    else
		    	Log.w(TAG, "Unkown result="+result+" on delete event with id="+id+"!");
		}

		return result;
	}

}
