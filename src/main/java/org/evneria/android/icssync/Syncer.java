package org.evneria.android.icssync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterFactoryImpl;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.component.VToDo;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Created;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.ExRule;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.model.property.Uid;

import org.evneria.android.icssync.model.androidcal.AndroidCalendar;
import org.evneria.android.icssync.model.androidcal.AndroidEvent;
import org.evneria.android.icssync.model.androidcal.AndroidReminder;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
import org.evneria.android.icssync.model.icssync.DBHelper;
import org.evneria.android.icssync.model.icssync.SyncEntry;
import org.evneria.android.icssync.model.icssync.SyncEntryDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;
import org.evneria.android.icssync.progress.ProgressMonitor;
import org.evneria.android.icssync.progress.SendAndLogProgressMonitor;
import org.evneria.android.icssync.progress.SubProgressMonitor;
import org.evneria.android.icssync.todo.VTodo2TodoConverter;
import org.evneria.android.icssync.util.HashUtil;
import org.evneria.android.icssync.util.HttpClientUtil;
import org.evneria.android.icssync.util.LocalFileUtil;
import org.evneria.android.todo.model.Todo;
import org.evneria.android.todo.model.TodoList;
import org.evneria.android.todo.model.converter.TodoConverter;
import org.evneria.android.todo.model.converter.TodoListConverter;
import org.evneria.android.todo.model.db.TodoDbUtil;
import org.evneria.android.todo.model.db.TodoListDbUtil;
import org.evneria.android.todo.model.util.TodoSuiteChecker;

public class Syncer
{
	private static final String TAG = "Syncer";
	public static final String X_WR_TIMEZONE = "X-WR-TIMEZONE";
	/**
	 * Shared by every Syncer; copyToICSEvent resolves an event's timezone ID through it when it
	 * writes timed DTSTART and DTEND values.
	 */
	private static TimeZoneRegistry timeZoneRegistry = TimeZoneRegistryFactory.getInstance().createRegistry();

	private final Context context;
	private final ProgressMonitor monitor;
	private final SyncFeed syncFeed;
	private final boolean syncTodos;

	/**
	 * The calendar being synced. sync() loads it at the start, or takes it from setCalendar in
	 * in-memory mode, and the outgoing passes edit it in place before it is stored.
	 */
	private Calendar iCal;

	/**
	 * Chosen once from the feed URL in the constructor.
	 */
	private SyncMode syncMode;
	/**
	 * Passed to every validate call on a copied component; validation errors are only logged,
	 * never thrown.
	 */
	private final boolean validateEachVComponent;
	/**
	 * Passed to CalendarOutputter as its validating flag in storeIcsFile, so the false set in the
	 * constructor means output is written without validation.
	 */
	private final boolean dontValidateBeforeUpload;

	/**
	 * Set by any step that edits iCal; the file is stored only when this is true after the
	 * outgoing passes.
	 */
	private boolean changedRemoteFile = false;

	/**
	 * UID to remote component, filled by the incoming pass. syncDeletedRemoteEvents treats a sync
	 * entry whose UID is missing here as removed remotely, and syncLocallyDeletedItemsToRemote
	 * looks up here the component to drop from iCal.
	 */
	private final Map<String, VEvent> icalUid2VEvent;
	private final Map<String, VToDo> icalUid2VTodo;

	/**
	 * Items changed only locally, collected by the incoming pass and applied by
	 * syncDeferredLocalRemote. The holder classes do not override equals, so these sets compare by
	 * identity.
	 */
	private final Collection<DeferredLocalToRemoteEventSync> deferredLocalToRemoteEventSyncs = new HashSet<DeferredLocalToRemoteEventSync>();
	private final Collection<DeferredLocalToRemoteTodoSync> deferredLocalToRemoteTodoSyncs = new HashSet<DeferredLocalToRemoteTodoSync>();

	/**
	 * When false, dummy feeds skip syncDeletedRemoteEvents.
	 */
	private boolean processDeletedRemoteEventForDummyEvents = false;

	public Syncer(final Context context, final SyncFeed syncFeed, final ProgressMonitor monitor)
	{
		if (syncFeed == null)
			throw new IllegalArgumentException("syncFeed must not be null");

		if(context == null)
			throw new IllegalArgumentException("context must not be null");

		// Runs before the fields are assigned, so it reads the parameter; an unknown URL prefix
		// throws here and no Syncer is built.
		setSyncMode(syncFeed);

		this.context = context;
		this.syncFeed = syncFeed;
		this.syncTodos = TodoSuiteChecker.isTodoProviderInstalled(context);
		this.validateEachVComponent = true;
		this.dontValidateBeforeUpload = false;
		this.icalUid2VEvent = new HashMap<String, VEvent>();
		this.icalUid2VTodo = new HashMap<String, VToDo>();
		this.monitor = monitor == null ? new SendAndLogProgressMonitor(context, 10, syncFeed.getId()) : monitor;
	}

	/**
	 * Picks the mode by case-insensitive URL prefix: "ftp…" gives FTP, "http…" (which also covers
	 * https) gives HTTP, a leading "/" gives a local file, and a null or empty URL gives in-memory
	 * mode.
	 */
	private void setSyncMode(SyncFeed syncFeed) {
		if(syncFeed.getUrl() != null && syncFeed.getUrl().length() > 0) {
			if(syncFeed.getUrl().toLowerCase().startsWith("ftp")) {
				syncMode = SyncMode.syncToFTP;
			} else if(syncFeed.getUrl().toLowerCase().startsWith("http")) {
				syncMode = SyncMode.syncToRemoteHTTP;
			} else if(syncFeed.getUrl().toLowerCase().startsWith("/")) {
				syncMode = SyncMode.syncToLocalFile;
			} else {
				throw new IllegalArgumentException("URL has unknown prefix,");
			}
		} else {
			syncMode = SyncMode.syncInMemory;
		}
	}

	/**
	 * @param processDeletedRemoteEventForDummyEvents default is <code>false</code>
	 */
	public void setProcessDeletedRemoteEventForDummyEvents(boolean processDeletedRemoteEventForDummyEvents) {
		this.processDeletedRemoteEventForDummyEvents = processDeletedRemoteEventForDummyEvents;
	}

	/**
	 * Returns the synced calendar. It returns null when the remote calendar could not be loaded,
	 * and whatever iCal holds when a step threw. Every outcome passes through the finally block,
	 * which marks the feed inactive, stores success or failure and closes the monitor.
	 */
	public Calendar sync()
	{
		monitor.beginTask("Sync feed", 100);

		// Reset so that a second call on the same Syncer starts with a clean flag.
		changedRemoteFile = false;

		// The feed is stored as active with a fresh start time before any network work, so its row
		// shows a sync in progress.
		syncFeed.setActive(true);
		syncFeed.setLastSyncStatus("");
		syncFeed.setLastSyncTime(new Date());

		Log.i(TAG, "start sync: " + syncFeed.getLastSyncTime());
		SyncFeedDBAdapter.writeSyncFeed(context, syncFeed);

		// Monitor: 10
		monitor.worked(10);

		// Stays false on the early null return and on any exception; only reaching the end of the
		// try sets it.
		boolean successful = false;
		try {
			// Monitor: 20
			SubProgressMonitor mon = new SubProgressMonitor(monitor, 20);
			try {
				// In in-memory mode this returns the calendar set earlier and throws if none was
				// set, which ends in the catch below.
				iCal = getCalendarFromIcsFile(mon, syncFeed, syncMode);
				if (iCal == null)
				{
					monitor.warn("Could not get remote ics, abort.");
					return null;
				}
			} finally {
				mon.done();
			}

			// Monitor: 10
			mon = new SubProgressMonitor(monitor, 10);
			try {
				// Must follow the load, because a newly created calendar takes its timezone from
				// iCal.
				ensureSyncFeedHasCalendarAssigned(mon);
			} finally {
				mon.done();
			}

			if (syncTodos) {
				// Monitor: 10
				mon = new SubProgressMonitor(monitor, 10);
				try {
					ensureSyncFeedHasTodoListAssigned(mon);
				} finally {
					mon.done();
				}
			}

			// Monitor: 10
			mon = new SubProgressMonitor(monitor, 10);
			try {
				// Fills the UID maps and deferred sets that every later step reads, so it must run
				// before the deletion and outgoing passes.
				syncIncomingComponents(mon);
			} finally {
				mon.done();
			}

			// Monitor: 10
			mon = new SubProgressMonitor(monitor, 10);
			try {
				// Dummy feeds run the remote-deletion pass only when the flag was set; other feeds
				// always run it.
				if (syncFeed.isDummySyncFeed() ? processDeletedRemoteEventForDummyEvents : true)
					syncDeletedRemoteEvents(mon);
			} finally {
				mon.done();
			}

			// Read-only feeds stop after the incoming steps: nothing local is pushed back and the
			// file is never stored.
			if (!syncFeed.isReadOnly()) {
				// An exception in the three outgoing passes or the store skips
				// setTransactionSuccessful, and endTransaction then runs in the finally block
				// without it.
				DBHelper.getInstance().beginTransaction(context); // transaction around local writes
				try {
					// Monitor: 10
					mon = new SubProgressMonitor(monitor, 10);
					try {
						// Runs before the deferred and new-item passes, so components are removed
						// before anything is edited or added.
						changedRemoteFile |= syncLocallyDeletedItemsToRemote(mon);
					} finally {
						mon.done();
					}

					// Monitor: 10
					mon = new SubProgressMonitor(monitor, 10);
					try {
						changedRemoteFile |= syncDeferredLocalRemote(mon);
					} finally {
						mon.done();
					}

					// Monitor: 10
					mon = new SubProgressMonitor(monitor, 10);
					try {
						// New local items get fresh UIDs and are appended to iCal; each pass
						// returns true when it touched iCal, and the flags are ORed.
						changedRemoteFile |= syncNewLocalItems(mon);
					} finally {
						mon.done();
					}

					if (changedRemoteFile) { // only store file if something has
						// changed.
						// Monitor: 20
						mon = new SubProgressMonitor(monitor, 20);
						try {
							// In-memory mode keeps the edited calendar only in iCal, which sync()
							// returns to the caller.
							if(SyncMode.syncToRemoteHTTP.equals(syncMode) 
									|| SyncMode.syncToFTP.equals(syncMode) 
									|| SyncMode.syncToLocalFile.equals(syncMode)) {
								storeIcsFile(mon);
							}
						} finally {
							mon.done();
						}
					}
					// Reached only after the store, so a throwing upload leaves the transaction
					// unmarked.
					DBHelper.getInstance().setTransactionSuccessful(context);
				} finally {
					DBHelper.getInstance().endTransaction(context);
				}
			}

			// Tops the monitor up to 95 percent when earlier steps reported less, for example when
			// read-only feeds skip the outgoing steps; monitor.done() in the finally block reports
			// the rest.
			int remaining = 95 - monitor.getPercentageDone();
			if (remaining > 0)
				monitor.worked(remaining);

			successful = true;
			return iCal;
		} catch(Exception e) {
			Log.e(TAG, "(status="+syncFeed.getLastSyncStatus()+"); "+e.toString(), e);
			monitor.error("Sync failed", e);
			syncFeed.setLastSyncError(new Date()+"\n"+ex2String(e));

			return iCal;
		} finally {
			// stores the sync status (successful or failed)
			monitor.debug("Writing SyncFeed");
			// Guarded on its own so that a failing write here cannot hide the original outcome or
			// skip monitor.done().
			try {
				syncFeed.setActive(false);
				syncFeed.setLastSyncSuccessful(successful);
				SyncFeedDBAdapter.writeSyncFeed(context, syncFeed);
			} catch(Exception x) {
				Log.e(TAG, x.toString(), x);
				monitor.error("Error in final write of SyncFeed", x);
			}

			monitor.done();

			Date end = new Date();
			// Elapsed seconds since the start time set at the top; for example 2500 ms logs 2.5.
			Log.i(TAG, "end sync (took "+(end.getTime()-syncFeed.getLastSyncTime().getTime()) / 1000.0D+"seconds): "+end);
		}
	}

