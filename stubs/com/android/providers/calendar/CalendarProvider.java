/*
 * Stand-in for Android's calendar provider (the system app com.android.providers.calendar behind
 * the authority com.android.calendar of android.provider.CalendarContract), which Robolectric
 * lacks. It keeps calendars, events and reminders in SQLite tables with the columns the app reads
 * and writes, accepts the sync-adapter query parameters, and like the real provider deletes a
 * calendar's events and an event's reminders with it.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarProvider extends ContentProvider {

	private static final int CALENDARS = 0;
	private static final int CALENDAR_ID = 1;
	private static final int EVENTS = 2;
	private static final int EVENT_ID = 3;
	private static final int REMINDERS = 4;
	private static final int REMINDER_ID = 5;

	/** Table of each match code; the odd codes address one row by the id in the last segment. */
	private static final String[] TABLES = {"Calendars", "Calendars", "Events", "Events", "Reminders", "Reminders"};

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
		MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID);
		MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
		MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
		MATCHER.addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS);
		MATCHER.addURI(CalendarContract.AUTHORITY, "reminders/#", REMINDER_ID);
	}

	private SQLiteOpenHelper openHelper;

	@Override
	public boolean onCreate() {
		openHelper = new SQLiteOpenHelper(getContext(), "calendar-standin.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
						+ " calendar_displayName TEXT, calendar_color INTEGER, calendar_timezone TEXT,"
						+ " ownerAccount TEXT, account_name TEXT, account_type TEXT)");
				db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
						+ " title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
						+ " eventTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT,"
						+ " exrule TEXT, exdate TEXT, organizer TEXT, eventLocation TEXT,"
						+ " availability INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TRIGGER calendar_cleanup DELETE ON Calendars BEGIN"
						+ " DELETE FROM Events WHERE calendar_id = old._id; END");
				db.execSQL("CREATE TRIGGER events_cleanup DELETE ON Events BEGIN"
						+ " DELETE FROM Reminders WHERE event_id = old._id; END");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		return openHelper.getReadableDatabase().query(TABLES[match], projection,
				where(match, selection), args(uri, match, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		if (match % 2 == 1)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		values = new ContentValues(values);
		// A sync adapter's calendars belong to the account named in its uri.
		if (match == CALENDARS && uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME) != null) {
			if (values.getAsString(CalendarContract.Calendars.ACCOUNT_NAME) == null)
				values.put(CalendarContract.Calendars.ACCOUNT_NAME, uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME));
			if (values.getAsString(CalendarContract.Calendars.ACCOUNT_TYPE) == null)
				values.put(CalendarContract.Calendars.ACCOUNT_TYPE, uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE));
		}
		// No column is checked here: Android's provider refuses an event without a start time,
		// calendar id or timezone, while this stub stores the row as given.
		long id = openHelper.getWritableDatabase().insertOrThrow(TABLES[match], null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		return openHelper.getWritableDatabase().update(TABLES[match], values,
				where(match, selection), args(uri, match, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		// Rows are removed at once for any caller, while Android's provider, for a caller that is
		// not a sync adapter, may only mark a synced event deleted and dirty.
		return openHelper.getWritableDatabase().delete(TABLES[match],
				where(match, selection), args(uri, match, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, while Android's provider returns a MIME type for its calendar and
		// event uris.
		return null;
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown uri " + uri);
		return match;
	}

	/** The caller's selection, narrowed to the row of an id uri. */
	private static String where(int match, String selection) {
		if (match % 2 == 0)
			return selection;
		return selection == null || selection.length() == 0 ? "_id=?" : "(" + selection + ") AND _id=?";
	}

	/** The caller's selection arguments, followed by the id of an id uri. */
	private static String[] args(Uri uri, int match, String[] selectionArgs) {
		if (match % 2 == 0)
			return selectionArgs;
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		if (count > 0)
			System.arraycopy(selectionArgs, 0, args, 0, count);
		args[count] = uri.getLastPathSegment();
		return args;
	}
}
