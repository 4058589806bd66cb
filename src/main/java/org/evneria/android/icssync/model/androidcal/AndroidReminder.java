package org.evneria.android.icssync.model.androidcal;

import android.content.ContentValues;
import android.database.Cursor;

import org.evneria.android.icssync.model.AbstractModel;

/**
 * A reminder of an event of the android calendar provider.
 */
public class AndroidReminder
extends AbstractModel
{
	private static final long serialVersionUID = 20120125L;

	/**
	 * Read from cursor.
	 */
	public void readFromCursor(Cursor cursor){
		new ContentValuesHelper(this).readFromCursor(cursor);
	}

	/**
	 * Get content values.
	 */
	public ContentValues getContentValues(boolean writeMarked, boolean removeKeyColumnValue){
		ContentValues result = new ContentValuesHelper(this).getContentValues(writeMarked);
		// A reminder is known by its id and by what equals compares. Without these key columns, a
		// stored reminder that equals this one has nothing left to update.
		if(removeKeyColumnValue) {
			result.remove(FieldName.id);
			result.remove(FieldName.eventId);
			result.remove(FieldName.minutes);
			result.remove(FieldName.method);
		}
		return result;
	}

	/*
	 * Fields
	 */
	/**
	 * -1 until the reminder is read from the provider.
	 */
	private long id = -1;

	private long eventId;

	private int minutes;

	private int method;


	public long getId() {
		return id;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
		markDirty(FieldName.eventId);
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
		markDirty(FieldName.minutes);
	}

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
		markDirty(FieldName.method);
	}


	@Override
	public int hashCode() {
		// The id is left out, like in equals.
		int result = (int) (eventId ^ (eventId >>> 32));
		result = 31 * result + minutes;
		result = 31 * result + method;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final AndroidReminder other = (AndroidReminder) obj;

		return eventId == other.eventId && minutes == other.minutes && method == other.method;
	}

	/**
	 * Interface containig all fields used by AndroidReminder.
	 */
	public interface FieldName {
		/**
		 * Each name is the AndroidReminder field, each value the column of the calendar provider.
		 */
		String id = "_id";
		String eventId = "event_id";
		String minutes = "minutes";
		String method = "method";
	}
}
