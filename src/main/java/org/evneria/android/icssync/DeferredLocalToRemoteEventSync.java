/*
 * Holds one event that changed only locally. The incoming pass records it so that Syncer can later
 * copy the Android event into its VEvent and rewrite the sync entry.
 */
package org.evneria.android.icssync;

import net.fortuna.ical4j.model.component.VEvent;

import org.evneria.android.icssync.model.androidcal.AndroidEvent;
import org.evneria.android.icssync.model.icssync.SyncEntry;

class DeferredLocalToRemoteEventSync {

	final Syncer syncer;
	final VEvent vEvent;
	final AndroidEvent event;
	final SyncEntry syncEntry;

	public DeferredLocalToRemoteEventSync(Syncer syncer, VEvent vEvent, AndroidEvent event, SyncEntry syncEntry) {
		this.syncer = syncer;
		this.vEvent = vEvent;
		this.event = event;
		this.syncEntry = syncEntry;
	}

}
