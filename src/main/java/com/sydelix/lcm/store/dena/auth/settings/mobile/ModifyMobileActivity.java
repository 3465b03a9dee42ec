/*
 * Changes the account's bound phone number in two steps. The user picks an area code, enters a new
 * number and requests a verification code, then submits the number and code together. Both
 * requests go through SettingsTask with TYPE_MODIFY, and each callback unlocks the fields it
 * locked before deciding what to show. A TimerManager drives a countdown through a Handler, which
 * swaps the send control for a remaining-ticks label and back. areaCode is shared state set by the
 * spinner listener and refreshed on each send click, and the confirm step uses whatever value it
 * holds at that moment.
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

import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.store.utils.StoreConst;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.common.TimerManager;
import com.sydelix.lcm.store.dena.auth.settings.SettingCallBack;
import com.sydelix.lcm.store.dena.auth.settings.SettingResultBean;
import com.sydelix.lcm.store.dena.auth.settings.SettingsTask;
import com.sydelix.lcm.store.dena.auth.user.AccountActivity;
import com.sydelix.lcm.store.dena.auth.user.AccountUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 更换已绑定的手机号：向新号码发送验证码，再用验证码换绑。与 BindMobileActivity 共用布局，
 * 多显示当前号码。验证码与换绑请求的 type 为“更换手机号”。成功返回 StoreConst.CODE_ACCOUNT_INFO，返回为 -9。
 */
public class ModifyMobileActivity extends Activity {

    private static final String TAG = ModifyMobileActivity.class.getSimpleName();

    /**
     * Number of ticks the TimerManager is built with. The handler shows MAX_TIMES - arg1, so the
     * first tick (arg1 1) reads (59) and the label reaches (0) when arg1 is 60.
     */
    private static final int MAX_TIMES = 60;
    private static final int TYPE_MODIFY = StoreConst.SEND_VERIFY_API_TYPE_MODIFY_MOBILE;

    /**
     * Holds this instance so the inner listeners and anonymous callbacks can pass the activity as
     * a Context without qualifying this.
     */
    private ModifyMobileActivity mActivity;
    /**
     * Name-based resource lookup; this field shadows the usual generated R class inside the
     * activity, so every layout, id and string here is resolved by a string key.
     */
    private LCMResource R;
    private TimerManager timer;

    private LinearLayout phoneNumberLl;
    private LinearLayout sendLl;
    private TextView remainTv;
    private EditText phoneNumberEt;
    private EditText verifyEt;
    private Button confirmBtn;
    private Spinner mSpinner;

