// Test-side access to the backend stand-in's store logins: what no client call does (time passing
// for the SSO tokens it issued).
package backend;

import com.google.gson.JsonObject;

public final class TestLogins {

    private TestLogins() {
    }

    /** Every SSO token issued so far has run out, as after the data file's ssoTokenDays. */
    public static void expireSsoTokens(BackendServer server) {
        for (JsonObject sso : server.state.ssoTokens.values()) {
            sso.addProperty("expiresAt", System.currentTimeMillis() - 1);
        }
    }
}
