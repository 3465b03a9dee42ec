/*
 * Wraps an IHttpProcessor in a lazily created singleton and logs each request's path through
 * LogService before forwarding it. Overloads fill in null headers and the default logging flag.
 * For post, map parameters are turned into a JSONObject. Every request ends in the processor's
 * get, post, upload or download. init must be called with a processor before any request or
 * cancelAll, since each of them uses the processor without a null check.
 */
package com.sydelix.lcm.base.utils;

import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.IHttpProcessor;
import com.sydelix.lcm.http.exception.HttpError;

import java.util.Map;

import org.json.JSONObject;

public class HttpHelper {

    private IHttpProcessor mHttpProcessor;

    private static HttpHelper mInstance;

    /**
     * Default for overloads that take no logEvent argument, so requests are logged unless a caller
     * passes false.
     */
    private static final boolean LOG_EVENT = true;

    /**
     * Creates the instance on first use and checks again inside the class lock, so concurrent
     * first calls build only one instance.
     */
    public static HttpHelper obtain() {
        if (mInstance == null) {
            synchronized (HttpHelper.class) {
                if (mInstance == null) {
                    mInstance = new HttpHelper();
                }
            }
        }
        return mInstance;
    }

    public void init(IHttpProcessor processor) {
        mHttpProcessor = processor;
    }

    public void cancelAll() {
        mHttpProcessor.cancelAll();
    }

    public void get(String url, Map<String, Object> params, IHttpCallBack callBack) {
        get(url, null, params, callBack, LOG_EVENT);
    }

    public void get(String url, Map<String, Object> params, IHttpCallBack callBack, boolean logEvent) {
        get(url, null, params, callBack, logEvent);
    }

    public void get(String url, Map<String, Object> headers, Map<String, Object> params, IHttpCallBack callBack, boolean logEvent) {
        // For get, the query string is also stripped before logging, so logged names do not vary
        // with parameter values. The post paths below log the URL with any query left in.
        if(logEvent) {
            LogService.logRequestEvent(removeParams(removeDomain(url)));
        }
        mHttpProcessor.get(url, headers, params, callBack);
    }

    public void post(String url, Map<String, Object> params, IHttpCallBack callBack) {
        post(url, null, params, callBack, LOG_EVENT);
    }

    public void post(String url, Map<String, Object> params, IHttpCallBack callBack, boolean logEvent) {
        post(url, null, params, callBack, logEvent);
    }

    public void post(String url, Map<String, Object> headers, Map<String, Object> params, IHttpCallBack callBack) {
        post(url, headers, params, callBack, LOG_EVENT);
    }

    public void post(String url, Map<String, Object> headers, Map<String, Object> params, IHttpCallBack callBack, boolean logEvent) {
        JSONObject jsonParams;
        // A null or empty map becomes an empty JSON object, so the processor always receives a
        // non-null body.
        if (params == null || params.isEmpty()) {
            jsonParams = new JSONObject();
        } else {
            jsonParams = new JSONObject(params);
        }
        post(url, headers, jsonParams, callBack, logEvent);
    }

    public void post(String url, JSONObject params, IHttpCallBack callBack) {
        post(url, null, params, callBack, LOG_EVENT);
    }

    public void post(String url, JSONObject params, IHttpCallBack callBack, boolean logEvent) {
        post(url, null, params, callBack, logEvent);
    }

    public void post(String url, Map<String, Object> headers, JSONObject params, IHttpCallBack callBack, boolean logEvent) {
        if(logEvent) {
            LogService.logRequestEvent(removeDomain(url));
        }
        mHttpProcessor.post(url, headers, params, callBack);
    }

    /**
     * upload and download always log, because they have no logEvent flag.
     */
    public void upload(String url, String formParam, String fileFullPath, IHttpCallBack callBack) {
        LogService.logRequestEvent(removeDomain(url));
        mHttpProcessor.upload(url, formParam, fileFullPath, callBack);
    }

    public void download(String url, String fileDestPath, IHttpCallBack callBack) {
        download(url, null, null, fileDestPath, callBack);
    }

    public void download(String url, Map<String, Object> headers,
            Map<String, Object> params, String fileDestPath, IHttpCallBack callBack) {
        LogService.logRequestEvent(removeDomain(url));
        mHttpProcessor.download(url, headers, params, fileDestPath, callBack);
    }

    /**
     * Blocking variant: returns the processor's result string and lets its HttpError propagate
     * instead of reporting through a callback.
     */
    public String post(String url, Map<String, Object> headers,
            JSONObject params) throws HttpError {
        LogService.logRequestEvent(removeDomain(url));
        return mHttpProcessor.post(url, headers, params);
    }

    private String removeDomain(String url) {
        int index = url.indexOf(".cn");
        if (index > 0 && url.length() > index + 3) { // .cn
            return url.substring(index + 4);
        }
        index = url.indexOf(".tw");
        if (index > 0 && url.length() > index + 3) { // .tw
            return url.substring(index + 4);
        }
        index = url.indexOf(".com");
        if (index > 0 && url.length() > index + 4) { // .com
            return url.substring(index + 5);
        }
        return url;
    }

    /**
     * Cuts at the first '?', so "user/info?id=3" becomes "user/info". A '?' at position 0 is left
     * in place.
     */
    private String removeParams(String url) {
        int index = url.indexOf('?');
        if (index > 0) {
            return url.substring(0, index);
        } else {
            return url;
        }
    }
}
