package com.sydelix.lcm.http;

import com.sydelix.lcm.http.exception.HttpError;

/**
 * Answer of one request, delivered on the main thread.
 */
public interface IHttpCallBack {

    /**
     * The response body of a 2xx answer (for a download: the path of the written file).
     */
    void onSuccess(String result);

    void onFailure(HttpError error);
}
