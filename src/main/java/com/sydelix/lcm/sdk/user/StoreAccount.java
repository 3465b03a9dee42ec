package com.sydelix.lcm.sdk.user;

/**
 * The store account a user is bound to, as the server sends it inside the user JSON.
 */
public class StoreAccount {

    private String storeType;
    private String storeUserId;

    @Override
    public String toString() {
        return "{storeType:" + storeType + ", storeUserId:" + storeUserId + "}";
    }
}
