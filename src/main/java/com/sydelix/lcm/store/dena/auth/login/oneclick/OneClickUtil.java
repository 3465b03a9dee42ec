/*
 * Builds a one-click login credential from the device and reports it to a LoginCallBack. login
 * checks the Android ID: if it is usable, it goes straight to building the credential; otherwise
 * it first shows AccountSecurityAlertDialog and builds the credential only if the user presses OK.
 * The credential is the stored-or-generated UUID joined by a dot to the Android ID, passed through
 * encode and wrapped in an AsyncJob. Once delivered, it is placed in a JSON object with
 * loginMethod "oneClick". Each getInstance call returns a new object bound to the given Activity.
 */
package com.sydelix.lcm.store.dena.auth.login.oneclick;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.sydelix.lcm.base.async.AsyncJob;
import com.sydelix.lcm.base.async.Callback;
import com.sydelix.lcm.base.store.callback.LoginCallBack;
import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.base.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OneClickUtil {

    private static final int NUM = 5;

    private static final String MODE_COMPATIBLE_KEY = "mode";
    private static final String MODE_COMPATIBLE = "compatible";

    private static final String TAG = OneClickUtil.class.getSimpleName();
    private static Boolean isCompatibleMode = null;
    private Activity mActivity;

    private OneClickUtil(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Not a singleton: every call allocates a new instance, so only the static fields are shared
     * between callers.
     */
    public static OneClickUtil getInstance(Activity activity) {
        LCMLog.d(TAG, "getInstance " + TAG);
        return new OneClickUtil(activity);
    }

    public void login(final LoginCallBack callBack) {
        LCMLog.d(TAG, "login");
        doLogin(callBack);
    }

    private void doLogin(final LoginCallBack callBack) {
        String androidId = OsUtils.getAndroidIdStr(mActivity);
        // An empty ID, or one made only of '0' characters, routes through the warning dialog;
        // pressing back there leaves getCredential uncalled.
        if (!TextUtils.isEmpty(androidId) && !isZeroSequence(androidId)) {
            getCredential(callBack);
        } else {
            // AndroidId为空或全为0时，先弹出账号安全提示
            AccountSecurityAlertDialog accountSecurityAlertDialog = new AccountSecurityAlertDialog(mActivity);
            accountSecurityAlertDialog.setBtnOkListener(new AccountSecurityAlertDialog.BtnOkListener() {
                @Override
                public void onClick(View view) {
                    getCredential(callBack);
                }
            });
            accountSecurityAlertDialog.show();
        }
    }

    private void getCredential(final LoginCallBack callBack) {
        AsyncJob<String> resultFutrue = getCredential();
        resultFutrue.start(new Callback<String>() {
            @Override
            public void onResult(String innerCred) {
                // Null and empty results both reach onError with STORE_AUTH_ERROR. A non-empty
                // result goes to onSuccess as JSON of the form
                // {"loginMethod":"oneClick","credential":"..."}.
                if (!"".equals(innerCred) && innerCred != null) {
                    JSONObject credential = new JSONObject();
                    try {
                        credential.put("loginMethod", "oneClick");
                        credential.put("credential", innerCred);
                        LCMLog.d(TAG, "credential generated");
                        callBack.onSuccess("oneClick", credential.toString());
                    } catch (JSONException exception1) {
                        String errorMsg = "Error generating credential for login API.";
                        LCMLog.e(TAG, errorMsg, exception1);
                        DStoreError error = new DStoreError(DStoreError.DErrorType.STORE_AUTH_ERROR);
                        callBack.onError(error);
                    }

                } else {
                    String errorMsg = "Generate store credential error";
                    LCMLog.e(TAG, errorMsg);
                    DStoreError error = new DStoreError(DStoreError.DErrorType.STORE_AUTH_ERROR);
                    callBack.onError(error);
                }
            }

            @Override
            public void onError(Exception e) {
                // Failures of the job are shown to the user as a short toast carrying the
                // exception message.
                ToastUtils.showShortToast(mActivity, e.getMessage());
            }
        });
    }

    /**
     * 检测AndroidId是否全为0
     *
     * @param androidId
     */
    private boolean isZeroSequence(String androidId) {
        // trim runs first, so surrounding spaces are ignored. An all-space string has no
        // characters left to reject and returns true, e.g. "  " passes the isEmpty check in
        // doLogin but is treated as all zeros here.
        char[] chars = androidId.trim().toCharArray();
        Character flag = '0';
        for (char aChar : chars) {
            // aChar is autoboxed for equals, so the comparison is by char value, not by reference.
            if (!flag.equals(aChar)) {
                return false;
            }
        }
        return true;
    }

    private AsyncJob<String> getCredential() {
        String encodedIdSequence;
        LCMLog.d(TAG, "=========== credential info START ============");
        // Encoding runs synchronously on the calling thread, before the job is created.
        encodedIdSequence = encode(this.getIdSequence());
        return AsyncJob.wrapper(encodedIdSequence);
    }

    private String getIdSequence() {
        String uuid = DenaStoreUtils.getOrGenerateUUID(mActivity);
        String androidId = OsUtils.getAndroidIdStr(mActivity);
        // Produces uuid + "." + androidId; a null Android ID would be appended as the text "null"
        // by StringBuilder.
        return new StringBuilder().append(uuid).append(".").append(androidId).toString();
    }

    /**
     * Splits the input into 4-character chunks and appends to each full chunk the digit equal to
     * its third character's code mod 10; a shorter final chunk is copied unchanged. For
     * "abcdefghij" (size 10): the chunks are "abcd", "efgh" and "ij". 'c' is 99, so "abcd9"; 'g'
     * is 103, so "efgh3"; the result is "abcd9efgh3ij". Null or empty input logs an error and
     * returns an empty string.
     */
    private static String encode(String keyChain) {
        StringBuilder result = new StringBuilder();
        if (keyChain == null || "".equals(keyChain)) {
            LCMLog.e(TAG, "keyChain format error.");
        } else {
            int size = keyChain.length();
            LCMLog.d(TAG, "size: " + size);
            if (size > 0) {
                int n = (int) (size / 4);
                int nRest = (int) (size % 4);
                LCMLog.d(TAG, "n: " + n);
                // One extra slot holds the remainder chunk when the length is not a multiple of 4.
                String[] part = new String[nRest == 0 ? n : n + 1];
                for (int i = 0; i < part.length; i++) {
                    // Math.min keeps the last substring inside the string when fewer than 4
                    // characters remain.
                    part[i] = keyChain.substring(i * 4, Math.min(((i * 4) + 4), size));
                    // 每满4位的分段，追加第3个字符对10取余的结果
                    if (part[i].length() == 4) {
                        char flagChar = part[i].charAt(2);
                        int x = flagChar % 10;
                        part[i] += x;
                    }
                    result.append(part[i]);
                }
            } else {
                LCMLog.e(TAG, "keyChain format error.");
            }
        }
        return result.toString();
    }
}
