/*
 * Account authenticator that creates one fixed account of the app's type without asking for any
 * credentials. Both addAccount overloads end in the same code: the account is added with no
 * password and no user data, and its name and type are handed back through the response. Every
 * other operation returns null.
 */
package org.evneria.android.icssync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

public class AccountAuthenticator extends AbstractAccountAuthenticator {
    private AccountManager mAccountManager;

    public AccountAuthenticator(Context context) {
        super(context);

        // Get an instance of AccountManager
        mAccountManager = AccountManager.get(context);

    }

    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, 
                                String authTokenType, String requiredFeature, 
                                                              Bundle options) {  

      final Account account = new Account(Constants.ACCOUNT_NAME, Constants.ACCOUNT_TYPE);
          // The boolean result of addAccountExplicitly is ignored, so the name and type are
          // reported back even when the account already existed.
          mAccountManager.addAccountExplicitly(account, null, null);  

      final Bundle result = new Bundle();
      result.putString(AccountManager.KEY_ACCOUNT_NAME, Constants.ACCOUNT_NAME);

      result.putString(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);

      // The result goes through response.onResult and null is returned, which tells AccountManager
      // that the answer comes through the response rather than through the return value.
      response.onResult(result);
          return null;  
   } 
    

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, 
                                              Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response,
                                                String accountType) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, 
                Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {

        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
    		                   Account account, String[] features) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
    		                     Account account, String authTokenType,
                                         Bundle options) {
        return null;
    }

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		// The features array is dropped; the cast to String selects the overload that takes a
		// single requiredFeature, which receives null.
		return addAccount(response, accountType, authTokenType, (String) null, options);
	}

}
