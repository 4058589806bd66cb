package org.evneria.android.icssync.model.androidcal;

/**
 * Interface containig all fields used by AndroidEvent.
 */
public interface AndroidEvent$FieldName {
	/**
	 * Each name is the AndroidEvent field, each value the column of the calendar provider.
	 */
	String id = "_id";
	String calendar_id = "calendar_id";
	String title = "title";
	String description = "description";
	String dtstart = "dtstart";
	String dtend = "dtend";
	String duration = "duration";
	String eventTimezone = "eventTimezone";
	String allDay = "allDay";
	String rrule = "rrule";
	String rdate = "rdate";
	String exrule = "exrule";
	String exdate = "exdate";
	String organizer = "organizer";
	String eventLocation = "eventLocation";
	String availability = "availability";
}
