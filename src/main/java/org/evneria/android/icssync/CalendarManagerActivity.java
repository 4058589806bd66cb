/*
 * Lists every Android calendar known to the system and lets the user edit or delete one from a
 * long-press menu. The list comes from AndroidCalendarListViewAdapter, reloaded on creation and
 * whenever the window regains focus, so changes made in another activity show up on return. The
 * menu is offered only for calendars without a sync feed, and only while the purchase state is not
 * expired. Deleting removes the calendar's events and then the calendar itself through
 * CalendarProviderAdapter, reports the counts, and drops the row from the adapter.
 */
package org.evneria.android.icssync;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Collection;

import org.evneria.android.icssync.model.androidcal.AndroidCalendar;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
import org.evneria.android.icssync.view.TextUtil;

import unnamed.PurchaseState;
import unnamed.PurchaseUtil;

public class CalendarManagerActivity extends ListActivity {

	/**
	 * Position of the long-pressed row, saved when the menu is built and used when the selected
	 * item carries no menu info.
	 */
	private int mParentContextMenuListIndex;
	private AndroidCalendarListViewAdapter listViewAdapter;
	private static final String TAG = "CalendarManagerActivity";
	
	/**
	 * Computed once in onCreate, so a later change of purchase state is seen only when the
	 * activity is created again.
	 */
	private boolean isNotExpired;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Expired check
		this.isNotExpired = !PurchaseState.EXPIRED.equals(PurchaseUtil.getPurchaseState(this.getApplicationContext(), false, null));
		

		// We just load / unload all Android calendars (known by the system) here.

		setContentView(R.layout.activity_calendar_manager);

		// Both callbacks are empty; the list updates itself through the adapter's own
		// notifications.
		this.listViewAdapter = new AndroidCalendarListViewAdapter(this, 0, new AndroidCalendarListViewAdapter.AndroidCalendarsLoadCallback() {
			@Override
			public void loadingFinished(Collection<AndroidCalendar> androidCalendars,
					Throwable t) {
				// Nothing.
			}
			@Override
			public void loadingStarted() {
				// Nothing.
			}
		});
		this.setListAdapter(listViewAdapter);

		registerForContextMenu(getListView());

		listViewAdapter.reload();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		mParentContextMenuListIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// When no menu items are inflated, the menu stays empty and Android shows no context menu
		// for the row.
		if(!listEntryHasSyncFeed(v, menuInfo) && this.isNotExpired)
		{	
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.cm_calendar_management_contextmenu, menu);
		}
	}

	/**
	 * Checks, if the android-calendar that corresponds to the listEntry has a sync-feed
	 */
	private boolean listEntryHasSyncFeed(View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		AndroidCalendar androidCalendar = this.listViewAdapter.getItem(info.position);
		return listViewAdapter.getSyncFeedIds2CalendarId().containsValue(androidCalendar.get_id());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int listIndex = -1;

		AdapterView.AdapterContextMenuInfo info;
		try {
			// If the menu info is of another type, the selection is abandoned and false is
			// returned.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);

			return false;
		}

		if(info != null)
		{
			listIndex = info.position;
		}
		else
		{
			listIndex = mParentContextMenuListIndex;
		}
		
        switch (item.getItemId()) {
            case R.id.edit_calendar:
            	if(listIndex >= 0)
            	{
	                EditCalendarActivity.start(this, listViewAdapter.getItem(listIndex), R.id.edit_calendar);
            	}
                break;
            case R.id.delete_calendar:
            	AndroidCalendar androidCalendar = this.listViewAdapter.getItem(listIndex);
            	deleteCalendar(androidCalendar);
                break;
        }
        return super.onContextItemSelected(item);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

        if(hasFocus)
        {
            // On the first start this runs in addition to the reload in onCreate; the later loader
            // makes the earlier one obsolete, so only one fills the list.
            listViewAdapter.reload();
        }
	}
	
	private void deleteCalendar(AndroidCalendar androidCalendar)
	{		
		CharSequence incompleteTag = TextUtil.setAllStyles(" ##(incomplete)##");
		
		// The events are counted before deletion, so the expected count can be compared with the
		// count actually deleted.
		int amountOfCalendarEvents2Delete = CalendarProviderAdapter.getEvents(this, androidCalendar.get_id(), Events.CALENDAR_ID).size();
		
		int amountOfCalendarEventsDeleted = CalendarProviderAdapter.deleteAllEvents(this, androidCalendar.get_id());		
		int amountOfCalendarsDeleted = CalendarProviderAdapter.deleteCalendar(this, androidCalendar.get_id());
		
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
		
		CharSequence deleteInfo = TextUtil.setAllStyles("**" + getResources().getText(R.string.toast_delete_info) + "**");
		stringBuilder.append(deleteInfo);

		stringBuilder.append("\nCalendarEvents: (" + amountOfCalendarEventsDeleted + "/" + amountOfCalendarEvents2Delete + ")");
		if(amountOfCalendarEventsDeleted != amountOfCalendarEvents2Delete)
			stringBuilder.append(incompleteTag);
			
		stringBuilder.append("\nCalendars: (" + amountOfCalendarsDeleted +"/" + "1)");
		// Tags the calendar line only when no calendar was deleted and at least one event was
		// expected, e.g. 0 calendars and 3 events.
		if(amountOfCalendarsDeleted==0 && amountOfCalendarEvents2Delete > 0)
			stringBuilder.append(incompleteTag);
		
		// Success needs every event deleted, plus either one calendar deleted or no events
		// expected and none deleted. For example, 5 of 5 events and 1 calendar gives the toast,
		// while 4 of 5 events tags the events line and opens the dialog.
		if((amountOfCalendarEventsDeleted == amountOfCalendarEvents2Delete) &&
				((amountOfCalendarsDeleted==0 && amountOfCalendarEvents2Delete <= 0) || (amountOfCalendarsDeleted == 1)))
		{
			Toast.makeText(this.getApplicationContext(), R.string.toast_delete_successful, Toast.LENGTH_SHORT).show();
    		Log.i(TAG, stringBuilder.toString());
		}
		else
		{
			stringBuilder.append(TextUtil.setAllStyles("\n[SMALL] " + getResources().getText(R.string.alias_not_found) + " [SMALL]"));
			
			Log.w(TAG, stringBuilder.toString());
			this.showResultDialog(stringBuilder);
		}
		
		// The row is removed whatever the outcome; the next reload triggered by focus shows what
		// is still left in the provider.
		this.listViewAdapter.remove(androidCalendar);
	}
	
    private void showResultDialog(CharSequence deleteInfo)
    {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Not cancelable, so the dialog closes only through its button.
	    builder.setMessage(deleteInfo)
	           .setCancelable(false)
	           .setNegativeButton(R.string.dialog_sync_complete_ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    AlertDialog alert = builder.create();
	    alert.show();
    }
}
