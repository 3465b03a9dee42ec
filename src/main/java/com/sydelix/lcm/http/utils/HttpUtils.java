package com.sydelix.lcm.http.utils;

/**
 * Small helpers for request data.
 */
public class HttpUtils {

    /**
     * Time stamp of a request record, in milliseconds since the epoch.
     */
    public static String getRequestStamp() {
        return String.valueOf(System.currentTimeMillis());
    }
}
