package org.evneria.android.icssync.model.androidcal;

/**
 * Interface containig all fields used by AndroidCalendar.
 */
public interface AndroidCalendar$FieldName {
	/**
	 * Each name is the AndroidCalendar field, each value the column of the calendar provider.
	 */
	String _id = "_id";
	String name = "name";
	String calendarDisplayName = "calendar_displayName";
	String calendarColor = "calendar_color";
	String calendarTimeZone = "calendar_timezone";
	String ownerAccount = "ownerAccount";
	String accountName = "account_name";
}
