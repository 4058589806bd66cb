package org.evneria.android.icssync.model.icssync;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.evneria.android.icssync.model.AbstractModel;
import org.evneria.android.icssync.model.androidcal.ContentValuesHelper;

/**
 * SyncFeed contains a url where the ical (.ics) data can be retrieved from and the name where this data will be inserted.
 * It can also hold information about the status of the last sync.
 */
public class SyncFeed
extends AbstractModel
{
	private static final long serialVersionUID = 20100914L;

	/**
	 * Marks a feed that has no stored id. isDummySyncFeed tests for it, and equals and hashCode
	 * fall back to object identity for it.
	 */
	public static final long DUMMY_SYNC_FEED_ID = -1;

	public SyncFeed() {
		this(false);
	}

	/*
	 * Constructors
	 */
	public SyncFeed(boolean dummySyncFeed){
	}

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
		// With the flag set, the id key is dropped, so the id column is left out of the written
		// values.
		if(removeKeyColumnValue)
			result.remove(FieldName.id);
		return result;
	}

	/*
	 * Fields
	 */
	private boolean readOnly;

	private String url;

	private String username;

	private String password;

	private String contentEncoding;

	private boolean allowUntrustedCertificates;

	private Long calendarId;

	private String calendarName;

	private int calendarColor = 0xFF27B627; // green

	private Long todoListId;

	/**
	 * Starts as the dummy id, so a new feed counts as a dummy until setId is called.
	 */
	private long id = DUMMY_SYNC_FEED_ID;

	private long syncInterval;

	private Date lastSyncTime;

	private boolean lastSyncSuccessful;

	private String lastSyncError;

	private String lastSyncStatus;

	private boolean active = false;


	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
		markDirty(FieldName.url);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
		markDirty(FieldName.username);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String clearTextPassword) {
		this.password = clearTextPassword;
		markDirty(FieldName.password);
	}

	public boolean isAllowUntrustedCertificates() {
		return allowUntrustedCertificates;
	}

	public void setAllowUntrustedCertificates(boolean allowUntrustedCertificates) {
		this.allowUntrustedCertificates = allowUntrustedCertificates;
		markDirty(FieldName.allowUntrustedCertificates);
	}

	public Long getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(Long calendarId) {
		this.calendarId = calendarId;
		markDirty(FieldName.calendarId);
	}

	public String getCalendarName() {
		return calendarName;
	}

	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
		markDirty(FieldName.calendarName);
	}

	public int getCalendarColor() {
		return calendarColor;
	}

	public void setCalendarColor(int calendarColor) {
		this.calendarColor = calendarColor;
		markDirty(FieldName.calendarColor);
	}

	public Long getTodoListId() {
		return todoListId;
	}

	public void setTodoListId(Long todoListId) {
		this.todoListId = todoListId;
		markDirty(FieldName.todoListId);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
		markDirty(FieldName.id);
	}

	public Date getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(Date lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
		markDirty(FieldName.lastSyncTime);
	}

	public boolean isLastSyncSuccessful(){
		return lastSyncSuccessful;
	}

	public void setLastSyncSuccessful(boolean successful) {
		this.lastSyncSuccessful = successful;
		markDirty(FieldName.lastSyncSuccessful);
	}

	public void setLastSyncError(String error){
		this.lastSyncError = error;
		markDirty(FieldName.lastSyncError);
	}

	public String getLastSyncError(){
		return lastSyncError;
	}

	public void setLastSyncStatus(String status){
		this.lastSyncStatus = status;
		markDirty(FieldName.lastSyncStatus);
	}

	public String getLastSyncStatus(){
		return lastSyncStatus;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		markDirty(FieldName.readOnly);
	}

	/**
	 * Set the interval for each sync, the value should be in milliseconds.
	 * If 0 is given, no automatic sync will be done.
	 *
	 * @param syncInterval
	 * 		Must be >= -1.
	 */
	public void setSyncInterval(long syncInterval) {
		// -1 passes this check. PreferencesHelper skips negative intervals, and a zero adds
		// nothing to its GCD because gcd(a, 0) is a.
		if (syncInterval < -1)
			throw new IllegalArgumentException("syncInterval must be -1, zero or a positive value (in msec)!");

		this.syncInterval = syncInterval;
		markDirty(FieldName.syncInterval);
	}

	/**
	 * Get the interval for each sync (in milliseconds).
	 *
	 * @return the interval.
	 * 		Might be 0 if no automatic sync is wanted.
	 */
	public long getSyncInterval() {
		// PreferencesHelper combines these by GCD, together with the global interval. Feeds of 30
		// and 45 minutes (1800000 and 2700000 ms) alone give 15 minutes (900000 ms).
		return syncInterval;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
		markDirty(FieldName.active);
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public boolean isDummySyncFeed() {
		return id == DUMMY_SYNC_FEED_ID;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// Lists only the name, id, url and status, so username and password do not appear.
		sb.append("[");
		sb.append("calendarName=");
		sb.append(calendarName);
		sb.append("; id=");
		sb.append(id);
		sb.append("; url=");
		sb.append(url);
		sb.append("; lastSyncStatus=");
		sb.append(lastSyncStatus);
		sb.append("]");
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// Negative ids hash by identity. A stored id has its high 32 bits folded into its low
		// ones, so id 5 gives 5 and id 4294967297 (2^32 + 1) gives 0.
		return id < 0 ? System.identityHashCode(this) : (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// A feed with a negative id equals only itself, which keeps equals consistent with the
		// identity-based hashCode for unsaved feeds.
		if (id < 0)
			return false;

		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final SyncFeed other = (SyncFeed) obj;

		// All other fields are ignored, so two objects with the same stored id are equal even if
		// their settings differ.
		return id == other.id;
	}

	/**
	 * Interface containig status codes used by SyncFeed.
	 */
	public interface LastSyncStatusCodes {

		/**
		 * The codes fall into ranges: 1 to 7 for connection and protocol failures, the 20s for
		 * iCalendar parsing, 41 for upload and the 50s for local files.
		 */
		int noConnection = 1;
		int malformedURL = 2;
		int unsupportedProtocol = 4;

		int ftp_problemOnConnection = 5;
		int ftp_problemOnDataReceiving = 6;
		int ftp_problemOnDataSending = 7;

		int parsingFromIcalError = 20;
		int parsingIntoIcalError = 21;
	
		int localFileNotFound = 50;
		int localFileCanNotRead = 51;
		int localFileCanNotWrite = 52;

		int uploadError = 41;

		/**
		 * Prefix for status code or messages.
		 */
		String prefix_get = "get";
		/**
		 * Prefix for status code or messages.
		 */
		String prefix_put = "put";

	}

	/**
	 * Interface containig all fields used by SyncFeed.
	 */
	public interface FieldName {
		/**
		 * Each key is spelled the same as the field it names.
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
}
