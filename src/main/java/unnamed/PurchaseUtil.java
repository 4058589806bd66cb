/*
 * Decides the app's PurchaseState. It is PURCHASED when the unlocker package is installed, shares
 * this app's signature and its content provider answers a query. Otherwise it is TESTING or
 * EXPIRED, depending on whether the trial counted from the stored installation date has run out.
 * When asked to and the network is up, it first inserts an unlock request into the unlocker's
 * provider. An optional Handler is sent an empty message 100 ms later.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.util.Date;

import org.evneria.android.icssync.URIConstants;
import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;

public final class PurchaseUtil
{
	/**
	 * One day in milliseconds, 1000*60*60*24 = 86,400,000, which still fits in int arithmetic.
	 */
	private static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
	private static final int TRIAL_DAYS = 20;

	public static PurchaseState getPurchaseState(Context context,
			boolean enforceLicenseCheck, Handler handler)
	{
		// Stays null if any later step throws, and the caller then receives null.
		PurchaseState purchaseState = null;
		try {
			boolean unlockerInstalled = isUnlockerInstalled(context);
			if (unlockerInstalled && enforceLicenseCheck) {
				if (isNetworkAvailable(context) && isUnlockerInstalled(context)) {
					// ask the unlocker to enforce a license check
					try {
						ContentValues values = new ContentValues();
						values.put("UnlockRequest", "ICSSync");

						// A failed unlock request is only logged, and the state is still worked
						// out below.
						context.getContentResolver().insert(URIConstants.getUnlockerProviderUri(),
								values);
					}
					catch (Exception ex) {
						Log.w("PurchaseUtil", "enforceUnlockerLicenseCheck: " + ex.getMessage());
					}
				}
			}

			boolean testSignatures = false;
			if (unlockerInstalled) {
				// Counts only when both packages are signed with matching certificates, so a
				// same-named package from another signer does not unlock.
				testSignatures = context.getPackageManager().checkSignatures(
						context.getPackageName(), URIConstants.getUnlockerPackage()) == PackageManager.SIGNATURE_MATCH;
			}

			boolean responseOk = false;
			if (testSignatures) {
				responseOk = isUnlockerResponseOk(context);
			}

			if (unlockerInstalled && testSignatures && responseOk) {
				purchaseState = PurchaseState.PURCHASED;
			} else if (getRemainingTrialMillis(context) >= 0) {
				purchaseState = PurchaseState.TESTING;
			} else {
				purchaseState = PurchaseState.EXPIRED;
			}

		} catch (Exception e) {
			Log.e("PurchaseUtil", e.getMessage());
		}

		if (handler != null) {
			// Sent on every path, including after an exception.
			handler.sendEmptyMessageDelayed(0, 100);
		}

		return purchaseState;
	}

	private static boolean isNetworkAvailable(Context context)
	{
		boolean isNetworkAvailable = false;
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService("connectivity");
			NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
			if (nwInfo == null)
				isNetworkAvailable = false;
			else if (nwInfo.isConnected() == false) {
				isNetworkAvailable = false;
			}
			else {
				isNetworkAvailable = nwInfo.isAvailable();
			}
		}
		catch (Exception ex) {
		}
		return isNetworkAvailable;
	}

	public static boolean isUnlockerInstalled(Context context)
	{
		boolean unlockerInstalled = true;
		try {
			context.getPackageManager().getApplicationInfo(
					URIConstants.getUnlockerPackage(), PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e) {
			unlockerInstalled = false;
		}
		return unlockerInstalled;
	}

	private static boolean isUnlockerResponseOk(Context context)
	{
		boolean result = false;
		try {
			Cursor cur = context.getContentResolver().query(
					URIConstants.getUnlockerProviderUri(), null, null, new String[0], null);

			if (cur != null) {
				// Any non-null cursor counts as a valid response, and its content is not read.
				cur.moveToFirst();
				cur.close();
				result = true;
			}
			else {
				Log.w("PurchaseUtil", "test3b_isUnlockerResponseOk: cursor==null");
			}
		}
		catch (Exception e) {
			Log.w("PurchaseUtil", "test3_isUnlockerResponseOk: " + e.getMessage());
		}

		return result;
	}

	public static long getRemainingTrialMillis(Context context)
	{
		Date trialEndDate = getTrialEndDate(context);

		return trialEndDate.getTime() - new Date().getTime();
	}

	public static Date getTrialEndDate(Context context)
	{
		Date installationDate = PreferencesDBAdapter.getInstallationDate(context);

		// TRIAL_DAYS * DAY_IN_MILLIS is computed as long, 20 * 86,400,000 = 1,728,000,000 ms, and
		// added to the installation time.
		return new Date(installationDate.getTime() + TRIAL_DAYS * DAY_IN_MILLIS);
	}
}
