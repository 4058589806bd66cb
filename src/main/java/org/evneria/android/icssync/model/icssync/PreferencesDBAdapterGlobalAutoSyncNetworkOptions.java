package org.evneria.android.icssync.model.icssync;

/**
 * This represents the settings for the preference of GlobalAutoSyncNetworkOptions parameter.
 */
public interface PreferencesDBAdapterGlobalAutoSyncNetworkOptions
{
	/**
	 * Autosync for all SyncFeeds is off.
	 */
	static final int OFF       = 0;
	/**
	 * Autosync for all SyncFeeds is only on when the device is connected to a wireless network.
	 */
	static final int ONLY_ON_WIFI = 1;
	/**
	 * Autosync for all SyncFeeds is always on.
	 */
	static final int ALWAYS_ON    = 2;
}
