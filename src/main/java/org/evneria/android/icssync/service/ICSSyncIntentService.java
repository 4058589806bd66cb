package org.evneria.android.icssync.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Collection;
import java.util.Date;

import net.fortuna.ical4j.model.Calendar;

import org.evneria.android.icssync.Constants;
import org.evneria.android.icssync.HomeActivity;
import org.evneria.android.icssync.Syncer;
import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;
import org.evneria.android.icssync.model.icssync.PreferencesDBAdapterGlobalAutoSyncNetworkOptions;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;
import org.evneria.android.icssync.progress.SendAndLogProgressMonitor;
import org.evneria.android.icssync.util.IntentCalendarDataUtil;

import unnamed.PurchaseState;
import unnamed.PurchaseUtil;

/**
 * Runs one queued intent at a time: either a one-off sync of calendar data carried by the intent,
 * or a pass over all stored feeds.
 */
public class ICSSyncIntentService extends AbstractSyncIntentService {

	private static final String TAG = "ICSSyncIntentService";
	
	/**
	 * If this boolean is set to true, all triggered sync-actions 
	 * will sync all syncfeeds, regardless of wether it's time for a globalSync or not!
	 */
	public static final String INTENT_EXTRA_FORCE = "force"; 
	
	/**
	 * if this long is set, only the syncFeed with the id with the value of 
	 * this extra will be synced this time!
	 */
	public static final String INTENT_EXTRA_SYNC_FEED_ID = "syncFeedId";
	
	/**
	 * If this boolean is set to true, the intent-data will be used as data for the calendar-synchronization, NOT the feed-url! 
	 */
	public static final String INTENT_EXTRA_SYNC_FROM_INTENT_DATA = "syncFromIntentData";

	public static final String INTENT_EXTRA_SYNC_FROM_INTENT_DATA_CALENDAR_ID = "syncFromIntentData_calendarId";
	
	
	public ICSSyncIntentService(){
		super("ICSSyncIntentService");
	}


