package org.evneria.android.icssync.model.icssync;

/**
 * Interface containig all fields used by SyncFeed.
 */
public interface SyncFeed$FieldName {
	/**
	 * Each value is the name of the matching SyncFeed field. getContentValues drops the id key
	 * when asked to.
	 */
	String readOnly = "readOnly";
	String url = "url";
	String username = "username";
	String password = "password";
	String allowUntrustedCertificates = "allowUntrustedCertificates";
	String calendarId = "calendarId";
	String calendarName = "calendarName";
	String calendarColor = "calendarColor";
	String todoListId = "todoListId";
	String id = "id";
	String lastSyncTime = "lastSyncTime";
	String lastSyncSuccessful = "lastSyncSuccessful";
	String lastSyncError = "lastSyncError";
	String lastSyncStatus = "lastSyncStatus";
	String syncInterval = "syncInterval";
	String active = "active";
}
