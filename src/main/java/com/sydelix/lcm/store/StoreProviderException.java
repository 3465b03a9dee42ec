package com.sydelix.lcm.store;

/**
 * The store for this app could not be built (its class is not in the app, or it failed to start).
 */
public class StoreProviderException extends Exception {

    public StoreProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
