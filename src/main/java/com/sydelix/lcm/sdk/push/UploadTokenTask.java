/*
 * Sends the device's push token and a certificate id to the SDK backend as a JSON POST, and relays
 * the response or the error message to a caller-supplied callback. A single instance is created on
 * first use, and it reads the base API domain once at that moment.
 */
package com.sydelix.lcm.sdk.push;

import android.app.Application;

import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTokenTask{

    private static String TAG = UploadTokenTask.class.getSimpleName();

    private static final String API_UPLOAD_DEVICE_TOKEN_API = "/notification/tokenV2";

    private static UploadTokenTask mInstance;

    private String domain;

    private UploadTokenTask(Application application) {
        // The domain is captured only here, so the instance keeps this value for its whole
        // lifetime.
        domain = LCMBaseApi.getInstance().getSdkBaseApi();
    }

    public static UploadTokenTask getInstance(Application application) {
        // Only the first call constructs the instance, and later calls return it whatever
        // Application they pass.
        if (mInstance == null) {
            mInstance = new UploadTokenTask(application);
        }
        return mInstance;
    }

    public void uploadDeviceToken(String deviceToken, String sha1, final OnUploadToken callback){

        try {
            String url = domain + API_UPLOAD_DEVICE_TOKEN_API;

            //POST请求参数
            JSONObject jo = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null token or sha1 leaves
            // that field out of the request body.
            jo.put("deviceToken", deviceToken);
            jo.put("certificateId", sha1);

            LCMLog.d(TAG, "uploadDeviceToken. " +
                    "\nurl: " + url +
                    "\nrequestBody: " + jo);

            HttpHelper.obtain().post(url, jo, new JsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    LCMLog.d(TAG, "uploadDeviceToken success. response: " + response);
                    // The callback is invoked without a null check, so callers must always supply
                    // one.
                    callback.onSuccess(response);
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "uploadDeviceToken error", error);
                    callback.onError(error.getMessage());

                }
            });
        } catch (JSONException e) {
            // Only a failure while building the JSON body lands here, and it reports just the
            // exception message, the same way an HTTP failure does.
            String errorMsg = "uploadDeviceToken error. errorMsg=" + e.getMessage();
            LCMLog.e(TAG, errorMsg, e);
            callback.onError(e.getMessage());
        }
    }

    public interface OnUploadToken {

        void onSuccess(JSONObject response);

        void onError(String error);
    }

}
