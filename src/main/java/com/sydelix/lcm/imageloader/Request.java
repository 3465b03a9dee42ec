/*
 * Contract for an image request: a URL plus chainable headers.
 */
package com.sydelix.lcm.imageloader;

import java.util.Map;

public interface Request {

    Request addHeader(String key, String value);

    String getUrl();

    Map<String, String> getHeaders();
}