	/**
	 * Dispatches on the mode to the matching loader. Only the four modes tested here have a
	 * branch, so importFromFile reaches the final throw.
	 */
	private Calendar getCalendarFromIcsFile(SubProgressMonitor mon, SyncFeed syncFeed2, SyncMode syncMode2) {
		Calendar icalTmp = null;
		if (SyncMode.syncToFTP.equals(syncMode2))
		{
			icalTmp = HttpClientUtil.getFTPContent(mon, context, syncFeed2);

		}
		else if (SyncMode.syncToRemoteHTTP.equals(syncMode2))
		{
			icalTmp = HttpClientUtil.getIcsByHttp(mon, context, syncFeed2);
		}
		else if (SyncMode.syncToLocalFile.equals(syncMode2))
		{
			icalTmp = LocalFileUtil.getLocalFileIcs(mon, context, syncFeed2);
		}
		else if (SyncMode.syncInMemory.equals(syncMode2))
		{
			// In-memory mode reuses iCal, which setCalendar must have set before sync().
			if(iCal == null)
				throw new IllegalArgumentException("SyncMode '" + syncMode2 + "' needs to already have an iCal at this step!");
			icalTmp = iCal;
		}
		else
		{
			throw new IllegalArgumentException("Unimplemented syncMode '" + syncMode2 + "'!");
		}

		return icalTmp;
	}

	/**
	 * Serializes iCal to memory first and only then hands the bytes to the mode's writer, so a
	 * serialization failure never reaches the remote side. Both kinds of failure are rethrown
	 * unchecked and end in sync()'s catch.
	 */
	private void storeIcsFile(SubProgressMonitor mon) {
		if (!syncFeed.isReadOnly())
		{
			mon.beginTask("storeIcsFile: Writing remote ics file", 2);
			CalendarOutputter out = new CalendarOutputter(dontValidateBeforeUpload);

			// A METHOD property is logged and removed from iCal itself before output, so it is
			// absent from the written file and from the calendar sync() returns.
			Method method = (Method) iCal.getProperty(Property.METHOD); 
			if (method != null) {
				Log.v(TAG, "putRemoteIcs:\n" + method.getName() + " : " + method.getValue());
				iCal.getProperties().remove(iCal.getProperty(Property.METHOD));
			}

			Log.v(TAG, "storeIcsFile: putting iCal to out '" + syncMode.name() + "'");
			// Buffered so the whole text exists before any writer is called.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				out.output(iCal, baos);
			}
			catch (Exception e1)
			{
				String oldStatus = syncFeed.getLastSyncStatus() != null ? syncFeed.getLastSyncStatus() : "";
				// Appends a marker to the existing status, or to an empty string when there is
				// none, before rethrowing.
				syncFeed.setLastSyncStatus(oldStatus.concat(";put:21"));
				throw new RuntimeException(e1);
			}
			// Monitor: 1
			mon.worked(1);

			try
			{
				if(SyncMode.syncToFTP.equals(syncMode)) { 
					HttpClientUtil.storeFTPContent(syncFeed, baos);
				} else if(SyncMode.syncToRemoteHTTP.equals(syncMode)) { 
					HttpClientUtil.putUrlContent(syncFeed, baos);
				} else if(SyncMode.syncToLocalFile.equals(syncMode)) { 
					LocalFileUtil.storeLocalFileIcs(syncFeed, baos);
				} else {
					throw new IllegalStateException("Unimplemented syncMode!");
				}
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			Log.v(TAG, "storeIcsFile: finished!");
			mon.done();
		}
	}

	/**
	 * Makes sure the feed points at an existing Android calendar before events are synced. A stale
	 * or unreadable calendar id is cleared together with the feed's VEVENT sync entries, since
	 * those refer to events in that calendar. Then either a new calendar is created and its id
	 * stored, or the existing calendar's timezone is updated when the ics file names a different
	 * one.
	 */
	private void ensureSyncFeedHasCalendarAssigned(ProgressMonitor mon)
	{
		mon.beginTask("Ensure prerequisites", 5);

		// check AndroidCalendar
		mon.info("Checking Calendar for SyncFeed.");
		if (syncFeed.getCalendarId() != null) {
			try {
				// querries the calendar with calendarId syncFeed.getCalendarId() and checks if it is available
				if(null == CalendarProviderAdapter.getCalendar(context, syncFeed.getCalendarId())) {
					// A null result means the calendar no longer exists in the provider.
					syncFeed.setCalendarId(null);
					// Also delete the corresponding syncEntries as they exist only inside a calendar.
					SyncEntryDBAdapter.deleteAllSyncEntries(context, syncFeed.getId(), SyncEntry.TYPE_VEVENT);
				}
			} catch(Exception x) {
				Log.e(TAG, x.toString(), x);
				// A failed lookup also clears the id, so a new calendar is created below, and its
				// sync entries go with it, as above.
				syncFeed.setCalendarId(null);
				SyncEntryDBAdapter.deleteAllSyncEntries(context, syncFeed.getId(), SyncEntry.TYPE_VEVENT);
			}
		}

		// Monitor: 2
		mon.worked(2);

		// Reached on the first sync, or after the id was cleared above.
		if (syncFeed.getCalendarId() == null) {
			Log.i(TAG, "No calendar for this feed created/registered yet.");
			Log.i(TAG, "Creating new calendar with name " + syncFeed.getCalendarName());

			// The new calendar takes its name and color from the feed and its timezone from
			// getCalendarTimezone, which can be null.
			AndroidCalendar calendar = new AndroidCalendar();
			calendar.setName(syncFeed.getCalendarName());
			calendar.setCalendarDisplayName(syncFeed.getCalendarName());
			calendar.setCalendarColor(syncFeed.getCalendarColor());

			// tries to read the timezone from the local ics. Returns null if no timezone found.
			calendar.setCalendarTimeZone(getCalendarTimezone(iCal));

			Log.d(TAG, "syncFeed=" + syncFeed);
			mon.info("Storing calendar " + syncFeed.getCalendarName());
			AndroidCalendar newCalendar = CalendarProviderAdapter.addCalendar(context, calendar);
			Log.d(TAG, "Stored calendar " + newCalendar);
			Log.d(TAG, "Updating SyncFeed:");
			// The feed row is written at once rather than only in sync()'s finally block.
			syncFeed.setCalendarId(newCalendar.get_id()); // sets calendarId to the newly added calendar
			SyncFeedDBAdapter.writeSyncFeed(context, syncFeed); // updates the syncFeed in the db (ie sets new calendar id) 
			Log.d(TAG, "Updating SyncFeed done.");
		} else {
			// check timezone
			boolean needsUpdate = false; // flag is set if the calendar needs to be updated, or not
			// getCalendar returns the AndroidCalendar for this SyncFeed or null if non existing
			AndroidCalendar calendar = CalendarProviderAdapter.getCalendar(context, syncFeed.getCalendarId());
			if (iCal != null) {
				// tries to read the timezone from the local ics. Returns null if no timezone found.
				String timezone = getCalendarTimezone(iCal);
				// Only a non-null timezone that differs from the stored one triggers a provider
				// update, so an unchanged zone causes no write.
				if (timezone != null && !timezone.equals(calendar.getCalendarTimeZone())) {
					calendar.setCalendarTimeZone(timezone);
					needsUpdate = true; // set flag: needs update
				}
			}
			if (needsUpdate) { // only updates the calendar if the flag is set
				CalendarProviderAdapter.updateCalendar(context, calendar);
			}
		}

		mon.done();
	}

