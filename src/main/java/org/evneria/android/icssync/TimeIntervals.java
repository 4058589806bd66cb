package org.evneria.android.icssync;

import java.util.ArrayList;

/**
 * These constants are the same mutable list instances as in TimeIntervalClass, so a change made
 * through either name is seen by all users.
 */
public interface TimeIntervals {
	/**
	 * This lists the values for synchronisation. This list is to
	 * be used on a SyncFeed level. If you want to modify settings globally,
	 * please take {@link #INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS}
	 */
	ArrayList<Long> INTERVAL_OPTIONS_TO_VALUES_PER_SYNCFEED = TimeIntervalClass.INTERVAL_OPTIONS_TO_VALUES_PER_SYNCFEED;

	/**
	 * This lists the values for globalSync synchronisation. This list is to
	 * be used in global ICSSync preference settings.
	 * If you want to modify settings per SyncFeed than take {@link #INTERVAL_OPTIONS_TO_VALUES_PER_SYNCFEED}
	 */
	ArrayList<Long> INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS = TimeIntervalClass.INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS;
}
