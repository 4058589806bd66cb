/*
 * Checks the about screen and the licence agreement under Robolectric. From the home menu, the
 * about screen shows the app name and manifest version, and its button opens a dialog whose text
 * is the EULA.1.txt asset. On first start the home screen asks for the licence: refusing closes it
 * and stores nothing, and after acceptance no dialog appears. Acceptance is kept through
 * PreferencesDBAdapter, so the tests set and read it there.
 */
package org.evneria.android.icssync;

import static org.evneria.android.icssync.AppSteps.idle;
import static org.evneria.android.icssync.AppSteps.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The about screen (home menu) and the licence agreement the home screen asks for on its first start. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		HostStandIns.install(false);
	}

	@Test
	public void aboutShowsTheManifestVersionAndItsButtonTheLicence() throws Exception {
		// With the licence already accepted, the home screen opens no licence dialog, so the
		// latest dialog later on is the about screen's.
		PreferencesDBAdapter.storeEulaAccepted(context, true);
		Activity home = startHome();
		shadowOf(home).clickMenuItem(R.id.home_menu_about);
		Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("ICSSync version 1.0", ((TextView) about.findViewById(R.id.about_activity_texttextview)).getText().toString());

		about.findViewById(R.id.about_activity_eula_button).performClick();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		// The message must equal the asset read as UTF-8 from the source tree, with a path
		// relative to the directory the tests run in.
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/EULA.1.txt")), StandardCharsets.UTF_8),
				((TextView) eula.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void refusingTheLicenceClosesTheAppAndOnceAcceptedItIsNotAskedAgain() throws Exception {
		Activity home = startHome();
		AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Running the main looper lets the work the refusal posts finish before the checks.
		idle();
		assertTrue(home.isFinishing());
		assertFalse(PreferencesDBAdapter.isCurrentEulaAccepted(context));

		startHome();
		AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
		// A different dialog object shows that the second start asked again after the refusal.
		assertNotSame(first, second);
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		home = startHome();
		// The latest dialog is still the accepted one, so the third start opened none.
		assertSame(second, ShadowDialog.getLatestDialog());
		assertFalse(home.isFinishing());
	}
}