	private void ensureSyncFeedHasTodoListAssigned(ProgressMonitor mon)
	{
		mon.beginTask("Ensure prerequisites", 5);

		// check TodoList
		mon.info("Checking TodoList for SyncFeed.");
		if (syncFeed.getTodoListId() != null) {
			try {
				// Checks if it is possible to query the todo list at all
				if(null == TodoListDbUtil.queryTodoListById(context,syncFeed.getTodoListId(), new String[] {"_id"})) {
					syncFeed.setTodoListId(null);
					// Also delete the corresponding syncEntries as they exist only inside a list.
					SyncEntryDBAdapter.deleteAllSyncEntries(context, syncFeed.getId(), SyncEntry.TYPE_VTODO);
				}
			} catch(Exception x) {
				Log.e(TAG, x.toString(), x);
				syncFeed.setTodoListId(null);
				SyncEntryDBAdapter.deleteAllSyncEntries(context, syncFeed.getId(), SyncEntry.TYPE_VTODO);
			}
		}

		// Monitor: 2
		mon.worked(2);

		if (syncFeed.getTodoListId() == null) {
			Log.i(TAG, "Creating new todo-list with name " + syncFeed.getCalendarName());

			TodoList todoList = new TodoList();
			todoList.setListName(syncFeed.getCalendarName());
			todoList.setColor(syncFeed.getCalendarColor());
			todoList.setUsageStatus(0);

			mon.info("Storing calendar " + syncFeed.getCalendarName());
			Uri uri = TodoListDbUtil.insertTodoList(context, TodoListConverter.readFromTodo(todoList));
			Log.d(TAG, "insertTodoList=" + uri);
			TodoList storedTodoList = TodoListDbUtil.queryTodoListById(context, Long.valueOf(uri.getLastPathSegment()), null);
			Log.d(TAG, "Stored todo-list " + storedTodoList + ", uri=" + uri);

			syncFeed.setTodoListId(storedTodoList.get_id());
			SyncFeedDBAdapter.writeSyncFeed(context, syncFeed); // updates the syncFeed in the db (ie sets new todo list id) 
			Log.d(TAG, "Updated SyncFeed syncFeed with todoListId=" + syncFeed.getTodoListId());
		}

		mon.done();
	}

	/**
	 * Prefers a non-empty X-WR-TIMEZONE, then the TZID of the first VTIMEZONE, then the device
	 * default. IDs are passed through TimeZone.getTimeZone(...).getID(), so an ID Java does not
	 * know comes back as "GMT". Returns null only when iCal is null or the first VTIMEZONE entry
	 * is not a VTimeZone.
	 */
	private static String getCalendarTimezone(Calendar iCal)
	{
		String timeZone = null;
		if (iCal != null)
		{
			// Try to set the timezone according to the x_wr_timezone property on the calendar
			Property eventCalTZProp = iCal.getProperty(X_WR_TIMEZONE);
			String xWrTimeZone = null;
			if (eventCalTZProp != null && eventCalTZProp.getValue() != null && eventCalTZProp.getValue().length() > 0) {
				xWrTimeZone = eventCalTZProp.getValue();
			}
			if(xWrTimeZone != null) {
				TimeZone tz = TimeZone.getTimeZone(xWrTimeZone);
				timeZone = tz.getID();
				Log.i(TAG, "Timezone chosen from X_WR_TIMEZONE: " + timeZone);
			} else {

				// Otherwise the timezone of the calendar is taken from its first VTIMEZONE component.
				ComponentList vTimeZoneSet = iCal.getComponents(Component.VTIMEZONE);
				if(vTimeZoneSet != null && vTimeZoneSet.size() > 0) {
					// Only the first VTIMEZONE is consulted, even when the file defines several.
					Object o = vTimeZoneSet.iterator().next();
					if(o instanceof VTimeZone) {
						String evensTimeZone = ((VTimeZone) o).getTimeZoneId().getValue();
						// A TZID property without a value falls back to the device default.
						if(evensTimeZone == null)
							evensTimeZone = TimeZone.getDefault().getID();
						else {
							TimeZone tz = TimeZone.getTimeZone(evensTimeZone);
							evensTimeZone = tz.getID();
						}
						timeZone = evensTimeZone;
						Log.i(TAG, "Timezone chosen from first VTimezone: " + timeZone);
					} else {
						Log.e(TAG, "o is no instanceof VTimeZone!" + (o != null ? o.toString() : ""));
					}
				} else {
					// With neither X-WR-TIMEZONE nor VTIMEZONE, the device default zone is used.
					timeZone = TimeZone.getDefault().getID();
					Log.i(TAG, "No Timezone could be read, setting to default VM timezone: " + timeZone);
				}
			}
		}
		if (timeZone == null)
			Log.e(TAG, "No Timezone could be read from this ICS-file! Will be set to null!");
		return timeZone;
	}

	private void syncDeletedRemoteEvents(ProgressMonitor mon) {
		Collection<SyncEntry> syncEntries = SyncEntryDBAdapter.getSyncEntries(context, syncFeed.getId(), 
				new String[] {"syncFeedId", "eventId", "uid", "type"}
		);
		// One progress unit per sync entry, of either type.
		mon.beginTask("Syncing entries from local", syncEntries.size()); 
		mon.info("Checking " + syncEntries.size() + " SyncEntries for deleted remote events");  
		for (SyncEntry syncEntry : syncEntries)
		{
			if (syncEntry.getType() == SyncEntry.TYPE_VEVENT) 
			{	
				if (!icalUid2VEvent.containsKey(syncEntry.getUid()))
				{
					mon.info("Found previously synced event that was deleted remotely. Deleting syncEntry and event " + syncEntry.getEventId());  
					// Each deletion runs in its own transaction, so the local item and its entry
					// are removed together.
					DBHelper.getInstance().beginTransaction(context);
					try {
						CalendarProviderAdapter.deleteEvent(context, syncEntry.getEventId());
						SyncEntryDBAdapter.deleteSyncEntry(context, syncEntry);
						DBHelper.getInstance().setTransactionSuccessful(context);
					} finally {
						DBHelper.getInstance().endTransaction(context);
					}
				}
			}
			else if (syncEntry.getType() == SyncEntry.TYPE_VTODO) 
			{
				if (!icalUid2VTodo.containsKey(syncEntry.getUid()))
				{
					mon.info("Found previously synced todo that was deleted remotely. Deleting syncEnty and todo " + syncEntry.getEventId());
					DBHelper.getInstance().beginTransaction(context);
					try {
						TodoDbUtil.deleteTodoById(context, syncFeed.getTodoListId(), syncEntry.getEventId());
						SyncEntryDBAdapter.deleteSyncEntry(context, syncEntry);
						DBHelper.getInstance().setTransactionSuccessful(context);
					} finally {
						DBHelper.getInstance().endTransaction(context);
					}
				}
			}
			mon.worked(1);
		}
		mon.done();
	}

	/**
	 * Copies each locally changed item into its component object from iCal, which edits the
	 * calendar in place, and stores fresh hashes of both sides. Returns true if any item was
	 * deferred, since each one rewrites its component.
	 */
	private boolean syncDeferredLocalRemote(ProgressMonitor mon)
	{
		mon.beginTask("Syncing local to remote events", 
				deferredLocalToRemoteEventSyncs.size() + deferredLocalToRemoteTodoSyncs.size());
		for (DeferredLocalToRemoteEventSync dlre : deferredLocalToRemoteEventSyncs)
		{
			copyToICSEvent(dlre.vEvent, dlre.event, validateEachVComponent);
			writeSyncEntry(dlre.syncEntry, dlre.vEvent, dlre.event);
			mon.worked(1);
		}

		for (DeferredLocalToRemoteTodoSync dlrt : deferredLocalToRemoteTodoSyncs)
		{
			copyToICSTodo(dlrt.vTodo, dlrt.todo, validateEachVComponent);
			writeSyncEntry(dlrt.syncEntry, dlrt.vTodo, dlrt.todo);
			mon.worked(1);
		}

		mon.done();
		return (deferredLocalToRemoteEventSyncs.size() + deferredLocalToRemoteTodoSyncs.size() > 0);
	}

	private boolean syncLocallyDeletedItemsToRemote(ProgressMonitor mon)
	{
		// delete from remote if deleted from local calendar
		mon.beginTask("Searching deleted events", 2);

		Collection<SyncEntry> syncEntries = SyncEntryDBAdapter.getSyncEntries(context, syncFeed.getId(), 
				new String[] {"syncFeedId", "eventId", "uid", "type"}
		);

		// Monitor: 1
		mon.worked(1);

		boolean changedRemoteFile = false;

		for (SyncEntry syncEntry : syncEntries)
		{
			// Only _id is fetched, and a null result is what marks the event as deleted locally.
			// The lookup runs for every entry, but its result is used only for VEVENT entries.
			AndroidEvent localEvent = CalendarProviderAdapter.getEvent(context, syncFeed.getCalendarId().longValue(), syncEntry
					.getEventId(), new String[] {"_id"}, false);
			if (SyncEntry.TYPE_VEVENT == syncEntry.getType())
			{
				if (localEvent == null)
				{
					VEvent vEvent = icalUid2VEvent.get(syncEntry.getUid());
					if (vEvent != null)
					{
						iCal.getComponents().remove(vEvent);
						changedRemoteFile = true;
					}
					SyncEntryDBAdapter.deleteSyncEntry(context, syncEntry);
				}
			}

			if(syncTodos) {
				Todo todo = TodoDbUtil.queryTodoById(context, syncFeed.getTodoListId(), syncEntry.getEventId(), new String[]{"_id"});
				if (SyncEntry.TYPE_VTODO == syncEntry.getType())
				{
					if (todo == null)
					{
						VToDo vtd = icalUid2VTodo.get(syncEntry.getUid());
						if (vtd != null)
						{
							iCal.getComponents().remove(vtd);
							changedRemoteFile = true;
						}
						SyncEntryDBAdapter.deleteSyncEntry(context, syncEntry);
					}
				}
			}
		}
		// Monitor: 1
		mon.done();

		return changedRemoteFile;
	}

	private boolean syncNewLocalItems(ProgressMonitor mon)
	{
		boolean changedRemoteFile = false;
		mon.beginTask("syncNewLocalItems", 10);

		// Monitor: 5
		SubProgressMonitor mon2 = new SubProgressMonitor(mon, 5);
		changedRemoteFile |= syncNewLocalEvents(mon2);

		if (syncTodos) {

			// Monitor: 5
			mon2 = new SubProgressMonitor(mon, 5);
			changedRemoteFile |= syncNewLocalTodos(mon2);
		}

		mon.done();
		return changedRemoteFile;
	}

