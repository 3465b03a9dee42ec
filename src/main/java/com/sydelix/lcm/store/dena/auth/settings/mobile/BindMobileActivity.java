/*
 * Runs the screen that binds a phone number to the account. The user picks an area from a spinner,
 * enters a number and taps send, which asks SettingsTask for a verify code and starts a 60-step
 * countdown that swaps the send control for a disabled resend row. Confirm checks both fields and
 * calls bindMobile. On code 200 it returns the user's level data to the caller through setResult
 * and finishes. The areaCode field is shared by the spinner listener and both click handlers, and
 * the static verifyEt lets setCode fill the code from outside this class.
 */
package com.sydelix.lcm.store.dena.auth.settings.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtarel.permission.PermissionUtils;
import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.common.TimerManager;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.store.utils.StoreConst;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.store.dena.auth.settings.SettingCallBack;
import com.sydelix.lcm.store.dena.auth.settings.SettingResultBean;
import com.sydelix.lcm.store.dena.auth.settings.SettingsTask;
import com.sydelix.lcm.store.dena.auth.user.AccountActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BindMobileActivity extends Activity {

    private static final String TAG = BindMobileActivity.class
            .getSimpleName();

    /**
     * Number of timer steps passed to TimerManager, and the base for the remaining-seconds label:
     * tick 1 shows (59) and tick 59 shows (1).
     */
    private static final int MAX_TIMES = 60;

    /**
     * Built in initTimer and started by a successful send check. It is closed on server statuses 2
     * and 3, on a send error and in onDestroy.
     */
    private TimerManager timer;
    /**
     * Container around the phone field; focus and error backgrounds are drawn on it rather than on
     * the EditText itself.
     */
    private LinearLayout phoneNumberLl;
    /**
     * Clickable send area whose child 0 is the send label and child 1 is the resend countdown row;
     * sendVerifyBtnSwitcher depends on that child order.
     */
    private LinearLayout sendLl;
    private TextView remainTv;
    private EditText phoneNumberEt;

    /**
     * Static so that setCode can reach it without an instance; it points at the verify-code
     * field of the most recently created screen until that screen is destroyed.
     */
    private static EditText verifyEt;

    private Button confirmBtn;
    private ImageView backIv;
    private Spinner mSpinner;
    /**
     * Same object as this, kept so inner and anonymous listener classes can pass the activity
     * without writing BindMobileActivity.this.
     */
    private BindMobileActivity mActivity;
    /**
     * Area code sent with both requests. The spinner listener sets it and the send click re-reads
     * it, but confirm uses whatever value it already holds.
     */
    private int areaCode;

    /**
     * Resource lookup by name at runtime; it shadows the usual generated R class, so every id and
     * string in this class is resolved through it.
     */
    private LCMResource R;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Must be assigned before setContentView and initView, because both resolve layout and
        // view ids through this object.
        R = LCMResource.getInstance(this);
        setContentView(R.getLayoutForId("dena_store_tw_settings_bind_mobile"));
        initView();
        initTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the countdown so no further tick messages reach views of a destroyed screen.
        timer.closeTimer();
        // Clears the static field only if it still points at this screen's field; a newer instance
        // may already have replaced it, and that reference must survive.
        if (verifyEt == findViewById(R.getId("id_settings_bind_mobile_verify_code_et"))) {
            verifyEt = null;
        }
    }

    private void initView() {
        phoneNumberLl = (LinearLayout) findViewById(R.getId("id_settings_bind_mobile_phone_number_ll"));
        sendLl = (LinearLayout) findViewById(R.getId("id_settings_bind_mobile_send_ll"));

        remainTv = (TextView) findViewById(R.getId("id_settings_bind_mobile_remain_tv"));
        phoneNumberEt = (EditText) findViewById(R.getId("id_settings_bind_mobile_phone_number_et"));
        // Overwrites the static reference so setCode always targets the most recently created
        // screen.
        verifyEt = (EditText) findViewById(R.getId("id_settings_bind_mobile_verify_code_et"));
        confirmBtn = (Button) findViewById(R.getId("id_settings_bind_mobile_confirm_btn"));
        backIv = (ImageView) findViewById(R.getId("id_settings_bind_mobile_back_iv"));
        mSpinner = (Spinner) findViewById(R.getId("id_settings_bind_mobile_area_sp"));


        // Both fields share the same watcher logic, and each check looks at both fields, so typing
        // in either one re-evaluates the confirm button.
        phoneNumberEt.addTextChangedListener(new TextWatcher());
        // The listener redirects the phone field's highlight to its container and applies the
        // verify field's highlight to the field itself.
        phoneNumberEt.setOnFocusChangeListener(new OnFocusChangeListener());
        verifyEt.addTextChangedListener(new TextWatcher());
        verifyEt.setOnFocusChangeListener(new OnFocusChangeListener());
        sendLl.setOnClickListener(new SendClickListener());
        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new BackClickListener());

        // Runs last so the spinner's first selection can set areaCode once every view exists.
        initAreaSpinner();
    }

    private void initTimer() {
        // Created on the thread running onCreate, so handleMessage runs on the UI thread and may
        // touch views directly.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    // timer tick
                    case 0:
                        int timerId = msg.arg1;
                        LCMLog.d(TAG, "Timer in processing. timerId: " + timerId);
                        // Only the first tick flips the send label to the resend row, so later
                        // ticks just update the number.
                        if (timerId == 1) {
                            sendVerifyBtnSwitcher();
                        }
                        // For example, timerId 5 gives remain 55 and the label reads (55).
                        int remain = MAX_TIMES - timerId;
                        String resendDisp = "(" + remain + ")";
                        // Guards against a tick arriving before or after the view is present.
                        if (remainTv != null) {
                            remainTv.setText(resendDisp);
                        }
                        break;
                    // timer closed
                    case 1:
                        LCMLog.d(TAG, "Timer closed.");
                        // Closing flips the controls back, restoring the send label and enabling
                        // the send area.
                        sendVerifyBtnSwitcher();
                        break;

                }
                super.handleMessage(msg);
            }
        };

        // Passes the handler that receives the tick (what 0) and close (what 1) messages, along
        // with 0, 1000 and MAX_TIMES.
        timer = new TimerManager(handler, 0, 1000,
                MAX_TIMES);
    }

    /**
     * Inner class named like the Android interface, so new TextWatcher() inside this activity
     * builds this class.
     */
    private class TextWatcher implements android.text.TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Confirm is enabled only while both the phone and verify fields hold text; clearing
            // either one disables it again.
            if (DenaStoreUtils.isEditTextEmpty(phoneNumberEt) || DenaStoreUtils.isEditTextEmpty(verifyEt)) {
                componentsEnable(false, confirmBtn);
            } else {
                componentsEnable(true, confirmBtn);
            }
        }

    }

    /**
     * Also shadows the framework name, so initView's new OnFocusChangeListener() refers to this
     * class.
     */
    private class OnFocusChangeListener implements
            View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Swaps the target to the container so the phone field's border is drawn around the
            // whole row.
            if (v == phoneNumberEt) {
                v = phoneNumberLl;
            }
            // Focus applies state 1 and blur applies 0; the validation paths elsewhere use 2 for
            // fields in error.
            if (hasFocus) {
                DenaStoreUtils.changeBackgroundRes(mActivity, v, 1);
            } else {
                DenaStoreUtils.changeBackgroundRes(mActivity, v, 0);
            }
        }

    }

    /**
     * Toggles between the two children based on whether child 0 is currently VISIBLE or GONE. If a
     * child is missing, or child 0 is INVISIBLE, it only logs a warning.
     */
    private void sendVerifyBtnSwitcher() {
        if (sendLl != null) {
            View sendTv = sendLl.getChildAt(0);
            View resendLl = sendLl.getChildAt(1);
            if (sendTv != null && resendLl != null && sendTv.getVisibility() == View.VISIBLE) {
                sendTv.setVisibility(View.GONE);
                resendLl.setVisibility(View.VISIBLE);
                // The send area is disabled while the countdown row shows, which blocks repeat
                // sends until the timer closes.
                componentsEnable(false, sendLl);
            } else if (sendTv != null && resendLl != null && sendTv.getVisibility() == View.GONE) {
                sendTv.setVisibility(View.VISIBLE);
                resendLl.setVisibility(View.GONE);
                componentsEnable(true, sendLl);
            } else {
                LCMLog.w(TAG, "sendTv or resendLl not found, check it!");
            }
        }
    }

    /**
     * Varargs lets one call enable or disable several views together; a null array is ignored.
     */
    private void componentsEnable(boolean isEnabled, View... views) {
        if (views != null) {
            for (View v : views) {
                v.setEnabled(isEnabled);
            }
        }
    }

    private class SendClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            LCMLog.d(TAG, "Start to check inputs!");
            // Re-reads the current selection so areaCode matches the spinner even if the selection
            // listener has not run yet.
            AreaBean areaBean = (AreaBean) mSpinner.getSelectedItem();
            areaCode = areaBean.getCode();
            // Checks run in order (empty, then format for the chosen area), and the first failure
            // marks the phone container with state 2 and resets the verify field.
            if (DenaStoreUtils.isEditTextEmpty(phoneNumberEt)) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_empty_mobile"));
                DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (!DenaStoreUtils.validatePhoneNumber(areaCode, phoneNumberEt.getText().toString().trim())) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_invalid_mobile"));
                DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
            } else {
                DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                // Locks the phone field while the request is in flight so the number cannot
                // change. Both callbacks unlock it again.
                componentsEnable(false, phoneNumberEt);
                // The countdown starts before the request is sent, so the resend row appears
                // without waiting for the server.
                timer.startTimer();
                LCMLog.d(TAG, "All checks OK, send request!");
                String phoneNum = phoneNumberEt.getText().toString().trim();
                SettingsTask.getInstance(mActivity)
                        .sendVerifyCode(phoneNum, String.valueOf(areaCode), 1,
                                new SettingsTask.OnSendVerifyCode() {
                                    @Override
                                    public void onSuccess(JSONObject result) {
                                        LCMLog.d(" mobile verify code result: --> " + result);
                                        // A null result skips every branch, shows no message, and
                                        // only falls through to unlock the phone field.
                                        if (result != null) {
                                            String status = result.optString("status");
                                            String message = result.optString("message");
                                            // Status is compared as text. A missing key gives
                                            // optString's empty string, which lands in the unknown
                                            // branch and shows an empty status code.
                                            if ("1".equals(status)) {
                                                LCMLog.d(TAG, "Send verify code success");
                                                ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                                        R.getString("dena_store_tw_auth_mobile_send_verify_success"));
                                            } else if ("2".equals(status)) {
                                                // Statuses 2 and 3 close the timer, while status 1
                                                // and unknown statuses leave the countdown running.
                                                timer.closeTimer();
                                                LCMLog.d(TAG, "Interval not reached");
                                                ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                                        R.getString("settings_bind_mobile_error_send_verify_interval_not_reached"));
                                            } else if ("3".equals(status)) {
                                                timer.closeTimer();
                                                LCMLog.d(TAG, "Server response: Send failed");
                                                ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                                        R.getString("settings_bind_mobile_error_send_verify_failed"));
                                            } else {
                                                LCMLog.d(TAG, "Send verify unknown status. status=" + status);
                                                ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                                        R.getString("dena_store_base_mobile_err_msg_unknow_error") + "\n"
                                                                + R.getString("settings_common_error_status_code") + status);
                                            }
                                        }
                                        // Runs for every outcome, including a null result, so the
                                        // phone field is never left locked after a reply.
                                        componentsEnable(true, phoneNumberEt);
                                    }

                                    @Override
                                    public void onError(DStoreError dError) {
                                        ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                                R.getString("dena_store_base_common_error_without_net"));
                                        // A network failure closes the countdown just as the
                                        // server-side failures do.
                                        timer.closeTimer();
                                        componentsEnable(true, phoneNumberEt);
                                    }
                                });
            }

        }

    }

    /**
     * Validation order is empty phone, empty code, phone format, then code format, and only the
     * first failing check is reported. Each failure marks the field at fault with state 2 and
     * resets the other to 0.
     */
    private class ConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (DenaStoreUtils.isEditTextEmpty(phoneNumberEt)) {
                ToastUtils.showShortToast(mActivity.getApplicationContext(), R.getString("settings_bind_mobile_error_empty_mobile"));
                DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (DenaStoreUtils.isEditTextEmpty(verifyEt)) {
                ToastUtils.showShortToast(mActivity.getApplicationContext(), R.getString("settings_bind_mobile_error_empty_code"));
                DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 2);
            } else if (!DenaStoreUtils.validatePhoneNumber(areaCode, phoneNumberEt.getText().toString().trim())) {
                ToastUtils.showShortToast(mActivity.getApplicationContext(), R.getString("settings_bind_mobile_error_invalid_mobile"));
                DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (!DenaStoreUtils.isValidVerifyCode(verifyEt.getText().toString().trim())) {
                ToastUtils.showShortToast(mActivity.getApplicationContext(), R.getString("settings_bind_mobile_error_invalid_code"));
                DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 2);
            } else {
                DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                // Both inputs stay locked until a callback runs, so the values sent cannot be
                // edited mid-request.
                componentsEnable(false, phoneNumberEt, verifyEt);
                LCMLog.d(TAG, "All checks OK, send request!");
                String phoneNum = phoneNumberEt.getText().toString()
                        .trim();
                String verifyCode = verifyEt.getText().toString().trim();
                SettingsTask.getInstance(mActivity).bindMobile(phoneNum, String.valueOf(areaCode), verifyCode, 1, new SettingCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        LCMLog.d(" mobile bindMobile result: --> " + result.toString());
                        // Fields are unlocked before parsing, so even a null parse result leaves
                        // the screen editable.
                        componentsEnable(true, phoneNumberEt, verifyEt);
                        // Gson returns null for empty JSON input, which this check catches before
                        // any field access.
                        SettingResultBean resultBean = new Gson().fromJson(result, SettingResultBean.class);
                        if (resultBean == null) {
                            LCMLog.e("SettingResultBean is null reference ");
                            return;
                        }
                        int code = resultBean.getCode();
                        String message = resultBean.getMessage();
                        LCMLog.d("code: " + code + " ::: message: " + message);
                        // Branches on the code inside the response body, not on a transport
                        // status.
                        switch (code) {
                            case 200:

                                ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                        R.getString("settings_bind_mobile_msg_success"));

                                // The level, level type and phone number are attached only when
                                // the response includes user info; otherwise the caller receives
                                // an intent with no extras.
                                Intent intent = new Intent(mActivity, AccountActivity.class);
                                SettingResultBean.UserInfoBean userInfoBean = resultBean.getUserInfo();

                                if (userInfoBean != null) {
                                    int level = userInfoBean.getLevel();
                                    int levelType = userInfoBean.getLevelType();
                                    intent.putExtra(StoreConst.key_level, level);
                                    intent.putExtra(StoreConst.key_level_type, levelType);
                                    intent.putExtra(StoreConst.key_phoneNo, phoneNum);
                                }
                                // The caller can recognise a successful bind by this result code;
                                // the back paths instead report -9.
                                setResult(StoreConst.CODE_ACCOUNT_INFO, intent);
                                finish();
                                break;
                            // Outcomes 404, 500 and unknown codes highlight no field, 409 and 411
                            // mark the phone row, and 403 marks the verify field.
                            case 404:
                                ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                        R.getString("dena_store_cn_common_error_account_not_exist"));
                                DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                            case 409:
                                ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                        R.getString("settings_bind_mobile_error_bind_to_another_account"));
                                DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                            case 403:
                                ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                        R.getString("dena_store_cn_common_error_invalid_verify_code"));
                                DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 2);
                                break;
                            case 411:
                                ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                        R.getString("settings_bind_mobile_error_bind_too_frequent"));
                                DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                            case 500:
                                ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                        R.getString("dena_store_base_mobile_err_msg_server_error_500"));
                                DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                            default:
                                ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                        R.getString("dena_store_base_mobile_err_msg_unknow_error")
                                                + "\n" + R.getString("settings_common_error_status_code") + code);
                                DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                        }

                    }

                    @Override
                    public void onError(DStoreError dError) {
                        // Unlike the send error path, no timer is involved here, so only the
                        // fields are restored.
                        componentsEnable(true, phoneNumberEt, verifyEt);
                        ToastUtils.showShortToast(mActivity.getApplicationContext(), R
                                .getString("dena_store_base_common_error_without_net"));
                    }
                });
            }
        }
    }

    private class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Routes the back icon through onBackPressed so it sets the same -9 result as the
            // system back key.
            onBackPressed();
        }
    }


    /**
     * Fills the verify-code field from outside this class, and does nothing while no live screen
     * has set the field. The setText call fires the TextWatcher, so the confirm button is re-evaluated
     * as if the user had typed.
     */
    public static void setCode(String code) {
        // A null field, meaning no live screen, makes the call a no-op instead of throwing.
        if (verifyEt != null) {
            verifyEt.setText(code);
        }
    }

    @Override
    public void onBackPressed() {
        // Gives cancellation its own result code, distinct from StoreConst.CODE_ACCOUNT_INFO set
        // on success.
        setResult(-9);
        finish();
    }

    /**
     * Builds the area list from the app region. Region "cn" yields one entry from index 0 of
     * AREA_CODE_ARR, and any other value, including null, yields three entries from indices 1 to
     * 3.
     */
    private List<AreaBean> getAreaData() {
        List<AreaBean> list = new ArrayList<>();
        String region = LCMAppInfoUtils.getRegion(mActivity);
        // Comparing from the literal keeps a null region from throwing; null takes the else
        // branch.
        if ("cn".equals(region)) {
            list.add(new AreaBean(DenaStoreUtils.AREA_CODE_ARR[0], R.getString("dena_store_tw_auth_mobile_text_spinner_item_CN")));
        } else {
            list.add(new AreaBean(DenaStoreUtils.AREA_CODE_ARR[1], R.getString("dena_store_tw_auth_mobile_text_spinner_item_TWN")));
            list.add(new AreaBean(DenaStoreUtils.AREA_CODE_ARR[2], R.getString("dena_store_tw_auth_mobile_text_spinner_item_MAC")));
            list.add(new AreaBean(DenaStoreUtils.AREA_CODE_ARR[3], R.getString("dena_store_tw_auth_mobile_text_spinner_item_HK")));
        }

        return list;
    }

    /**
     * Fills the spinner from getAreaData and keeps areaCode in step with each selection.
     */
    private void initAreaSpinner() {
        AreaAdapter adapter = new AreaAdapter(
                mActivity,
                R.getLayoutForId("dena_store_tw_settings_bind_mobile_area_spinner"),
                getAreaData());
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaBean areaBean = (AreaBean) parent.getItemAtPosition(position);
                LCMLog.d(TAG, "Position:" + position + "\nItem selected:" + areaBean);
                // Stores the chosen entry's code so later validation and requests use the matching
                // area rules.
                areaCode = areaBean.getCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Selects the first entry so the listener sets areaCode to that entry's code; the list
        // never starts empty, so index 0 always exists.
        mSpinner.setSelection(0, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes permission results to PermissionUtils, which handles them outside this class.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