    /**
     * Current number read from the launching intent's extras; it stays null when no extras were
     * passed.
     */
    private String oldPhone;
    /**
     * Dialing code sent with both requests. initAreaSpinner sets it from the first spinner entry,
     * and the selection listener and each send click overwrite it.
     */
    private int areaCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        R = LCMResource.getInstance(this);
        setContentView(R.getLayoutForId("dena_store_tw_settings_bind_mobile"));
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            oldPhone = bundle.getString(AccountUtils.key_phone_number);
            LCMLog.d(TAG, "dena_id: " + bundle.getString(AccountUtils.key_dena_id));
        }
        // Views are looked up before the timer is built because the timer's handler writes to
        // remainTv and sendLl.
        initView();
        initTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the countdown built in initTimer when the activity is destroyed.
        timer.closeTimer();
    }

    private void initView() {
        TextView titleTv = (TextView) findViewById(R.getId("id_settings_bind_mobile_title_tv"));
        titleTv.setText(R.getString("settings_modify_mobile_title"));
        TextView oldTv = (TextView) findViewById(R.getId("id_settings_bind_mobile_old_tv"));
        // Falls back to an empty string so the formatted current-number text is still built when
        // no number was passed in.
        oldTv.setText(R.getString("settings_modify_mobile_current", oldPhone == null ? "" : oldPhone));
        // Made visible explicitly so the current number appears in the shared layout.
        oldTv.setVisibility(View.VISIBLE);

        phoneNumberLl = (LinearLayout) findViewById(R.getId("id_settings_bind_mobile_phone_number_ll"));
        sendLl = (LinearLayout) findViewById(R.getId("id_settings_bind_mobile_send_ll"));
        remainTv = (TextView) findViewById(R.getId("id_settings_bind_mobile_remain_tv"));
        phoneNumberEt = (EditText) findViewById(R.getId("id_settings_bind_mobile_phone_number_et"));
        phoneNumberEt.setHint(R.getString("settings_modify_mobile_new_hint"));
        verifyEt = (EditText) findViewById(R.getId("id_settings_bind_mobile_verify_code_et"));
        confirmBtn = (Button) findViewById(R.getId("id_settings_bind_mobile_confirm_btn"));
        ImageView backIv = (ImageView) findViewById(R.getId("id_settings_bind_mobile_back_iv"));
        mSpinner = (Spinner) findViewById(R.getId("id_settings_bind_mobile_area_sp"));

        // Each field gets its own watcher and focus listener. Both watchers recompute the confirm
        // button from both fields, so typing in either one updates it.
        phoneNumberEt.addTextChangedListener(new TextWatcher());
        phoneNumberEt.setOnFocusChangeListener(new OnFocusChangeListener());
        verifyEt.addTextChangedListener(new TextWatcher());
        verifyEt.setOnFocusChangeListener(new OnFocusChangeListener());
        // Clicks go to the whole sendLl container. sendVerifyBtnSwitcher disables this container
        // while the countdown shows, so it cannot be clicked again during that time.
        sendLl.setOnClickListener(new SendClickListener());
        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initAreaSpinner();
    }

    private void initTimer() {
        // Created on the thread running onCreate, so handleMessage runs on the main looper and may
        // update views directly.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // What 0 is a tick: arg1 counts elapsed ticks and the label shows the
                    // remainder. For example, arg1 15 shows (45).
                    case 0:
                        // 第一次计时切换为倒计时显示
                        if (msg.arg1 == 1) {
                            sendVerifyBtnSwitcher();
                        }
                        remainTv.setText("(" + (MAX_TIMES - msg.arg1) + ")");
                        break;
                    // What 1 switches the send control back to its normal state.
                    case 1:
                        sendVerifyBtnSwitcher();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // Built once per activity and reused for every send. SendClickListener starts it, and it
        // is closed on send failure and in onDestroy.
        timer = new TimerManager(handler, 0, 1000, MAX_TIMES);
    }

    /** 在“发送”（第 0 个子视图）与倒计时（第 1 个子视图）之间切换。 */
    private void sendVerifyBtnSwitcher() {
        View sendTv = sendLl.getChildAt(0);
        View resendLl = sendLl.getChildAt(1);
        // Guards against a layout with fewer than two children under sendLl, since getChildAt
        // returns null for a missing index.
        if (sendTv == null || resendLl == null) {
            LCMLog.w(TAG, "sendTv or resendLl not found, check it!");
            return;
        }
        // The current visibility of the send text decides the direction, so calls must alternate.
        // The first tick hides the send text and shows the countdown, and what 1 reverses that.
        // The container is disabled while the countdown shows and enabled again when the send text
        // returns.
        boolean sending = sendTv.getVisibility() == View.VISIBLE;
        sendTv.setVisibility(sending ? View.GONE : View.VISIBLE);
        resendLl.setVisibility(sending ? View.VISIBLE : View.GONE);
        sendLl.setEnabled(!sending);
    }

    /**
     * Enables or disables only the views passed in; callers pass just the input fields, so the
     * buttons keep their state.
     */
    private void componentsEnable(boolean isEnabled, View... views) {
        for (View v : views) {
            v.setEnabled(isEnabled);
        }
    }

    /** 手机号框（外层布局）与验证码框的背景：0 普通，2 出错。 */
    private void markFields(int phoneStatus, int codeStatus) {
        DenaStoreUtils.changeBackgroundRes(mActivity, phoneNumberLl, phoneStatus);
        DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, codeStatus);
    }

    /**
     * Entries depend on the app region. Region "cn" yields one entry from AREA_CODE_ARR[0], and
     * any other value yields three entries from indexes 1 to 3. The list is never empty, so the
     * spinner always has a first item to select.
     */
    private List<AreaBean> getAreaData() {
        List<AreaBean> list = new ArrayList<>();
        if ("cn".equals(LCMAppInfoUtils.getRegion(mActivity))) {
            list.add(new AreaBean(DenaStoreUtils.AREA_CODE_ARR[0], R.getString("dena_store_tw_auth_mobile_text_spinner_item_CN")));
        } else {
            list.add(new AreaBean(DenaStoreUtils.AREA_CODE_ARR[1], R.getString("dena_store_tw_auth_mobile_text_spinner_item_TWN")));
            list.add(new AreaBean(DenaStoreUtils.AREA_CODE_ARR[2], R.getString("dena_store_tw_auth_mobile_text_spinner_item_MAC")));
            list.add(new AreaBean(DenaStoreUtils.AREA_CODE_ARR[3], R.getString("dena_store_tw_auth_mobile_text_spinner_item_HK")));
        }
        return list;
    }

    private void initAreaSpinner() {
        mSpinner.setAdapter(new AreaAdapter(mActivity,
                R.getLayoutForId("dena_store_tw_settings_bind_mobile_area_spinner"), getAreaData()));
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaBean areaBean = (AreaBean) parent.getItemAtPosition(position);
                LCMLog.d(TAG, "Item selected: " + areaBean);
                // Keeps areaCode in step with the user's choice; the confirm step relies on this
                // field because it never reads the spinner itself.
                areaCode = areaBean.getCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Selects the first entry and reads it directly, so areaCode is set at once rather than
        // when the selection listener is first called.
        mSpinner.setSelection(0, true);
        areaCode = ((AreaBean) mSpinner.getSelectedItem()).getCode();
    }

    @Override
    public void onBackPressed() {
        // Both the hardware back key and the back icon report -9 to the caller and close the
        // screen.
        setResult(-9);
        finish();
    }

    private class SendClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Re-reads the spinner at click time so the number is validated against the code
            // actually shown.
            areaCode = ((AreaBean) mSpinner.getSelectedItem()).getCode();
            String phoneNum = phoneNumberEt.getText().toString().trim();
            // Checks emptiness on the field first, then the number's format for the area code.
            // Either failure marks only the phone field and sends nothing.
            if (DenaStoreUtils.isEditTextEmpty(phoneNumberEt)) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_empty_mobile"));
                markFields(2, 0);
                return;
            } else if (!DenaStoreUtils.validatePhoneNumber(areaCode, phoneNum)) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_invalid_mobile"));
                markFields(2, 0);
                return;
            }
            markFields(0, 0);
            // The number field is locked during the request so the number cannot change before the
            // reply. The timer starts before the network call, so the first tick switches the send
            // control to the countdown.
            componentsEnable(false, phoneNumberEt);
            timer.startTimer();
            SettingsTask.getInstance(mActivity).sendVerifyCode(phoneNum, String.valueOf(areaCode), TYPE_MODIFY,
                    new SettingsTask.OnSendVerifyCode() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            LCMLog.d(TAG, "send verify code result: " + result);
                            // A null result skips every message but still unlocks the number field
                            // below.
                            if (result != null) {
                                String status = result.optString("status");
                                // Status 1 shows success and leaves the countdown running.
                                // Statuses 2 and 3 close the timer, each with its own message. Any
                                // other value shows a generic error with the status appended, for
                                // example "…" followed by 7 for status 7, and leaves the timer
                                // running.
                                if ("1".equals(status)) {
                                    ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                            R.getString("dena_store_tw_auth_mobile_send_verify_success"));
                                } else if ("2".equals(status)) {
                                    timer.closeTimer();
                                    ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                            R.getString("settings_bind_mobile_error_send_verify_interval_not_reached"));
                                } else if ("3".equals(status)) {
                                    timer.closeTimer();
                                    ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                            R.getString("settings_bind_mobile_error_send_verify_failed"));
                                } else {
                                    ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                            R.getString("dena_store_base_mobile_err_msg_unknow_error") + "\n"
                                                    + R.getString("settings_common_error_status_code") + status);
                                }
                            }
                            componentsEnable(true, phoneNumberEt);
                        }

                        @Override
                        public void onError(DStoreError dError) {
                            // A request failure closes the countdown and unlocks the number field
                            // so the user can retry.
                            ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                    R.getString("dena_store_base_common_error_without_net"));
                            timer.closeTimer();
                            componentsEnable(true, phoneNumberEt);
                        }
                    });
        }
    }

    private class ConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final String phoneNum = phoneNumberEt.getText().toString().trim();
            String verifyCode = verifyEt.getText().toString().trim();
            // Checks run in a fixed order: empty number, empty code, number format, code format.
            // The first one that fails decides the message and which field is marked.
            if (DenaStoreUtils.isEditTextEmpty(phoneNumberEt)) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_empty_mobile"));
                markFields(2, 0);
                return;
            } else if (DenaStoreUtils.isEditTextEmpty(verifyEt)) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_empty_code"));
                markFields(0, 2);
                return;
            } else if (!DenaStoreUtils.validatePhoneNumber(areaCode, phoneNum)) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_invalid_mobile"));
                markFields(2, 0);
                return;
            } else if (!DenaStoreUtils.isValidVerifyCode(verifyCode)) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_invalid_code"));
                markFields(0, 2);
                return;
            }
            markFields(0, 0);
            // Both inputs are locked while the bind request is pending; each callback path unlocks
            // them first.
            componentsEnable(false, phoneNumberEt, verifyEt);
            SettingsTask.getInstance(mActivity).bindMobile(phoneNum, String.valueOf(areaCode), verifyCode, TYPE_MODIFY,
                    new SettingCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            LCMLog.d(TAG, "modify mobile result: " + result);
                            // Fields are unlocked before parsing, so they stay usable even when
                            // Gson returns null for an empty body.
                            componentsEnable(true, phoneNumberEt, verifyEt);
                            SettingResultBean bean = new Gson().fromJson(result, SettingResultBean.class);
                            if (bean == null) {
                                LCMLog.e(TAG, "SettingResultBean is null reference");
                                return;
                            }
                            int code = bean.getCode();
                            // Code 200 returns the account data and closes the screen. 404 and 500
                            // clear the highlights, 409 and 411 mark the number, and 403 marks the
                            // code. Any other code shows a generic error with the code appended.
                            switch (code) {
                                case 200:
                                    ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                            R.getString("settings_modify_mobile_msg_success"));
                                    Intent intent = new Intent(mActivity, AccountActivity.class);
                                    SettingResultBean.UserInfoBean userInfo = bean.getUserInfo();
                                    // Level, level type and number are attached only when the
                                    // reply includes user info; without it the caller gets an
                                    // intent with no extras.
                                    if (userInfo != null) {
                                        intent.putExtra(StoreConst.key_level, userInfo.getLevel());
                                        intent.putExtra(StoreConst.key_level_type, userInfo.getLevelType());
                                        // The number comes from the input field, not from the
                                        // reply.
                                        intent.putExtra(StoreConst.key_phoneNo, phoneNum);
                                    }
                                    // setResult must come before finish so the caller receives
                                    // CODE_ACCOUNT_INFO together with the intent.
                                    setResult(StoreConst.CODE_ACCOUNT_INFO, intent);
                                    finish();
                                    break;
                                case 404:
                                    ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                            R.getString("dena_store_cn_common_error_account_not_exist"));
                                    markFields(0, 0);
                                    break;
                                case 409:
                                    ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                            R.getString("settings_bind_mobile_error_bind_to_another_account"));
                                    markFields(2, 0);
                                    break;
                                case 403:
                                    ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                            R.getString("dena_store_cn_common_error_invalid_verify_code"));
                                    markFields(0, 2);
                                    break;
                                case 411:
                                    ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                            R.getString("settings_bind_mobile_error_bind_too_frequent"));
                                    markFields(2, 0);
                                    break;
                                case 500:
                                    ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                            R.getString("dena_store_base_mobile_err_msg_server_error_500"));
                                    markFields(0, 0);
                                    break;
                                default:
                                    ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                            R.getString("dena_store_base_mobile_err_msg_unknow_error")
                                                    + "\n" + R.getString("settings_common_error_status_code") + code);
                                    markFields(0, 0);
                                    break;
                            }
                        }

                        @Override
                        public void onError(DStoreError dError) {
                            componentsEnable(true, phoneNumberEt, verifyEt);
                            ToastUtils.showShortToast(mActivity.getApplicationContext(),
                                    R.getString("dena_store_base_common_error_without_net"));
                        }
                    });
        }
    }

    private class TextWatcher implements android.text.TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Enabled only while both the number and the code are non-empty; this is recomputed on
            // every edit to either field.
            confirmBtn.setEnabled(!DenaStoreUtils.isEditTextEmpty(phoneNumberEt)
                    && !DenaStoreUtils.isEditTextEmpty(verifyEt));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private class OnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // 手机号框的边框在外层布局上
            View target = v == phoneNumberEt ? phoneNumberLl : v;
            // Focus sets background status 1 and blur sets 0, which also clears any error status 2
            // left by validation.
            DenaStoreUtils.changeBackgroundRes(mActivity, target, hasFocus ? 1 : 0);
        }
    }
}
