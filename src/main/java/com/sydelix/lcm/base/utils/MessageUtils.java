package com.sydelix.lcm.base.utils;

import android.text.TextUtils;

import com.sydelix.lcm.http.exception.HttpError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtils {
    private static final String TAG = MessageUtils.class.getSimpleName();

    /**
     * Get error message from API response.
     * If the response is a JSONObject with a non-empty "message", that value is returned.
     * If the response is not JSON, the raw response is returned.
     * Otherwise the text of the HttpError object (or a default text when it is empty)
     * is appended to the message got so far.
     *
     * @param error The error object got from HTTP request.
     * @return Message string
     */
    public static String getErrorMsgFromHttpError(HttpError error) {
        String msg = "";
        String defaultMsg = "Message not set by server side. Fetch message from HttpError: ";
        String defaultErrorMsg = "No message got";
        // Priority order: the JSON "message" comes first, then the raw body when it is not JSON.
        // The HttpError text is appended only while msg is still empty or equals defaultMsg.
        if (error.hasNetworkResponse()) {
            String respString = null;
            try {
                respString = error.networkResponse();
            } catch (IOException e) {
                // msg is now non-empty, so the HttpError text below is not appended and this
                // read-error text is returned.
                msg = msg + "Error getting error message from HttpError. errorMsg=" + e.getMessage();
                LCMLog.e(TAG, msg, e);
            }
            if (respString != null) {
                try {
                    JSONObject json = new JSONObject(respString);
                    // A JSON body without "message" gives defaultMsg, which triggers the append
                    // below. The result is "Message not set by server side. Fetch message from
                    // HttpError: [<error>]". If "message" is present but empty, msg is "" and only
                    // "[<error>]" is returned.
                    msg = json.optString("message", defaultMsg);
                } catch (JSONException e1) {
                    msg = respString;
                    LCMLog.e(TAG, e1.getMessage(), e1);
                }
            }
        }
        if (TextUtils.isEmpty(msg) || defaultMsg.equals(msg)) {
            String errorContext = TextUtils.isEmpty(error.toString()) ? defaultErrorMsg : "[" + error.toString() + "]";
            msg += errorContext;
            LCMLog.w(TAG, defaultErrorMsg);
        }

        return msg;
    }
}
