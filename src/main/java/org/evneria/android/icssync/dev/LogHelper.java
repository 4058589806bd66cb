package org.evneria.android.icssync.dev;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import org.evneria.android.icssync.URIConstants;

public final class LogHelper
{
	private LogHelper() { }
	
	/**
	 * Logs the contents of a cursor in the way of the column-name and the value of the 
	 * column for each row.<br/><br/>
	 * <code>
	 * LogHelper.logFromCursor(TAG, calendarCursor);
	 * </code><br/>
	 */
	public static void logFromCursor(final String tag, final Cursor cur) {
		// A null cursor is rejected. The cursor is not closed here, so the caller keeps ownership.
		if (cur != null)
		{

			final String[] colArr = cur.getColumnNames();
			Log.i(tag, "cols.length=" + colArr.length);

			if (cur.moveToFirst()) {
				do {
					for (int i = 0; i < colArr.length; i++) {
						final String colName = colArr[i];
						// Every column is read through getString, so numbers are logged as text.
						final String colVal = cur.getString(cur.getColumnIndex(colName));
						Log.i(tag, "column=" + i + " : " + colName + " = " + colVal);
					}
					Log.i(tag, "*** next row ***");
				} while (cur.moveToNext());
			}

			// Puts the cursor back on its first row, so the caller can read it again after
			// logging.
			cur.moveToFirst();
		} else {
			throw new IllegalArgumentException("Cursor cur==null!!!");
		}
	}
	
	/**
	 * Prints out all existing columns in the calendar database.<br/>
	 * @param tag The log-tag to use
	 * @param ctx The context to use
	 */
	public static void logCalenderColumns(final String tag, final Context ctx)
	{
		// All columns are requested only to list their names. No row is read, and the cursor is
		// closed in finally.
		final Cursor cursor = ctx.getContentResolver().query(URIConstants.getCalendarsUri(false),
				null, null, null, null);
		try
		{
			Log.i(tag, "Current column-names of calendars:");
			for (int i = 0; i < cursor.getColumnNames().length; i++) {
				// Null column names are skipped rather than logged.
				if (cursor.getColumnNames()[i] != null) {
					Log.i(tag, " * " + cursor.getColumnNames()[i]);
				}
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Prints out all existing columns of the calendar events.<br/>
	 * @param tag The log-tag to use
	 * @param ctx The context to use
	 */
	public static void logCalenderEventsColumns(final String tag, final Context ctx)
	{
		// Same as the calendar listing, but for the events table.
		final Cursor cursor = ctx.getContentResolver().query(URIConstants.getEventsUri(),
				null, null, null, null);
		try
		{
			Log.i(tag, "Current column-names of calendar-events:");
			for (int i = 0; i < cursor.getColumnNames().length; i++) {
				if (cursor.getColumnNames()[i] != null) {
					Log.i(tag, " * " + cursor.getColumnNames()[i]);
				}
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
}
