/*
 * Forwards log events to one StoreLogInterface provider, which init stores in a static field. Each
 * method splits a LogEvent into topic and action and passes them, with an optional flush flag or
 * memo, to the matching normal or restricted method on the provider. Before init, or after
 * init(null), every call does nothing. Any exception thrown during the call is caught and its
 * message logged through LCMLog, so failures never reach callers.
 */
package com.sydelix.lcm.base.store.utils;

import com.sydelix.lcm.base.store.interfaces.StoreLogInterface;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LogEvent;

public class StoreLogService {
    /**
     * Shared by all calls; each later init call replaces it.
     */
    private static StoreLogInterface mProvider;

    public static void init(StoreLogInterface provider) {
        mProvider = provider;
    }

    public static void logEvent(LogEvent event) {
        if (null != mProvider) {
            // The event is dereferenced inside the try, so a null event raises an exception that
            // is caught and logged like a provider failure.
            try {
                mProvider.logEvent(event.getTopic(), event.getAction());
            } catch (Exception e) {
                LCMLog.e(e.getMessage());
            }
        }
    }

    public static void logEvent(LogEvent event, boolean flush) {
        if (null != mProvider) {
            try {
                // flush is passed through unchanged; what it does is up to the provider.
                mProvider.logEvent(event.getTopic(), event.getAction(), flush);
            } catch (Exception e) {
                LCMLog.e(e.getMessage());
            }
        }
    }

    public static void logEvent(LogEvent event, String memo) {
        if (null != mProvider) {
            try {
                mProvider.logEvent(event.getTopic(), event.getAction(), memo);
            } catch (Exception e) {
                LCMLog.e(e.getMessage());
            }
        }
    }


    /**
     * Same pattern as logEvent, but each overload calls the provider's logRestrictedEvent instead.
     */
    public static void logRestrictedEvent(LogEvent event) {
        if (null != mProvider) {
            try {
                mProvider.logRestrictedEvent(event.getTopic(), event.getAction());
            } catch (Exception e) {
                LCMLog.e(e.getMessage());
            }
        }
    }

    public static void logRestrictedEvent(LogEvent event, boolean flush) {
        if (null != mProvider) {
            try {
                mProvider.logRestrictedEvent(event.getTopic(), event.getAction(), flush);
            } catch (Exception e) {
                LCMLog.e(e.getMessage());
            }
        }
    }

    public static void logRestrictedEvent(LogEvent event, String memo) {
        if (null != mProvider) {
            try {
                mProvider.logRestrictedEvent(event.getTopic(), event.getAction(), memo);
            } catch (Exception e) {
                LCMLog.e(e.getMessage());
            }
        }
    }

}
