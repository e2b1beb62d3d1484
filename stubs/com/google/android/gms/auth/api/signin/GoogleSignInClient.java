// Stand-in for Google Sign-In's GoogleSignInClient: its sign-in intent opens SignInStandInActivity.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope s : options.scopes) scopes.add(s.toString());
        return new Intent(context, SignInStandInActivity.class)
                .putStringArrayListExtra(SignInStandInActivity.EXTRA_SCOPES, scopes);
    }
}
