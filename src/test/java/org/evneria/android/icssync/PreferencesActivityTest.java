/*
 * Tests the settings screen that the home menu starts for a result. It must show the stored
 * network option, awake choice and interval, store nothing on cancel and store the chosen values
 * on OK. The result is then handed back to home by hand, which must refresh its interval label,
 * or, when only the awake choice changed, re-arm the sync alarm as RTC with the same interval.
 * Both settings instances are built from the one request intent that home started, so each starts
 * again from the stored values.
 */
package org.evneria.android.icssync;

import static org.evneria.android.icssync.AppSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	private static final long HOUR = 60 * 60000L;

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		HostStandIns.install(false);
		PreferencesDBAdapter.storeEulaAccepted(context, true);
	}

	@Test
	public void showsTheStoredChoicesCancelStoresNothingAndOkStoresTheChosenOnes() {
		// Option 1 is expected to show as "Only on Wi-Fi" and two hours as "Every 2 hours".
		PreferencesDBAdapter.setGlobalAutoSyncNetworkOptions(context, 1);
		PreferencesDBAdapter.setOnlySyncIfAwake(context, true);
		PreferencesDBAdapter.storeGlobalSyncInterval(context, 2 * HOUR);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(home).clickMenuItem(R.id.home_menu_settings);
		// Home starts settings for a result; its intent is used to build each settings instance.
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();

		Activity settings = Robolectric.buildActivity(PreferencesActivity.class, request.intent).setup().get();
		assertEquals("Only on Wi-Fi", spinner(settings, R.id.preferences_network_options).getSelectedItem());
		assertTrue(((CheckBox) settings.findViewById(R.id.preferences_only_sync_if_awake)).isChecked());
		assertEquals("Every 2 hours", spinner(settings, R.id.preferences_repeat_interval).getSelectedItem());
		choose(settings);
		settings.findViewById(R.id.preferences_cancelButton).performClick();
		assertTrue(settings.isFinishing());
		// Cancel gives RESULT_CANCELED and all three stored values stay as set above.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		assertEquals(1, PreferencesDBAdapter.getGlobalAutoSyncNetworkOptions(context));
		assertTrue(PreferencesDBAdapter.getOnlySyncIfAwake(context));
		assertEquals(2 * HOUR, PreferencesDBAdapter.getGlobalSyncInterval(context));

		// A new instance from the same intent starts again from the stored values.
		settings = Robolectric.buildActivity(PreferencesActivity.class, request.intent).setup().get();
		choose(settings);
		settings.findViewById(R.id.preferences_okButton).performClick();
		assertTrue(settings.isFinishing());
		// Spinner position 2 is stored as option 2 and position 7 as a 24-hour interval.
		assertEquals(2, PreferencesDBAdapter.getGlobalAutoSyncNetworkOptions(context));
		assertFalse(PreferencesDBAdapter.getOnlySyncIfAwake(context));
		assertEquals(24 * HOUR, PreferencesDBAdapter.getGlobalSyncInterval(context));

		// The result is delivered to home by hand, as Robolectric does not route it between
		// separately built activities.
		shadowOf(home).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals("Global sync interval: Every 24 hours",
				((TextView) home.findViewById(R.id.bottomGlobalSyncInterval)).getText().toString());
	}

	@Test
	public void okWithOnlyTheAwakeChoiceChangedReArmsTheAlarmWithIt() throws Exception {
		AppSteps.storeFeed("Work", "/feeds/work.ics");
		PreferencesDBAdapter.setGlobalAutoSyncNetworkOptions(context, 2);
		PreferencesDBAdapter.storeGlobalSyncInterval(context, 2 * HOUR);
		// Option 2 with both the global and the sync interval at two hours, so the alarm repeats
		// every two hours.
		PreferencesDBAdapter.storeSyncInterval(context, 2 * HOUR);
		HomeActivity home = AppSteps.startHome();
		ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
		// With the awake choice not set, the alarm is scheduled as RTC_WAKEUP.
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());

		shadowOf(home).clickMenuItem(R.id.home_menu_settings);
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		Activity settings = Robolectric.buildActivity(PreferencesActivity.class, request.intent).setup().get();
		((CheckBox) settings.findViewById(R.id.preferences_only_sync_if_awake)).setChecked(true);
		settings.findViewById(R.id.preferences_okButton).performClick();
		shadowOf(home).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		// Ticking "only if awake" alone switches the alarm to RTC, which does not wake the device,
		// and keeps the two-hour repeat.
		assertEquals(AlarmManager.RTC, alarms.peekNextScheduledAlarm().getType());
		assertEquals(2 * HOUR, alarms.peekNextScheduledAlarm().getIntervalMs());
	}

	/** Picks "Always", unticks "only if awake" and picks "Every 24 hours". */
	private static void choose(Activity settings) {
		spinner(settings, R.id.preferences_network_options).setSelection(2);
		((CheckBox) settings.findViewById(R.id.preferences_only_sync_if_awake)).setChecked(false);
		spinner(settings, R.id.preferences_repeat_interval).setSelection(7);
		// Lets the spinners' posted selection callbacks run before a button is pressed.
		idle();
	}

	private static Spinner spinner(Activity activity, int id) {
		return (Spinner) activity.findViewById(id);
	}
}
