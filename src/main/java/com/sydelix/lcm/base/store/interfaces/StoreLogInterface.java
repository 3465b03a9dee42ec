package com.sydelix.lcm.base.store.interfaces;

/**
 * The event log the store writes to (StoreLogService); DenaStoreProvider joins it to the SDK's
 * log service.
 */
public interface StoreLogInterface {

    void logEvent(String eventTopic, String message);

    void logEvent(String eventTopic, String message, boolean flush);

    void logEvent(String eventTopic, String message, String memo);

    void logRestrictedEvent(String eventTopic, String message);

    void logRestrictedEvent(String eventTopic, String message, boolean flush);

    void logRestrictedEvent(String eventTopic, String message, String memo);
}
