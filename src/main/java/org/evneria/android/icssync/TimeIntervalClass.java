package org.evneria.android.icssync;

import java.util.ArrayList;

/**
 * Sync interval values in milliseconds and the two option lists that map a selected option index
 * to one of them. TimeIntervals exposes both lists.
 */
public final class TimeIntervalClass {
	/**
	 * Values used to calculate intervalInMillis when synchronizing.
	 */
	static final long SYNCINTERVAL_NO_AUTO_SYNC = -1;
	static final long SYNCINTERVAL_15MIN = 15 * 60000;
	static final long SYNCINTERVAL_30MIN = 30 * 60000;
	static final long SYNCINTERVAL_1H = 60 * 60000;
	static final long SYNCINTERVAL_2H = 2 * 60 * 60000;
	static final long SYNCINTERVAL_4H = 4 * 60 * 60000;
	static final long SYNCINTERVAL_12H = 12 * 60 * 60000;
	static final long SYNCINTERVAL_24H = 24 * 60 * 60000;
	/**
	 * All products are int arithmetic widened to long afterwards. The largest, 168 h = 604,800,000
	 * ms, stays below 2,147,483,647. Four weeks written the same way (2,419,200,000) would
	 * overflow unless one factor is a long.
	 */
	static final long SYNCINTERVAL_1W = 168 * 60 * 60000;
	/**
	 * indicates to use the global setting instead of the specific at the syncFeed
	 */
	public static final long SYNCINTERVAL_USE_GLOBAL_SETTING = 0;

	/**
	 * The order of the add calls fixes which index means which interval. Inserting or reordering
	 * shifts the meaning of every later index.
	 */
	static final ArrayList<Long> INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS;
	static final ArrayList<Long> INTERVAL_OPTIONS_TO_VALUES_PER_SYNCFEED;
	static {
		// The mapping between sync interval option (index) and the value behind it.
		// This code is the implementation of the enum-like behavior.
		INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS = new ArrayList<Long>();
		// Index 0 is -1, meaning no automatic sync.
		INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS.add(SYNCINTERVAL_NO_AUTO_SYNC);
		INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS.add(SYNCINTERVAL_15MIN);
		INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS.add(SYNCINTERVAL_30MIN);
		INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS.add(SYNCINTERVAL_1H);
		INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS.add(SYNCINTERVAL_2H);
		INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS.add(SYNCINTERVAL_4H);
		INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS.add(SYNCINTERVAL_12H);
		INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS.add(SYNCINTERVAL_24H);
		INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS.add(SYNCINTERVAL_1W);
		
		// the per-SyncFeed options additionally offer "use global setting" at index 1
		INTERVAL_OPTIONS_TO_VALUES_PER_SYNCFEED = new ArrayList<Long>(INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS);
		// Per feed, index 0 is -1 and index 1 is 0 (global). From index 2 on, per-feed index n
		// equals global index n-1, for example 2 is 15 min (900,000 ms).
		INTERVAL_OPTIONS_TO_VALUES_PER_SYNCFEED.add(1, SYNCINTERVAL_USE_GLOBAL_SETTING);
	}
}
