/*
 * Fetches the announcement check result over HTTP and reports it to the caller's listener as
 * either a parsed JSON object or an LCMError. The instance is created lazily, and the single
 * instance keeps the context from its first creation.
 */
package com.sydelix.lcm.sdk.announcement;

import android.content.Context;

import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.sdk.LCMError;

import org.json.JSONException;
import org.json.JSONObject;

public class LCMAnnouncementTask {
    private static final String TAG = LCMAnnouncementTask.class.getSimpleName();

    private Context mContext;

    private static LCMAnnouncementTask mInstance;

    private LCMAnnouncementTask(Context context) {
        mContext = context;
    }

    /**
     * Singleton
     * @param context
     * @return single instance of LCMAnnouncementTask
     */
    public static LCMAnnouncementTask getInstance(Context context){
        // Only the first caller's context is stored; a later call with another activity still gets
        // the instance that holds the first one.
        if (mInstance == null) {
            mInstance = new LCMAnnouncementTask(context);
        }
        return mInstance;
    }

    /**
     * The listener receives the parsed JSON, LCM_ERROR for an unparsable body, or
     * ANNOUNCEMENT_ERROR wrapping the HTTP error. An LCMException from building or starting the
     * request is logged and reported to the listener as LCM_ERROR.
     */
    public void checkAnnouncement(final CheckAnnouncementListener listener) {

        try {
            String api = AnnouncementApiConst.getCheckAnnouncementApi();

            HttpHelper.obtain().get(api, null, new IHttpCallBack() {
                @Override
                public void onSuccess(String result) {
                    LCMLog.i(TAG, "checkAnnouncement response:" + result);

                    JSONObject data;
                    try {
                        // The body must be a JSON object; a JSON array or plain text throws here
                        // and is reported as LCM_ERROR.
                        data = new JSONObject(result);
                        listener.onSuccess(data);
                    } catch (JSONException e) {
                        LCMLog.e(TAG, "checkAnnouncement json convert error", e);
                        listener.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
                    }
                }

                @Override
                public void onFailure(HttpError error) {
                    LCMLog.e(TAG, "checkAnnouncement error", error);
                    // Keeps the HTTP error inside the LCMError so callers can inspect the cause;
                    // LCMAnnouncement.applyDefault calls its callback for this type.
                    LCMError lcmError = new LCMError(error, LCMError.ErrorType.ANNOUNCEMENT_ERROR);
                    listener.onError(lcmError);
                }
            });
        } catch (LCMException e) {
            LCMLog.e(TAG, "checkAnnouncement failed", e);
            listener.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
        }
    }

    /**
     * onError gets LCM_ERROR for request or parse problems and ANNOUNCEMENT_ERROR for HTTP
     * failures.
     */
    public interface CheckAnnouncementListener {
        void onSuccess(JSONObject data);
        void onError(LCMError lcmError);
    }

}
