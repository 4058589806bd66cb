/*
 * Builds the purchase screen in onCreate from three values read once, the installation date, the
 * trial end and the purchase state, and wires two buttons. The unlock path stores a progress
 * dialog in the dialog field before it starts the check. The public static getDialog accessor lets
 * code that holds only the activity, such as the handler passed to the check, read that dialog.
 */
package com.evneria.android.vending;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DateFormat;

import org.evneria.android.icssync.R;
import org.evneria.android.icssync.URIConstants;
import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;

import unnamed.PurchaseFinishHandler;
import unnamed.PurchaseState;
import unnamed.PurchaseUtil;

/**
 * Shows the installation date, the end of the trial and the purchase state. "Unlock now" asks the
 * unlocker for a licence check; PurchaseFinishHandler then dismisses the progress dialog and
 * restarts this screen. "Buy" opens the unlocker's store page.
 */
public class PurchaseActivity extends Activity {

	/**
	 * Null until the unlock button is first pressed; each press replaces it with a new dialog.
	 */
	private ProgressDialog dialog;

	public static ProgressDialog getDialog(PurchaseActivity activity) {
		return activity.dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase);

		// Uses the default-locale date style for both dates so they read alike.
		DateFormat dateFormat = DateFormat.getDateInstance();
		((TextView) findViewById(R.id.purchase_installDate_value)).setText(getString(R.string.purchase_installDate,
				dateFormat.format(PreferencesDBAdapter.getInstallationDate(this))));
		((TextView) findViewById(R.id.purchase_expireDate_value)).setText(getString(R.string.purchase_expireDate,
				dateFormat.format(PurchaseUtil.getTrialEndDate(this))));

		// Read with false and no handler, unlike the unlock button, which passes true and a
		// PurchaseFinishHandler; the text set here stays as it is until onCreate runs again.
		PurchaseState state = PurchaseUtil.getPurchaseState(this, false, null);
		// Any state other than PURCHASED or EXPIRED, such as TESTING, gets the testing text.
		int stateText = state == PurchaseState.PURCHASED ? R.string.purchase_status_purchased
				: state == PurchaseState.EXPIRED ? R.string.purchase_status_expired
				: R.string.purchase_status_testing;
		((TextView) findViewById(R.id.purchase_status_value)).setText(getString(R.string.purchase_status_key,
				getString(stateText)));

		Button unlockNowButton = (Button) findViewById(R.id.purchase_unlockNow_button);
		unlockNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The indeterminate dialog is shown before the check starts, so it already exists
				// when the handler comes to dismiss it.
				dialog = ProgressDialog.show(PurchaseActivity.this, null, getString(R.string.purchase_unlockNow_text), true);
				PurchaseUtil.getPurchaseState(PurchaseActivity.this, true, new PurchaseFinishHandler(PurchaseActivity.this));
			}
		});

		Button buyAppButton = (Button) findViewById(R.id.purchase_buyApp_button);
		buyAppButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the store details URI from the unlocker package name, so the page shown
				// is that package's rather than this app's.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + URIConstants.getUnlockerPackage())));
			}
		});
	}
}
