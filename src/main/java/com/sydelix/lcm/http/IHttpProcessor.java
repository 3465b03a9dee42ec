package com.sydelix.lcm.http;

import com.sydelix.lcm.http.exception.HttpError;

import org.json.JSONObject;

import java.util.Map;

/**
 * The transport behind HttpHelper.
 */
public interface IHttpProcessor {

    void cancelAll();

    /**
     * params go into the query string.
     */
    void get(String url, Map<String, Object> headers, Map<String, Object> params, IHttpCallBack callBack);

    /**
     * params are sent as a JSON body.
     */
    void post(String url, Map<String, Object> headers, JSONObject params, IHttpCallBack callBack);

    /**
     * Sends the file as a multipart form part named formParam.
     */
    void upload(String url, String formParam, String fileFullPath, IHttpCallBack callBack);

    /**
     * Writes the body to fileDestPath. A FileCallBack also gets onStart and onProgress.
     */
    void download(String url, Map<String, Object> headers, Map<String, Object> params, String fileDestPath, IHttpCallBack callBack);

    /**
     * Blocking JSON post: returns the body of a 2xx answer.
     */
    String post(String url, Map<String, Object> headers, JSONObject params) throws HttpError;
}
