/*
 * Lets the user bind an email address to their account in two steps: request a verification code
 * for the typed address, then submit the address and code together. The send button runs a
 * countdown whose Handler flips the send area between its send and resend children and prints the
 * seconds left. Both requests go through the shared SettingsTask and report back through anonymous
 * callbacks, which re-enable the input fields they locked. A successful bind finishes the activity
 * with CODE_ACCOUNT_INFO and the user's level data. The static setCode lets other code fill in the
 * code field of the live instance.
 */
package com.sydelix.lcm.store.dena.auth.settings.email;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.common.TimerManager;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.store.utils.StoreConst;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.store.dena.auth.settings.SettingCallBack;
import com.sydelix.lcm.store.dena.auth.settings.SettingResultBean;
import com.sydelix.lcm.store.dena.auth.settings.SettingsTask;
import com.sydelix.lcm.store.dena.auth.user.AccountActivity;
import com.google.gson.Gson;

import org.json.JSONObject;

public class BindEmailActivity extends Activity{

    private static final String TAG = BindEmailActivity.class.getSimpleName();
    private LCMResource R;
    /**
     * Same object as this; the inner listener classes use it wherever a Context or Activity is
     * needed.
     */
    private BindEmailActivity mActivity;
    private LinearLayout sendLl;
    private TextView remainTv;
    private EditText emailEt;
    /**
     * Static so that the static setCode can reach it; it holds the field of the most recently
     * created instance, and setCode does nothing while no instance is alive.
     */
    private static EditText verifyEt;
    private Button confirmBtn;
    private TimerManager timer;
    private ImageView backIv;
    /**
     * Used both as the tick limit handed to the timer and as the base for the remaining-seconds
     * label.
     */
    private static final int MAX_TIMES = 60;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // R must be set before setContentView and initView, because every layout, view id and
        // string lookup goes through it; initTimer comes last so the timer exists before any click
        // can start it.
        super.onCreate(savedInstanceState);
        mActivity = this;
        R = LCMResource.getInstance(this);
        setContentView(R.getLayoutForId("dena_store_settings_bind_email"));
        initView();
        initTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is always created in onCreate, so it can be closed here without a null check.
        timer.closeTimer();
        // The field is shared by all instances, so it is cleared only when it still belongs to
        // this activity; a newer instance that already replaced it keeps its own field.
        if (verifyEt != null && verifyEt.getContext() == this) {
            verifyEt = null;
        }
    }

    private void initView() {
        sendLl = (LinearLayout) findViewById(R
                .getId("id_settings_bind_email_send_ll"));
        remainTv = (TextView) findViewById(R
                .getId("id_settings_bind_email_remain_tv"));
        emailEt = (EditText) findViewById(R
                .getId("id_settings_bind_email_email_et"));
        verifyEt = (EditText) findViewById(R
                .getId("id_settings_bind_email_verify_code_et"));
        confirmBtn = (Button) findViewById(R
                .getId("id_settings_bind_email_confirm_btn"));
        backIv = (ImageView) findViewById(R
                .getId("id_settings_bind_email_back_iv"));

        // One watcher class serves both fields, and each instance checks both of them, so an edit
        // to either field recomputes the confirm button's state.
        emailEt.addTextChangedListener(new TextWatcher());
        emailEt.setOnFocusChangeListener(new OnFocusChangeListener());
        verifyEt.addTextChangedListener(new TextWatcher());
        verifyEt.setOnFocusChangeListener(new OnFocusChangeListener());
        sendLl.setOnClickListener(new SendClickListener());
        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new BackClickListener());
    }

    private void initTimer(){
        // Created in onCreate, so the Handler is bound to the main thread's looper and
        // handleMessage may touch views directly.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // A what of 0 is a tick that carries its count in arg1; a what of 1 means
                        // the timer closed.
                        int timerId = msg.arg1;
                        LCMLog.d(TAG, "Timer in processing. timerId: " + timerId);
                        if (timerId == 1) {// 发送成功后，第一次timerId返回为1，将按钮变灰，并设置为不可点击
                            sendVerifyBtnSwitcher();
                        }
                        // Example: at tick 1 remain is 60 - 1 = 59 and the label reads "(59)"; at
                        // tick 60 it reads "(0)".
                        int remain = MAX_TIMES - timerId;
                        String resendDisp = "(" + remain + ")";
                        if (remainTv != null) {
                            remainTv.setText(resendDisp);
                        }
                        break;
                    case 1:
                        LCMLog.d(TAG, "Timer closed.");
                        // Flips the send area back, so the countdown display and the disabled
                        // state last only from the first tick until the close.
                        sendVerifyBtnSwitcher();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        timer = new TimerManager(handler,
                0, 1000, MAX_TIMES);
    }

    /**
     * Toggles on the current visibility of the first child: while it is visible the send area
     * switches to its second child and is disabled, and while it is gone the first child comes
     * back and the area is enabled again. Each call reverses the previous one, so calls have to
     * come in pairs.
     */
    private void sendVerifyBtnSwitcher() {
        if (sendLl != null) {
            View sendTv = sendLl.getChildAt(0);
            View resendLl = sendLl.getChildAt(1);
            // Both children must exist; an area with fewer than two children only gets a warning
            // and is left as it is.
            if (sendTv != null && resendLl != null
                    && sendTv.getVisibility() == View.VISIBLE) {
                sendTv.setVisibility(View.GONE);
                resendLl.setVisibility(View.VISIBLE);
                componentsEnable(false, sendLl);
            } else if (sendTv != null && resendLl != null
                    && sendTv.getVisibility() == View.GONE) {
                sendTv.setVisibility(View.VISIBLE);
                resendLl.setVisibility(View.GONE);
                componentsEnable(true, sendLl);
            } else {
                LCMLog.w(TAG, "sendTv or resendLl not found, check it!");
            }
        }
    }

    /**
     * Varargs let one call lock or unlock several views, such as both inputs during the bind
     * request.
     */
    private void componentsEnable(boolean enable, View... views) {
        if (views != null) {
            for (View v : views) {
                v.setEnabled(enable);
            }
        }
    }

    /**
     * Fills the verification code field from outside the activity; a null field means no instance
     * is alive, and the call is then ignored.
     */
    public static void setCode(String code){
        if (verifyEt != null){
            verifyEt.setText(code);
        }
    }

    @Override
    public void onBackPressed() {
        // The activity finishes with result code -9 and no data intent; the back arrow uses this
        // same path.
        setResult(-9);
        finish();
    }

    private class TextWatcher implements android.text.TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // The confirm button is enabled only while both fields are non-empty, as judged by
            // DenaStoreUtils.isEditTextEmpty, and this is rechecked on every text change in either
            // field.
            if (!DenaStoreUtils.isEditTextEmpty(emailEt)
                    && !DenaStoreUtils.isEditTextEmpty(verifyEt)) {
                componentsEnable(true, confirmBtn);
            } else {
                componentsEnable(false, confirmBtn);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    private class OnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The focused field gets background state 1 and the field that lost focus gets state
            // 0; the click handlers use state 2 to mark the field that failed a check.
            if (hasFocus) {
                DenaStoreUtils.changeBackgroundRes(mActivity, v, 1);
            } else {
                DenaStoreUtils.changeBackgroundRes(mActivity, v, 0);
            }
        }

    }

    private class SendClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            LCMLog.d(TAG, "Start to check inputs!");
            // The check order is empty first, then format. Each failure marks the email field with
            // state 2, resets the code field to 0, and returns before the timer starts.
            if (DenaStoreUtils.isEditTextEmpty(emailEt)) {
                ToastUtils.showShortToast(
                        mActivity,
                        R.getString("settings_bind_email_error_empty_email"));
                DenaStoreUtils.changeBackgroundRes(mActivity, emailEt, 2);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                return;
            }
            if (!DenaStoreUtils.isEmail(emailEt.getText().toString().trim())) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_bind_email_error_invalid_email"));
                DenaStoreUtils.changeBackgroundRes(mActivity, emailEt, 2);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                return;
            }
            DenaStoreUtils.changeBackgroundRes(mActivity, emailEt, 0);
            DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
            // The email field is locked while the request is in flight and unlocked in both
            // callbacks, so the address cannot change between sending and the response.
            componentsEnable(false, emailEt);
            // The countdown starts before the request goes out, so the send area is disabled on
            // the first tick no matter how the server answers.
            timer.startTimer();
            LCMLog.d(TAG, "All checks OK, send request!");
            final String email = emailEt.getText().toString().trim();
            LCMLog.d("email: " + email);
            SettingsTask.getInstance(mActivity).sendVerifyEmail(email,
                    new SettingsTask.OnSendVerifyEmail() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            if (jsonObject != null) {
                                LCMLog.d("response: " + jsonObject.toString());
                                // A missing status defaults to -1 and falls to the default branch.
                                // For example, the toast then shows the unknown-error text, a
                                // newline, and the status-code label followed by -1.
                                int status = jsonObject.optInt("status", -1);
                                jsonObject.optString("message");
                                switch (status) {
                                    case 200:
                                        LCMLog.d(TAG,"Send verify email success");
                                        ToastUtils.showShortToast(
                                                mActivity,R.getString("dena_store_cn_common_send_verify_msg_success"));
                                        break;
                                    case 404:
                                        LCMLog.d(TAG,"Invalid email");
                                        ToastUtils.showShortToast(
                                                mActivity,R.getString("settings_bind_email_error_invalid_email"));
                                        // Only this branch and onError close the timer early; for
                                        // the other statuses, and for a null response, the
                                        // countdown keeps running to its limit.
                                        timer.closeTimer();
                                        break;
                                    case 409:
                                        LCMLog.d(TAG, "email has been bound.");
                                        ToastUtils.showShortToast(mActivity, R.getString("settings_bind_email_error_bind_to_another_account"));
                                        break;
                                    case 500:
                                        LCMLog.d(TAG,"Send verify email failed");
                                        ToastUtils.showShortToast(
                                                mActivity,R.getString("dena_store_base_mobile_err_msg_server_error_500"));
                                        break;
                                    default:
                                        LCMLog.d(TAG,"Send verify email unknown code. code=" + status);
                                        ToastUtils.showShortToast(
                                                mActivity,R.getString("dena_store_base_mobile_err_msg_unknow_error") + "\n" + R.getString("settings_common_error_status_code") + status);
                                        break;
                                }
                            }
                            // Reached for every status and also for a null response, so the email
                            // field always becomes editable again.
                            componentsEnable(true, emailEt);
                        }

                        @Override
                        public void onError(DStoreError dError) {
                            LCMLog.e(dError.toString());
                            ToastUtils.showShortToast(
                                    mActivity,
                                    R.getString("dena_store_base_common_error_without_net"));
                            // Closing the timer brings the send button back before the countdown
                            // ends, so the user can retry at once.
                            timer.closeTimer();
                            componentsEnable(true, emailEt);
                        }
                    });
        }

    }

    private class ConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The checks run in a fixed order: empty email, empty code, email format, code format.
            // Only the first failure is reported, with state 2 on the offending field and state 0
            // on the other.
            if (DenaStoreUtils.isEditTextEmpty(emailEt)) {
                ToastUtils.showShortToast(
                        mActivity,
                        R.getString("settings_bind_email_error_empty_email"));
                DenaStoreUtils.changeBackgroundRes(mActivity, emailEt, 2);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                return;
            } else if (DenaStoreUtils.isEditTextEmpty(verifyEt)) {
                ToastUtils.showShortToast(
                        mActivity,
                        R.getString("settings_bind_email_error_empty_code"));
                DenaStoreUtils.changeBackgroundRes(mActivity, emailEt, 0);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 2);
                return;
            }
            if (!DenaStoreUtils.isEmail(emailEt.getText().toString().trim())) {
                ToastUtils.showShortToast(
                        mActivity,
                        R.getString("settings_bind_email_error_invalid_email"));
                DenaStoreUtils.changeBackgroundRes(mActivity, emailEt, 2);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                return;
            }

            if (!DenaStoreUtils.isValidVerifyCode(verifyEt.getText()
                    .toString().trim())) {
                ToastUtils.showShortToast(
                        mActivity,
                        R.getString("settings_bind_email_error_invalid_code"));
                DenaStoreUtils.changeBackgroundRes(mActivity, emailEt, 0);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 2);
                return;
            }
            DenaStoreUtils.changeBackgroundRes(mActivity, emailEt, 0);
            DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
            // Both inputs stay locked until a callback arrives. Each callback unlocks them before
            // doing anything else.
            componentsEnable(false, emailEt, verifyEt);
            LCMLog.d(TAG, "All checks OK, send request!");
            final String email = emailEt.getText().toString().trim();
            String verifyCode = verifyEt.getText().toString().trim();
            SettingsTask.getInstance(mActivity).bindEmail(email, verifyCode,
                    new SettingCallBack() {

                        @Override
                        public void onError(DStoreError dError) {
                            // The toast appends the numeric error code from DStoreError after the
                            // status-code label.
                            componentsEnable(true, emailEt, verifyEt);
                            ToastUtils
                                    .showShortToast(
                                            mActivity,
                                            R.getString("dena_store_cn_common_error_request_error")
                                                    + "\n" + R.getString("settings_common_error_status_code") + dError.getErrorCode());
                        }

                        @Override
                        public void onSuccess(String jsonObject) {
                            // The fields are unlocked before parsing, so the early return on a
                            // null bean still leaves them editable.
                            componentsEnable(true, emailEt, verifyEt);
                            // Gson returns null for a null or empty string, which is the case the
                            // next check catches.
                            SettingResultBean bean = new Gson().fromJson(
                                    jsonObject, SettingResultBean.class);
                            if (bean == null) {
                                LCMLog.e("SettingResultBean is null reference ");
                                return;
                            }
                            int code = bean.getCode();
                            String message = bean.getMessage();
                            LCMLog.d("code: " + code + " ::: message: "
                                    + message);
                            switch (code) {
                                case 200:
                                    // 绑定邮箱成功
                                    ToastUtils.showShortToast(mActivity, R.getString("settings_bind_email_msg_success"));
                                    // The intent is never started here. It only carries result
                                    // data back to whichever activity opened this one, and its
                                    // extras are added only when the response includes user info.
                                    Intent intent = new Intent(mActivity, AccountActivity.class);
                                    SettingResultBean.UserInfoBean info = bean.getUserInfo();
                                    if (info != null) {
                                        int level = info.getLevel();
                                        int levelType = info.getLevelType();
                                        intent.putExtra(StoreConst.key_level, level);
                                        intent.putExtra(StoreConst.key_level_type, levelType);
                                        intent.putExtra(StoreConst.key_email, email);
                                    }
                                    // Example: with user info at level 3, the caller receives
                                    // CODE_ACCOUNT_INFO with key_level 3, key_level_type and
                                    // key_email set to the trimmed address that was submitted.
                                    setResult(StoreConst.CODE_ACCOUNT_INFO, intent);
                                    finish();
                                    break;
                                case 404:
                                    // 验证码错误
                                    ToastUtils.showShortToast(
                                            mActivity,
                                            R.getString("dena_store_cn_common_error_invalid_verify_code"));
                                    // A rejected code leaves the email field at state 0 and marks
                                    // the code field with state 2, so the user retypes only the
                                    // code.
                                    DenaStoreUtils.changeBackgroundRes(
                                            mActivity, emailEt, 0);
                                    DenaStoreUtils.changeBackgroundRes(
                                            mActivity, verifyEt, 2);
                                    break;
                                case 409:
                                    // 该邮箱已被绑定
                                    ToastUtils
                                            .showShortToast(
                                                    mActivity,
                                                    R.getString("settings_bind_email_error_bind_to_another_account"));
                                    // Here the address is at fault, so state 2 moves to the email
                                    // field.
                                    DenaStoreUtils.changeBackgroundRes(
                                            mActivity, emailEt, 2);
                                    DenaStoreUtils.changeBackgroundRes(
                                            mActivity, verifyEt, 0);
                                    break;
                                case 500:
                                    // 服务端内部错误
                                    ToastUtils.showShortToast(
                                            mActivity,
                                            R.getString("dena_store_cn_common_error_server_error"));
                                    // Server errors and unknown codes blame neither input, so both
                                    // fields go back to state 0.
                                    DenaStoreUtils.changeBackgroundRes(
                                            mActivity, emailEt, 0);
                                    DenaStoreUtils.changeBackgroundRes(
                                            mActivity, verifyEt, 0);
                                    break;
                                default:
                                    // 相应状态不知道
                                    ToastUtils
                                            .showShortToast(
                                                    mActivity,
                                                    R.getString("dena_store_base_mobile_err_msg_unknow_error")
                                                            + "\n" + R.getString("settings_common_error_status_code") + code);
                                    DenaStoreUtils.changeBackgroundRes(
                                            mActivity, emailEt, 0);
                                    DenaStoreUtils.changeBackgroundRes(
                                            mActivity, verifyEt, 0);
                                    break;
                            }
                        }
                    });
        }

    }

    private class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Delegating keeps the back arrow and the system back key on the same result code.
            onBackPressed();
        }

    }

}
