/*
 * Follows the account framework's path to the app's authenticator. The service is resolved by the
 * authenticator action within the package, bound, and addAccount is called on its binder
 * interface. The result bundle must name Constants.ACCOUNT_NAME, and AccountManager must then hold
 * exactly one account of Constants.ACCOUNT_TYPE with that name.
 */
package org.evneria.android.icssync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.evneria.android.icssync.service.AccountAuthService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		HostStandIns.install(false);
	}

	@Test
	public void addAccountFromTheAccountSettingsAddsTheSyncAccount() throws Exception {
		// the account framework finds the authenticator by its action, binds it and calls addAccount
		Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName());
		ResolveInfo service = context.getPackageManager().resolveService(bind, 0);
		assertEquals(AccountAuthService.class.getName(), service.serviceInfo.name);
		// asInterface wraps the binder that onBind returns, so the calls use the same interface
		// the framework would.
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(AccountAuthService.class, bind).create().get().onBind(bind));
		// only the framework, which holds this permission, may call the authenticator
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		// A one-element array lets the anonymous callback hand the bundle back. addAccount must
		// deliver it before returning; otherwise result[0] stays null and the assertion fails with
		// a NullPointerException.
		final Bundle[] result = new Bundle[1];
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle value) {
				result[0] = value;
			}
			// Continuation and errors are ignored, so an error also leaves result[0] null.
			public void onRequestContinued() {
			}
			public void onError(int errorCode, String errorMessage) {
			}
		}, Constants.ACCOUNT_TYPE, null, null, new Bundle());

		assertEquals(Constants.ACCOUNT_NAME, result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
		Account[] accounts = AccountManager.get(context).getAccountsByType(Constants.ACCOUNT_TYPE);
		assertEquals(1, accounts.length);
		assertEquals(Constants.ACCOUNT_NAME, accounts[0].name);
	}
}
