package com.sydelix.lcm.http.session;

/**
 * Holds the access tokens of the current login: the store token (store login) and the LCM token
 * (SDK session). OkHttpProcessor sends them as the Authorization header.
 */
public class Session {

    private static volatile Session mInstance;

    private volatile String mStoreAccessToken;
    private volatile String mLcmAccessToken;

    private Session() {
    }

    public static Session getInstance() {
        if (mInstance == null) {
            synchronized (Session.class) {
                if (mInstance == null) {
                    mInstance = new Session();
                }
            }
        }
        return mInstance;
    }

    public String getStoreAccessToken() {
        return mStoreAccessToken;
    }

    public void setStoreAccessToken(String token) {
        mStoreAccessToken = token;
    }

    public String getLcmAccessToken() {
        return mLcmAccessToken;
    }

    public void setLcmAccessToken(String token) {
        mLcmAccessToken = token;
    }
}
