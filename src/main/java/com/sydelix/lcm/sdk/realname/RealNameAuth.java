/*
 * Coordinates the real-name verification and anti-addiction notice flows with the server and
 * routes their analytics events. showRealNameAuthDialog fetches the verification page address,
 * appends the session access token and shows the shared RealNameAuthWebDialog.
 * showAntiAddictionDialog shows the shared AntiAddictionTipsDialog and wires its first button to
 * open verification. checkRealNameAuth asks the server whether the user is verified and reports
 * the answer through RealNameAuthResult. Both request URLs are built from the BaseApiConst domain,
 * and neither request is sent when that domain is empty. The remaining helpers build notice
 * messages, forward lifecycle calls to the web dialog, and map government result codes to
 * LogService events.
 */
package com.sydelix.lcm.sdk.realname;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LogEvent;
import com.sydelix.lcm.base.utils.LogService;
import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.sdk.LCMSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameAuth {
    private static final String TAG = RealNameAuth.class.getSimpleName();
    public static final int GOV_CODE_NEED_REAL_NAME_AUTH_CANCELABLE = 9991900;
    public static final int GOV_CODE_NEED_REAL_NAME_AUTH = 9991901;
    public static final int GOV_CODE_ALMOST_REACHING_TRIAL_TIME_LIMIT = 9991902;
    public static final int GOV_CODE_NOT_AVAILABLE_TIME_FOR_MINOR = 9992000;
    public static final int GOV_CODE_REACHING_PLAY_TIME_LIMIT = 9992001;
    public static final int GOV_CODE_ALMOST_REACHING_PLAY_TIME_LIMIT = 9992002;
    public static final int GOV_CODE_REACHING_DEPOSIT_LIMIT = 9993000;

    /**
     * Defaults hasBackView to true.
     */
    public static void showRealNameAuthDialog(final Context context, boolean cancelable, final boolean fromPay, final int code, RealNameAuthWebDialog.OnDialogDismiss callback) {
        showRealNameAuthDialog(context, cancelable, true, fromPay, code, callback);
    }

    public static void showRealNameAuthDialog(
            final Context context, final boolean cancelable, final boolean hasBackView, final boolean fromPay, final int code, final RealNameAuthWebDialog.OnDialogDismiss callback) {
        String apiUrl = getRealNameAuthUrl();
        // With no domain the method returns silently: no dialog is shown and the callback is never
        // invoked.
        if (apiUrl == null) {
            return;
        }
        // A failed request is only logged, so in that case no dialog appears and the callback is
        // not called.
        HttpHelper.obtain().get(apiUrl, new HashMap(), new IHttpCallBack() {
            @Override
            public void onSuccess(String result) {
                LCMLog.d(TAG, "getRealNameUrl response: " + result);
                try {
                    JSONObject json = new JSONObject(result);
                    String url = json.optString("url");
                    // Picks the separator so the token joins the query correctly; for example,
                    // "/auth" becomes "/auth?token=T", "/auth?x=1" becomes "/auth?x=1&token=T",
                    // and "/auth?" becomes "/auth?token=T".
                    if (url.contains("?") && !url.endsWith("?")) {
                        url += "&";
                    } else if (!url.contains("?")) {
                        url += "?";
                    }
                    url += ("token=" + Session.getInstance().getLcmAccessToken());
                    // getInstance may return an already existing dialog, and a callback is
                    // attached only when none is set, so the first caller's callback stays in
                    // place.
                    final RealNameAuthWebDialog dialog = RealNameAuthWebDialog.getInstance(context, url, fromPay, code);
                    if (dialog.getOnDialogDismiss() == null) {
                        dialog.setOnDialogDismiss(callback);
                    }
                    // The settings, the back-button logout and the init logging are applied only
                    // when the dialog reports its close view as visible; otherwise the existing
                    // dialog keeps its current settings.
                    if (dialog.closeViewVisible()) {
                        dialog.setCloseViewVisible(cancelable);
                        dialog.setCancelable(cancelable);
                        dialog.setBackViewVisible(hasBackView);
                        dialog.setBackClickListener(new RealNameAuthWebDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, View v) {
                                // Going back closes the verification dialog and also logs the user
                                // out.
                                dialog.dismiss(false);

                                LCMSDK.logout();
                            }
                        });
                        dialog.setFromPay(fromPay);
                        dialog.setCode(code);
                        logInitEvent(fromPay, code);
                    }
                    // The dialog is shown only when it is not already on screen, so repeated calls
                    // do not show it twice.
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                } catch (JSONException e) {
                    LCMLog.e(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onFailure(HttpError error) {
                LCMLog.e(TAG, error.getMessage(), error);
            }
        });
    }

    public static void showAntiAddictionDialog(
            final Context context, final int layoutType, JSONObject message, boolean cancelable, final boolean fromPay, final int code) {
        // For a newly built dialog, which is not yet showing, the updateView that follows returns
        // early and the constructor values apply. For a showing, cancelable dialog it replaces the
        // layout, text and flags with this request.
        final AntiAddictionTipsDialog dialog = AntiAddictionTipsDialog.getInstance(context, layoutType, message, cancelable, fromPay, code);
        dialog.updateView(layoutType, message, cancelable, fromPay, code);
        // Button 1 dismisses the notice, which logs its skip event, then opens a cancelable
        // verification dialog with no dismiss callback. The remind event is logged only outside
        // the payment flow.
        dialog.setBtn1ClickListener(new AntiAddictionTipsDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, View v) {
                dialog.dismiss();
                showRealNameAuthDialog(context, true, fromPay, code, null);
                if (!fromPay) {
                    LogService.logEvent(LogEvent.VISITOR_REMIND_REAL_NAME);
                }
            }
        });
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void checkRealNameAuth(String productId, String storeType, String productVersion, String lid, final RealNameAuthResult callback) {
        String apiUrl = getLoginCheckRealNameUrl();
        if (apiUrl == null) {
            // An empty domain is reported at once as not verified, with no message.
            callback.onResult(false, null);
            return;
        }
        apiUrl += ("?productId=" + productId);
        apiUrl += ("&storeType=" + storeType);
        apiUrl += ("&productVersion=" + productVersion);
        apiUrl += ("&lid=" + lid);
        HttpHelper.obtain().get(apiUrl, new HashMap(), new IHttpCallBack() {
            @Override
            public void onSuccess(String result) {
                LCMLog.d(TAG, "loginCheckRealNameAuth response: " + result);
                try {
                    JSONObject json = new JSONObject(result);
                    // Only an is_real value of exactly 1 counts as verified; if the key is missing
                    // it defaults to 0 and the result is false.
                    int isReal = json.optInt("is_real", 0);
                    callback.onResult(isReal == 1, null);
                } catch (JSONException e) {
                    LCMLog.e(TAG, e.getMessage(), e);
                    callback.onResult(false, null);
                }
            }

            @Override
            public void onFailure(HttpError error) {
                LCMLog.e(TAG, error.getMessage(), error);
                // If the error carries a response body that parses as JSON, that object is passed
                // as the message. The return prevents the final null result from firing a second
                // time.
                if (error.hasNetworkResponse()) {
                    try {
                        JSONObject result = new JSONObject(error.networkResponse());
                        callback.onResult(false, result);
                        return;
                    } catch (Exception e) {
                        LCMLog.e(TAG, e.getMessage(), e);
                    }
                }
                callback.onResult(false, null);
            }
        });
    }

    /**
     * Returns null instead of a URL when no domain is configured, and showRealNameAuthDialog
     * treats that as "do nothing".
     */
    private static String getRealNameAuthUrl() {
        if (!Utils.isEmpty(BaseApiConst.getDomain())) {
            return BaseApiConst.getDomain() + "/rest/real_name/url_info";
        }
        return null;
    }

    private static String getLoginCheckRealNameUrl() {
        if (!Utils.isEmpty(BaseApiConst.getDomain())) {
            return BaseApiConst.getDomain() + "/rest/real_name/login_check";
        }
        return null;
    }

    /**
     * Treats the "message" field as JSON text nested inside a string. It never returns null: a
     * missing field or text that does not parse yields an empty object.
     */
    public static JSONObject getMessage(JSONObject json) {
        String message = json.optString("message");
        if ("".equals(message)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(message);
        } catch (JSONException e) {
            LCMLog.e(TAG, e.getMessage(), e);
        }
        return new JSONObject();
    }

    /**
     * Sets the key read by layout 0 in AntiAddictionTipsDialog; a failure is only logged.
     */
    public static void addBtnText(JSONObject json, String btnText) {
        try {
            json.put("btnText", btnText);
        } catch (JSONException e) {
            LCMLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Sets the two keys read by the two-button layout; if the second put fails, the first value
     * stays in the object.
     */
    public static void addBtnText(JSONObject json, String btnText1, String btnText2) {
        try {
            json.put("btnText1", btnText1);
            json.put("btnText2", btnText2);
        } catch (JSONException e) {
            LCMLog.e(TAG, e.getMessage(), e);
        }
    }

    public static void onPause() {
        // The no-argument getInstance can return null, which is checked, and then nothing is
        // forwarded.
        RealNameAuthWebDialog dialog = RealNameAuthWebDialog.getInstance();
        if (dialog != null) {
            dialog.onPause();
        }
    }

    public static void onResume() {
        RealNameAuthWebDialog dialog = RealNameAuthWebDialog.getInstance();
        if (dialog != null) {
            dialog.onResume();
        }
    }

    /**
     * Only the deposit-limit and near-trial-limit codes log anything, and the trial code logs only
     * outside the payment flow.
     */
    public static void logTipsDialogInitEvent(boolean fromPay, int code) {
        switch (code) {
            case GOV_CODE_REACHING_DEPOSIT_LIMIT:
                LogService.logEvent(LogEvent.PAY_UNDERAGE_LIMIT);
                break;
            case GOV_CODE_ALMOST_REACHING_TRIAL_TIME_LIMIT:
                if (!fromPay) {
                    LogService.logEvent(LogEvent.VISITOR_REMIND_INIT);
                }
                break;
        }
    }

    /**
     * The cancelable code picks its event by payment flag; the non-cancelable code logs only
     * outside the payment flow, and every other code logs nothing.
     */
    public static void logInitEvent(boolean fromPay, int code) {
        switch (code) {
            case GOV_CODE_NEED_REAL_NAME_AUTH_CANCELABLE:
                LogService.logEvent(fromPay ?
                        LogEvent.VISITOR_PAY_INIT :
                        LogEvent.LOGIN_REAL_NAME_INIT);
                break;
            case GOV_CODE_NEED_REAL_NAME_AUTH:
                if (!fromPay) {
                    LogService.logEvent(LogEvent.VISITOR_FINISH_INIT);
                }
                break;
        }
    }

    /**
     * Only the cancelable code produces a skip event.
     */
    public static void logSkipEvent(boolean fromPay, int code) {
        switch (code) {
            case GOV_CODE_NEED_REAL_NAME_AUTH_CANCELABLE:
                LogService.logEvent(fromPay ?
                        LogEvent.VISITOR_PAY_REAL_NAME_SKIP :
                        LogEvent.LOGIN_REAL_NAME_SKIP);
                break;
        }
    }

    /**
     * Only the near-trial-limit code outside the payment flow produces a skip event.
     */
    public static void logTipsDialogSkipEvent(boolean fromPay, int code) {
        switch (code) {
            case GOV_CODE_ALMOST_REACHING_TRIAL_TIME_LIMIT:
                if (!fromPay) {
                    LogService.logEvent(LogEvent.VISITOR_REMIND_SKIP);
                }
                break;
        }
    }

    /**
     * Mirrors logInitEvent and adds a success event for the near-trial-limit code outside the
     * payment flow.
     */
    public static void logSuccessEvent(boolean fromPay, int code) {
        switch (code) {
            case GOV_CODE_NEED_REAL_NAME_AUTH_CANCELABLE:
                LogService.logEvent(fromPay ?
                        LogEvent.VISITOR_PAY_REAL_NAME_SUCCESS :
                        LogEvent.LOGIN_REAL_NAME_SUCCESS);
                break;
            case GOV_CODE_NEED_REAL_NAME_AUTH:
                if (!fromPay) {
                    LogService.logEvent(LogEvent.VISITOR_FINISH_REAL_NAME_SUCCESS);
                }
                break;
            case GOV_CODE_ALMOST_REACHING_TRIAL_TIME_LIMIT:
                if (!fromPay) {
                    LogService.logEvent(LogEvent.VISITOR_REMIND_REAL_NAME_SUCCESS);
                }
                break;
        }
    }

    /**
     * Packs the error into a JSON object with "code" and "msg" keys, for example
     * {"code":-2,"msg":"timeout"}. Any exception is logged and is not thrown.
     */
    public static void logWebErrorEvent(int errorCode, String description) {
        try {
            Map<String, Object> message = new HashMap<>();
            message.put("code", errorCode);
            message.put("msg", description);

            String content = new JSONObject(message).toString();
            LogService.logEvent(LogEvent.GOV_WEB_ERROR, content);
        } catch (Exception e) {
            LCMLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * success is true only when the server reports is_real as 1; message carries the parsed error
     * body when one is available and is null otherwise.
     */
    public interface RealNameAuthResult {
        void onResult(boolean success, JSONObject message);
    }
}
