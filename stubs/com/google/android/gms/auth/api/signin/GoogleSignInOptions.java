// Stand-in for Google Sign-In's GoogleSignInOptions: which scopes a sign-in asks for, and whether it asks for the
// e-mail. f = DEFAULT_SIGN_IN; Builder.b() asks for the e-mail (requestEmail), as the app calls it.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {

    static final Scope SCOPE_PROFILE = new Scope("profile");
    static final Scope SCOPE_OPENID = new Scope("openid");
    static final Scope SCOPE_EMAIL = new Scope("email");

    /** DEFAULT_SIGN_IN: the user's id and basic profile. */
    public static final GoogleSignInOptions f = new Builder().requestScopes(SCOPE_OPENID).requestScopes(SCOPE_PROFILE).build();

    final Set<Scope> scopes;

    private GoogleSignInOptions(Set<Scope> scopes) {
        this.scopes = Collections.unmodifiableSet(scopes);
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();

        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
        }

        /** requestEmail */
        public Builder b() {
            scopes.add(SCOPE_EMAIL);
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            if (more != null) Collections.addAll(scopes, more);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new LinkedHashSet<>(scopes));
        }
    }
}
