/*
 * Feeds a list screen with the device's Android calendars, loaded on a background thread and shown
 * one row per calendar. reload starts a LoadAndroidCalendarThread, which queries the calendar
 * provider off the UI thread and posts its start and finish notifications back to the UI thread.
 * There the adapter's contents are replaced and the callback is told. Only the thread most
 * recently stored in activeLoadAndroidCalendarThread may change the adapter, so overlapping
 * reloads never mix their results. Rows whose calendar is already the target of a sync feed are
 * dimmed and marked with an icon.
 */
package org.evneria.android.icssync;

import android.app.ListActivity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.evneria.android.icssync.model.androidcal.AndroidCalendar;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;
import org.evneria.android.icssync.view.TextUtil;

public class AndroidCalendarListViewAdapter extends ArrayAdapter<AndroidCalendar> {

	/**
	 * The newest loader thread; each loader's posted runnables compare themselves against it to
	 * decide whether they are still current.
	 */
	LoadAndroidCalendarThread activeLoadAndroidCalendarThread = null;
	/**
	 * Index by calendar id, kept in step with the adapter's item list by the add and remove
	 * overrides.
	 */
	private Map<Long, AndroidCalendar> aCalendars = new ConcurrentHashMap<Long, AndroidCalendar>();
	/**
	 * Filled by getView with the row view most recently bound to each calendar id.
	 */
	private HashMap<Long, View> aCalendarId2View = new HashMap<Long, View>();
	/**
	 * Maps sync feed id to calendar id. It is built on first use and then cached for the adapter's
	 * lifetime, so feeds added or removed later are not seen by this adapter.
	 */
	private HashMap<Long, Long> syncFeedIds2CalendarId = null;
	AndroidCalendarsLoadCallback loadCallback;
	
	public AndroidCalendarListViewAdapter(Context context, 
					int textViewResourceId, AndroidCalendarsLoadCallback loadCallback) {
		super(context, textViewResourceId);
		this.loadCallback = loadCallback;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AndroidCalendar androidCalendar = getItem(position);
		// The first call builds the sync-feed map, which reads the database on the UI thread,
		// since getView runs there.
		boolean hasSyncFeedForThisAndroidCalendar = hasACalendarSyncFeed(androidCalendar.get_id());
		
		View v = convertView;
		// A recycled row keeps the values of the calendar it last showed, so every field below is
		// set again for each call.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.android_calendar_list_item, null);			
		}
		
		aCalendarId2View.put(androidCalendar.get_id(), v);
		
