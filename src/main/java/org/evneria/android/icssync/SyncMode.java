/*
 * Where a feed's ics data is read from and written back to.
 */
package org.evneria.android.icssync;

enum SyncMode {
	syncToRemoteHTTP,
	syncToFTP,
	syncToLocalFile,
	importFromFile,
	syncInMemory
}
