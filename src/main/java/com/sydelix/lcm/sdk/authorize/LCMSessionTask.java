/*
 * Reports app session time to the server and opens new sessions, passing each reply as a
 * JSONObject to an OnSessionListener. A static timestamp marks the start of the current measuring
 * window. updateSession sends the whole seconds elapsed since that timestamp, together with an
 * action, and restarts the window only after a successful reply. createSession posts a credential
 * and a capability object, and masks the credential in its log line.
 */
package com.sydelix.lcm.sdk.authorize;

import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.exception.HttpError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LCMSessionTask {
    private static final String TAG = LCMSessionTask.class.getSimpleName();
    private static LCMSessionTask mInstance;
    public static final String ACTION_UPDATE = "update";
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_RESUME = "resume";

    /**
     * Set when the class loads and shared by every instance. Only a successful updateSession moves
     * it forward, so after a failed update the elapsed time keeps growing into the next report.
     */
    private static long durationStartTime = System.currentTimeMillis();

    private LCMSessionTask() {
    }

    public static LCMSessionTask getInstance() {
        if (mInstance==null) {
            mInstance = new LCMSessionTask();
        }
        return mInstance;
    }

    /**
     * The action is sent exactly as given; the ACTION_ constants define the values update, pause
     * and resume.
     */
    public void updateSession(String action, final OnSessionListener onSessionListener) {
        try {
            String url = AuthApiConst.getUpdateSessionApi();
            Map<String, Object> map = new HashMap<>();
            map.put("duration", getSessionDuration());
            map.put("action", action);
            LCMLog.i(TAG, "updateSession url: " + url);
            HttpHelper.obtain().post(url, map, new IHttpCallBack() {
                @Override
                public void onSuccess(String response) {
                    try {
                        LCMLog.i(TAG, "updateSession response: " + response);
                        // The window restarts before the body is parsed. A reply that cannot be
                        // parsed still resets the duration, but the listener is then not called.
                        durationStartTime = System.currentTimeMillis();
                        onSessionListener.onSuccess(new JSONObject(response));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "updateSession error: " + error);
                    onSessionListener.onError(error);
                }
            }, false);
        } catch (LCMException e) {
            LCMLog.e(TAG, "updateSession failed", e);
        }
    }

    public void createSession(String credential, JSONObject capability, final OnSessionListener onSessionListener) {
        try {
            String url = AuthApiConst.getCreateSessionApi();
            Map<String, Object> map = new HashMap<>();
            map.put("credential", credential);
            map.put("capability", capability);
            LCMLog.i(TAG, "createSession---> url: " + url);
            // Keep the credential out of the log output
            Map<String, Object> logParams = new HashMap<>(map);
            logParams.put("credential", "***");
            LCMLog.i(TAG, "createSession---> params: " + new JSONObject(logParams).toString());
            HttpHelper.obtain().post(url, map, new IHttpCallBack() {
                @Override
                public void onSuccess(String result) {
                    LCMLog.d(TAG, "createSession---> result: " + result);
                    try {
                        // The catch covers any Exception, including one thrown by the listener's
                        // own onSuccess, and only prints it.
                        onSessionListener.onSuccess(new JSONObject(result));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "createSession---> error" + error);
                    onSessionListener.onError(error);
                }
            });
        } catch (LCMException e) {
            LCMLog.e(TAG, "createSession---> failed", e);
        }
    }


    private long getSessionDuration() {
        // Integer division drops the fraction: 125900 ms elapsed gives 125 seconds.
        return (System.currentTimeMillis() - durationStartTime)/1000;
    }

    public interface OnSessionListener {
        void onSuccess(JSONObject result);

        void onError(HttpError error);
    }

}
