// Stand-in for Google Sign-In's GoogleSignInAccount: the account the player chose, with the
// scopes it granted.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.Set;

public class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String displayName;
    private final String idToken;
    private final String serverAuthCode;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String id, String email, String displayName, String idToken,
                        String serverAuthCode, Set<Scope> grantedScopes) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
        this.grantedScopes = Collections.unmodifiableSet(grantedScopes);
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    /**
     * Scopes are read here only through this package-private accessor, while the public Google
     * Sign-In class offers them to any caller as getGrantedScopes().
     */
    Set<Scope> grantedScopes() {
        return grantedScopes;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{id=" + id + ", scopes=" + grantedScopes + "}";
    }
}
