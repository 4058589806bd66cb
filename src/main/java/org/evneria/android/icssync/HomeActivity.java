package org.evneria.android.icssync;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import com.evneria.android.vending.PurchaseActivity;

import org.evneria.android.icssync.alienutil.EULA;
import org.evneria.android.icssync.dev.GodMode;
import org.evneria.android.icssync.model.ContentHandler;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;
import org.evneria.android.icssync.model.icssync.PreferencesHelper;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeedListViewAdapter;
import org.evneria.android.icssync.service.BootBR;
import org.evneria.android.icssync.service.ICSSyncIntentService;
import org.evneria.android.todo.model.db.TodoListDbUtil;
import org.evneria.android.todo.model.util.TodoSuiteChecker;

import unnamed.PurchaseState;
import unnamed.PurchaseUtil;

/**
 * Launcher screen: lists the {@link SyncFeed}s with their sync status and offers adding, editing,
 * syncing and deleting them.
 */
public class HomeActivity extends ListActivity {

	private static final String TAG = "HomeActivity";

	/**
	 * Action of the broadcasts carrying a feed's sync progress.
	 */
	public static final String BROADCAST_SYNC_FEED_PROGRESS = "org.evneria.android.icssync.SYNC_FEED_PROGRESS";

	/**
	 * Int extra of {@link #BROADCAST_SYNC_FEED_PROGRESS}: the progress in percent.
	 */
	public static final String BROADCAST_SYNC_FEED_PROGRESS_VALUE = "org.evneria.android.icssync.SYNC_FEED_PROGRESS_VALUE";

	/**
	 * Long extra of {@link #BROADCAST_SYNC_FEED_PROGRESS}: the id of the feed being synced.
	 */
	public static final String BROADCAST_SYNC_FEED_ID = "org.evneria.android.icssync.SYNC_FEED_ID";

	/**
	 * Action of the broadcasts the service sends when a feed's active flag changed.
	 */
	public static final String BROADCAST_SYNC_FEED_ACTIVE_TRIGGER = "org.evneria.android.icssync.SYNC_FEED_ACTIVE_TRIGGER";

	private static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;

	private SyncFeedListViewAdapter adapter;

	/**
	 * Id of the feed whose context menu was opened last; the items of the delete submenu carry no
	 * menu info of their own.
	 */
	private long contextMenuSyncFeedId;

