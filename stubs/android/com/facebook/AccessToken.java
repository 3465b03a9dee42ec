// Stand-in for the Facebook SDK's AccessToken (login part): the current login's token, user id
// and expiry, held for the process; the login sets it, as the real LoginManager does.
package com.facebook;

import java.util.Date;

public final class AccessToken {

    private static AccessToken sCurrent;

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String accessToken, String userId, Date expirationTime) {
        this.token = accessToken;
        this.userId = userId;
        this.expires = expirationTime;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
