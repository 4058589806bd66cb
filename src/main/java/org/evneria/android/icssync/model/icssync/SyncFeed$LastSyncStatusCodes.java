package org.evneria.android.icssync.model.icssync;

/**
 * Interface containig status codes used by SyncFeed.
 */
public interface SyncFeed$LastSyncStatusCodes {

	/**
	 * Codes are grouped by range with gaps. Keep the existing numbers when adding new ones.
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
