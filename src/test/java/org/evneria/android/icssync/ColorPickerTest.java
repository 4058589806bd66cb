package org.evneria.android.icssync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.evneria.android.icssync.model.androidcal.AndroidCalendar;
import org.evneria.android.icssync.model.androidcal.CalendarProviderAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeedDBAdapter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

	@Before
	public void setUp() {
		HostStandIns.install(false);
	}

	/**
	 * Opens the screen's colour picker, drags a finger on it between two points given as
	 * fractions of its size, and selects the colour.
	 */
	private static void pickColor(Activity activity, float fromX, float fromY, float toX, float toY) {
		activity.findViewById(R.id.buttonPickColor).performClick();
		// Runs the work that the click posted, so the dialog is showing before it is fetched as
		// the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		View picker = dialog.findViewById(R.id.colorpickerview_pickerview);
		// Touch points are fractions of the laid-out size; on a view 200 pixels wide, fromX 0.5
		// lands at x 100.
		int w = picker.getWidth();
		int h = picker.getHeight();
		// All three events share the down time t, and their event times rise by 10 ms each, so the
		// view sees one ordered down, move and up gesture.
		long t = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * fromX, h * fromY, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w * toX, h * toY, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, w * toX, h * toY, 0));
		// The positive button confirms the colour; idling afterwards lets posted updates reach the
		// dot before the caller reads it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int dotColor(Activity activity) {
		ImageView dot = (ImageView) activity.findViewById(R.id.imageViewSyncFeedColor);
		// Assumes the screen tinted the dot with a PorterDuffColorFilter; with no filter or
		// another kind, this cast or call throws.
		return ((PorterDuffColorFilter) dot.getColorFilter()).getColor();
	}

	@Test
	public void colourPickedForAFeedColoursItsDotAndIsStoredOnSave() {
		// Built without extras, so the screen edits a new feed; setup() takes it through create,
		// start and resume.
		EditSyncFeedActivity activity = Robolectric.buildActivity(EditSyncFeedActivity.class).setup().get();

		// from the middle of the square to its top left corner: no saturation, full value
		pickColor(activity, 0.5f, 0.5f, 0f, 0f);
		assertEquals(Color.WHITE, dotColor(activity));

		activity.findViewById(R.id.buttonSave).performClick();
		// The database is fresh and this is the only feed saved, so the first feed returned is the
		// one just saved.
		assertEquals(Color.WHITE, SyncFeedDBAdapter.getSyncFeeds(activity).iterator().next().getCalendarColor());
	}

	@Test
	public void alphaPickedForACalendarIsStoredOnSave() {
		Context context = RuntimeEnvironment.getApplication();
		AndroidCalendar calendar = new AndroidCalendar();
		calendar.setName("Work");
		calendar.setCalendarDisplayName("Work");
		calendar.setCalendarColor(Color.BLUE);
		// The calendar returned by addCalendar is kept because its id is needed for the intent and
		// for the lookup after Save.
		calendar = CalendarProviderAdapter.addCalendar(context, calendar);
		Intent intent = new Intent(context, EditCalendarActivity.class)
				.putExtra(EditCalendarActivity.PARAM_NAME_ENTRY, calendar);
		EditCalendarActivity activity = Robolectric.buildActivity(EditCalendarActivity.class, intent).setup().get();

		// along the alpha strip at the bottom to its left end: fully transparent blue
		pickColor(activity, 0.5f, 0.99f, 0f, 0.99f);
		// 0x000000FF has alpha 0 in its top byte and FF in the blue byte: the blue is kept and
		// only the alpha is dragged to zero.
		assertEquals(0x000000FF, dotColor(activity));

		activity.findViewById(R.id.buttonSave).performClick();
		// Rereads the calendar from the provider, so the check covers what Save wrote and not the
		// screen's copy.
		assertEquals(0x000000FF, CalendarProviderAdapter.getCalendar(context, calendar.get_id()).getCalendarColor());
	}
}
