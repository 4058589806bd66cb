package org.evneria.android.icssync;

import android.net.Uri;
import android.os.Build;

/**
 * This class holds a bunch of constants to ease development. You can use it to
 * obtain the needed {@link Uri}'s.
 */
public final class URIConstants {
	private URIConstants() {
		// class is not instantiable
	}
	
	/**
	 * The {@link Uri} used as content provider for the unlocker addon.
	 */
	private static final Uri UNLOCKER_CONTENT_PROVIDER_URI = Uri.parse("content://com.evneria.android.icssync.unlocker.UnlockerCP");
	private static final String UNLOCKER_PACKAGE = "com.evneria.android.icssync.unlocker";
	
	private static final Uri CALENDAR_CALENDARS_URI_8_PLUS = Uri.parse("content://com.android.calendar/calendars");
	private static final Uri CALENDAR_CALENDARS_URI_14_PLUS = Uri.parse("content://com.android.calendar/calendars");
	
	private static final Uri CALENDAR_EVENTS_URI_8_PLUS = Uri.parse("content://com.android.calendar/events");
	private static final Uri CALENDAR_EVENTS_URI_14_PLUS = Uri.parse("content://com.android.calendar/events");

	private static final Uri CALENDAR_EVENT_REMINDER_URI = Uri.parse("content://com.android.calendar/reminders");
	
	/**
	 * API levels used to choose the matching {@link Uri}'s.
	 */
	private final static int API_LEVEL_10 = 10;
	private final static int API_LEVEL_14 = 14;
	private final static int API_LEVEL_8 = 8;
	private final static String UNSUPPORTED_API_LEVEL_EXCEPTION_MESSAGE = "Your Android-version is not supported! Aborting.";
	
	/**
	 * Return the content provider {@link Uri} of the unlocker.
	 * @return a {@link Uri} of the unlocker content provider.
	 */
	public static Uri getUnlockerProviderUri() {
		return UNLOCKER_CONTENT_PROVIDER_URI;
	}
	
	/**
	 * Return the package name where the unlocker is defined.
	 * @return a {@link String} containing the package name of the unlocker
	 */
	public static String getUnlockerPackage() {
		return UNLOCKER_PACKAGE;
	}
	
	/**
	 * Return the {@link Uri} used by this Android-version to access calendars.
	 * @param isSynchronizeAdapter whether to append the sync adapter query parameters
	 * @return the {@link Uri} for calendars.
	 */
	public static Uri getCalendarsUri(boolean isSynchronizeAdapter) {
		Uri uri;
		// API 14 and later use CalendarContract's URI, written out so that this class also loads
		// before API 14, and API 8 to 10 use the literal authority. Any other level, below 8 or 11
		// to 13, throws IllegalStateException, which callers must expect.
		if (API_LEVEL_14 <= Build.VERSION.SDK_INT){
			uri = CALENDAR_CALENDARS_URI_14_PLUS;
		} else if (API_LEVEL_8 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= API_LEVEL_10) {
			uri = CALENDAR_CALENDARS_URI_8_PLUS;
		} else {
			throw new IllegalStateException(UNSUPPORTED_API_LEVEL_EXCEPTION_MESSAGE);
		}
		if (isSynchronizeAdapter) {
			// These parameters make the calendar provider treat the call as coming from the sync
			// adapter of the named account. Name and type must match the account created with
			// addAccountExplicitly, or the provider will not associate the rows with it.
			uri = uri.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", Constants.ACCOUNT_NAME)
				.appendQueryParameter("account_type", Constants.ACCOUNT_TYPE).build();
		}
		return uri;
	}

	/**
	 * Return the {@link Uri} used by this Android-version to access events.
	 * @return the {@link Uri} for events.
	 */
	public static Uri getEventsUri() {
		Uri uri;
		// Same API level ranges and exception as getCalendarsUri, but sync adapter parameters are
		// never appended here.
		if (API_LEVEL_14 <= Build.VERSION.SDK_INT){
			uri = CALENDAR_EVENTS_URI_14_PLUS;
		} else if (API_LEVEL_8 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= API_LEVEL_10) {
			uri = CALENDAR_EVENTS_URI_8_PLUS;
		} else {
			throw new IllegalStateException(UNSUPPORTED_API_LEVEL_EXCEPTION_MESSAGE);
		}
		return uri;
	}
	
	/**
	 * Return the {@link Uri} used to access event reminders.
	 * @return the {@link Uri} for event reminders.
	 */
	public static Uri getEventRemindersUri() {
		return CALENDAR_EVENT_REMINDER_URI;
	}

	public static String getTodoProviderPackage() {
		return "org.evneria.android.todo.provider";
	}
}
