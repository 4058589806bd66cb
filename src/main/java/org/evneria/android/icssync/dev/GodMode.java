/*
 * Detects test mode by checking whether any sync feed in a list adapter has its URL, username or
 * calendar name equal to a fixed marker word, ignoring case and surrounding spaces.
 */
package org.evneria.android.icssync.dev;

import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedListViewAdapter;

public class GodMode
{
	private static final String IAMGOD = "iamgod";
	
	/**
	 * Returns whether test-data is active.
	 */
	public static boolean isTestActive(final SyncFeedListViewAdapter adapter)
	{
		// A missing or empty adapter means test mode is off.
		if (adapter == null || adapter.getCount() < 1)
			return false;

		for (int i = 0; i < adapter.getCount(); i++) {
			final SyncFeed item = adapter.getItem(i);
			if (item == null)
				continue;
			if (IAMGOD.equals(item.getUrl().trim().toLowerCase()) ||
					IAMGOD.equals(item.getUsername().trim().toLowerCase()) || 
					IAMGOD.equals(item.getCalendarName().trim().toLowerCase()))
				return true;
		}
		return false;
	}
}
