/*
 * Drives the activation-code step: it builds dialog text from a JSON layout string and shows the
 * shared activation dialog. On confirm it stores the entered code and resumes by creating a
 * session, while cancel ends the process. The content shown comes from the JSON's content key, or
 * from the lcm_default_activation_content resource when the string is null or not valid JSON.
 */
package com.sydelix.lcm.sdk.activation;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.sdk.LCMSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class LCMActivation {

    private static final String TAG = LCMActivation.class.getSimpleName();
    private LCMResource R;
    private Activity mActivity;
    private String layoutJson;

    public String getLayoutJson() {
        return layoutJson;
    }

    public LCMActivation(Activity activity, String layoutJson) {
        this.R = LCMResource.getInstance(activity);
        this.mActivity = activity;
        this.layoutJson = layoutJson;
    }

    public void showDefaultUI() {
        if (this.layoutJson != null) {
            try {
                JSONObject obj = new JSONObject(this.layoutJson);

                // optString yields an empty string for a missing key, and the dialog skips empty
                // text, so the message view stays as it was.
                String title = obj.optString("title");
                String content = obj.optString("content");

                // A null title is passed, so the dialog's title is left unchanged.
                showDialog(null, content);
            } catch (JSONException e) {
                LCMLog.e(TAG, "showDefaultUI error, layoutJson has wrong format, please check", e);

                LCMLog.e(TAG, "Start to show a content specified default UI");
                String content = R.getString("lcm_default_activation_content");
                showDialog(null, content);
            }
        } else {
            LCMLog.e(TAG, "Activation layoutJson is null");

            LCMLog.e(TAG, "Start to show a content specified default UI");
            String content = R.getString("lcm_default_activation_content");
            showDialog(null, content);
        }
    }

    public void continueProcessing() {
        LCMLog.w(TAG, "continueProcessing");
        LCMSDK.createSession();
    }

    @Override
    public String toString() {
        // Produces text of the form {layoutJson:...} for logging.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("{");
        stringBuffer.append("layoutJson:" + this.layoutJson);
        stringBuffer.append("}");
        return stringBuffer.toString();
    }

    private void showDialog(String title, String content) {

        DialogInterface.OnClickListener positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 读取激活码，为空时提示
                LCMLog.d(TAG, "Positive button clicked");
                String code = LCMActivationDialog.getActivateCode();
                LCMLog.d(TAG, "ActivationCallback.onDismiss(). code:" + code);
                // The toast only informs and does not stop the flow, so the code, even when empty,
                // is still stored and session creation continues.
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.showLongToast(mActivity, R.getString("lcm_activate_not_empty"));
                }
                // 保存激活码，并继续创建session
                LCMSDK.setAuthCode(code);
                LCMActivation.this.continueProcessing();
            }
        };
        DialogInterface.OnClickListener negativeButtonOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LCMLog.d(TAG, "Negative button clicked");
                // Terminates the whole process, so declining activation leaves the app.
                System.exit(0);
            }
        };

        // Null button texts keep the layout's default labels, and false makes the dialog
        // non-cancelable, so only the two buttons close it.
        LCMActivationDialog.showDialog(mActivity, title, content, null, positiveButtonOnClickListener, null, negativeButtonOnClickListener, false);
    }


}
