package org.evneria.android.icssync.model.icssync;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evneria.android.icssync.R;
import org.evneria.android.icssync.dev.GodMode;
import org.evneria.android.icssync.view.TextUtil;
import org.evneria.android.todo.model.db.TodoDbUtil;
import org.evneria.android.todo.model.util.TodoSuiteChecker;

/**
 * {@link ArrayAdapter} for {@link SyncFeed}s.
 */
public class SyncFeedListViewAdapter extends ArrayAdapter<SyncFeed> {
	private static final String TAG = "SyncFeedListViewAdapter";

	public SyncFeedListViewAdapter(ListActivity listActivity,
			int textViewResourceId, SyncEntriesLoadCallback loadCallback) {
		// textViewResourceId goes to ArrayAdapter, but getView inflates sync_feed_row itself.
		super(listActivity, textViewResourceId);
		this.loadCallback = loadCallback;
	}

	/**
	 * Only feeds whose row was recorded by getView are updated. Progress strictly between 0 and
	 * PROGRESS_100 counts as syncing.
	 */
	public void updateSingleSyncFeedRow(long feedId, int progressValue) {
		if (syncFeedId2View.containsKey(feedId)) {
			View view = syncFeedId2View.get(feedId);
			ProgressBar progress = (ProgressBar) view
					.findViewById(R.id.progressBar_feed_performsync);
			progress.setProgress(progressValue);
			boolean bSyncStatus = progress.getProgress() > 0
					&& progress.getProgress() < PROGRESS_100;
			boolean bStartOrEndProgressbar = (bSyncStatus && progress
					.getVisibility() == View.INVISIBLE)
					|| (!bSyncStatus && progress.getVisibility() == View.VISIBLE);
			// Past this point only when the bar has to appear or disappear. For example, progress
			// 50 on an already visible bar sets the value and returns.
			if (bStartOrEndProgressbar) {
				Log.i(TAG, "updateSingleSyncFeedRow: start/end UI update.");
			} else {
				return; // Don't waste CPU time by doing too much UI updates
			}
			// Re-read from the database, and the cached entry in syncFeeds is replaced at the end.
			SyncFeed reloadFeed = SyncFeedDBAdapter.getSyncFeed(getContext(),
					feedId); // FIXME: too many DB ops?  / reload if did sync end only, if did sync start then use just some of old values, except date that should be update
			// Do ProgressBar
			setViewProgressbar(view, reloadFeed);
			// Do Image Last Failure
			setImageViewLastSyncFailure(view, reloadFeed, bSyncStatus);
			// Do Last Sync Date
			setTextViewLastSyncDate(view, reloadFeed, bSyncStatus);
			// Do Last Failure Message
			setTextViewFailureMessage(view, reloadFeed, bSyncStatus);
			// Do Last Sync Date
			setTextViewLastSyncDate(view, reloadFeed, bSyncStatus);
			// Do Num Todos
			setTextViewTodos(view, reloadFeed, bSyncStatus);

			// Update the Map
			syncFeeds.put(reloadFeed.getId(), reloadFeed);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// create new row view
			final LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.sync_feed_row, null);
		}

		SyncFeed syncFeed = getItem(position);
		// Records the row for this feed id so updateSingleSyncFeedRow can update it later without
		// a full redraw. A recycled row drops the feed it showed before, and that feed's progress.
		if (syncFeedId2View.get(syncFeed.getId()) != row && syncFeedId2View.values().remove(row))
			((ProgressBar) row.findViewById(R.id.progressBar_feed_performsync)).setProgress(0);
		syncFeedId2View.put(syncFeed.getId(), row);
		
