package org.evneria.android.icssync.model.icssync;

/**
 * Row keys of ICSSyncPrefs. Most are spliced into quoted SQL literals, so they must not contain a
 * single quote.
 */
public interface PreferencesDBAdapterRowName
{
	// Key of the sync interval.
	public static final String syncInterval        = "syncInterval";
	// Key of the global sync interval.
	public static final String globalSyncInterval  = "globalSyncInterval";
	// The date of the installation of this application.
	public static final String installationDate     = "installationDate";
	// Key of the date of the last global sync.
	public static final String lastGlobalSync      = "lastGlobalSync";
	// Key of the global autosync network options.
	public static final String globalAutoSyncNetworkOptions = "globalAutoSyncNetworkOptions";
	// String "cached purchase status" is the recently retrieved and known value of the purchase status.
	public static final String cachedPurchaseStatus = "cachedPurchaseStatus";
	// String "eulaVersion" is the in the db stored value for accepting the end user license agreement.
	public static final String eulaVersion         = "eulaVersion";
	/**
	 * Key of a boolean which defines whether the sync is only performed while the phone is awake.
	 * The default value is false.
	 */
	public static final String onlySyncIfAwake = "onlySyncIfAwake";
	/**
	 * A SyncFeed id is appended to give one key per feed, e.g. "vAlarmFix.5".
	 */
	public static final String vAlarmFix_Prefix = "vAlarmFix.";
}
