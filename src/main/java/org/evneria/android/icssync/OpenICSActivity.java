/*
 * Shows an iCalendar received through the launching intent and lets the user import it into a
 * chosen device calendar or pass its location on to create a sync feed. onCreate builds the
 * calendar spinner and both buttons with everything disabled, parses the intent data on a
 * background thread, and then on the UI thread fills the summary text and enables the buttons. An
 * import click builds an ImportAction receiver that listens for progress broadcasts, shows a
 * progress dialog and starts ICSSyncIntentService with a copy of this intent. When progress for
 * the intent-data feed reaches 100, the receiver closes the dialog and finishes the screen with
 * RESULT_OK. The calendar field is written by the parsing thread and read by the UI code posted
 * after it.
 */
package org.evneria.android.icssync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;

import org.evneria.android.icssync.model.androidcal.AndroidCalendar;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.service.ICSSyncIntentService;
import org.evneria.android.icssync.util.IntentCalendarDataUtil;
import org.evneria.android.icssync.util.LocalFileUtil;

public class OpenICSActivity extends Activity {
	private static final String TAG = OpenICSActivity.class.getSimpleName();

	/**
	 * Stays false until parsing has finished; it is one of the conditions that setButtonsEnabled
	 * combines.
	 */
	private boolean buttonsEnabled;
	/**
	 * False when the calendar provider returned no calendars.
	 */
	private boolean importButtonEnabled;

	/**
	 * Stays null when parsing fails, which keeps import disabled and shows the failure text.
	 */
	private Calendar calendar;