	/**
	 * Tells listeners to refresh, so they see each feed's active flag change.
	 */
	private static void notifyServiceListeners(Context context) {
		Intent intent = new Intent();
		intent.setAction(HomeActivity.BROADCAST_SYNC_FEED_ACTIVE_TRIGGER);
		context.sendBroadcast(intent);
	}


	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);

		if(intent.getBooleanExtra(INTENT_EXTRA_SYNC_FROM_INTENT_DATA, false)) {
			handleSyncFromIntentData(intent);
		}
		else
			handleSyncPersistentFeeds(intent);
	}


	private void handleSyncFromIntentData(Intent intent) {
		SyncFeed feed = new SyncFeed(true);
		// Without the extra, the calendar id is -1.
		feed.setCalendarId(intent.getLongExtra(INTENT_EXTRA_SYNC_FROM_INTENT_DATA_CALENDAR_ID, -1));
		feed.setReadOnly(true);
		try {
			final IntentCalendarDataUtil intentCalendarDataUtil = new IntentCalendarDataUtil(getApplicationContext(), intent);
			final Calendar calendar = intentCalendarDataUtil.parseCalendar();

			final SendAndLogProgressMonitor monitor = new SendAndLogProgressMonitor(getApplicationContext(), 10, feed.getId());
			final Syncer syncer = new Syncer(this, feed, monitor);
			syncer.setCalendar(calendar);
			syncer.sync();
			monitor.done();
		} catch (Exception e) {
			Log.e(TAG, "Error parsing intent-data to calendar", e);
		}
	}
	
	
	private void handleSyncPersistentFeeds(Intent intent) {
		try {
			// Stored feeds sync only once the account exists. The early return still passes
			// through the finally below.
			if(!checkCreateAccount()){
				return;
			}
			
			boolean force = intent.getBooleanExtra(INTENT_EXTRA_FORCE, false);
	

			// 0 = OFF, 1 = ONLY_ON_WIFI
			int globalAutoSyncNetworkOptions = PreferencesDBAdapter.getGlobalAutoSyncNetworkOptions(getApplicationContext());
			
			// Force skips both network checks, including OFF (0).
			if(!force && globalAutoSyncNetworkOptions == PreferencesDBAdapterGlobalAutoSyncNetworkOptions.OFF){
				Log.e(TAG, "GlobalAutoSyncNetworkOptions is set to OFF and so the AlarmManager should have been disabled, this should have not been called!!!");
				return;
			}
			
			if(!force && globalAutoSyncNetworkOptions == PreferencesDBAdapterGlobalAutoSyncNetworkOptions.ONLY_ON_WIFI){
				Log.d(TAG, "will check connection, because of: (globalAutoSyncNetworkOptions == GlobalAutoSyncNetworkOptions.ONLY_ON_WIFI)");
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if(!connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()){
					Log.d(TAG, "not connected to wifi, will skip this sync!!");
					releaseWakeLock(getApplicationContext());
					return;
				}
				Log.v(TAG, "connected via wifi, will sync!");
			}
	
	    	// An expired state aborts the whole run, even when forced.
	    	PurchaseState purchaseState = PurchaseUtil.getPurchaseState(getApplicationContext(), true, null);
	    	if(PurchaseState.EXPIRED.equals(purchaseState)) {
	    		Log.w(TAG, "ICSSync has expired since "+PurchaseUtil.getRemainingTrialMillis(getApplicationContext())
	    				+"msec, due to installation-date or version-expiration-date, please buy it! Aborting this sync-run!");
	    		releaseWakeLock(getApplicationContext());
	    		return;
	    	}
	
			final long globalSyncInterval = PreferencesDBAdapter.getGlobalSyncInterval(getApplicationContext());
			final Date lastGlobalSync = PreferencesDBAdapter.getLastGlobalSync(getApplicationContext());
			final long syncFeedId = intent.getLongExtra(INTENT_EXTRA_SYNC_FEED_ID, -1);
			
			
			/**
			 * only do a GLOBAL-SYNC if:
			 * - no sync was done before or
			 * - sync-force is set and no syncFeedId is set or
			 * - (globalSyncInterval has reached an elapsed sync-interval (in milliseconds)
			 */
			final boolean isGlobalSyncTurn = 
				(lastGlobalSync == null && syncFeedId == -1) || 
				(force && syncFeedId == -1) || 
				(lastGlobalSync != null && globalSyncInterval < (System.currentTimeMillis() - lastGlobalSync.getTime())); 
			
			
			Log.i(TAG, "onHandleIntent: will start sync (isGlobalSyncTurn="+isGlobalSyncTurn+")");
	
			Collection<SyncFeed> feeds = SyncFeedDBAdapter.getSyncFeeds(getApplicationContext());
			// Taken before the loop, so the stored global time marks when the run started, not
			// when the slowest feed finished.
			Date syncStartDate = new Date();
	
			for (SyncFeed feed : feeds) {
	
				Log.d(TAG, "onHandleIntent: check sync of syncFeed:"+feed);
	
				// Runs for every feed before any skip check, including feeds not synced this run.
				assureFeedNotActive(feed);
	
				// -1 means every feed; a value of 0 or more picks only the feed with that id.
				if(syncFeedId >= 0 && syncFeedId != feed.getId())
					/*
					 * If we only want to update a special syncFeed (syncFeedId is set),
					 * we skip all other feeds.
					 */
					continue;
				
				// Force bypasses every interval check. A targeted feed without force still obeys
				// its interval.
				if(!force) {
					// Below 0 means never, 0 means follow the global interval, above 0 is the
					// feed's own interval in milliseconds.
					if(feed.getSyncInterval() < 0) {
						/*
						 * SyncInterval of SyncFeed is set to NEVER!
						 */
						continue;
					}
					else if (feed.getSyncInterval() == 0) {
						/*
						 * SyncInterval of SyncFeed is set to use globalSyncInterval,
						 * so we check wether it's a globalSyncTurn or not.
						 */
						if(!isGlobalSyncTurn) {
							Log.v(TAG, "onHandleIntent: SyncFeed (which uses global sync-interval) will not as it's not a globalSyncTurn" +
									"syncfeed:"+feed.toString()+"; globalSyncInterval="+globalSyncInterval);
							continue;
						}
						// globalSyncInterval is not needed for the other SyncInterval Types anymore.
					} 
					// For interval 0 this compares elapsed time < 0, which is never true, so the
					// global turn alone decides. A feed with no last sync time always syncs.
					if(feed.getLastSyncTime() != null && (System.currentTimeMillis() - feed.getLastSyncTime().getTime()) < feed.getSyncInterval()){
						/*
						 * Last sync was less than syncInterval ago
						 */
						Log.v(TAG, "onHandleIntent: SyncFeed synced recently (within sync-interval), skipping sync. syncFeed"+feed.toString());
						continue;
					}
				}
				
				try {
					// Active state and last sync time are persisted before the sync. A failing
					// feed therefore still waits a full interval before its next try.
					feed.setActive(true);
					feed.setLastSyncTime(new Date());
					SyncFeedDBAdapter.writeSyncFeed(this, feed);
					notifyServiceListeners(this);
	
					final SendAndLogProgressMonitor monitor = new SendAndLogProgressMonitor(getApplicationContext(), 10, feed.getId());
					final Syncer syncer = new Syncer(this, feed, monitor);
					syncer.sync();
					monitor.done();
				} catch (Exception e) {
					// A failing feed is logged and the loop moves on to the next one.
					Log.e(TAG, e.getMessage(), e);
				}finally{
					// Clears the active state and notifies even after a failure.
					assureFeedNotActive(feed);
					notifyServiceListeners(this);
				}
			}

			// Stored only after a global turn over all feeds: a run for the feeds' own shorter
			// intervals would otherwise push the global turn back on every alarm.
			if(syncFeedId == -1 && isGlobalSyncTurn) // don't store last global-sync-time, if we don't really do a global-sync anymore, 
									// but just a sync for a single-feed only!!!
			{
				// storing last global sync time
				PreferencesDBAdapter.storeLastGlobalSync(getApplicationContext(), syncStartDate);
				notifyServiceListeners(this);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}finally{
			Log.i(TAG, "onHandleIntent: all syncs finished.");
			// Every path of the persistent-feed sync ends here, including the early returns.
			releaseWakeLock(getApplicationContext());
		}
	}

	/**
	 * If account is not created yet, do it!
	 */
	private boolean checkCreateAccount() {
		// Matches only an account with exactly this name and type. Returns false when creation
		// fails or throws.
		boolean isSyncAccountCreated = false;
		Account[] accounts = AccountManager.get(this).getAccounts();
		if (accounts != null && accounts.length > 0) {
			for (int i = 0; i < accounts.length; i++) {
				Account account = accounts[i];
				if (account.name != null 
						&& Constants.ACCOUNT_NAME.equals(account.name)
						&& account.type != null
						&& Constants.ACCOUNT_TYPE.equals(account.type)) {
					isSyncAccountCreated = true;

				}
			}
		}

		if (!isSyncAccountCreated) {
			AccountManager am = AccountManager.get(this);
			Account account = new Account(Constants.ACCOUNT_NAME, Constants.ACCOUNT_TYPE);
			Bundle userData = new Bundle();
			try {
				boolean worked = am.addAccountExplicitly(account, "ACCOUNT_PASSWORD_PLACEHOLDER", userData);
				if (worked) {
					Log.i(TAG, "Account successfully created!");
					isSyncAccountCreated = true;
				}else{
					Log.e(TAG, "Account could not be created!, aborting!");
					return isSyncAccountCreated;
				}
			} catch (Exception ex) {
				Log.e(TAG, "Account could not be created!, exception: "+ex.getMessage());
			}
		}
		
		return isSyncAccountCreated;
	}
}
