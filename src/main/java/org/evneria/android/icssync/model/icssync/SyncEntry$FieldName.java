package org.evneria.android.icssync.model.icssync;

/**
 * Interface containig all fields used by SyncEntry.
 */
public interface SyncEntry$FieldName {
	/**
	 * These values are the column names of the SyncEntry table. Renaming one breaks queries
	 * against existing databases.
	 */
	static final String type = "type";
	static final String uid = "uid";
	static final String syncFeedId = "syncFeedId";
	static final String eventId = "eventId";
	static final String md5HashRemote = "md5HashRemote";
	static final String md5HashLocal = "md5HashLocal";
	static final String syncTime = "syncTime";
}
