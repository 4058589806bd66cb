package org.evneria.android.icssync;

/**
 * Identifiers of array resources. Refer to them by name, because the values can change whenever
 * resources are regenerated.
 */
public final class R$array {
    public static final int preferences_globalSyncInterval_array=0x7f060001;
    public static final int preferences_networkOptions_array=0x7f060002;
    public static final int sync_feed_syncInterval_array=0x7f060000;
}
