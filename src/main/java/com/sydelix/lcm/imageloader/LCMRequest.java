/*
 * A DefaultRequest that adds two headers when built: "Secret" holding the Base64 form of a fixed
 * constant, and "Authorization" carrying the given token as a Bearer value.
 */
package com.sydelix.lcm.imageloader;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class LCMRequest extends DefaultRequest {

    private static final String SECRET = "YOUR_SECRET";

    public LCMRequest(String url, String token) {
        super(url);

        addHeader("Secret", encode2Base64(SECRET));
        addHeader("Authorization", "Bearer " + token);
    }

    private String encode2Base64(String source) {
        byte[] sourBytes = source.getBytes(StandardCharsets.UTF_8);
        String bytes = null;
        if (sourBytes != null) {
            // NO_WRAP keeps the encoded value on a single line, since a header value cannot
            // contain line breaks.
            bytes = Base64.encodeToString(sourBytes, Base64.NO_WRAP);
        }
        return bytes;
    }
}
