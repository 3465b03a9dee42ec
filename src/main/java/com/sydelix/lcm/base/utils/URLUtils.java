/*
 * Parses and builds URL query strings with UTF-8 percent-encoding. parseQueryParams takes the text
 * between the first '?' and the next '#', splits it on '&' and decodes each key and value.
 * buildUrl joins the entries as key=value pairs with '&' and hands the query to
 * IntentUtils.concatUrl.
 */
package com.sydelix.lcm.base.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLUtils {

    private static final String TAG = URLUtils.class.getSimpleName();
    private static final String ENCODING = "UTF-8";

    /**
     * The decoded query parameters of url (e.g. "app://common?action=close" gives action=close);
     * null when the url has no query.
     */
    public static Map<String, String> parseQueryParams(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        int start = url.indexOf('?');
        if (start < 0) {
            return null;
        }
        int end = url.indexOf('#', start);
        String query = end < 0 ? url.substring(start + 1) : url.substring(start + 1, end);
        if (query.isEmpty()) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<>();
        // A key without '=' maps to "". A repeated key keeps its last value, but LinkedHashMap
        // keeps the position of its first appearance, so "?a=1&b&a=2" gives {a=2, b=""}.
        for (String pair : query.split("&")) {
            // Empty pieces, such as those from "&&" or a leading '&', are skipped.
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
        return params;
    }

    /**
     * Appends params to baseUrl as a query; values are URL-encoded when encode is true. Null
     * values are left out.
     */
    public static String buildUrl(String baseUrl, Map<String, String> params, boolean encode) {
        if (baseUrl == null || params == null || params.isEmpty()) {
            return baseUrl;
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            // Only values are encoded; keys go in as given.
            query.append(entry.getKey()).append('=')
                    .append(encode ? encodeValue(entry.getValue()) : entry.getValue());
        }
        return IntentUtils.concatUrl(baseUrl, query.toString());
    }

    private static String encodeValue(String value) {
        try {
            return URLEncoder.encode(value, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, ENCODING);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            LCMLog.w(TAG, "decode failed: " + text);
            return text;
        }
    }
}