	/**
	 * A local event counts as new when no sync entry links its id to this feed. For each one, a
	 * fresh UID goes into both a new SyncEntry and a new VEvent, the event is copied in, the
	 * VEvent is appended to iCal and both hashes are stored.
	 */
	private boolean syncNewLocalEvents(ProgressMonitor mon)
	{

		// Only ids are loaded for the whole calendar; each new event is fetched again below.
		List<AndroidEvent> events = CalendarProviderAdapter.getEvents(context, syncFeed.getCalendarId(), "_id");
		mon.beginTask("Syncing new local events", events.size());
		boolean changedRemoteFile = false;
		for (AndroidEvent event : events)
		{
			SyncEntry syncEntry = SyncEntryDBAdapter.getSyncEntryBySyncFeedIdAndEventId(context, syncFeed.getId(), event
					.getId(), "uid");

			if (syncEntry == null)
			{
				syncEntry = new SyncEntry(SyncEntry.TYPE_VEVENT, SyncEntry.createUid());

				// create and add vEvent
				VEvent vEvent = new VEvent();
				vEvent.getProperties().add(new Uid(syncEntry.getUid()));
				// Fetched again by id, since the list above was loaded with only the _id column.
				AndroidEvent fullEvent = CalendarProviderAdapter.getEvent(context, syncFeed.getCalendarId().longValue(), event
						.getId());

				copyToICSEvent(vEvent, fullEvent, validateEachVComponent);
				// Added to iCal so the stored file gains the event; writeSyncEntry then hashes the
				// component as it will be uploaded.
				iCal.getComponents().add(vEvent);

				syncEntry.setSyncFeedId(syncFeed.getId());
				syncEntry.setEventId(fullEvent.getId());

				writeSyncEntry(syncEntry, vEvent, fullEvent);
				changedRemoteFile = true;
			}
			mon.worked(1);
		}
		mon.done();
		return changedRemoteFile;
	}

	private boolean syncNewLocalTodos(ProgressMonitor mon)
	{
		List<Todo> todos = TodoDbUtil.queryTodosByListId(context, syncFeed.getTodoListId(), new String[]{"_id"}, null, null, null);

		mon.beginTask("Syncing new local todos", todos.size());
		boolean changedRemoteFile = false;
		for (Todo todo : todos)
		{
			SyncEntry syncEntry = SyncEntryDBAdapter.getSyncEntryBySyncFeedIdAndEventId(
					context, 
					syncFeed.getId(), 
					todo.get_id(), 
					"uid");

			if (syncEntry == null)
			{
				syncEntry = new SyncEntry(SyncEntry.TYPE_VTODO, SyncEntry.createUid());

				// create and add vTodo
				VToDo vtd = new VToDo();
				vtd.getProperties().add(new Uid(syncEntry.getUid()));

				// Instead of using the list fetched above for the sync, requery the list in order to query
				// all needed columns.
				Todo fullTodo = TodoDbUtil.queryTodoById(context, syncFeed.getTodoListId(), todo.get_id(), null);

				copyToICSTodo(vtd, fullTodo, validateEachVComponent);
				iCal.getComponents().add(vtd);

				syncEntry.setSyncFeedId(syncFeed.getId());
				syncEntry.setEventId(fullTodo.get_id());

				writeSyncEntry(syncEntry, vtd, fullTodo);
				changedRemoteFile = true;
			}

			mon.worked(1);
		}
		mon.done();
		return changedRemoteFile;
	}

	public static void copyToICSTodo(VToDo vtd, Todo todo, boolean validateComponent)
	{
		Log.v(TAG, "copying todo to VEvent");

		if (!isEmpty(todo.getSummary()))
		{
			if (vtd.getSummary() == null){
				Summary summary = new Summary(todo.getSummary());
				vtd.getProperties().add(summary);
			} else {
				vtd.getSummary().setValue(todo.getSummary());
			}
		}
		else if (vtd.getSummary() != null)
		{
			vtd.getProperties().remove(vtd.getSummary());
		}

		if(!isEmpty(todo.getDescription())) {
			if (vtd.getDescription() == null) {
				Description description = new Description(todo.getDescription());
				vtd.getProperties().add(description);
			} else {
				vtd.getDescription().setValue(todo.getDescription());
			}
		} else if(vtd.getDescription() != null) {
			vtd.getProperties().remove(vtd.getDescription());
		}

		// The old STATUS is removed before the converted one is added, so the component does not
		// hold two; a status the converter maps to null leaves none.
		if (VTodo2TodoConverter.getStatusForTodo(todo.getStatus()) != null) {
			if(vtd.getStatus() != null) {
				vtd.getProperties().remove(vtd.getStatus());
			}
			vtd.getProperties().add(VTodo2TodoConverter.getStatusForTodo(todo.getStatus()));
		} else if(vtd.getStatus() != null) {
			vtd.getProperties().remove(vtd.getStatus());
		}
		
		
		if (todo.getCreated() != null) {
			if (vtd.getCreated() == null) {
				vtd.getProperties().add(new Created(new DateTime(todo.getCreated())));
			} else {
				vtd.getCreated().setDateTime(new DateTime(todo.getCreated()));
			}
		} else if(vtd.getCreated() != null) {
			vtd.getProperties().remove(vtd.getCreated());
		}
		

		if (!isEmpty(todo.getUid())) {
			if (vtd.getUid() == null) {
				vtd.getProperties().add(new Uid(todo.getUid()));
			} else {
				vtd.getUid().setValue(todo.getUid());
			}
		}

		try
		{
			vtd.validate(validateComponent);
		}
		catch (ValidationException e)
		{
			Log.e(TAG, "ValidationException on generating vTodo \"" + vtd.getSummary() + "\"\n" + e.getMessage(), e);
		}
	}