	/** The import started last; onDestroy releases it while its dialog is open. */
	private ImportAction importAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_ics);

		fillAndSetupCalendarSpinner();
		setupImportButton();

		fillUrlTextView();
		setupCreateFeedButton();
		// The create-feed option is hidden for content: URIs and shown for any other scheme or
		// when there is no data.
		getCreateFeedContainer().setVisibility(isContentUrl() ? View.GONE : View.VISIBLE);

		// Disabling before the thread starts means nothing can be clicked before parsing has
		// finished.
		setButtonsEnabled(false);

		setParsingCalendarMsg();
		// Parsing runs off the UI thread, and the view updates are posted back with runOnUiThread
		// because widgets may only be touched on that thread.
		new Thread() {
			@Override
			public void run() {
				parseCalendar();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fillContentDescriptionTextView();

						setButtonsEnabled(true);
					}
				});
			};
		}.start();
	}

	@Override
	protected void onDestroy() {
		// An import that has not reached 100 still holds its receiver and dialog.
		if (importAction != null && importAction.progressDialog != null) {
			importAction.progressDialog.dismiss();
			unregisterReceiver(importAction);
		}
		super.onDestroy();
	}

	private void fillAndSetupCalendarSpinner()
	{
		Spinner spinCalendar = getCalendarSpinner();

		List calendarSpinnerEntries = getCalendarSpinnerEntries();
		// With no calendars the spinner shows a plain string instead. Import stays disabled, so
		// the click handler's cast to CalendarSpinnerEntry never meets that string.
		if (calendarSpinnerEntries.size() == 0) {
			calendarSpinnerEntries = Collections.singletonList("No calendars found");
			setImportButtonEnabled(false);
		}
		else
			setImportButtonEnabled(true);

		if (calendarSpinnerEntries.size() > 0)
		{
			ArrayAdapter<?> spinnerArrayAdapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_dropdown_item, calendarSpinnerEntries);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinCalendar.setAdapter(spinnerArrayAdapter);
			spinCalendar.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { }
				public void onNothingSelected(AdapterView<?> parent) { }
			});
		}
	}

	/**
	 * Import needs three things: parsing done, at least one calendar, and a parsed calendar.
	 * Create-feed needs parsing done and a data URI. For example, with zero calendars,
	 * setButtonsEnabled(true) still leaves import off.
	 */
	final void setButtonsEnabled(boolean enabled) {
		this.buttonsEnabled = enabled;
		getImportButton().setEnabled(this.buttonsEnabled && importButtonEnabled && calendar != null);
		getCreateFeedButton().setEnabled(this.buttonsEnabled && getUrl() != null);
	}

	/**
	 * Ignores calendar; it runs from onCreate while buttonsEnabled is still false, so the button
	 * stays disabled until setButtonsEnabled(true).
	 */
	private void setImportButtonEnabled(boolean importButtonEnabled) {
		this.importButtonEnabled = importButtonEnabled;
		getImportButton().setEnabled(importButtonEnabled && buttonsEnabled);
	}


	private Button getImportButton() {
		return (Button) findViewById(R.id.openics_btn_import);
	}
	private Button getCreateFeedButton() {
		return (Button) findViewById(R.id.openics_btn_sync_feed);
	}
	final Spinner getCalendarSpinner() {
		return (Spinner) findViewById(R.id.openics_calendar_spin);
	}
	private View getCreateFeedContainer() {
		return findViewById(R.id.openics_create_feed_container);
	}

	/**
	 * Builds one entry per provider calendar, keeping its provider id, which is later sent to the
	 * import service.
	 */
	private List<CalendarSpinnerEntry> getCalendarSpinnerEntries() {
		List<AndroidCalendar> list = CalendarProviderAdapter.getCalendars(this);
		List<CalendarSpinnerEntry> entries = new ArrayList<CalendarSpinnerEntry>();
		for (AndroidCalendar calendar : list) {
			entries.add(new CalendarSpinnerEntry(calendar));
		}
		return entries;
	}

	private void setupImportButton() {
		Button btnImport = getImportButton();
		btnImport.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CalendarSpinnerEntry item = (CalendarSpinnerEntry) getCalendarSpinner().getSelectedItem();
				// getSelectedItem returns null when the spinner is empty; each click replaces
				// importAction with a new receiver.
				if (item != null)
					(importAction = new ImportAction()).run(item);
			}
		});
	}
	private void setupCreateFeedButton() {
		getCreateFeedButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClassName(getApplicationContext(), EditSyncFeedActivity.class.getName());
				// A feed takes a local file as its path (see Syncer.setSyncMode), not as a file: URI.
				CharSequence localPath = LocalFileUtil.getFileUriFromIntent(getIntent());
				// Sends the local file path when one can be taken from the intent, otherwise the
				// full data URI string.
				intent.putExtra(EditSyncFeedActivity.PARAM_NAME_NEW_URL, localPath != null ? localPath : getUrl());
				startActivity(intent);
				// This screen closes once the feed editor has been launched.
				finish();
			}
		});
	}

	/**
	 * Runs on the background thread. Any exception is only logged, which leaves calendar null.
	 */
	final void parseCalendar() {
		try {
			IntentCalendarDataUtil intentCalendarDataUtil = new IntentCalendarDataUtil(this, getIntent());
			calendar = intentCalendarDataUtil.parseCalendar();
		} catch (Exception e) {
			Log.e(TAG, "Error opening intent calendar: " + e.getMessage());
		}
	}

	/**
	 * Shows the parsing message only while calendar is still null, which it is in onCreate.
	 */
	private void setParsingCalendarMsg(){
		final TextView textView = (TextView) findViewById(R.id.openics_content_description);
		if (calendar == null) {
			textView.setText(getResources().getText(R.string.openics_parsing_calendar));
		}
	}
	/**
	 * Builds the event count and, for exactly one event, its summary, location, start, duration
	 * and end, then the task count. For example, 3 events and 2 tasks give the events label, "3",
	 * a blank line, the tasks label and "2". With tasks but no events the text begins with the
	 * blank line.
	 */
	final void fillContentDescriptionTextView() {
		Resources res = getResources();

		TextView textView = (TextView) findViewById(R.id.openics_content_description);
		if (calendar == null) {
			textView.setText(getResources().getText(R.string.openics_parsing_calendar_failed));
		}
		else {
			StringBuilder sb = new StringBuilder();

			ComponentList list = calendar.getComponents(Component.VEVENT);
			if (list.size() > 0) {
				sb.append(res.getText(R.string.openics_contains_events));
				sb.append(list.size());

				// only append more information if there is only one event
				if (list.size() == 1) {
					VEvent vevent = (VEvent) list.get(0);

					// summary
					String summary = getPropertyValue(vevent.getSummary());
					if (summary != null && !"".equals(summary))
						sb.append("\n").append(res.getText(R.string.openics_summary)).append(summary);

					// location
					String location = getPropertyValue(vevent.getLocation());
					if (location != null && !"".equals(location))
						sb.append("\n").append(res.getText(R.string.openics_location)).append(location);

					// start date/time
					DtStart start = vevent.getStartDate();
					if (start != null) {
						// the VALUE parameter is optional, so we just check for DATE here
						Parameter p = start.getParameter(Parameter.VALUE);
						// A VALUE=DATE start is an all-day date, so it gets a medium date without
						// time plus a suffix. Anything else gets the default locale date-time
						// format.
						if (p != null && "DATE".equals(p.getValue())) {
							Format format = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
							sb.append("\n").append(res.getText(R.string.openics_fromdate));
							sb.append(format.format(start.getDate()));
							sb.append(res.getText(R.string.openics_fromdate_suffix));
						}
						else {
							Format format = DateFormat.getDateTimeInstance();
							sb.append("\n").append(res.getText(R.string.openics_fromdate)).append(format.format(start.getDate()));
						}
					}

					// duration
					if (vevent.getDuration() != null)
					{
						// The raw DURATION property value is shown as it appears in the file.
						sb.append("\n").append(res.getText(R.string.openics_duration)).append(vevent.getDuration().getValue());
					}

					// end date/time
					DtEnd end = vevent.getEndDate();
					if (end != null) {
						// the VALUE parameter is optional, so we just check for DATE here
						Parameter p = end.getParameter(Parameter.VALUE);
						// The same all-day check as for the start, but without a suffix.
						if (p != null && "DATE".equals(p.getValue())) {
							Format format = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
							sb.append("\n").append(res.getText(R.string.openics_enddate)).append(format.format(end.getDate()));
						}
						else {
							Format format = DateFormat.getDateTimeInstance();
							sb.append("\n").append(res.getText(R.string.openics_enddate)).append(format.format(end.getDate()));
						}
					}
				}
			}

			// The same list variable is reused for the VTODO components.
			list = calendar.getComponents(Component.VTODO);
			if (list.size() > 0) {
				sb.append("\n\n");
				sb.append(res.getText(R.string.openics_contains_tasks));
				sb.append(list.size());
			}

			textView.setText(sb.toString());
		}
	}

	private void fillUrlTextView() {
		final TextView textView = (TextView) findViewById(R.id.openics_url);
		textView.setText(getUrl() != null ? getUrl() : "");
	}

	/**
	 * Returns null when the intent carries no data; callers use that to disable create-feed and to
	 * blank the URL text.
	 */
	final String getUrl() {
		Uri url = getIntent().getData();
		return url != null ? url.toString() : null;
	}

	private boolean isContentUrl() {
		Uri url = getIntent().getData();
		// The scheme is compared case-sensitively against lowercase "content".
		return url != null ? "content".equals(url.getScheme()) : false;
	}

	private String getPropertyValue(Property property) {
		return property != null ? property.getValue() : null;
	}

	/**
	 * toString returns the calendar name, which is what the ArrayAdapter displays in the spinner.
	 */
	class CalendarSpinnerEntry
	{
		public CalendarSpinnerEntry(AndroidCalendar calendar) {
			this.name = calendar.getName();
			this.id = calendar.get_id();
		}

		public String name;
		public long id;

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Registers itself on construction and unregisters when progress reaches 100 or the screen is
	 * destroyed. Every import click builds a new receiver.
	 */
	class ImportAction extends BroadcastReceiver {

		/**
		 * Registering in the constructor ensures the receiver is listening before run() starts the
		 * service, so early progress broadcasts are not lost.
		 */
		public ImportAction() {
			// receives the progress of the import started by run()
			OpenICSActivity.this.registerReceiver(this, new IntentFilter(HomeActivity.BROADCAST_SYNC_FEED_PROGRESS));
		}

		/**
		 * Non-null only while an import is running; onDestroy uses this to decide whether it must
		 * dismiss the dialog and unregister.
		 */
		private ProgressDialog progressDialog;

		/**
		 * Shows the dialog before starting the service so progress updates always have a dialog to
		 * update.
		 */
		public void run(CalendarSpinnerEntry item) {
			if (item != null)
			{
				createProgressDialog();
				startSyncService(item);
			}
		}

		private void createProgressDialog() {
			progressDialog = new ProgressDialog(OpenICSActivity.this);
			Resources res = OpenICSActivity.this.getResources();
			progressDialog.setTitle(res.getText(R.string.openics_importing_title));
			progressDialog.setMessage(res.getText(R.string.openics_importing_message));
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		private void startSyncService(CalendarSpinnerEntry entry) {

			// The clone carries this intent's data and extras. Clearing the action and setting the
			// class addresses the service directly, and the two extras tell it to import the data
			// into the chosen calendar id.
			Intent intent = (Intent) OpenICSActivity.this.getIntent().clone();
			intent.setAction(null);
			intent.setClass(OpenICSActivity.this, ICSSyncIntentService.class);
			intent.putExtra(ICSSyncIntentService.INTENT_EXTRA_SYNC_FROM_INTENT_DATA, true);
			intent.putExtra(ICSSyncIntentService.INTENT_EXTRA_SYNC_FROM_INTENT_DATA_CALENDAR_ID, entry.id);
			OpenICSActivity.this.startService(intent);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a progress value yields -1, which only moves the bar and never
			// finishes the import.
			int value = intent.getIntExtra(HomeActivity.BROADCAST_SYNC_FEED_PROGRESS_VALUE, -1);
			long feedid = intent.getLongExtra(HomeActivity.BROADCAST_SYNC_FEED_ID, -2);

			// feed id -1 stands for the import of the intent data
			if (feedid == SyncFeed.DUMMY_SYNC_FEED_ID) {
				updateDialog(value);
			}
		}

		private void updateDialog(int progress)
		{
			// Broadcasts arriving after the dialog was dismissed do nothing.
			if (progressDialog != null) {
				progressDialog.setProgress(progress);
				// Any value of 100 or above ends the import. Nulling the dialog before
				// unregistering keeps onDestroy from unregistering the same receiver a second
				// time.
				if (progress >= 100) {
					progressDialog.dismiss();
					progressDialog = null;
					OpenICSActivity.this.unregisterReceiver(this);
					finishOpenICSActivity();
				}
			}
		}

		private void finishOpenICSActivity() {
			Intent intent = new Intent();
			// Returns RESULT_OK with an empty intent to any caller waiting on this activity.
			OpenICSActivity.this.setResult(Activity.RESULT_OK, intent);
			OpenICSActivity.this.finish();
		}

	}
}
