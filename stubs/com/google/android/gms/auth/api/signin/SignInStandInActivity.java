// Stand-in for Google Sign-In's sign-in screen: with no account picker, it signs in the device's first Google account
// (AccountManager type "com.google"), or else the fixed stand-in account, grants the asked scopes, records the
// account as signed in, and finishes at once with RESULT_OK and the e-mail in the result data.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class SignInStandInActivity extends Activity {

    static final String EXTRA_EMAIL = "standin.signin.email";
    static final String EXTRA_SCOPES = "standin.signin.scopes";
    /** The account signed in when the device has no Google account. */
    static final String STANDIN_EMAIL = "standin.user@example.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = STANDIN_EMAIL;
        try {
            Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
            if (accounts.length > 0) email = accounts[0].name;
        } catch (RuntimeException noAccess) {
            // no access to the accounts: keep the stand-in account
        }
        ArrayList<String> scopes = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
        if (scopes == null) scopes = new ArrayList<>();
        GoogleSignIn.storeAccount(this, email, scopes);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, email).putStringArrayListExtra(EXTRA_SCOPES, scopes));
        finish();
    }
}