	/**
	 * Overwrites the VEvent with the Android event's fields, mostly by one rule per property: set
	 * from a non-empty local value, otherwise remove. Alarms are rebuilt from the reminders each
	 * time and TRANSP is recomputed from availability. Used both for new local events and for
	 * local edits of existing remote components.
	 */
	public static void copyToICSEvent(VEvent vEvent, AndroidEvent event, boolean validateComponent)
	{
		Log.v(TAG, "copying Android event to VEvent");

		// title
		if (!isEmpty(event.getTitle()))
		{
			if (vEvent.getSummary() == null)
			{
				Summary summary = new Summary();
				vEvent.getProperties().add(summary);
			}
			vEvent.getSummary().setValue(event.getTitle());
		}
		else if (vEvent.getSummary() != null)
		{
			vEvent.getProperties().remove(vEvent.getSummary());
		}

		// Timed start and end use the event's timezone, or the device default when it has none.
		String eventTZId = event.getEventTimezone() != null ? event.getEventTimezone() : TimeZone.getDefault().getID();
		// dtstart
		if (event.getDtstart() != null)
		{
			if (vEvent.getStartDate() == null)
				vEvent.getProperties().add(new DtStart());
			// All-day events get DATE values without a zone; timed ones get a DATE-TIME bound to
			// the registry's zone for eventTZId.
			if(event.isAllDay()) {
				vEvent.getStartDate().setDate(new net.fortuna.ical4j.model.Date(event.getDtstart()));
			} else {
				net.fortuna.ical4j.model.TimeZone vTimeZone = timeZoneRegistry.getTimeZone(eventTZId);
				DateTime dt = new DateTime(event.getDtstart());
				dt.setTimeZone(vTimeZone);
				vEvent.getStartDate().setDate(dt);
			}
		}
		else if (vEvent.getStartDate() != null)
		{
			vEvent.getProperties().remove(vEvent.getStartDate());
		}

		// dtend
		if (event.getDtend() != null)
		{
			// getEndDate(false) reads only an explicit DTEND, not one derived from DURATION, so a
			// DTEND is added whenever the component lacks one.
			if(vEvent.getEndDate(false) == null) {
				vEvent.getProperties().add(new DtEnd());
			}
			if(event.isAllDay()) {
				vEvent.getEndDate().setDate(new net.fortuna.ical4j.model.Date(event.getDtend()));
			} else {
				net.fortuna.ical4j.model.TimeZone vTimeZone = timeZoneRegistry.getTimeZone(eventTZId);
				DateTime dt = new DateTime(event.getDtend());
				dt.setTimeZone(vTimeZone);
				vEvent.getEndDate().setDate(dt);
			}
		}
		else if (vEvent.getEndDate() != null)
		{
			vEvent.getProperties().remove(vEvent.getEndDate());
		}

		// duration
		if (!isEmpty(event.getDuration()))
		{
			// An iCalendar event may not carry both DTEND and DURATION, so a local duration
			// replaces any end date set just above.
			if (vEvent.getEndDate() != null)
			{
				vEvent.getProperties().remove(vEvent.getEndDate());
			}
			if (vEvent.getDuration() == null)
				vEvent.getProperties().add(new Duration());
			vEvent.getDuration().setDuration(new Dur(event.getDuration()));
		}
		else if (vEvent.getDuration() != null)
		{
			vEvent.getProperties().remove(vEvent.getDuration());
		}

		// rrule
		if (!isEmpty(event.getRrule()))
		{
			if (vEvent.getProperty(Property.RRULE) == null)
			{
				RRule rrule = new RRule();
				vEvent.getProperties().add(rrule);
			}

			RRule rrul = (RRule) vEvent.getProperty(Property.RRULE);
			try
			{
				rrul.setValue(event.getRrule());
			}
			catch (Exception e)
			{
				Log.e(TAG, "Exception: " + e.getMessage(), e);
				rrul = new RRule();
			}
		}
		else if (vEvent.getProperty(Property.RRULE) != null)
		{
			vEvent.getProperties().remove(vEvent.getProperty(Property.RRULE));
		}

		// rdate
		if (!isEmpty(event.getRdate()))
		{
			// remove old RDATES
			while (vEvent.getProperty(Property.RDATE) != null)
			{
				vEvent.getProperties().remove(vEvent.getProperty(Property.RDATE));
			}
			try
			{
				// The old RDATEs are gone at this point, so an all-day event ends up with none. A
				// timed one gets a single RDATE with VALUE=PERIOD, so the local string must parse
				// as a period list.
				if (event.isAllDay()) {
					Log.w(TAG, "RDATE with allDayEvents: Not yet implemented! Please contact the support and share your data!");
				} else {
					Parameter valueParam = ParameterFactoryImpl.getInstance().createParameter(Parameter.VALUE, "PERIOD");
					ParameterList paramList = new ParameterList(); paramList.add(valueParam);
					PeriodList pl = new PeriodList(event.getRdate());
					RDate rdate = new RDate(paramList, pl);

					vEvent.getProperties().add(rdate);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Exception on copying RDATE: " + e.getMessage(), e);
			}
		}

		// exrule
		if (!isEmpty(event.getExrule()))
		{
			if (vEvent.getProperty(Property.EXRULE) == null)
			{
				ExRule exRule = new ExRule();
				vEvent.getProperties().add(exRule);
			}

			ExRule exRul = (ExRule) vEvent.getProperty(Property.EXRULE);
			try
			{
				exRul.setValue(event.getExrule());
			}
			catch (ParseException e)
			{
				Log.e(TAG, "Could not parse exRule: " + event.getExrule(), e);
			}
		}
		else if (vEvent.getProperty(Property.EXRULE) != null)
		{
			vEvent.getProperties().removeAll(vEvent.getProperties(Property.EXRULE));
		}

		// exdate
		if (!isEmpty(event.getExdate()))
		{
			if(vEvent.getProperties(Property.EXDATE) == null) {
				vEvent.getProperties().add(new PropertyList());
			}
			// the parsed EXDATEs replace those of the vEvent
			vEvent.getProperties().removeAll(vEvent.getProperties(Property.EXDATE));
			// Each distinct comma-separated date in the local string becomes one EXDATE property.
			vEvent.getProperties().addAll(string2PropertyList(event.getExdate()));
		} else if(vEvent.getProperties(Property.EXDATE) != null && vEvent.getProperties(Property.EXDATE).size() > 0) {
			vEvent.getProperties().removeAll(vEvent.getProperties(Property.EXDATE));
			vEvent.getProperties().remove(Property.EXDATE);	
		}

		// location
		if (!isEmpty(event.getEventLocation()))
		{
			if (vEvent.getLocation() == null)
			{
				vEvent.getProperties().add(new Location());
			}
			String loc = (event.getEventLocation() == null) ? "" : event.getEventLocation();
			vEvent.getLocation().setValue(loc);
		}
		else if (vEvent.getLocation() != null)
		{
			vEvent.getProperties().remove(vEvent.getLocation());
		}
		// description
		if (!isEmpty(event.getDescription()))
		{
			if (vEvent.getDescription() == null)
			{
				vEvent.getProperties().add(new Description());
			}
			String desc = (event.getDescription() == null) ? "" : event.getDescription();
			vEvent.getDescription().setValue(desc);
		}
		else if (vEvent.getDescription() != null)
		{
			vEvent.getProperties().remove(vEvent.getDescription());
		}

		// alarm
		vEvent.getAlarms().clear();
		// Alarms were cleared just above, so each reminder becomes one new DISPLAY alarm whose
		// trigger comes before the start; for example, a 15-minute reminder gives Dur(0, 0, -15,
		// 0) through minutes2Dur.
		if (event.getReminders() != null)
		{
			for (AndroidReminder reminder : event.getReminders())
			{
				VAlarm alarm = new VAlarm(minutes2Dur(reminder.getMinutes()));
				alarm.getProperties().add(Action.DISPLAY);
				alarm.getProperties().add(new Description("ICSSync"));
				vEvent.getAlarms().add(alarm);
			}
		}

		// availability
		vEvent.getProperties().remove(Transp.OPAQUE);
		// Any OPAQUE or TRANSPARENT value is removed before one is added below, so repeated syncs
		// do not stack them.
		vEvent.getProperties().remove(Transp.TRANSPARENT);
		if(0 == event.getAvailability()) { // 0 == Events.AVAILABILITY_BUSY
			vEvent.getProperties().add(Transp.OPAQUE);
		} else if(1 == event.getAvailability()) { // 1 == Events.AVAILABILITY_FREE
			vEvent.getProperties().add(Transp.TRANSPARENT);
		} else {
			// Other availability values fall back by type: all-day events are marked transparent
			// and timed events opaque.
			if(event.isAllDay()) {
				vEvent.getProperties().add(Transp.TRANSPARENT);
			} else {
				vEvent.getProperties().add(Transp.OPAQUE);
			}
		}

		try
		{
			// A validation failure is only logged; the VEvent is used as built.
			vEvent.validate(validateComponent);
		}
		catch (ValidationException e)
		{
			Log.e(TAG, "ValidationException on generating vEvent \"" + vEvent.getSummary() + "\"\n" + e.getMessage(), e);
		}
	}

	/**
	 * Splits on commas and makes one EXDATE per distinct token, in input order; for example,
	 * "a,b,a" yields two properties. Tokens are compared as exact strings, and a null argument
	 * throws.
	 */
	private static PropertyList string2PropertyList(String someExDates)
	{
		if (someExDates == null)
			throw new IllegalArgumentException("string == null");

		PropertyList pl = new PropertyList();
		StringTokenizer st = new StringTokenizer(someExDates, ",");

		Set<String> calStrings = new HashSet<String>();
		while (st.hasMoreTokens())
		{
			String calStr = (String) st.nextElement();
			if (calStrings.contains(calStr))
				continue;
			Property parsed = new ExDate();
			try
			{
				parsed.setValue(calStr);
			}
			catch (Exception e)
			{
				Log.e(TAG, "string2PropertyList" + e.getMessage(), e);
			}
			pl.add(parsed);
			calStrings.add(calStr);
		}
		return pl;
	}

	/////////////////////////////////////////////////////////
	/////////////////////helper functions////////////////////
	/////////////////////////////////////////////////////////

	private static String propertyListAsString(PropertyList pl)
	{
		// Joins the distinct values of the list with commas, keeping first occurrences in order;
		// for example, values a, b, a give "a,b". A null list gives null, and an entry that is not
		// a Property throws.
		if (pl == null)
			return null;

		StringBuilder sb = new StringBuilder();
		Set<String> seenValues = new HashSet<String>();

		Iterator<?> iter = pl.iterator();
		while (iter.hasNext())
		{
			Object o = iter.next();
			if(!(o instanceof Property)) {
				throw new IllegalArgumentException("Content is not instance of Property!");
			}
			Property p = (Property) o;
			String value = p.getValue();
			if (seenValues.contains(value))
				continue;

			if (sb.length() > 0)
				sb.append(',');
			sb.append(value);
			seenValues.add(value);
		}
		return sb.toString();
	}

	private static boolean isEmpty(String str)
	{
		// Whitespace-only strings count as empty, so such a local field removes the iCalendar
		// property instead of writing a blank.
		return (str == null || str.trim().length() <= 0);
	}

	/**
	 * synchronize remote items with local Calendar
	 */
	private void syncIncomingComponents(SubProgressMonitor mon)
	{
		mon.beginTask("Syncing items from remote", iCal.getComponents().size());

		if (iCal != null) {
			for (Object obj : iCal.getComponents()) {
				if (obj instanceof VEvent)
				{
					syncIncomingEvent((VEvent) obj);
				} 
				else if(obj instanceof VToDo && syncTodos) 
				{
					syncIncomingTodo((VToDo) obj);
				}
				
				mon.worked(1);
				System.gc();
			}
		}

		mon.done();
	}

	private void syncIncomingTodo(VToDo vtd) 
	{
		Log.v(TAG, "syncIncomingToDo [" + String.valueOf(vtd.getUid()).trim() + "] " + vtd.getSummary());

		DBHelper.getInstance().getWritableDatabase(context).beginTransaction();
		try {
			// A missing UID is generated and written into the component. changedRemoteFile is set
			// so the file is stored with the new UID and later syncs can match it.
			String uid = vtd.getUid() != null ? vtd.getUid().getValue() : null;

			// assign new uid if missing
			if (uid == null) {
				uid = SyncEntry.createUid();
				vtd.getProperties().add(new Uid(uid));
				Log.w(TAG, "Created new UID \"" + uid + "\" for VToDo with missing UID: " + vtd);
				changedRemoteFile = true;
			}

			icalUid2VTodo.put(uid, vtd);

			SyncEntry syncEntry = SyncEntryDBAdapter.getSyncEntry(context, syncFeed.getId(), uid);
			if (syncEntry == null) {
				Log.v(TAG, "syncIncomingTodo: syncEntry == null. Todo was not synced yet, creating initial Todo.");
				createNewLocalTodo(vtd);
			} else {
				long todoId = syncEntry.getEventId();
				Log.v(TAG, "syncIncomingTodo: SyncEntry: id='" + todoId + "', syncTime='" + syncEntry.getSyncTime() + "'.");
				Todo todo = TodoDbUtil.queryTodoById(context, syncFeed.getTodoListId(), todoId, null);
				// The remote copy is left alone here; syncLocallyDeletedItemsToRemote later
				// removes it from iCal and drops the entry.
				if (todo == null) {
					Log.v(TAG, "syncIncomingToDo: Found syncEntry pointing to non-existing todo, assuming local deletion.");
				} else {
					Log.v(TAG, "syncIncomingToDo: Found corresponding local todo, checking for changes...");
					// Property lists are sorted before hashing, as writeSyncEntry does, so an
					// unchanged component gives the stored hash.
					HashUtil.sortPropertyLists(vtd);
					String hashRemote = HashUtil.getMd5Hash(vtd);
					String hashLocal = HashUtil.getMd5Hash(todo);

					// Each side is compared with the hash stored at the last sync. Remote-only
					// changes are pulled in and local-only changes are deferred until after the
					// deletion passes; when both sides changed, the remote version overwrites the
					// local one.
					boolean modifiedRemote = !hashRemote.equals(syncEntry.getMd5HashRemote());
					boolean modifiedLocal = !hashLocal.equals(syncEntry.getMd5HashLocal());

					// check if there are changes:
					if (modifiedRemote && !modifiedLocal) {
						Log.v(TAG, "syncIncomingToDo: Todo changed remotely, sync to local.");
						updateLocalTodo(syncEntry, vtd, todo);
					} else if (!modifiedRemote && modifiedLocal) {
						Log.v(TAG, "syncIncomingToDo: Todo changed locally, sync to remote.");
						deferredLocalToRemoteTodoSyncs.add(new DeferredLocalToRemoteTodoSync(this, vtd, todo, syncEntry));
					} else if (modifiedRemote && modifiedLocal) {
						Log.v(TAG, "syncIncomingToDo: Todo changed locally and remotely. Remote version wins.");
						updateLocalTodo(syncEntry, vtd, todo);
					} else {
						Log.v(TAG, "syncIncomingToDo: unchanged event.");
					}
				}
			}
			DBHelper.getInstance().getWritableDatabase(context).setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "Exception in syncIncomingTodo():", e);
		} finally {
			DBHelper.getInstance().getWritableDatabase(context).endTransaction();
		}

	}