	private final BroadcastReceiver syncFeedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BROADCAST_SYNC_FEED_PROGRESS.equals(intent.getAction())) {
				adapter.updateSingleSyncFeedRow(intent.getLongExtra(BROADCAST_SYNC_FEED_ID, -1),
						intent.getIntExtra(BROADCAST_SYNC_FEED_PROGRESS_VALUE, 0));
			} else {
				updateBottomTexts();
				adapter.reload();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);

		EULA.showForConfirmation(this);

		PurchaseState purchaseState = PurchaseUtil.getPurchaseState(getApplicationContext(), false, null);
		if (PurchaseState.EXPIRED.equals(purchaseState)) {
			Toast.makeText(this, R.string.homeActivity_validityPeriod_expired, Toast.LENGTH_LONG).show();
		} else if (PurchaseState.TESTING.equals(purchaseState)) {
			// Started days count as left, so a fresh install shows the full trial.
			long daysLeft = (PurchaseUtil.getRemainingTrialMillis(getApplicationContext()) + DAY_IN_MILLIS - 1) / DAY_IN_MILLIS;
			Toast.makeText(this, getText(R.string.homeActivity_validityPeriod_expire_toaster0) + String.valueOf(daysLeft)
					+ getText(R.string.homeActivity_validityPeriod_expire_toaster1), Toast.LENGTH_LONG).show();
		}

		BootBR.setAlarm(getApplicationContext());

		this.adapter = new SyncFeedListViewAdapter(this, 0, new SyncFeedListViewAdapter.SyncEntriesLoadCallback() {
			@Override
			public void loadingStarted() {
				// Nothing.
			}
			@Override
			public void loadingFinished(Collection<SyncFeed> feeds, Throwable error) {
				if (error != null)
					Log.e(TAG, "Loading the sync feeds failed", error);
			}
		});
		setListAdapter(adapter);
		registerForContextMenu(getListView());

		findViewById(R.id.bottomButtonAddFeed).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EditSyncFeedActivity.start(HomeActivity.this, null, R.id.bottomButtonAddFeed);
			}
		});
		findViewById(R.id.bottomButtonSyncAllFeeds).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startSyncService(null);
			}
		});
		findViewById(R.id.bottomButtonExit).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Loads the list on start and whenever the screen comes back, since broadcasts are only
	 * received while it is shown.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter(BROADCAST_SYNC_FEED_PROGRESS);
		filter.addAction(BROADCAST_SYNC_FEED_ACTIVE_TRIGGER);
		registerReceiver(syncFeedReceiver, filter);

		updateBottomTexts();
		adapter.reload();
	}

	@Override
	protected void onPause()
	{
		unregisterReceiver(syncFeedReceiver);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK)
			return;

		switch (requestCode) {
			case R.id.bottomButtonAddFeed:
				// The edit screen reschedules the alarm only for an existing feed.
				PreferencesHelper.updateAlarmManagerSyncInterval(this, SyncFeedDBAdapter.getSyncFeeds(getApplicationContext()), null);
				break;
			case R.id.home_menu_settings:
				updateBottomTexts();
				PreferencesHelper.updateAlarmManagerSyncInterval(this, adapter, null);
				BootBR.setAlarm(getApplicationContext()); // takes a changed "only sync while awake"
				break;
		}
	}

	/**
	 * Shows the time of the last sync of all feeds and the global sync interval.
	 */
	private void updateBottomTexts()
	{
		Date lastGlobalSync = PreferencesDBAdapter.getLastGlobalSync(getApplicationContext());
		CharSequence lastGlobalSyncText = lastGlobalSync == null
				? getText(R.string.homeView_bottom_last_global_sync_nullvalue)
				: DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(lastGlobalSync);
		((TextView) findViewById(R.id.bottomLastGlobalSync)).setText(
				getText(R.string.homeView_bottom_last_global_sync) + " " + lastGlobalSyncText);

		// The option labels follow the sorted list, as in PreferencesActivity.
		Collections.sort(TimeIntervals.INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS);
		int intervalIndex = TimeIntervals.INTERVAL_OPTIONS_TO_VALUES_GLOBAL_SETTINGS.indexOf(
				PreferencesDBAdapter.getGlobalSyncInterval(getApplicationContext()));
		CharSequence intervalText = intervalIndex < 0
				? getText(R.string.homeView_bottom_global_sync_interval_nullvalue)
				: getResources().getStringArray(R.array.auto_sync_interval_options)[intervalIndex];
		((TextView) findViewById(R.id.bottomGlobalSyncInterval)).setText(
				getText(R.string.homeView_bottom_global_sync_interval) + " " + intervalText);
	}

	/**
	 * Starts the sync service forced, for the given feed only or for all feeds when it is null.
	 */
	private void startSyncService(SyncFeed syncFeed)
	{
		Intent intent = new Intent(this, ICSSyncIntentService.class);
		intent.putExtra(ICSSyncIntentService.INTENT_EXTRA_FORCE, true);
		if (syncFeed != null)
			intent.putExtra(ICSSyncIntentService.INTENT_EXTRA_SYNC_FEED_ID, syncFeed.getId());
		startService(intent);
	}

	/**
	 * The menu is chosen each time it is shown: the test item needs a loaded "iamgod" feed, and
	 * the purchase item goes once purchased.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		if (GodMode.isTestActive(adapter))
			getMenuInflater().inflate(R.menu.home_menu_with_test, menu);
		else if (PurchaseState.PURCHASED.equals(PurchaseUtil.getPurchaseState(getApplicationContext(), false, null)))
			getMenuInflater().inflate(R.menu.home_menu_purchased, menu);
		else
			getMenuInflater().inflate(R.menu.home_menu, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.home_menu_about:
				startActivity(new Intent(this, AboutActivity.class));
				return true;
			case R.id.home_menu_settings:
				startActivityForResult(new Intent(this, PreferencesActivity.class), R.id.home_menu_settings);
				return true;
			case R.id.home_menu_calendar_manager:
				startActivity(new Intent(this, CalendarManagerActivity.class));
				return true;
			case R.id.home_menu_purchase:
				startActivity(new Intent(this, PurchaseActivity.class));
				return true;
			case R.id.home_menu_test:
				startActivity(new Intent(this, TestActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		contextMenuSyncFeedId = adapter.getItem(info.position).getId();
		getMenuInflater().inflate(R.menu.feedlist_contextmenu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		SyncFeed syncFeed = adapter.getSyncFeed(contextMenuSyncFeedId);
		if (syncFeed == null)
			return super.onContextItemSelected(item);

		switch (item.getItemId()) {
			case R.id.editFeed:
				EditSyncFeedActivity.start(this, syncFeed, R.id.editFeed);
				return true;
			case R.id.syncFeed:
				startSyncService(syncFeed);
				return true;
			case R.id.showError:
				ShowSyncErrorActivity.start(this, syncFeed);
				return true;
			case R.id.perform_full_clean:
				// Entries and events of the feed's calendar, then everything below.
				if (syncFeed.getCalendarId() != null)
					ContentHandler.deleteContentOfSyncFeedAndCompleteCalendar(this, syncFeed.getId());
				if (syncFeed.getTodoListId() != null && TodoSuiteChecker.isTodoProviderInstalled(this))
					TodoListDbUtil.deleteTodoList(this, syncFeed.getTodoListId());
				// falls through
			case R.id.perform_deletion_also_delete_calendar:
				if (syncFeed.getCalendarId() != null)
					CalendarProviderAdapter.deleteCalendar(this, syncFeed.getCalendarId());
				// falls through
			case R.id.perform_deletion_only_syncfeed:
				ContentHandler.deleteAllSyncEntriesOfSyncFeed(this, syncFeed.getId());
				SyncFeedDBAdapter.deleteSyncFeed(this, syncFeed);
				Toast.makeText(this, R.string.homeView_submenu_delete_option_toaster_succesful, Toast.LENGTH_SHORT).show();
				adapter.remove(syncFeed);
				PreferencesHelper.updateAlarmManagerSyncInterval(this, adapter, null);
				return true;
		}
		return super.onContextItemSelected(item);
	}
}
