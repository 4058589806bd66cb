/*
 * Holds one calendar-provider event as fields whose column setters also call markDirty with the
 * matching FieldName column, so the changed columns are recorded. ContentValuesHelper moves the
 * fields to and from the provider's columns. Reminders sit beside the columns: they are kept in a
 * set that no setter marks dirty and that readFromCursor does not fill. toString turns the synced
 * fields and the reminders into a stable text used as the event's local hash, so two events with
 * the same content give the same string whatever their ids or reminder order.
 */
package org.evneria.android.icssync.model.androidcal;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.evneria.android.icssync.model.AbstractModel;

/**
 * An event of the android calendar provider, with its reminders.
 */
public class AndroidEvent
extends AbstractModel
{
	private static final long serialVersionUID = 20120125L;

	/**
	 * Read from cursor. The reminders are no column; they are read on their own.
	 */
	public void readFromCursor(Cursor cursor){
		new ContentValuesHelper(this).readFromCursor(cursor);
	}

	/**
	 * Get content values.
	 */
	public ContentValues getContentValues(boolean writeMarked, boolean removeKeyColumnValue){
		// With removeKeyColumnValue set, the values carry no id column.
		ContentValues result = new ContentValuesHelper(this).getContentValues(writeMarked);
		// Removing the _id column keeps an insert or update from writing the key; the id itself
		// stays on the object.
		if(removeKeyColumnValue)
			result.remove(FieldName.id);
		return result;
	}

	/*
	 * Fields
	 */
	/**
	 * -1 until the event is stored in or read from the provider.
	 */
	private long id = -1;

	/**
	 * A Long, so an event not yet placed in a calendar holds null rather than 0.
	 */
	private Long calendar_id;

	private String title;

	private String description;

	private Date dtstart;

	private Date dtend;

	private String duration;

	private String eventTimezone;

	private boolean allDay;

	private String rrule;

	private String rdate;

	private String exrule;

	private String exdate;

	private String organizer;

	private String eventLocation;

	private int availability;

	/**
	 * Has no FieldName entry, and setReminders marks nothing dirty, so reminders travel apart from
	 * the event's columns.
	 */
	private Set<AndroidReminder> reminders;


	public long getId() {
		return id;
	}

	/**
	 * Like every column setter here, it assigns and then marks its FieldName column dirty; marking
	 * id has no effect on values built with removeKeyColumnValue, which drop _id again.
	 */
	public void setId(long id) {
		this.id = id;
		markDirty(FieldName.id);
	}

	public Long getCalendar_id() {
		return calendar_id;
	}

	public void setCalendar_id(Long calendar_id) {
		this.calendar_id = calendar_id;
		markDirty(FieldName.calendar_id);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		markDirty(FieldName.title);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		markDirty(FieldName.description);
	}

	public Date getDtstart() {
		return dtstart;
	}

	public void setDtstart(Date dtstart) {
		this.dtstart = dtstart;
		markDirty(FieldName.dtstart);
	}

	public Date getDtend() {
		return dtend;
	}

	public void setDtend(Date dtend) {
		this.dtend = dtend;
		markDirty(FieldName.dtend);
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
		markDirty(FieldName.duration);
	}

	public String getEventTimezone() {
		return eventTimezone;
	}

	public void setEventTimezone(String eventTimezone) {
		this.eventTimezone = eventTimezone;
		markDirty(FieldName.eventTimezone);
	}

	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
		markDirty(FieldName.allDay);
	}

	public String getRrule() {
		return rrule;
	}

	public void setRrule(String rrule) {
		this.rrule = rrule;
		markDirty(FieldName.rrule);
	}

	public String getRdate() {
		return rdate;
	}

	public void setRdate(String rdate) {
		this.rdate = rdate;
		markDirty(FieldName.rdate);
	}

	public String getExrule() {
		return exrule;
	}

	public void setExrule(String exrule) {
		this.exrule = exrule;
		markDirty(FieldName.exrule);
	}

	public String getExdate() {
		return exdate;
	}

	public void setExdate(String exdate) {
		this.exdate = exdate;
		markDirty(FieldName.exdate);
	}

	public void setOrganizer(String organizer) {
		this.organizer = organizer;
		markDirty(FieldName.organizer);
	}

	public String getEventLocation() {
		return eventLocation;
	}

	public void setEventLocation(String eventLocation) {
		this.eventLocation = eventLocation;
		markDirty(FieldName.eventLocation);
	}

	public int getAvailability() {
		return availability;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
		markDirty(FieldName.availability);
	}

	/**
	 * @return the reminders, <code>null</code> when none were set or read.
	 */
	public Set<AndroidReminder> getReminders() {
		return reminders;
	}

	/**
	 * Replaces the whole set, which is the instance addReminder later adds to; passing null clears
	 * all reminders.
	 */
	public void setReminders(Set<AndroidReminder> reminders) {
		this.reminders = reminders;
	}

	public void addReminder(int minutes, int method) {
		// Creates the set on first use. AndroidReminder equality covers event id, minutes and
		// method, so adding (15, 1) twice keeps one reminder.
		if (reminders == null)
			reminders = new HashSet<AndroidReminder>();
		// The new reminder keeps event id 0 and id -1 until it is given an event.
		AndroidReminder reminder = new AndroidReminder();
		reminder.setMinutes(minutes);
		reminder.setMethod(method);
		reminders.add(reminder);
	}


	/**
	 * The local hash of the event (see HashUtil): every synced field and the reminders, in a
	 * fixed order. The ids are left out. A null date counts as 0 and no reminders as an empty
	 * set, as the provider reads them back.
	 */
	@Override
	public String toString() {
		// Each reminder becomes its minutes and method; 15 minutes with method 1 gives "15/1".
		List<String> reminderList = new ArrayList<String>();
		if (reminders != null) {
			for (AndroidReminder reminder : reminders)
				reminderList.add(reminder.getMinutes() + "/" + reminder.getMethod());
		}
		// Sorting keeps the HashSet's iteration order from changing the hash. The sort is by text,
		// so "5/1" and "30/1" sort as [30/1, 5/1], which is stable though not numeric.
		Collections.sort(reminderList);

		StringBuilder sb = new StringBuilder();

		sb.append("AndroidEvent[");
		sb.append("title=");
		sb.append(title);
		sb.append(", description=");
		sb.append(description);
		sb.append(", dtstart=");
		// A null date writes 0, the same as a date at the epoch, so the two hash alike.
		sb.append(dtstart == null ? 0 : dtstart.getTime());
		sb.append(", dtend=");
		sb.append(dtend == null ? 0 : dtend.getTime());
		sb.append(", duration=");
		sb.append(duration);
		sb.append(", eventTimezone=");
		sb.append(eventTimezone);
		sb.append(", allDay=");
		sb.append(allDay);
		sb.append(", rrule=");
		sb.append(rrule);
		sb.append(", rdate=");
		sb.append(rdate);
		sb.append(", exrule=");
		sb.append(exrule);
		sb.append(", exdate=");
		sb.append(exdate);
		sb.append(", organizer=");
		sb.append(organizer);
		sb.append(", eventLocation=");
		sb.append(eventLocation);
		sb.append(", availability=");
		sb.append(availability);
		sb.append(", reminders=");
		// The list text reads like "[15/1, 30/1]", or "[]" when there are none, which is the same
		// as for an empty set.
		sb.append(reminderList);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Interface containig all fields used by AndroidEvent.
	 */
	public interface FieldName {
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
}