	/**
	 * Event counterpart of syncIncomingTodo, with two differences. Components with a RECURRENCE-ID
	 * value are skipped before their UID is recorded. Exceptions are not caught, so a failing
	 * event ends its own transaction unmarked and aborts the whole sync through sync()'s catch.
	 */
	private void syncIncomingEvent(VEvent vEvent) {
		Log.v(TAG, "syncIncomingEvent [" + vEvent.getUid() + "] " + vEvent.getSummary());

		// corrected incoming ical
		vEvent = correctIncomingEvent(vEvent);
		// no implementation. Ignoring recurrenceID!
		if(vEvent.getRecurrenceId() != null) {
			RecurrenceId recurrenceId = vEvent.getRecurrenceId();
			if(recurrenceId.getValue() != null) {
				Log.w(TAG, "vEvent with recurrenceID! This kind of event is not yet supported! :-(\n" +
						"vEvent '" + (vEvent.getSummary() != null ? vEvent.getSummary() : "no-title") + "' has recurrenceId='" + recurrenceId.getValue() + "'.");
				return;
			}
		}

		DBHelper.getInstance().getWritableDatabase(context).beginTransaction();
		try {

			String uid = vEvent.getUid() != null ? vEvent.getUid().getValue() : null;

			// assign new uid if missing
			if (uid == null) {
				uid = SyncEntry.createUid();
				vEvent.getProperties().add(new Uid(uid));
				Log.w(TAG, "Created UID \"" + uid + "\" for VEvent with missing UID: " + vEvent);
				changedRemoteFile = true;
			}

			// Only components that passed the RECURRENCE-ID check above are recorded.
			icalUid2VEvent.put(uid, vEvent);

			// retrieve existing event or null
			Log.v(TAG, "syncIncomingEvent Getting SyncEntry for event with uid [" + uid + "].");
			SyncEntry syncEntry = SyncEntryDBAdapter.getSyncEntry(context, syncFeed.getId(), uid);

			if (syncEntry == null) {
				Log.v(TAG, "syncIncomingEvent: syncEntry == null. Event was not synced yet, creating initial AndroidEvent.");
				createNewLocalEvent(vEvent);
			} else {
				AndroidEvent localEvent = CalendarProviderAdapter.getEvent(context, syncFeed.getCalendarId().longValue(), syncEntry.getEventId());
				if (localEvent == null) {
					Log.v(TAG, "syncIncomingEvent: Found syncEntry pointing to non-existing event, assuming local deletion.");
				} else {

					Log.v(TAG, "syncIncomingEvent: Found corresponding local event, checking for changes...");
					HashUtil.sortPropertyLists(vEvent);
					String hashRemote = HashUtil.getMd5Hash(vEvent);
					String hashLocal = HashUtil.getMd5Hash(localEvent);

					boolean modifiedRemote = !hashRemote.equals(syncEntry.getMd5HashRemote());
					boolean modifiedLocal = !hashLocal.equals(syncEntry.getMd5HashLocal());

					// check if there are changes:
					if (modifiedRemote && !modifiedLocal) {
						Log.v(TAG, "syncIncomingEvent: Event changed remotely, sync to local calendar.");
						updateLocalEvent(syncEntry, vEvent, localEvent);
					} else if (!modifiedRemote && modifiedLocal) {
						Log.v(TAG, "syncIncomingEvent: Event changed locally, sync to remote calendar.");
						// The VEvent held here is the same object found in iCal, so applying the
						// deferred sync later edits the file directly.
						deferredLocalToRemoteEventSyncs.add(new DeferredLocalToRemoteEventSync(this, vEvent, localEvent,
								syncEntry));
					} else if (modifiedRemote && modifiedLocal) {
						Log.v(TAG, "syncIncomingEvent: Event changed locally and remotely. Remote version wins.");
						updateLocalEvent(syncEntry, vEvent, localEvent);
					} else {
						Log.v(TAG, "syncIncomingEvent: unchanged event.");
					}
				}
			}

			DBHelper.getInstance().getWritableDatabase(context).setTransactionSuccessful();
		} finally {
			DBHelper.getInstance().getWritableDatabase(context).endTransaction();
		}
	}

	/**
	 * For CREATED, LAST-MODIFIED and DTSTAMP values of the form eight digits, T, then four to six
	 * digits, appends a missing trailing Z so the value is read as UTC; for example, a value
	 * ending "T124433" becomes "T124433Z". Values of other shapes are only logged, and a property
	 * whose corrected value fails to parse is removed. Edits the given component and returns it.
	 */
	private static VEvent correctIncomingEvent(VEvent vEvent) {
		// correction in general

		//CREATED:20090813T124433Z
		//LAST-MODIFIED:20090902T133321
		//DTSTAMP:20090831T163546

		String[] problemProperties = {Property.CREATED, Property.LAST_MODIFIED, Property.DTSTAMP};
		for(int i=0; i < problemProperties.length; i++) {
			String propName = problemProperties[i];
			Property prop = vEvent.getProperty(propName);

			if(prop != null && prop.getValue() != null && prop.getValue().length() > 0) {
				// e.g. CREATED:20091222T205030
				String propVal = prop.getValue();
				Pattern pattern = Pattern.compile("(\\d{8})(T)(\\d{4,6})(Z)?");
				Matcher matcher = pattern.matcher(propVal);
				if(!matcher.matches()) {
					Log.w(TAG, "correctIncomingEvent: unknown format, plz report this event to the developers! vEvent.uid=" + vEvent.getUid() + "; " +
							"(propName=" + propName + " : " + propVal + ")");
				} else {
					try {
						// Group 4 captures the optional trailing Z.
						if(matcher.group(4) == null || !"Z".equals(matcher.group(4))) {
							propVal = propVal + "Z";
							Log.w(TAG, "correctIncomingEvent: adding closing 'Z'! vEvent.uid=" + vEvent.getUid() + "; " +
									"(propName=" + propName + " : " + propVal + ")");
						}
						vEvent.getProperty(propName).setValue(propVal);
					} catch(Exception x) {
						Log.e(TAG, "correctIncomingEvent: error on correction of vEvent! vEvent.uid=" + vEvent.getUid() + "; " +
								"(propName=" + propName + " : " + propVal + ")", x);
						vEvent.getProperties().remove(prop);
					}
				}
			}
		}
		return vEvent;
	}

	/**
	 * sync remote changed event to local
	 */
	private void updateLocalEvent(SyncEntry syncEntry, VEvent vEvent, AndroidEvent localEvent) {
		// Copies the remote fields over the loaded event, writes it through the provider, and
		// hashes the event the provider returns rather than the one passed in.
		copyToLocalEvent(vEvent, localEvent, iCal, validateEachVComponent);
		localEvent = CalendarProviderAdapter.updateEvent(context, localEvent, syncEntry, vEvent, iCal);
		writeSyncEntry(syncEntry, vEvent, localEvent);
	}

	private void updateLocalTodo(SyncEntry syncEntry, VToDo vtd, Todo todo) {
		copyToLocalTodo(vtd, todo);
		ContentValues cv = TodoConverter.readFromTodo(todo);
		TodoDbUtil.updateTodo(context, syncFeed.getTodoListId(), syncEntry.getEventId(), cv);
		writeSyncEntry(syncEntry, vtd, todo);
	}

	/**
	 * Records the state both sides have after a sync: sorts the component's property lists, hashes
	 * the component and the local entity, stamps the time and saves the entry. The next sync
	 * compares fresh hashes with these to detect changes, so each path that brings both sides in
	 * line ends here.
	 */
	private void writeSyncEntry(SyncEntry syncEntry, Component component, Object entity) {
		HashUtil.sortPropertyLists(component);
		syncEntry.setMd5HashRemote(HashUtil.getMd5Hash(component));
		syncEntry.setMd5HashLocal(HashUtil.getMd5Hash(entity));
		syncEntry.setSyncTime(new Date());
		SyncEntry newSyncEntry = SyncEntryDBAdapter.writeSyncEntry(context, syncEntry);
		Log.i(TAG, "SyncEntry written: eventId='" + newSyncEntry.getEventId() + "', uid='" + newSyncEntry.getUid() + "'");
	}

	/**
	 * Builds a local event from a remote VEvent not seen before, inserts it into the feed's
	 * calendar, and links the two through a new sync entry keyed by the VEvent's UID, which
	 * syncIncomingEvent has made sure is present.
	 */
	private void createNewLocalEvent(VEvent vEvent) {
		// copy to event
		AndroidEvent localEvent = new AndroidEvent();
		copyToLocalEvent(vEvent, localEvent, iCal, validateEachVComponent);
		localEvent.setCalendar_id(syncFeed.getCalendarId());

		AndroidEvent droidEvent = CalendarProviderAdapter.addEvent(context, localEvent);
		Log.v(TAG, "createNewLocalEvent: Event stored. Creating SyncEntry for this event.");
		SyncEntry syncEntry = new SyncEntry(SyncEntry.TYPE_VEVENT, vEvent.getUid().getValue());
		syncEntry.setSyncTime(new Date());
		syncEntry.setSyncFeedId(syncFeed.getId());
		syncEntry.setEventId(droidEvent.getId());

		writeSyncEntry(syncEntry, vEvent, droidEvent);
		Log.v(TAG, "createNewLocalEvent: Stored syncEntry '" + syncEntry.getEventId() + "' for this event.");
	}

