/*
 * Shared fixed values: the single account's name and type, the database name and paths, the
 * calendar MIME type, a day count and a broadcast action string.
 */
package org.evneria.android.icssync;

public interface Constants {
	public static final String ACCOUNT_NAME = "ICSSync";
	public static final String ACCOUNT_PASSWORD = "PLACEHOLDER_PASSWORD";
	
	public static final String ACCOUNT_TYPE = "org.evneria.android.icssync";

	public static final int AMOUNT_OF_DAYS_FOR_TESTING = 20;
	
	public static final String DB_NAME = "NLICSSync";
	
	public static final String MIMETYPE_TEXT_CALENDAR = "text/calendar";
	
	public static final String APP_PACKAGE = "org.evneria.android.icssync";
	
	/**
	 * Both database paths point into the app's private data directory, built from the package
	 * name.
	 */
	public static final String APP_DB_PATH = "/data/data/" + APP_PACKAGE + "/databases//" + DB_NAME;
	public static final String APP_DBS_PATH = "/data/data/" + APP_PACKAGE + "/databases/";

	public static final String MESSAGE_SYNC_BR = "org.evneria.android.icssync.message.sync.br";
}
