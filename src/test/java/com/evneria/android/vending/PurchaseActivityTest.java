/*
 * Drives the purchase screen under Robolectric to check how it reports the trial. A fresh install
 * shows the install date, a trial end 20 days later and trial status, and an install date stored
 * 21 days back shows expired. Buy opens the unlocker's store page. Unlock now shows a progress
 * dialog, then finishes and restarts the screen, which still reads trial. setUp calls
 * HostStandIns.install(false) before each test.
 */
package com.evneria.android.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;

import org.evneria.android.icssync.HostStandIns;
import org.evneria.android.icssync.R;
import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. The L makes the product a long, so
	 * multiples such as 21 * DAY cannot overflow int.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Before
	public void setUp() {
		HostStandIns.install(false);
	}

	/**
	 * Casts the view with the given id to TextView, so a view of another type throws
	 * ClassCastException and a missing one throws NullPointerException.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void freshInstallShowsTrialWithItsDatesAndBuyOpensTheStorePage() {
		PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();

		DateFormat dateFormat = DateFormat.getDateInstance();
		Date now = new Date();
		assertEquals("Installed on: " + dateFormat.format(now), text(activity, R.id.purchase_installDate_value));
		// Both dates are formatted to the day only, so the check holds while the test's now and
		// the screen's install time fall on the same day.
		assertEquals("Trial ends on: " + dateFormat.format(new Date(now.getTime() + 20 * DAY)),
				text(activity, R.id.purchase_expireDate_value));
		assertEquals("Status: trial", text(activity, R.id.purchase_status_value));

		activity.findViewById(R.id.purchase_buyApp_button).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.evneria.android.icssync.unlocker", store.getDataString());
	}

	@Test
	public void installOlderThanTheTrialShowsExpired() {
		// Twenty-one days back is one day past the 20-day trial. The date is stored before the
		// screen is built, so the screen reads it.
		PreferencesDBAdapter.storeInstallationDate(RuntimeEnvironment.getApplication(),
				new Date(System.currentTimeMillis() - 21 * DAY));

		PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();

		assertEquals("Status: expired", text(activity, R.id.purchase_status_value));
	}

	@Test
	public void unlockNowRestartsTheScreenStillUnpaid() {
		PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();

		activity.findViewById(R.id.purchase_unlockNow_button).performClick();
		ProgressDialog dialog = PurchaseActivity.getDialog(activity);
		assertTrue(dialog.isShowing());
		// Advancing the main looper by 100 ms runs the delayed unlock step; after it the dialog is
		// closed, the activity is finishing and a start of itself is queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), restart.getComponent().getClassName());
		// Building a new activity from the queued intent shows the status after the restart; with
		// nothing bought it still reads trial.
		PurchaseActivity restarted = Robolectric.buildActivity(PurchaseActivity.class, restart).setup().get();
		assertEquals("Status: trial", text(restarted, R.id.purchase_status_value));
	}
}