	private void createNewLocalTodo(VToDo vtd) {
		Todo todo = new Todo(syncFeed.getTodoListId());
		copyToLocalTodo(vtd, todo);
		
		ContentValues cv = TodoConverter.readFromTodo(todo);
		todo.set_id(Integer.valueOf(TodoDbUtil.insertTodo(context, cv).getLastPathSegment()));

		Log.v(TAG, "createNewLocalTodo: Todo stored, id='" + todo.get_id() + "'.");
		// vtd has a UID because syncIncomingTodo generates one when it is missing.
		SyncEntry syncEntry = new SyncEntry(SyncEntry.TYPE_VTODO, vtd.getUid().getValue());
		
		syncEntry.setSyncTime(new Date());
		syncEntry.setSyncFeedId(syncFeed.getId());
		syncEntry.setEventId(todo.get_id());

		writeSyncEntry(syncEntry, vtd, todo);
		Log.v(TAG, "createNewLocalTodo: Stored syncEntry '" + syncEntry.getEventId() + "' for this todo.");
	}

	private void copyToLocalTodo(VToDo vTodo, Todo todo)
	{
		String eventNameForLog =  vTodo.getSummary() + " (" + vTodo.getUid() + ")";
		Log.d(TAG, "copyToLocalTodo: start copying todo:" +eventNameForLog);

		if(vTodo.getSummary() != null) {
			todo.setSummary(vTodo.getSummary().getValue());
		}
		
		if(vTodo.getDescription() != null) {
			todo.setDescription(vTodo.getDescription().getValue());
		}
		
		if(vTodo.getCreated() != null) {
			todo.setCreated(vTodo.getCreated().getDate());
		}
		
		if(vTodo.getUid() != null) {
			todo.setUid(vTodo.getUid().getValue());
		}
		
		if(vTodo.getStatus() != null) {
			todo.setStatus(VTodo2TodoConverter.getStatusForVTodo(vTodo.getStatus()));
		}
	}

	/**
	 * Fills an Android event from a VEvent. Recurring events end up with a duration and no end
	 * date, non-recurring ones with an end date and no duration, and whichever is missing is
	 * derived. Returns early, leaving the event partly filled, when DTSTART is missing or the
	 * RRULE cannot be parsed; throws when neither a duration nor an end date results.
	 */
	public static void copyToLocalEvent(VEvent vEvent, AndroidEvent event, Calendar iCal, boolean validateComponent)
	{
		String eventNameForLog = vEvent.getSummary() + " (" + vEvent.getUid() + ")";
		Log.d(TAG, "copyToLocalEvent: start copying event:"+eventNameForLog);

		try
		{
			// Validation errors are only logged, so a malformed component is still copied.
			vEvent.validate(validateComponent);
		}
		catch (ValidationException e)
		{
			Log.e(TAG, "ValidationException on read vEvent \"" + vEvent.getSummary() + "\"\n" + e.getMessage(), e);
		}

		if (vEvent.getSummary() != null)
		{
			event.setTitle(vEvent.getSummary().getValue());
		}
		if (vEvent.getDescription() != null)
		{
			event.setDescription(vEvent.getDescription().getValue());
		}

		if (vEvent.getStartDate() != null)
		{
			// NOTE: All-day events are always associated with floating time.
			Parameter valueParam = vEvent.getStartDate().getParameter(Parameter.VALUE);
			// A VALUE=DATE parameter on DTSTART is what marks the event as all-day.
			if (valueParam != null && "DATE".equals(valueParam.getValue())) {
				Log.v(TAG, "Have allDay event. Setting allDay=true");
				event.setAllDay(true);
			}

			boolean hasRrule = vEvent.getProperty(Property.RRULE) != null && vEvent.getProperty(Property.RRULE)
			.getValue() != null && vEvent.getProperty(Property.RRULE).getValue().length() > 0;

			// NOTE: java.util.Date is not timezone specific
			java.util.Date dtstartDate =  vEvent.getStartDate().getDate();
			// recurring events take the start date computed by computeDayLightedDate
			java.util.Date dt = computeDayLightedDate(vEvent.getStartDate());
			// Both branches carry the same instant, since computeDayLightedDate copies the
			// property's time.
			if (!hasRrule)
				dt = dtstartDate;
			event.setDtstart(dt);
			Log.v(TAG, "copyToLocalEvent: setting dtStart to '" + dt + "' (inDaylightTime='" + (vEvent.getStartDate().getTimeZone() == null ? "noTimeZone!" : vEvent.getStartDate().getTimeZone().inDaylightTime(vEvent.getStartDate().getDate())) + "').");

			// A start with a zone keeps it, after computeJavaValidTimeZoneForEvent maps it to an
			// ID Java accepts; a start without a zone takes the calendar's zone from
			// extractEventTimeZone.
			if (vEvent.getStartDate().getTimeZone() != null)
			{
				String eventStartTZ = computeJavaValidTimeZoneForEvent(vEvent.getStartDate().getTimeZone());

				event.setEventTimezone(eventStartTZ);

				Log.v(TAG, "copyToLocalEvent: javaValidTimeZone='" + eventStartTZ + "'");
			}
			else if (vEvent.getStartDate().getTimeZone() == null && !String.valueOf(vEvent.getStartDate().getTimeZone())
					.endsWith("Z"))
			{
				// take the timezone of the calendar
				event.setEventTimezone(extractEventTimeZone(iCal));
			}
			else
			{
				Log.v(TAG, "copyToLocalEvent: dtstart has no timezone!");
			}
			if (vEvent.getEndDate() != null)
			{
				// getEndDate() reads DTEND, or derives an end from DURATION when there is no
				// DTEND.
				java.util.Date dte = computeDayLightedDate(vEvent.getEndDate());
				event.setDtend(dte);
				Log.v(TAG, "copyToLocalEvent: setting dtend to " + dte);
			}
			if (vEvent.getDuration() != null)
			{
				event.setDuration(vEvent.getDuration().getDuration().toString());
				Log.v(TAG, "Duration taken from vEvent.duration: " + event.getDuration());
			}

			java.util.Date dtendForDuration = null; // before we delete the dtend for recurring events, we remember it for the calculation of the duration...
			if (vEvent.getProperty(Property.RRULE) != null)
			{
				dtendForDuration = event.getDtend();
				event.setDtend(null); // it is necessary to set the dtend to empty on recurring events
				try {
					// The RRULE is parsed again and written back in the library's own string form.
					event.setRrule(new RRule(vEvent.getProperty(Property.RRULE).getValue()).getRecur().toString());
				} catch (ParseException x) {
					Log.e(TAG, "Could not parse vEvent '" + vEvent.getSummary() + "'! Skipping event..", x);
					return;
				}
			}
			else
			{
				event.setRrule(null); // needed to make sure that old rrules get deleted in case they are removed in the ical.
			}

			// Recurring events get a duration instead of an end date; non-recurring events get an end date instead of a duration.
			if(event.getRrule() != null && event.getRrule().trim().length() > 0) { // repeating events can have no end date
				// Order of preference: a DURATION copied from the component, then one day for
				// all-day events, then the span from start to the remembered end, then one hour.
				if(event.getDuration() != null && event.getDuration().trim().length() > 0) {
					Log.d(TAG, "The Duration was already set to '" + event.getDuration() + "'.");
				} else {
					Duration duration;
					if (event.isAllDay())
					{
						// all-day events last one day.
						duration = new Duration(new Dur(1, 0, 0, 0));
						Log.v(TAG, "Duration set to " + duration.getValue() + ", as it is an allDayEvent!");
					}
					else
					{
						//calulate the duration manually
						if(event.getDtstart() != null && dtendForDuration != null) {
							duration = new Duration(event.getDtstart(), dtendForDuration);
							Log.v(TAG, "Duration set to " + duration.getValue() + "!");
						} else {
							// fallback default duration
							duration = new Duration(new Dur(0, 1, 0, 0));
							Log.w(TAG, "No value for Duration available, have to set a default value: " + duration.getValue());
						}
					}
					event.setDuration(duration.getValue());
				}
				event.setDtend(null);
			} else {
				// non repeating event shouln't have a duration!
				if(event.getDtend() == null) {
					Date dtend;
					if(event.getDuration() != null && event.getDuration().trim().length() > 0) {
						// Duration minutes times 60000 ms; for example, PT90M gives 90 * 60000 =
						// 5400000 ms added to the start. A zero or negative result throws.
						long durationInMsec = 60 * 1000l * dur2Minutes(new Dur(event.getDuration())); // first 1000 needed to make long and not integer!
						if ((durationInMsec <= 0)) {
							throw new IllegalStateException("(durationInMsec <= 0)="+durationInMsec);
						}
						dtend = new Date(event.getDtstart().getTime() + durationInMsec);
						Log.w(TAG, "No endDate was set; set it (according to the duration) length of " + (durationInMsec / 1000 / 60) + " min.");
					} else if(event.isAllDay()) {
						// add 1 day on whole day events.
						dtend = new Date(event.getDtstart().getTime() + 24 * 60 * 60 * 1000L);
						Log.w(TAG, "No endDate was set; but allDayEvent adds 24 hours to the start-date!");
					} else {
						dtend = new Date(event.getDtstart().getTime() + 3600L);
						Log.w(TAG, "No endDate was set; needed to set a standart date length of 0 min.");
					}
					event.setDtend(dtend);
				}
				event.setDuration(null);
			}
			if((event.getDuration() == null || event.getDuration().length() <= 0) && event.getDtend() == null) {
				// at least one of duration and dtend has to be set
				Log.e(TAG, "both duration and dtEnd are null, thats illegal!");
				throw new IllegalStateException("duration and dtEnd are both empty: " +
						"eventNameForLog="+eventNameForLog+" (event.isAllDay()="+event.isAllDay()+")");
			}

			if(vEvent.getProperty(Property.RDATE) != null) {
				String rdate;
				// Several RDATE properties are joined into one comma list; a single property keeps
				// its value as it stands.
				if(vEvent.getProperties(Property.RDATE) != null && vEvent.getProperties(Property.RDATE).size() > 1) {
					// it is a list of dates
					rdate = propertyListAsString(vEvent.getProperties(Property.RDATE));
				} else {
					// it is one date
					rdate = vEvent.getProperty(Property.RDATE).getValue();
				}
				Log.v(TAG, "RDATE: " + rdate);
				event.setRdate(rdate);
			} else {
				// remove rdate
				event.setRdate(null);
			}

			// Unlike RDATE and EXDATE, only the first EXRULE is copied.
			if (vEvent.getProperty(Property.EXRULE) != null) {
				event.setExrule(vEvent.getProperty(Property.EXRULE).getValue());
			}
			else
			{
				event.setExrule(null); // needed in case the exrule is removed in the ical.
			}

			if (vEvent.getProperty(Property.EXDATE) != null)
			{
				String exDates;
				// Joined the same way as RDATE above.
				if(vEvent.getProperties(Property.EXDATE) != null && vEvent.getProperties(Property.EXDATE).size() > 1) {
					// it is a list of dates
					exDates = propertyListAsString(vEvent.getProperties(Property.EXDATE));
				} else {
					// it is one date
					exDates = vEvent.getProperty(Property.EXDATE).getValue();
				}
				Log.d(TAG, "EXDATE: " + exDates);
				event.setExdate(exDates);
			}
			else
			{
				event.setExdate(null);
			}

			if(vEvent.getOrganizer() != null) {
				event.setOrganizer(vEvent.getOrganizer().getValue());
			} else {
				// Events without ORGANIZER get a fixed placeholder organizer.
				event.setOrganizer("Outlook");
			}

			if (vEvent.getLocation() != null)
			{
				event.setEventLocation(vEvent.getLocation().getValue());
			}

			// availability
			if(vEvent.getTransparency() != null) {
				Transp transp = vEvent.getTransparency();
				// OPAQUE means busy (0) and TRANSPARENT means free (1); any other value means busy
				// for timed events and free for all-day ones. Without TRANSP, the availability is
				// left as it was.
				boolean availabilityBusy = Transp.OPAQUE.getValue().equals(transp.getValue()) ||
				!Transp.TRANSPARENT.getValue().equals(transp.getValue()) && !event.isAllDay();
				event.setAvailability(availabilityBusy ? 0 : 1);
			}

			// alarm
			event.setReminders(null);
			// Reminders were reset just above, so each VALARM with a relative trigger adds one
			// reminder in whole minutes with method value 1; triggers without a duration are
			// logged and skipped.
			if (vEvent.getAlarms() != null)
			{
				for (Object v : vEvent.getAlarms())
				{
					if (!(v instanceof VAlarm)) {
						throw new IllegalArgumentException("not instance of VAlarm");
					}
					VAlarm vAlarm = (VAlarm) v;
					Dur dur = vAlarm.getTrigger().getDuration();
					if (dur == null) {
						Log.w(TAG, "(dur == null); unable to " + event.getTitle() + " (id='" + event.getId() + "')");
					}
					else
					{
						try
						{
							event.addReminder(dur2Minutes(dur), 1);
						}
						catch (Exception e)
						{
							Log.e(TAG, "Problem on setting duration/minutes on reminder: " + event.getTitle() + " (id='" + event.getId() + "')", e);
						}
					}
				}
			}
		}
		else
		{
			// The title and description copied above stay on the event.
			Log.w(TAG, "Got an vEvent without a start date! This is illegal! Ignoring event: " + eventNameForLog);
			return;
		}
	}

