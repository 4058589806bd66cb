/*
 * Records, per feed and per item uid, what a sync run needs to spot changes: the linked event id,
 * the remote and local MD5 hashes and the sync time. An entry starts out new and stops being new
 * once it is read from a Cursor. SyncEntryDBAdapter.writeSyncEntry checks that flag to choose
 * between an insert and an update keyed on syncFeedId plus uid. getContentValues is the one
 * mapping to the table columns, used by the adapter's writes and by toString.
 */
package org.evneria.android.icssync.model.icssync;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.evneria.android.icssync.model.AbstractModel;

/**
 * SyncEntry holds information for each calendar or todo entiy. This is used for synchronisation process
 * to detect changes for each item.
 */
public class SyncEntry extends AbstractModel {

	private static final long serialVersionUID = 20120125L;

	/**
	 * Stored in the type column. Rows migrated from a schema without that column carry 0, which
	 * matches neither constant.
	 */
	public static final int TYPE_VEVENT = 1;

	public static final int TYPE_VTODO = 2;

	/**
	 * Initialize SyncEntry object with empty values.
	 */
	private SyncEntry() {
		// Stays true for entries built from a type and uid, so their first write is an insert.
		newEntry = true;
	}

	/**
	 * Initialize SyncEntry object with given values.
	 *
	 * @param type
	 * 		The type of this entry.
	 * @param uid
	 * 		The unique id of this entry.
	 */
	public SyncEntry(int type, String uid) {
		this();
		this.type = type;
		this.uid = uid;
	}

	/**
	 * Read entry from cursor.
	 *
	 * @param cursor The cursor to read the data from.
	 */
	public SyncEntry(Cursor cursor) {
		this();
		readFromCursor(cursor);
	}

	/**
	 * Prints each signed 64-bit half of a random UUID in base 36 and joins the two with a dot, so
	 * either half can start with a minus sign; a half of -35, for instance, prints as "-z".
	 */
	public static String createUid() {
		UUID uuid = UUID.randomUUID();
		return Long.toString(uuid.getMostSignificantBits(), 36) + '.' + Long.toString(uuid.getLeastSignificantBits(), 36);
	}

	public void readFromCursor(Cursor cursor) {
		// Marks the entry as already stored, so writeSyncEntry updates the existing row instead of
		// inserting.
		newEntry = false;

		type = readIntValue(cursor, FieldName.type);
		uid = readStringValue(cursor, FieldName.uid);
		setEventId(readLongValue(cursor, FieldName.eventId));
		setSyncFeedId(readLongValue(cursor, FieldName.syncFeedId));
		setMd5HashRemote(readStringValue(cursor, FieldName.md5HashRemote));
		setMd5HashLocal(readStringValue(cursor, FieldName.md5HashLocal));
		setSyncTime(readDateValue(cursor, FieldName.syncTime));
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();

		values.put(FieldName.type, getType());
		values.put(FieldName.uid, getUid());
		values.put(FieldName.eventId, getEventId());
		values.put(FieldName.syncFeedId, getSyncFeedId());

		// Null hashes and a null sync time are left out, so an insert stores NULL and an update
		// leaves the current column values as they are.
		if (getMd5HashRemote() != null)
			values.put(FieldName.md5HashRemote, getMd5HashRemote());
		if (getMd5HashLocal() != null)
			values.put(FieldName.md5HashLocal, getMd5HashLocal());
		if (getSyncTime() != null)
			values.put(FieldName.syncTime, getSyncTime().getTime());

		return values;
	}


	/*
	 * Fields
	 */
	private int type;

	private String uid;

	private long syncFeedId;

	private long eventId;

	private String md5HashRemote;

	private String md5HashLocal;

	private Date syncTime;

	private boolean newEntry = true;

	public long getSyncFeedId() {
		return syncFeedId;
	}

	public void setSyncFeedId(long syncFeedId) {
		this.syncFeedId = syncFeedId;
	}

	public String getUid() {
		return uid;
	}

	private void setUid(String uid) {
		this.uid = uid;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public Date getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}

	public String getMd5HashRemote() {
		return md5HashRemote;
	}

	public void setMd5HashRemote(String md5HashRemote) {
		this.md5HashRemote = md5HashRemote;
	}

	public String getMd5HashLocal() {
		return md5HashLocal;
	}

	public void setMd5HashLocal(String md5HashLocal) {
		this.md5HashLocal = md5HashLocal;
	}

	public boolean isNewEntry() {
		return newEntry;
	}
	
	public int getType() {
		return type;
	}

	/**
	 * @return {@inheritDoc}
	 */
	@Override
	public String toString() {
		// The TreeMap sorts the columns by name, so the output order does not depend on how
		// ContentValues orders its entries.
		Map<String, Object> map = new TreeMap<String, Object>();
		for(Map.Entry<String, Object> entry : getContentValues().valueSet()) {
			map.put(entry.getKey(), entry.getValue());
		}

		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append('[');
		sb.append(map.toString());
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Interface containig all fields used by SyncEntry.
	 */
	public interface FieldName {
		static final String type = "type";
		static final String uid = "uid";
		static final String syncFeedId = "syncFeedId";
		static final String eventId = "eventId";
		static final String md5HashRemote = "md5HashRemote";
		static final String md5HashLocal = "md5HashLocal";
		static final String syncTime = "syncTime";
	}
}
