/*
 * Lets the user rename and recolor an existing AndroidCalendar passed in the launching intent,
 * then writes the change to the calendar provider. start packs the calendar under
 * PARAM_NAME_ENTRY, onCreate unpacks it into the aCalendar field, and both the color dialog and
 * the Save handler modify that same object. Save pushes it through updateAndroidCalendar and
 * returns RESULT_OK. Cancel returns RESULT_CANCELED and discards the edits, including any color
 * already picked.
 */
package org.evneria.android.icssync;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import afzkl.development.mColorPicker.ColorPickerDialog;

import org.evneria.android.icssync.model.androidcal.AndroidCalendar;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;

public class EditCalendarActivity extends Activity {

	private final static String TAG = "EditCalendarActivity";

	/**
	 * The extra key is the package name itself, with no suffix; start and onCreate must use this
	 * same key.
	 */
	public static final String PARAM_NAME_ENTRY = EditCalendarActivity.class.getPackage()
			.getName();

	EditText textCalendarName;

	ImageView aCalendarColorDot;

	/**
	 * Calendar under edit. The color dialog changes its color at once, but the provider sees
	 * changes only when Save runs.
	 */
	AndroidCalendar aCalendar;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getExtras() != null) {
			this.aCalendar = (AndroidCalendar) getIntent().getExtras().get(PARAM_NAME_ENTRY);
		}
		// A calendar extra is mandatory here: without one the activity fails during creation
		// instead of opening an empty form.
		if (aCalendar == null)
			throw new IllegalArgumentException("aCalendar == null");

		setContentView(R.layout.activity_edit_calendar);

		textCalendarName = (EditText) findViewById(R.id.editTextAndroidCalendarName);
		textCalendarName.setText(aCalendar.getCalendarDisplayName());

		aCalendarColorDot = (ImageView) findViewById(R.id.imageViewSyncFeedColor);
		// The color dot may be absent from the layout, so every use of it is guarded.
		if (aCalendarColorDot != null) {
			aCalendarColorDot.setColorFilter(aCalendar.getCalendarColor());
		}

		Button pickColorButton = (Button) findViewById(R.id.buttonPickColor);
		pickColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ColorPickerDialog dialog = new ColorPickerDialog(
						EditCalendarActivity.this, aCalendar.getCalendarColor());

				dialog.showAlphaSlider();
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);

				// Cancel has an empty listener, so the calendar's color stays as it was.
				dialog.setButton2(EditCalendarActivity.this.getResources().getString(R.string.common_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
							}
						});

				dialog.setButton(EditCalendarActivity.this.getResources().getString(R.string.common_select_color),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								int color = dialog.getSelectedColor();
								// Only the in-memory calendar changes here; the color reaches the
								// provider when Save runs updateAndroidCalendar.
								aCalendar.setCalendarColor(color);
								if (aCalendarColorDot != null) {
									aCalendarColorDot.setColorFilter(aCalendar
											.getCalendarColor());
								}
							}
						});
				dialog.show();
			}
		});

		Button buttonSave = (Button) findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aCalendar.setCalendarDisplayName(textCalendarName.getText().toString());

				// The field is replaced by the copy read back from the provider. If the update
				// throws, the exception leaves this handler before setResult and finish run.
				aCalendar = updateAndroidCalendar(aCalendar);

				// The result data is the launching intent, so it carries the calendar extra as it
				// was passed in, not the reloaded copy.
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});

		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Writes the calendar's fields to the provider, then reloads it by id so the returned object
	 * reflects what was stored. A negative id is rejected before any write, and any failure of the
	 * provider calls is logged and rethrown unchecked.
	 */
	final AndroidCalendar updateAndroidCalendar(AndroidCalendar calendar) {
		if (calendar == null)
			throw new IllegalStateException("syncFeed == null");

		if (calendar.get_id() < 0)
			throw new IllegalStateException("calendar.get_id() < 0");

		try {
			CalendarProviderAdapter.updateCalendar(this, calendar);
			calendar = CalendarProviderAdapter.getCalendar(this, calendar.get_id());
		} catch (Exception e) {
			Log.e(TAG, "Failed setting calendar properties", e);
			throw new RuntimeException(e);
		}

		return calendar;
	}

	/**
	 * Launch the Activity to update an {@link AndroidCalendar}.
	 *
	 * @param activity the activity with which to start the EditCalendarActivity.
	 * @param aCalendar The AndroidCalendar to edit; must not be null.
	 * @param requestCode the requestCode with which to launch the Activity for result.
	 */
	public static void start(Activity activity, AndroidCalendar aCalendar,
			int requestCode)
	{
		Intent intent = new Intent();
		intent.setClassName(activity, EditCalendarActivity.class.getName());

		intent.putExtra(PARAM_NAME_ENTRY, aCalendar);

		activity.startActivityForResult(intent, requestCode);
	}
}
