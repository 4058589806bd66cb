package org.evneria.android.icssync.model.androidcal;

/**
 * Interface containig all fields used by AndroidReminder.
 */
public interface AndroidReminder$FieldName {
	/**
	 * Each name is the AndroidReminder field, each value the column of the calendar provider.
	 */
	String id = "_id";
	String eventId = "event_id";
	String minutes = "minutes";
	String method = "method";
}
