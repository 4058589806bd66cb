/*
 * Bound service that hands the account framework the binder of an AccountAuthenticator. onCreate
 * runs before onBind, so the authenticator exists by the time a binder is requested.
 */
package org.evneria.android.icssync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.evneria.android.icssync.AccountAuthenticator;

public class AccountAuthService 
extends Service 
{
	private static final String TAG = "AccountAuthService";

	private AccountAuthenticator mAuthenticator;
	
	public AccountAuthService() {
	}
	
	@Override
	public void onCreate() {
		// Logs only when the tag is loggable at VERBOSE level.
		if (Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "AuthenticationService started.");
		mAuthenticator = new AccountAuthenticator(this);
	}
	
	@Override
	public void onDestroy() {
		if (Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "AuthenticationService stopped.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "getBinder(): returning the AccountAuthenticator binder for intent "
				 + intent);
		return mAuthenticator.getIBinder();
	}
}