	/**
	 * Chooses the TZID of the first VTIMEZONE, then X-WR-TIMEZONE, then the device default. This
	 * order is the reverse of getCalendarTimezone, which prefers X-WR-TIMEZONE, and the ID is
	 * returned as written, without mapping it through Java's zone list.
	 */
	private static String extractEventTimeZone(Calendar vCalendar)
	{
		String tzName = null;
		VTimeZone tz = (VTimeZone) vCalendar.getComponent(Component.VTIMEZONE);
		if (tz != null && tz.getTimeZoneId() != null)
		{
			tzName = tz.getTimeZoneId().getValue();
			Log.v(TAG, "Taking the timezone from iCal '" + tzName + "'.");
		}
		else if (vCalendar.getProperty(X_WR_TIMEZONE) != null)
		{
			tzName = vCalendar.getProperty(X_WR_TIMEZONE).getValue();
			Log.v(TAG, "Taking the X_WR_TIMEZONE from iCal '" + tzName + "'.");
		}
		else // if no timezone set use the default one from the VM
		{
			tzName = net.fortuna.ical4j.model.TimeZone.getDefault().getID();
			Log
			.w(
					TAG,
					"No Timezone spezified by event AND calendar! Have to set the eventTimeZone to the device-default timezone="
					+ tzName);
		}
		return tzName;
	}

	/**
	 * Returns a copy of the date of the given {@link DateProperty}.
	 * 
	 * @param dateProperty the date to convert
	 * @return a new {@link Date} with the same time as {@link DateProperty#getDate()}
	 */
	public static java.util.Date computeDayLightedDate(DateProperty dateProperty) {
		java.util.Date recurDate = new java.util.Date(dateProperty.getDate().getTime());
		net.fortuna.ical4j.model.TimeZone tmpTimeZone = dateProperty.getTimeZone();
		if (tmpTimeZone != null && !tmpTimeZone.inDaylightTime(dateProperty.getDate())) {
			tmpTimeZone.inDaylightTime(new java.util.Date());
		}
		return recurDate;
	}

	/**
	 * Returns the zone's own ID when Java resolves it to a zone with the same raw offset, and
	 * otherwise a GMT offset ID built from the raw offset. Java maps unknown IDs to GMT, so an
	 * unknown ID is kept only if it is literally "GMT"; for example, an unknown ID with raw offset
	 * 3600000 gives "GMT+1" and one with offset 0 gives "GMT+0". Throws on null.
	 */
	public static String computeJavaValidTimeZoneForEvent(net.fortuna.ical4j.model.TimeZone eventStartTZ)
	{
		if (eventStartTZ == null) {
			throw new IllegalArgumentException("(eventStartTZ == null)");
		}

		String javaValidTimeZone;
		TimeZone tz = net.fortuna.ical4j.model.TimeZone.getTimeZone(eventStartTZ.getID());

		if (tz.getRawOffset() == eventStartTZ.getRawOffset()
				&& (!tz.getID().equals("GMT") || eventStartTZ.getID().equals("GMT")))
		{
			// everything is fine
			javaValidTimeZone = eventStartTZ.getID();
		}
		else
		{
			String validTimeZoneID = timezoneOffset2GmtString(eventStartTZ.getRawOffset(), eventStartTZ
					.useDaylightTime());
			tz = net.fortuna.ical4j.model.TimeZone.getTimeZone(validTimeZoneID);
			Log
			.w(
					TAG,
					"eventTimeZone had to be modified: ID='" + eventStartTZ.getID() + "' (useDaylight="
					+ eventStartTZ.useDaylightTime() + ") into '"
					+ tz.getID() + "'; because it was interpreted as DisplayName='"
					+ eventStartTZ.getDisplayName() + "'");
			javaValidTimeZone = tz.getID();
		}
		return javaValidTimeZone;
	}

	/**
	 * Converts reminder minutes into a {@link Dur}; the sign of the minutes is inverted.
	 */
	private static Dur minutes2Dur(int minutes)
	{
		// Java division truncates toward zero: 15 minutes become Dur(0, 0, -15, 0), and 1500
		// minutes become -1500, giving days -1, hours -25 % 24 = -1 and minutes 0.
		minutes *= -1;
		int days = (minutes / (60 * 24));
		int hours = ((minutes / 60) % 24);
		minutes = minutes % 60;
		return new Dur(days, hours, minutes, 0);
	}

	/**
	 * Seconds are not counted: weeks, days, hours and minutes only, so P1DT2H5M gives 1565.
	 */
	private static int dur2Minutes(Dur duration) {
		// Throws on null rather than returning zero, so callers check a trigger's duration first,
		// as copyToLocalEvent does.
		if (duration == null) {
			throw new IllegalArgumentException("(dur == null)");
		}
		int minutes = 0;
		minutes += duration.getWeeks() * 7 * 24 * 60;
		minutes += duration.getDays() * 24 * 60;
		minutes += duration.getHours() * 60;
		minutes += duration.getMinutes();
		return minutes;
	}

	/**
	 * 
	 * @param gmtOffset in msec. The offset to UTC.
	 * @param useDaylight not counted: a GMT offset has no daylight time, so the raw offset is kept.
	 * @return human readable offset...
	 */
	public static String timezoneOffset2GmtString(int gmtOffset, boolean useDaylight)
	{
		// Sign first, then whole hours, then minutes only when they are non-zero, padded to two
		// digits. 19800000 ms gives "GMT+5:30", -12600000 gives "GMT-3:30", 18300000 gives
		// "GMT+5:05", 3600000 gives "GMT+1" and 0 gives "GMT+0".
		StringBuilder buf = new StringBuilder();
		buf.append("GMT");
		if (gmtOffset < 0)
		{
			buf.append("-");
			gmtOffset *= -1;
		}
		else
		{
			buf.append("+");
		}
		int hours = gmtOffset / (1000 * 60 * 60);
		int rest = gmtOffset - (gmtOffset / (1000 * 60 * 60)) * (1000 * 60 * 60);
		int minutes = rest / (1000 * 60);
		// Offsets of 16 hours or more throw, for example 57600000 ms.
		if (hours > 15 || minutes > 59)
			throw new IllegalArgumentException("Values not valid for timezone offset: msec=" + gmtOffset + " --> hours=" + hours + ", mins=" + minutes);
		buf.append(String.valueOf(hours));
		// if no minutes, don't append :00 to string
		if(minutes != 0) {
			String min = String.valueOf(minutes);
			if(min.length() == 1) {
				min = "0" + min;
			}
			buf.append(":").append(min);
		}
		return buf.toString();
	}

	/**
	 * Class name and message first, then the full printed stack trace; sync() stores this as the
	 * last sync error.
	 */
	static private String ex2String(Throwable t)
	{
		StringWriter buf = new StringWriter();
		PrintWriter w = new PrintWriter(buf);
		t.printStackTrace(w);
		w.close();
		return t.getClass().getName() + ": " + t.getMessage() + "\n" + buf.toString();
	}

	/**
	 * Supplies the calendar that in-memory mode needs before sync(); in the other modes sync()
	 * replaces it with the loaded one.
	 */
	public void setCalendar(Calendar iCal) {
		this.iCal = iCal;
	}
	
	/**
	 * After sync(), holds the calendar including the local changes pushed into it.
	 */
	public Calendar getCalendar() {
		return iCal;
	}

}
