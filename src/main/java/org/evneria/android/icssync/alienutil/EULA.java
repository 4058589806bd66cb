package org.evneria.android.icssync.alienutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

import org.evneria.android.icssync.R;
import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;

/**
 * Shows the EULA, read from the application's assets, in a dialog.
 * 
 */
public final class EULA
{
	private EULA() { }
	
	/**
	 * Will show the EULA as soon as it wasn't accepted before. If the EULA
	 * was already accepted in past, it does nothing.
	 * 
	 * @param activity The activity which might show a dialog
	 * @return <code>true</code>, if no dialog is or will be shown because the EULA was
	 *         accepted in past; <code>false</code>, if a dialog is or will be shown.
	 */
	public static boolean showForConfirmation(final Activity activity) {
		// When the acceptance flag is already stored, no dialog is built and true is returned at
		// once.
		if (!PreferencesDBAdapter.isCurrentEulaAccepted(activity.getApplicationContext())) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.eula_title);
			// Cancelling, for example with the back key, is treated like refusing: the flag is
			// stored as false and the activity is finished.
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					PreferencesDBAdapter.storeEulaAccepted(activity, true);
					// Only activities implementing OnEulaAgreedTo are notified. For any other
					// activity, accepting just stores the flag.
					if (activity instanceof OnEulaAgreedTo)
						((OnEulaAgreedTo)activity).onEulaAgreedTo();
				}
			});
			builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					PreferencesDBAdapter.storeEulaAccepted(activity.getApplicationContext(), false);
					activity.finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					PreferencesDBAdapter.storeEulaAccepted(activity.getApplicationContext(), false);
					activity.finish();
				}
			});
			// An unreadable asset gives an empty message, not an exception, so the dialog still
			// opens.
			builder.setMessage(readEula(activity));
			builder.create().show();
			
			// show() does not wait for the user, so false is returned before any button is
			// pressed.
			return false;
		}
		return true;
	}
	
	/**
	 * Just shows the EULA but does not store any changes.
	 * 
	 * @param activity The activity which will show a dialog
	 */
	public static void justShow(final Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		builder.setMessage(readEula(activity));
		builder.create().show();
	}
	
	private static final String ASSET_EULA = "EULA.1.txt";

	/**
	 * Each line is re-terminated with '\n', so line breaks are kept. An IOException is swallowed
	 * and returns an empty text.
	 */
	private static CharSequence readEula(final Activity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(
			        ASSET_EULA)));

			final StringBuilder sb = new StringBuilder();
			for (String line; (line = in.readLine()) != null;)
				sb.append(line).append('\n');
			return sb;
		} catch (final IOException e) {
			return "";
		} finally {
			closeStream(in);
		}
	}

	/**
	 * Accepts null, as when the asset could not be opened. A failure on close is ignored because
	 * the content has already been read.
	 */
	private static void closeStream(final Closeable stream) {
		if (stream != null)
			try {
		        stream.close();
	        } catch (final IOException e) {
	        	// ignore exception on close!
	        }
	}
	
	/**
	 * Package-private, so only activities in this package can implement the callback.
	 */
	interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}
}
