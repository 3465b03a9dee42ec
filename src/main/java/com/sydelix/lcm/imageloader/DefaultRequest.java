/*
 * Holds a URL and a header map filled through addHeader, which returns the same object so calls
 * can be chained.
 */
package com.sydelix.lcm.imageloader;

import java.util.HashMap;
import java.util.Map;

public class DefaultRequest implements Request {

    private final String url;
    private final Map<String, String> headers;

    public DefaultRequest(String url) {
        this.url = url;
        this.headers = new HashMap<>();
    }

    @Override
    public Request addHeader(String key, String value) {
        // A repeated key replaces the earlier value; getHeaders hands out this same map, so later
        // additions show through.
        headers.put(key, value);
        return this;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
