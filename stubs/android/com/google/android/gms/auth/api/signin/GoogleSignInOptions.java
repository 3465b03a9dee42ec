// Stand-in for Google Sign-In's GoogleSignInOptions: which scopes and tokens a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {

    static final Scope SCOPE_OPENID = new Scope("openid");
    static final Scope SCOPE_PROFILE = new Scope("profile");
    static final Scope SCOPE_EMAIL = new Scope("email");
    static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestId().requestProfile().build();
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new Builder(SCOPE_GAMES_LITE).build();

    final Set<Scope> scopes;
    final String idTokenClientId;
    final String serverAuthClientId;

    private GoogleSignInOptions(Builder b) {
        this.scopes = new LinkedHashSet<>(b.scopes);
        this.idTokenClientId = b.idTokenClientId;
        this.serverAuthClientId = b.serverAuthClientId;
    }

    public Scope[] getScopeArray() {
        return scopes.toArray(new Scope[0]);
    }

    boolean requests(Scope scope) {
        return scopes.contains(scope);
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();
        private String idTokenClientId;
        private String serverAuthClientId;

        private Builder(Scope... scopes) {
            for (Scope s : scopes) {
                this.scopes.add(s);
            }
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            idTokenClientId = options.idTokenClientId;
            serverAuthClientId = options.serverAuthClientId;
        }

        public Builder requestId() {
            scopes.add(SCOPE_OPENID);
            return this;
        }

        public Builder requestProfile() {
            scopes.add(SCOPE_PROFILE);
            return this;
        }

        public Builder requestEmail() {
            scopes.add(SCOPE_EMAIL);
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            // Takes any client id, even empty, and keeps it apart from the auth-code one; the real
            // Builder rejects an empty id or one that differs from a client id already given.
            idTokenClientId = serverClientId;
            scopes.add(SCOPE_OPENID);
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            serverAuthClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
