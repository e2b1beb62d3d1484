// Stand-in for Google Sign-In's GoogleSignIn. Signing in goes through an activity result as on a phone: the sign-in
// intent opens SignInStandInActivity, whose result carries the account's e-mail and granted scopes. The last
// signed-in account is kept in the app's private preferences file "gsi-standin".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.d.h;
import com.google.android.gms.d.k;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignIn {

    static final String PREFS = "gsi-standin";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_SCOPES = "scopes";

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String email = sp.getString(KEY_EMAIL, null);
        if (email == null) return null;
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String s : sp.getStringSet(KEY_SCOPES, new HashSet<String>())) scopes.add(new Scope(s));
        return new GoogleSignInAccount(email, scopes);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** Reads the account from the sign-in activity's result data; fails when the data holds none. */
    public static h<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInStandInActivity.EXTRA_EMAIL);
        if (email == null || email.isEmpty()) return k.forException(new IllegalStateException("Sign-in failed: no account in the result"));
        ArrayList<String> scopeUris = data.getStringArrayListExtra(SignInStandInActivity.EXTRA_SCOPES);
        Set<Scope> scopes = new LinkedHashSet<>();
        if (scopeUris != null) for (String s : scopeUris) scopes.add(new Scope(s));
        return k.forResult(new GoogleSignInAccount(email, scopes));
    }

    /** Records the signed-in account, as the sign-in screen does on a phone. */
    static void storeAccount(Context context, String email, Collection<String> scopeUris) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_EMAIL, email)
                .putStringSet(KEY_SCOPES, new HashSet<>(scopeUris))
                .commit();
    }
}
