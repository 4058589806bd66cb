package org.evneria.android.icssync.model.androidcal;

import android.content.ContentValues;
import android.database.Cursor;

import org.evneria.android.icssync.model.AbstractModel;

/**
 * A calendar of the android calendar provider.
 */
public class AndroidCalendar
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
	 * Get content values: all columns, the id included.
	 */
	public ContentValues getContentValues(){
		return new ContentValuesHelper(this).getContentValues(false);
	}

	/*
	 * Fields
	 */
	/**
	 * -1 until the calendar is read from the provider.
	 */
	private long _id = -1;

	private String name;

	private String calendarDisplayName;

	private int calendarColor;

	private String calendarTimeZone;

	private String ownerAccount;

	private String accountName;


	public long get_id() {
		return _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		markDirty(FieldName.name);
	}

	public String getCalendarDisplayName() {
		return calendarDisplayName;
	}

	public void setCalendarDisplayName(String calendarDisplayName) {
		this.calendarDisplayName = calendarDisplayName;
		markDirty(FieldName.calendarDisplayName);
	}

	public int getCalendarColor() {
		return calendarColor;
	}

	public void setCalendarColor(int calendarColor) {
		this.calendarColor = calendarColor;
		markDirty(FieldName.calendarColor);
	}

	public String getCalendarTimeZone() {
		return calendarTimeZone;
	}

	public void setCalendarTimeZone(String calendarTimeZone) {
		this.calendarTimeZone = calendarTimeZone;
		markDirty(FieldName.calendarTimeZone);
	}

	public String getOwnerAccount() {
		return ownerAccount;
	}

	public String getAccountName() {
		return accountName;
	}

	/**
	 * Interface containig all fields used by AndroidCalendar.
	 */
	public interface FieldName {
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
}
