package com.sydelix.lcm.http.callback;

import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.exception.HttpError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the response body as a JSON object. A body that is not one is reported as onFailure.
 */
public abstract class JsonCallBack implements IHttpCallBack {

    @Override
    public void onSuccess(String result) {
        JSONObject json;
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            onFailure(new HttpError("response is not a JSON object: " + e.getMessage(), e));
            return;
        }
        onSuccess(json);
    }

    public abstract void onSuccess(JSONObject result);
}
