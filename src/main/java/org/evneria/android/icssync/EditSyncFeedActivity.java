/*
 * Form for creating a new SyncFeed or editing an existing one; it saves the feed to the sync-feed
 * database and, for an existing feed, copies its name and color onto the linked Android calendar.
 * onCreate loads the feed from the launching intent or creates an empty one, fills the widgets
 * from it, and installs listeners. The color dialog and the interval spinner write straight into
 * the shared syncFeed field. Text fields and check boxes are copied in only by
 * updateSyncFeedFromUI when Save is pressed, after which saveSyncFeedAndUpdateCalendar runs and
 * RESULT_OK is returned; Cancel returns RESULT_CANCELED.
 */
package org.evneria.android.icssync;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import afzkl.development.mColorPicker.ColorPickerDialog;

import org.evneria.android.icssync.model.androidcal.AndroidCalendar;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
import org.evneria.android.icssync.model.icssync.PreferencesHelper;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;
import org.evneria.android.icssync.util.LocalFileUtil;

public class EditSyncFeedActivity extends Activity implements TimeIntervals {

	private final static String TAG = "EditSyncFeedActivity";

	public static final String PARAM_NAME_ENTRY = EditSyncFeedActivity.class.getPackage()
			.getName() + ".syncEntry";

	/**
	 * Optional prefill URL for a new feed; onCreate reads it only when no feed extra was supplied,
	 * and start never sets it.
	 */
	public static final String PARAM_NAME_NEW_URL = EditSyncFeedActivity.class.getPackage()
			.getName() + ".newUrl";

	private EditText textUrl;
	private EditText textCalendarName ;

	private EditText textUsername;
	private EditText textPassword;

	private Button pickColorButton;
	ImageView syncFeedColorDot;

	private CheckBox checkBoxUntrustedCertificates;
	private CheckBox checkBoxReadOnly;

	private Spinner syncIntervalSpinner;

	/**
	 * Feed being edited, shared by all listeners. On Save, its id decides whether it is inserted
	 * or overwritten.
	 */
	SyncFeed syncFeed;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources res = getResources();

		if (getIntent().getExtras() != null) {
			this.syncFeed = (SyncFeed) getIntent().getExtras().get(PARAM_NAME_ENTRY);
		}
		CharSequence paramNewUrl = null;
		// A missing or null feed extra means a new feed, which is how start with a null syncFeed
		// opens an empty form.
		if (syncFeed == null) {
			syncFeed = new SyncFeed();
			if (getIntent().getExtras() != null) {
				paramNewUrl = getIntent().getExtras().getCharSequence(PARAM_NAME_NEW_URL);
			}
		}

		setContentView(R.layout.activity_edit_sync);

		textUrl = (EditText) findViewById(R.id.editTextSyncUrl);
		if (paramNewUrl == null)
			paramNewUrl = LocalFileUtil.getFileUriFromIntent(getIntent());
		if (paramNewUrl == null)
		{
			if(syncFeed.getUrl() != null)
				paramNewUrl = syncFeed.getUrl().trim();
			else
				paramNewUrl = "https://";
		}
		textUrl.setText(paramNewUrl);

		textCalendarName = (EditText)findViewById(R.id.editTextSyncCalendarName);
		textCalendarName.setText(syncFeed.getCalendarName());

		textUsername = (EditText)findViewById(R.id.editTextSyncUsername);
		textUsername.setText(syncFeed.getUsername());

		textPassword = (EditText)findViewById(R.id.editTextSyncPassword);
		textPassword.setText(syncFeed.getPassword());

		checkBoxUntrustedCertificates = (CheckBox) findViewById(R.id.checkBoxAllowUntrustedSSLCertificates);
		checkBoxUntrustedCertificates.setChecked(syncFeed.isAllowUntrustedCertificates());

		checkBoxReadOnly = (CheckBox) findViewById(R.id.checkBoxReadOnly);
		checkBoxReadOnly.setChecked(syncFeed.isReadOnly());

		syncFeedColorDot = (ImageView) findViewById(R.id.imageViewSyncFeedColor);
		if (syncFeedColorDot != null) {
			syncFeedColorDot.setColorFilter(syncFeed.getCalendarColor());
		}

		pickColorButton = (Button) findViewById(R.id.buttonPickColor);

		pickColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final ColorPickerDialog dialog = new ColorPickerDialog(
						EditSyncFeedActivity.this, syncFeed.getCalendarColor());