		if (syncFeed != null) {
			// set the color
			ImageView imageView = (ImageView) row
					.findViewById(R.id.imageView_feed_icon);
			if (imageView != null) {
				imageView.setColorFilter(syncFeed.getCalendarColor());
			}

			// set the feed title
			TextView textView = (TextView) row
					.findViewById(R.id.textView_feed_title);
			if (textView != null) {
				SpannableStringBuilder txt = new SpannableStringBuilder();
				if (GodMode.isTestActive(this))
					txt.append("feedID=" + syncFeed.getId() + ": ");

				// A null or empty calendar name is shown as "---".
				String calendarName = "---"; // default
				if (syncFeed.getCalendarName() != null && syncFeed.getCalendarName().length() > 0) calendarName = syncFeed.getCalendarName();
				txt.append("**" + calendarName + "**");

				// The calendar id is only appended in test mode and only when positive.
				if (GodMode.isTestActive(this) && syncFeed.getCalendarId()!=null && syncFeed.getCalendarId()>0) {
					txt.append(" (id ");
					txt.append(String.valueOf(syncFeed.getCalendarId()));
					txt.append(")");
				}

				textView.setText(TextUtil.setAllStyles(txt.toString()));
				txt.clear();
			}

			// set the url
			textView = (TextView) row.findViewById(R.id.txtFeedUrl);
			if (textView != null) {
				SpannableStringBuilder txt = new SpannableStringBuilder();
				txt.append("[SMALL]" + syncFeed.getUrl() + "[SMALL]\n");
				textView.setText(TextUtil.setAllStyles(txt.toString()));
				txt.clear();
			}

			// Check if readonly calendar and update the row
			ImageView ivReadOnly = (ImageView) row
					.findViewById(R.id.imageView_feed_scaling);
			if (syncFeed.isReadOnly()) {
				ivReadOnly.setVisibility(View.VISIBLE);
			} else {
				ivReadOnly.setVisibility(View.GONE);
			}
			
			// Do Image Sync Manually
			ImageView ivManually = (ImageView) row
					.findViewById(R.id.imageView_feed_sync);
			if (null != ivManually) {
				// A sync interval below 0 (no automatic sync) marks a feed as synced manually only.
				if (syncFeed.getSyncInterval() < 0)
					ivManually.setVisibility(View.VISIBLE);
				else
					ivManually.setVisibility(View.GONE);
			}
			// Do Num Todos
			if (TodoSuiteChecker.isTodoProviderInstalled(getContext())) {
				TextView tvTodoLabel = (TextView) row
						.findViewById(R.id.textView_todo_numtodoslabel);
				if (null != tvTodoLabel) {
					if (null != syncFeed.getTodoListId()) {
						tvTodoLabel.setVisibility(View.VISIBLE);
						tvTodoLabel.setText("Todos: ");
					} else {
						tvTodoLabel.setVisibility(View.GONE);
					}
				}
			}
			// Do Num Todos
			if (TodoSuiteChecker.isTodoProviderInstalled(getContext())) {
				TextView tvTodos = (TextView) row
						.findViewById(R.id.textView_todo_numtodos);
				if (null != tvTodos) {
					if (null != syncFeed.getTodoListId()) {
						tvTodos.setVisibility(View.VISIBLE);
						// Only the "_id" column is requested, since just the row count is
						// displayed.
						tvTodos.setText(String.valueOf(TodoDbUtil
								.queryTodosByListId(getContext(),
										syncFeed.getTodoListId(),
										new String[] { "_id" }, null, null,
										null).size()));
					} else {
						tvTodos.setVisibility(View.GONE);
					}
				}
			}
			
			// getView takes the syncing state from isActive(), whereas updateSingleSyncFeedRow
			// derives it from the bar's progress.
			final boolean active = syncFeed.isActive();
			// set the last sync date
			setTextViewLastSyncDate(row, syncFeed, active);
			// Do ProgressBar
			setViewProgressbar(row, syncFeed);
			// Do Image Last Failure
			setImageViewLastSyncFailure(row, syncFeed, active);
			// Do Last Failure Message
			setTextViewFailureMessage(row, syncFeed, active);
		}
		return row;
	}

	/**
	 * Show last failure status message only if the last sync for this feed
	 * failed.
	 */
	private void setTextViewFailureMessage(View row, SyncFeed syncFeed, boolean syncing) {
		TextView tv = (TextView) row
				.findViewById(R.id.textView_feed_lastfailuremsg);
		// Hidden while syncing, after a successful sync, or when never synced (null or epoch 0
		// time).
		if (syncing || syncFeed.isLastSyncSuccessful() || null==syncFeed.getLastSyncTime() || syncFeed.getLastSyncTime().equals(new Date(0))) {
			tv.setVisibility(View.INVISIBLE); // set invisible instead of gone to avoid recalculation of sizes
		} else {
			String st = syncFeed.getLastSyncStatus();
			if (st != null && st.length() > 0) {
				tv.setVisibility(View.VISIBLE);
				SpannableStringBuilder txt = new SpannableStringBuilder();
				txt.append("[DKGRAY]");
				if (GodMode.isTestActive(this)) {
					txt.append("Code ");
					txt.append(st); // exact result for monitoring
					txt.append(": ");
				}
				txt.append(getShortErrorMessage(st)); // human readable result for user
				txt.append("[DKGRAY]");
				tv.setText(TextUtil.setAllStyles(txt));
			}
		}
	}

	/**
	 * Show the last failure image if the last sync failed. Otherwise
	 * show the last successful image.
	 */
	private void setImageViewLastSyncFailure(View row, SyncFeed syncFeed, boolean syncing) {
		ImageView ivFailed = (ImageView) row
				.findViewById(R.id.imageView_feed_failed); // TODO: rename ID to match pattern of other IDs
		ImageView ivSuccessful = (ImageView) row.findViewById(R.id.imageView_feed_successful); // TODO: rename ID to match pattern of other IDs
		if (ivSuccessful == null || ivFailed == null) return;
		// Neither icon is shown while syncing or before the first sync. Otherwise exactly one is
		// visible.
		if (syncing || null==syncFeed.getLastSyncTime() || syncFeed.getLastSyncTime().equals(new Date(0))) {
			ivSuccessful.setVisibility(View.GONE);
			ivFailed.setVisibility(View.GONE);
		}
		else if (syncFeed.isLastSyncSuccessful()) {
			ivFailed.setVisibility(View.GONE);
			ivSuccessful.setVisibility(View.VISIBLE);
		}
		else {
			ivSuccessful.setVisibility(View.GONE);
			ivFailed.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set the text to show the last or current sync date. If syncing, will
	 * display the current sync start date and time.
	 */
	private void setTextViewLastSyncDate(View row, SyncFeed syncFeed, boolean syncing) {
		TextView tv = (TextView) row.findViewById(R.id.textView_feed_lastsyncdate);
		if (tv == null) return;
		SpannableStringBuilder txt = new SpannableStringBuilder();
		// While syncing, the stored last sync time is shown as the start of the current sync, with
		// medium time style instead of short.
		if (syncing) {
			final String dateString;
			if (syncFeed.getLastSyncTime()!=null)
				dateString = DateFormat.getDateTimeInstance(
						DateFormat.SHORT, DateFormat.MEDIUM).format(
								syncFeed.getLastSyncTime());
			else dateString="";
			txt.append("##Syncing since " + dateString + " ##");
		}
		else if ( null==syncFeed.getLastSyncTime() || syncFeed.getLastSyncTime().equals(new Date(0)) ) {
			txt.append("[##not yet synced##]");
		}
		else {
			txt.append("Last sync:");
			txt.append(" [DKGRAY]");
			txt.append(DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT).format(syncFeed.getLastSyncTime()));
			txt.append("[DKGRAY]");
		}
		tv.setText(TextUtil.setAllStyles(txt.toString()));
	}

	/**
	 * Shows the number of todos of this list.
	 */
	private void setTextViewTodos(View row, SyncFeed syncFeed, boolean syncing) {
		TextView tvLabel = (TextView) row
				.findViewById(R.id.textView_todo_numtodoslabel);
		TextView tv = (TextView) row
				.findViewById(R.id.textView_todo_numtodos);
		if (tv == null) return;
		SpannableStringBuilder txt = new SpannableStringBuilder();
		// Show todos only if installed and not syncing.
		if (syncing || !TodoSuiteChecker.isTodoProviderInstalled(getContext())) {
			tv.setVisibility(View.GONE);
			tvLabel.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tvLabel.setVisibility(View.VISIBLE);
			if ( null==syncFeed.getLastSyncTime() || syncFeed.getLastSyncTime().equals(new Date(0)) || null==syncFeed.getTodoListId() ) {
				txt.append("##0##");
			} else {
				txt.append("##"
						+ TodoDbUtil.queryTodosByListId(
								getContext(), syncFeed.getTodoListId(),
								new String[] { "_id" }, null, null,
								null).size() + "##");
			}
		}
		tv.setText(TextUtil.setAllStyles(txt.toString()));
	}

	/**
	 * Shows the {@link ProgressBar} while a sync is in progress, otherwise
	 * hides it and resets its progress.
	 */
	private void setViewProgressbar(View row, SyncFeed feed) {
		ProgressBar progress = (ProgressBar) row
				.findViewById(R.id.progressBar_feed_performsync);
		// Visibility follows the bar's current value, not the feed. Any value outside 1..99,
		// including PROGRESS_100, hides the bar and resets it to 0.
		if (progress.getProgress() > 0 && progress.getProgress() < PROGRESS_100) {
			if (progress.getVisibility() != View.VISIBLE) progress.setVisibility(View.VISIBLE);
		} else {
			if (progress.getVisibility() != View.INVISIBLE) progress.setVisibility(View.INVISIBLE);
			progress.setProgress(0);
		}
		return;
	}

	// PROGRESS_100 shouldn't be hard coded.
	private static final int PROGRESS_100 = 100;

	/**
	 * Check the status return codes of the last sync and return a short error message.
	 */
	private CharSequence getShortErrorMessage(final String status) {
		// Callers must pass a non-empty status. setTextViewFailureMessage checks this before
		// calling.
		if (status == null || status.length()<1) throw new IllegalArgumentException("status == null || status.length()<1");
		CharSequence result;
		Resources r = getContext().getResources();
		// All four groups are optional, so "get:404", "get:;put:204" and the empty string all
		// match. An empty digit group makes parseInt throw, which leaves that code at -1.
		Pattern pattern = Pattern.compile("(get:)?(\\d{0,4})(;put:)?(\\d{0,4})");
		Matcher matcher = pattern.matcher(status);
		if (matcher.matches()) {
			int codeGet = -1;
			try {
				codeGet = Integer.parseInt(matcher.group(2));
			} catch (Exception e) { }
			int codePut = -1;
			try {
				codePut = Integer.parseInt(matcher.group(4));
			} catch (Exception e) { }
			// A get code takes precedence. The put code is only examined when there is no get
			// code.
			if (codeGet != -1) { // -1 means null
				if (codeGet == 1) result = r.getText(R.string.syncer_errormessage_m1_noConnection);
				else if (codeGet == 2) result = r.getText(R.string.syncer_errormessage_m2_malFormedUrl);
				else if (codeGet == 4) result = r.getText(R.string.syncer_errormessage_m4_unsupportedProtocol);
				else if (codeGet == 5) result = r.getText(R.string.syncer_errormessage_m5_ftp_problemOnConnection);
				else if (codeGet == 6) {
					result = r.getText(R.string.err_short_get_http_content_creation_failed);
				}
				else if (codeGet == 50) {
					result = r.getText(R.string.err_short_get_http_content_parser_error);
				}
				else if (codeGet == 51) {
					result = r.getText(R.string.err_short_get_http_content_contains_no_events);
				}
				else if (codeGet == 20) {
					result = r.getText(R.string.err_short_get_http_connect_timeout);
				}
				else if (codeGet == 401) result = r.getText(R.string.err_short_get_http_unauthorized); // 401
				else if (codeGet == 403) result = r.getText(R.string.err_short_get_http_forbidden); // 403
				else if (codeGet == 404) result = r.getText(R.string.err_short_get_http_url_not_found); // 404
				else if (500<=codeGet && codeGet<600) result = r.getText(R.string.err_short_get_http_server_error);
				else { // unknown return status
					result = r.getText(R.string.err_short_get_http_unknown_error);
					// Unknown get codes are appended, e.g. "(418)".
					result = result + "(" + codeGet + ")";
					Log.e(TAG, "FIXME: Unexpected get-status=" + status);
				}
			} else if (codePut != -1 && codePut != 204) { // -1 means null, 204 means no content
				if (codePut == 21) {
					result = r.getText(R.string.err_short_put_http_connect_timeout) + "(" + codePut + ")";
				}
				else if (codePut == 41) {
					result = r.getText(R.string.err_short_put_http_response_bad_status) + "(" + codePut + ")";
				}
				else if (codePut == 7) {
					result = r.getText(R.string.err_short_get_http_content_push_failed_to_server);
				}
				else if (codePut == 52) {
					result = r.getText(R.string.err_short_get_http_prev_data_changed_on_server);
				}
				else { // unknown return status
					result = r.getText(R.string.err_short_put_http_unknown_error) + "(" + codePut + ")";
					Log.e(TAG, "FIXME: Unexpected put-status=" + status);
				}
			} else {
				result = r.getText(R.string.err_short_put_http_content_unchanged_on_server);
				// Reached when neither code is usable or put is 204. For "get:;put:204" the text
				// ends in "(-1/204)".
				result = result + "(" + codeGet + "/" + codePut + ")";
				Log.e(TAG, "FIXME: Unexpected status=" + status);
			}
		} else {
			Log.e(TAG, "Parsing error on regExp. status="+status);
			// A status that does not match yields empty text, and the row shows only what was
			// appended around it.
			result = ""; // return empty text on parse failure - don't allow exceptions to break the app
		}
		return result;
	}

	@Override
	public ListActivity getContext() {
		// The constructor only accepts a ListActivity, so this cast holds. The load thread relies
		// on it for runOnUiThread.
		return (ListActivity) super.getContext();
	}

	/**
	 * Reload the {@link SyncFeed}s (in a new thread) and notify
	 * {@link #loadCallback} before and after this load.
	 */
	public void reload() {
		// Each call replaces the active thread. Older threads still finish their query but are
		// ignored at the identity checks in run().
		activeLoadSyncEntriesThread = new LoadSyncEntriesThread(this);
		activeLoadSyncEntriesThread.start();
	}

	/**
	 * Keeps syncFeeds in step with the adapter list. It is keyed by id, so a second feed with the
	 * same id replaces the map entry.
	 */
	@Override
	public void add(SyncFeed object) {
		super.add(object);
		syncFeeds.put(object.getId(), object);
	}

	@Override
	public void remove(SyncFeed object) {
		super.remove(object);
		syncFeeds.remove(object.getId());
	}

	/**
	 * map to cache {@link SyncFeed}s.
	 */
	private Map<Long, SyncFeed> syncFeeds = new ConcurrentHashMap<Long, SyncFeed>();

	/**
	 * Get a {@link SyncFeed} by its sync Feed ID.
	 *
	 * @param feedId the sync Feed ID of the {@link SyncFeed} to be found.
	 * @return the {@link SyncFeed} or <code>null</code>, if - at the time of the
	 *         invocation - this adapter does not contain the referenced {@link SyncFeed}.
	 */
	public SyncFeed getSyncFeed(long feedId) {
		return syncFeeds.get(feedId);
	}

	// Load Thread Accessible Variables
	LoadSyncEntriesThread activeLoadSyncEntriesThread = null;
	SyncEntriesLoadCallback loadCallback;
	private HashMap<Long, View> syncFeedId2View = new HashMap<Long, View>();
	
	/**
	 * Task reloading the {@link SyncFeed}s.
	 */
	public class LoadSyncEntriesThread extends Thread {
		private static final String TAG = "SyncFeedListViewAdapter.LoadSyncEntriesThread";

		final SyncFeedListViewAdapter adapter;

		public LoadSyncEntriesThread(SyncFeedListViewAdapter adapter) {
			super("LoadSyncEntriesThread");
			this.adapter = adapter;
		}

		@Override
		public void run() {
			final LoadSyncEntriesThread thisThread = this; // final reference for the inner class below

			// Invalidated on the UI thread before the query starts, so the list reflects that
			// loading is under way.
			adapter.getContext().runOnUiThread(new Runnable() {
				public void run() {
					// Only the most recently started load may touch the adapter. If reload() ran
					// again meanwhile, this thread's start notification is dropped.
					if (adapter.activeLoadSyncEntriesThread == thisThread) {
						adapter.notifyDataSetInvalidated();
						if (adapter.loadCallback != null) adapter.loadCallback.loadingStarted();
					}
				}
			});
			// One-element holders let the UI runnable read what the worker wrote. An empty list
			// means the query threw, so newItems is null, the current items stay, and error[0]
			// carries the exception.
			final List<Collection<SyncFeed>> syncEntries = new ArrayList<Collection<SyncFeed>>(1);
			final Exception[] error = new Exception[1];
			try { // load all SyncFeeds
				// The database read runs on this worker thread, not the UI thread.
				syncEntries.add(SyncFeedDBAdapter.getSyncFeeds(adapter.getContext())); // TODO: need this filtered by isGloballyVisible()?
			} catch (Exception e) {
				error[0] = e;
				Log.e(TAG, e.toString(), e);
			} finally {
				// Runs in finally so loadingFinished always follows loadingStarted, on success or
				// failure.
				adapter.getContext().runOnUiThread(new Runnable() {
					public void run() {
						// Same rule as at the start. A superseded load neither replaces the items
						// nor reports to loadCallback, even if it finished later.
						if (adapter.activeLoadSyncEntriesThread == thisThread) {
							Collection<SyncFeed> newItems = syncEntries.isEmpty() ? null : syncEntries.get(0);
							// Items are removed from the last index down so the remaining indices
							// stay valid, then re-added. Both go through the overridden
							// remove/add, so the syncFeeds map is rebuilt along with the list.
							if (newItems != null) {
								
								// TODO: equals needed for each SyncEntry to determine
								// which have changed...
								
								// remove all entries from the adapter
								for (int i = adapter.getCount() - 1; i >= 0; --i)
									adapter.remove(adapter.getItem(i));

								// then add all new entries to the adapter
								for (SyncFeed item : newItems)
									adapter.add(item);
							}
							
							// Called on failure too, after loadingStarted invalidated the data
							// set.
							adapter.notifyDataSetChanged();
							if (adapter.loadCallback != null) {
								adapter.loadCallback.loadingFinished(newItems, error[0]);
							}
						}
					}
				});
			}
		}
	}

	public interface SyncEntriesLoadCallback {
		void loadingStarted();
		void loadingFinished(Collection<SyncFeed> feeds, Throwable error);
	}
}