		if (androidCalendar != null) {
		
				ImageView colorImageView = (ImageView) v.findViewById(R.id.android_calendar_color_image);				
				if (colorImageView != null) {					
					colorImageView.setColorFilter(androidCalendar.getCalendarColor());
				}
				
				TextView txtIdView = (TextView) v.findViewById(R.id.android_calendar_id);
				if (txtIdView != null) {
					SpannableStringBuilder txtIdBuilder = new SpannableStringBuilder();
					// The id is wrapped in the markers that TextUtil.setAllStyles turns into
					// styled text.
					txtIdBuilder.append("**[BIG]("+androidCalendar.get_id()+")[BIG]**");
					txtIdView.setText(TextUtil.setAllStyles(txtIdBuilder.toString()));
					txtIdBuilder.clear();
				}
				
				TextView txtDisplayNameView = (TextView) v.findViewById(R.id.android_calendar_display_name);
				if (txtDisplayNameView != null) {
					SpannableStringBuilder txtDisplayNameBuilder = new SpannableStringBuilder();
					txtDisplayNameBuilder.append("**[BIG]"+getNonEmptyString(androidCalendar.getCalendarDisplayName())+"[BIG]**");
					txtDisplayNameView.setText(TextUtil.setAllStyles(txtDisplayNameBuilder.toString()));
					txtDisplayNameBuilder.clear();
				}

				// Half opacity plus the visible icon marks a calendar that already has a sync
				// feed.
				if (hasSyncFeedForThisAndroidCalendar)
				{					
					RelativeLayout layoutContainer = (RelativeLayout) v.findViewById(R.id.calendar_list_entry_content);
					layoutContainer.setAlpha(0.5f);
					ImageView alertIcon = (ImageView) v.findViewById(R.id.sync_feed_exists_for_calendar_icon);
					alertIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					// A recycled row may come from a calendar with a sync feed.
					v.findViewById(R.id.calendar_list_entry_content).setAlpha(1f);
					v.findViewById(R.id.sync_feed_exists_for_calendar_icon).setVisibility(View.GONE);
				}
				
				TextView txtOwnerAccountView = (TextView) v.findViewById(R.id.android_calendar_owneraccount);
				if (txtOwnerAccountView != null) {
					SpannableStringBuilder txtOwnerAccountBuilder = new SpannableStringBuilder();
					txtOwnerAccountBuilder.append(getNonEmptyString(androidCalendar.getOwnerAccount()));
					txtOwnerAccountView.setText(TextUtil.setAllStyles(txtOwnerAccountBuilder.toString()));
					txtOwnerAccountBuilder.clear();
				}
				
				TextView txtAccountNameView = (TextView) v.findViewById(R.id.android_calendar_accountname);
				if (txtAccountNameView != null) {
					SpannableStringBuilder txtAccountNameBuilder = new SpannableStringBuilder();
					txtAccountNameBuilder.append(getNonEmptyString(androidCalendar.getAccountName()));
					txtAccountNameView.setText(TextUtil.setAllStyles(txtAccountNameBuilder.toString()));
					txtAccountNameBuilder.clear();
				}
				
				TextView txtTimeZoneView = (TextView) v.findViewById(R.id.android_calendar_timezone);
				if (txtTimeZoneView != null) {
					SpannableStringBuilder txtTimeZoneBuilder = new SpannableStringBuilder();
					txtTimeZoneBuilder.append(getNonEmptyString(androidCalendar.getCalendarTimeZone()));
					txtTimeZoneView.setText(TextUtil.setAllStyles(txtTimeZoneBuilder.toString()));
					txtTimeZoneBuilder.clear();
				}
		}
		return v;
	}

	private String getNonEmptyString(String s)
	{
		// Null or empty values are shown as "---", so an empty field still shows visible text.
		if(s == null || s.length() <= 0)
		{
			return "---";
		}
		else
			return s;
	}

	private boolean hasACalendarSyncFeed(long id)
	{
		// Searches the map's values, which are calendar ids, so two feeds pointing at the same
		// calendar still give a single true.
		return getSyncFeedIds2CalendarId().containsValue(id);
	}

	/**
	 * Loads all sync feeds from SyncFeedDBAdapter on the first call. Feed ids are the keys, so
	 * each feed gets one entry.
	 */
	public HashMap<Long, Long> getSyncFeedIds2CalendarId()
	{
		if(syncFeedIds2CalendarId != null)
			return syncFeedIds2CalendarId;
		
		else
		{
			HashMap<Long, Long> map = new HashMap<Long,Long>();
			
			Collection<SyncFeed> syncFeeds = SyncFeedDBAdapter.getSyncFeeds(this
					.getContext());
			for (SyncFeed syncFeed : syncFeeds)
			{
				map.put(syncFeed.getId(), syncFeed.getCalendarId());
			}
			this.syncFeedIds2CalendarId = map;
			return syncFeedIds2CalendarId;
		}
	}
	
	@Override
	public ListActivity getContext() {
		// The cast requires the adapter to be built with a ListActivity context; the loader thread
		// relies on that activity for runOnUiThread.
		return (ListActivity) super.getContext();
	}
	
	/**
	 * reload the calendar list
	 */
	public void reload()
	{
		// Storing the new thread first makes any earlier thread obsolete: its pending UI runnables
		// see that they are no longer active and return.
		activeLoadAndroidCalendarThread = new LoadAndroidCalendarThread(this);
		activeLoadAndroidCalendarThread.start();		
	}
	
	@Override
	public void add(AndroidCalendar object) {
		super.add(object);
		// Keyed by get_id, so two calendars with the same id leave only one index entry.
		aCalendars.put(object.get_id(), object);
	}
	
	@Override
	public void remove(AndroidCalendar object) {
		super.remove(object);
		aCalendars.remove(object.get_id());
	}
	
	public AndroidCalendar getAndroidCalendar(long id) {
		return aCalendars.get(id);
	}

	/**
	 * loadingStarted runs on the UI thread when loading begins. loadingFinished receives the
	 * calendars, or null when the query failed, together with the caught exception, if any.
	 */
	public interface AndroidCalendarsLoadCallback {
		void loadingStarted();
		void loadingFinished(Collection<AndroidCalendar> androidCalendars, Throwable t);
	}

	public static class LoadAndroidCalendarThread extends Thread {

		final AndroidCalendarListViewAdapter adapter;
		private static final String TAG = "AndroidCalendarListViewAdapter.LoadAndroidCalendarThread";
		
		public LoadAndroidCalendarThread(AndroidCalendarListViewAdapter adapter) {
			super("LoadAndroidCalendarThread");
			this.adapter = adapter;
		}
		@Override
		public void run()
		{
			// notify, that we are loading (on the UI-Thread!!!)
			adapter.getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adapter.activeLoadAndroidCalendarThread != LoadAndroidCalendarThread.this)
						return; // we're obsolete => don't fill

					adapter.notifyDataSetInvalidated();

					if (adapter.loadCallback != null)
						adapter.loadCallback.loadingStarted();
				}
			});
			// A one-element list serves as a holder that the finally block's Runnable can read; if
			// it stays empty, the provider query threw.
			List<Collection<AndroidCalendar>> androidCalendars = new ArrayList<Collection<AndroidCalendar>>(1);
			
			// An array holder, so the anonymous Runnable can read the exception caught on this
			// thread.
			final Exception[] potentialException = new Exception[1];

			try
			{
				androidCalendars.add(CalendarProviderAdapter.getCalendars(adapter.getContext()));			
			} catch (Exception e) {
				potentialException[0] = e;
				Log.e(TAG, e.toString(), e);
				// The return does not skip the finally block, so the finish runnable is still
				// posted, carrying an empty holder and the caught exception.
				return;
			} finally {
				
				final List<Collection<AndroidCalendar>> finalAndroidCalendars = androidCalendars;

				// notify, that we finished (on the UI-Thread!!!)
				adapter.getContext().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (adapter.activeLoadAndroidCalendarThread != LoadAndroidCalendarThread.this)
							return; // we're obsolete => don't tell all the world

						// An empty holder gives null, which leaves the current items in place and
						// passes null to loadingFinished.
						Collection<AndroidCalendar> aCals = finalAndroidCalendars.isEmpty() ? null : finalAndroidCalendars.get(0);
						
						if (aCals != null) {
							// Removing from the end keeps the remaining indices stable, and going
							// through remove keeps aCalendars in step.
							for (int i = adapter.getCount() - 1; i >= 0; --i)
								adapter.remove(adapter.getItem(i));
		
							for (AndroidCalendar ac : aCals)
								adapter.add(ac);
						}

						adapter.notifyDataSetChanged();

						if (adapter.loadCallback != null)
							adapter.loadCallback.loadingFinished(aCals, potentialException[0]);
					}
				});
			}
		}
	}
	
}