				dialog.showAlphaSlider();
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);

				dialog.setButton2(EditSyncFeedActivity.this.getResources().getString(R.string.common_cancel),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
					}
				});

				dialog.setButton(EditSyncFeedActivity.this.getResources().getString(R.string.common_select_color),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						int color = dialog.getSelectedColor();
						syncFeed.setCalendarColor(color);
						if (syncFeedColorDot != null) {
							syncFeedColorDot.setColorFilter(syncFeed.getCalendarColor());
						}
					}
				});
				dialog.show();
			}
		});

		syncIntervalSpinner = (Spinner) findViewById(R.id.spinnerSyncInterval);
		String[] syncIntervalsAsStrings = res.getStringArray(R.array.syncIntervalsAsStrings);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, syncIntervalsAsStrings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		syncIntervalSpinner.setAdapter(adapter);
		syncIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {

				// The spinner position indexes INTERVAL_OPTIONS_TO_VALUES_PER_SYNCFEED, so the
				// order of the syncIntervalsAsStrings array must match that list. A null entry
				// leaves the feed's interval unchanged.
				int spinnerIdx = parent.getSelectedItemPosition();
				Long timePerFeed = TimeIntervals.INTERVAL_OPTIONS_TO_VALUES_PER_SYNCFEED.get(spinnerIdx);
				if (timePerFeed != null && syncFeed != null) {
					syncFeed.setSyncInterval(timePerFeed);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// An interval that is not one of the listed values falls back to the first option.
		int listPosition = INTERVAL_OPTIONS_TO_VALUES_PER_SYNCFEED.indexOf(syncFeed.getSyncInterval());
		if (listPosition < 0) {
			listPosition = 0;
		}
		syncIntervalSpinner.setSelection(listPosition);

		Button buttonSave = (Button) findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Color and interval are already in the feed through their listeners; this copies
				// the remaining widgets before saving.
				syncFeed = updateSyncFeedFromUI(syncFeed);
				saveSyncFeedAndUpdateCalendar(syncFeed);

				setResult(RESULT_OK, getIntent());
				finish();
			}
		});

		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});

	}

	/**
	 * Persists the feed. A feed with a negative id is new and is only inserted. An existing feed
	 * is written, then its linked calendar, if it has one, gets the feed's name and color, and the
	 * alarm schedule is recomputed.
	 */
	final void saveSyncFeedAndUpdateCalendar(SyncFeed syncFeed)
	{
		if (syncFeed == null)
			throw new IllegalStateException("syncFeed == null");

		if (syncFeed.getId() < 0)
		{
			SyncFeedDBAdapter.insertSyncFeed(this, syncFeed);
		}
		else
		{
			SyncFeedDBAdapter.writeSyncFeed(this, syncFeed);

			try {
				AndroidCalendar calendar = null;
				if(syncFeed.getCalendarId() != null)
					calendar = CalendarProviderAdapter.getCalendar(this, syncFeed.getCalendarId());

				if(calendar != null) {
					calendar.setCalendarDisplayName(syncFeed.getCalendarName());
					calendar.setCalendarColor(syncFeed.getCalendarColor());
					CalendarProviderAdapter.updateCalendar(this, calendar);

					// check
					calendar = CalendarProviderAdapter.getCalendar(this, syncFeed.getCalendarId());
					// The calendar is re-read and its color compared with the feed's. A mismatch
					// throws, but the catch below only logs it, so saving still completes.
					if (calendar.getCalendarColor() != syncFeed.getCalendarColor())
						throw new IllegalStateException("Could not change calendar color");
				}
			} catch (Throwable e) {
				// Any calendar failure, including the color check, is only logged. The feed has
				// already been written, and the alarm update below still runs.
				Log.e(TAG, "Failed setting calendar properties", e);
			}

			// Runs only for existing feeds and after the database write; it is given every stored
			// feed plus the edited one.
			PreferencesHelper.updateAlarmManagerSyncInterval(
					this,
					SyncFeedDBAdapter.getSyncFeeds(
							getApplicationContext()),
							syncFeed
					);
		}
	}

	/**
	 * Copies the text fields and check boxes into the given feed and returns it; color and
	 * interval are not touched here. A null feed is logged and returned as null, which
	 * saveSyncFeedAndUpdateCalendar then rejects with an exception.
	 */
	final SyncFeed updateSyncFeedFromUI(SyncFeed result) {
		if (result != null)
		{
			result.setUrl(textUrl.getText().toString());

			result.setUsername(textUsername.getText().toString());
			result.setPassword(textPassword.getText().toString());

			result.setCalendarName(textCalendarName.getText().toString());

			result.setAllowUntrustedCertificates(checkBoxUntrustedCertificates.isChecked());

			result.setReadOnly(checkBoxReadOnly.isChecked());

			Log.i(TAG, "updateSyncFromUI: syncFeed=" + result + ", syncFeed.dirtySet=" + result.getDirtySet());

		}
		else
			Log.e(TAG, "Could not update the syncfeed as it was null!");
		return result;
	}

	/**
	 * Launch the Activity to create or update {@link SyncFeed}.
	 *
	 * @param activity the activity with which to start the selection.
	 * @param syncFeed The SyncFeed or null, to start an Activity to create a new SyncFeed entry.
	 * @param requestCode the requestCode with which to launch the Activity for result.
	 */
	public static void start(Activity activity, SyncFeed syncFeed, int requestCode)
	{
		// setClassName targets this activity inside the caller's package. A null syncFeed is
		// stored as a null extra, which onCreate treats as a new feed.
		Intent intent = new Intent();
		intent.setClassName(activity, EditSyncFeedActivity.class.getName());

		intent.putExtra(PARAM_NAME_ENTRY, syncFeed);

		activity.startActivityForResult(intent, requestCode);
	}
}
