// Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in e-mail and the scopes granted to the app.
// e() = getEmail, f() = getDisplayName (the stand-in knows no other name than the account's e-mail),
// k() = getGrantedScopes, as the app calls them.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInAccount {

    private final String email;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String email, Set<Scope> grantedScopes) {
        this.email = email;
        this.grantedScopes = Collections.unmodifiableSet(new LinkedHashSet<>(grantedScopes));
    }

    /** getEmail */
    public String e() {
        return email;
    }

    /** getDisplayName */
    public String f() {
        return email;
    }

    /** getGrantedScopes */
    public Set<Scope> k() {
        return grantedScopes;
    }
}
