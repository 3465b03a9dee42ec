package com.sydelix.lcm.http.exception;

import java.io.IOException;

/**
 * A failed request. When the server answered (non-2xx), it carries the HTTP code and the body.
 */
public class HttpError extends Exception {

    // 0 when no answer came from the server
    private final int code;
    private final String body;

    public HttpError(String message) {
        this(message, (Throwable) null);
    }

    public HttpError(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
        this.body = null;
    }

    public HttpError(int code, String message, String body) {
        super(message);
        this.code = code;
        this.body = body;
    }

    /**
     * Wraps another error and keeps its code and body.
     */
    public HttpError(HttpError error) {
        super(error.getMessage(), error);
        this.code = error.code;
        this.body = error.body;
    }

    public boolean hasNetworkResponse() {
        return code > 0;
    }

    public int networkCode() {
        return code;
    }

    /**
     * The response body (read once when the answer came, so it can be asked for again).
     */
    public String networkResponse() throws IOException {
        if (!hasNetworkResponse()) {
            throw new IOException("no network response");
        }
        return body;
    }
}
