/*
 * Screen for changing the account's bound email, fed an old email and an id through the launching
 * Intent's extras. The send row requests a verification code for the old email through
 * SettingsTask and starts a countdown whose Handler swaps the send label for a remaining-seconds
 * display and back. The confirm button checks the new email (entered twice) and the code locally,
 * then calls bindEmail. On status 200 the saved login history is rewritten and an Intent with
 * level data goes back to the caller. onCreate must run initView before initTimer, because the
 * Handler writes into remainTv and sendLl.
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
import com.sydelix.lcm.store.dena.auth.history.HistoryBean;
import com.sydelix.lcm.store.dena.auth.history.HistoryUtils;
import com.sydelix.lcm.store.dena.auth.settings.SettingCallBack;
import com.sydelix.lcm.store.dena.auth.settings.SettingResultBean;
import com.sydelix.lcm.store.dena.auth.settings.SettingsTask;
import com.sydelix.lcm.store.dena.auth.user.AccountActivity;
import com.google.gson.Gson;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Result codes: -9 when the user backs out, StoreConst.CODE_ACCOUNT_INFO after a successful
 * rebind.
 */
public class ModifyEmailActivity extends Activity {
    private static final String TAG = ModifyEmailActivity.class.getSimpleName();

    /**
     * Also the base of the remaining-seconds label: the Handler shows MAX_TIMES minus the current
     * tick.
     */
    private static final int MAX_TIMES = 60; // 重发倒计时秒数

    /**
     * Held so the inner listener and callback classes can pass the Activity as a Context without
     * writing ModifyEmailActivity.this.
     */
    private ModifyEmailActivity mActivity;

    private LinearLayout sendLl;
    private TextView oldTv, remainTv;
    /**
     * Static so that setCode can reach the field from outside an instance; onDestroy clears it
     * only when it still points at this instance's view.
     */
    private static EditText verifyEt;
    private EditText newEt, newAgainEt;
    private Button confirmBtn;
    private ImageView backIv;

    /**
     * Old email taken from the "email" extra; it stays null if no extras were passed. It is what
     * the send row asks a code for.
     */
    private String email;
    private String denaId;

    private TimerManager timer;

    /**
     * Resolves layouts, view ids and strings by their string names, since no generated resource
     * class is used here.
     */
    private LCMResource R;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        R = LCMResource.getInstance(this);
        setContentView(R.getLayoutForId("dena_store_cn_settings_modify_email"));
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if(bundle!=null) {
            email = bundle.getString("email");
            denaId = bundle.getString("dena_id");
        }
        initView();
        initTimer();
    }

    //输入框内容有变化时启用、或者禁用按钮
    private class TextWatcher implements android.text.TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(!DenaStoreUtils.isEditTextEmpty(newEt) && !DenaStoreUtils.isEditTextEmpty(verifyEt) && !DenaStoreUtils.isEditTextEmpty(newAgainEt)) {
                componentsEnable(true, confirmBtn);
            }
            else {
                componentsEnable(false, confirmBtn);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }

    /**
     * Background state 1 marks the focused field and 0 restores it. ConfirmClickListener uses
     * state 2 to flag the field at fault.
     */
    private class OnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
                DenaStoreUtils.changeBackgroundRes(mActivity, v, 1);
            }
            else {
                DenaStoreUtils.changeBackgroundRes(mActivity, v, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.closeTimer();
        // Another instance may have replaced the static field in the meantime. Comparing with this
        // screen's own view keeps that newer reference from being nulled.
        if(verifyEt != null && verifyEt == findViewById(R.getId("id_settings_modify_email_verify_code_et"))) {
            verifyEt = null;
        }
    }

    private void initView() {
        sendLl 			= (LinearLayout)findViewById(R.getId("id_settings_modify_email_send_ll"));
        oldTv           = (TextView) findViewById(R.getId("id_settings_modify_email_old_tv"));
        remainTv        = (TextView) findViewById(R.getId("id_settings_modify_email_remain_tv"));
        newEt 			= (EditText)findViewById(R.getId("id_settings_modify_email_new_et"));
        newAgainEt	    = (EditText)findViewById(R.getId("id_settings_modify_email_new_again_et"));
        verifyEt 	    = (EditText)findViewById(R.getId("id_settings_modify_email_verify_code_et"));
        confirmBtn 		= (Button)findViewById(R.getId("id_settings_modify_email_confirm_btn"));
        backIv 			= (ImageView)findViewById(R.getId("id_settings_modify_email_back_iv"));

        // email may be null here if the launching Intent carried no extras.
        LCMLog.d(TAG, "currently bind email: " + email);
        oldTv.setText(email);

        newEt.addTextChangedListener(new TextWatcher());
        newEt.setOnFocusChangeListener(new OnFocusChangeListener());

        newAgainEt.addTextChangedListener(new TextWatcher());
        newAgainEt.setOnFocusChangeListener(new OnFocusChangeListener());

        verifyEt.addTextChangedListener(new TextWatcher());
        verifyEt.setOnFocusChangeListener(new OnFocusChangeListener());

        sendLl.setOnClickListener(new SendClickListener());
        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new BackClickListener());
    }

    private void initTimer(){
        // Messages with what 0 carry a counter in arg1. On counter 1 the send label is swapped for
        // the countdown, and each message rewrites it; for example, arg1 = 1 gives "(59)" and arg1
        // = 59 gives "(1)". A message with what 1 swaps the label back.
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        int timerId=msg.arg1;
                        LCMLog.d(TAG, "Timer in processing. timerId: "+timerId);
                        // The switch only toggles, so it must happen once per countdown, on the
                        // first tick rather than on every message.
                        if(timerId==1) {
                            sendVerifyBtnSwitcher();
                        }
                        int remain=MAX_TIMES-timerId;
                        String resendDisp="("+remain+")";
                        if(remainTv!=null) {
                            remainTv.setText(resendDisp);
                        }
                    }
                    break;
                    case 1: {
                        LCMLog.d(TAG, "Timer closed.");
                        sendVerifyBtnSwitcher();
                    }
                    break;
                }
                super.handleMessage(msg);
            }
        };

        timer=new TimerManager(handler, 0, 1000, MAX_TIMES);
    }

    /**
     * Relies on the send layout's child order: child 0 is the plain send label and child 1 is the
     * countdown layout. Each call flips which one is visible.
     */
    private void sendVerifyBtnSwitcher() {
        if(sendLl != null) {
            View sendTv=sendLl.getChildAt(0);
            View resendLl=sendLl.getChildAt(1);
            if(sendTv!=null && resendLl!=null) {
                if(sendTv.getVisibility()==View.VISIBLE) {
                    sendTv.setVisibility(View.GONE);
                    resendLl.setVisibility(View.VISIBLE);
                    // Disabling the send row while the countdown shows blocks repeated code
                    // requests until the timer ends.
                    componentsEnable(false, sendLl);
                } else if(sendTv.getVisibility()==View.GONE) {
                    sendTv.setVisibility(View.VISIBLE);
                    resendLl.setVisibility(View.GONE);
                    componentsEnable(true, sendLl);
                } else {
                    LCMLog.w(TAG, "sendTv or resendLl not found, check it!");
                }
            } else {
                LCMLog.w(TAG, "sendTv or resendLl not found, check it!");
            }
        }
    }

    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    /**
     * Fills the code field of the live screen, so a code arriving from elsewhere need not be
     * typed. It does nothing when no instance has set verifyEt or after onDestroy cleared it.
     */
    public static void setCode(String code) {
        if(verifyEt != null) {
            verifyEt.setText(code);
        }
    }

    @Override
    public void onBackPressed() {
        // -9 tells the caller that nothing changed; both the system back key and the back image
        // end here.
        setResult(-9);
        finish();
    }

    private class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The checks stop at the first failure in this order: new email empty, code empty,
            // confirmation empty, the two emails differ, bad email format, bad code format. Each
            // failure shows a toast and sets background 2 on the offending field.
            if(DenaStoreUtils.isEditTextEmpty(newEt)) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_modify_email_error_empty_email"));
                DenaStoreUtils.changeBackgroundRes(mActivity, newEt, 2);
                DenaStoreUtils.changeBackgroundRes(mActivity, newAgainEt, 0);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                return;
            }
            else if(DenaStoreUtils.isEditTextEmpty(verifyEt)) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_modify_email_error_empty_code"));
                DenaStoreUtils.changeBackgroundRes(mActivity, newEt, 0);
                DenaStoreUtils.changeBackgroundRes(mActivity, newAgainEt, 0);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 2);
                return;
            }
            else if(DenaStoreUtils.isEditTextEmpty(newAgainEt)) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_modify_email_error_empty_email"));
                DenaStoreUtils.changeBackgroundRes(mActivity, newEt, 0);
                DenaStoreUtils.changeBackgroundRes(mActivity, newAgainEt, 2);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                return;
            }
            // 再次验证2个mail是否相同
            else if(!(newEt.getText().toString().trim()).equals(newAgainEt.getText().toString().trim())) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_modify_email_error_different_two_emails"));
                DenaStoreUtils.changeBackgroundRes(mActivity, newEt, 0);
                DenaStoreUtils.changeBackgroundRes(mActivity, newAgainEt, 2);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                return;
            }

			else if(!DenaStoreUtils.isEmail(newEt.getText().toString().trim())) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_modify_email_error_invalid_email"));
                DenaStoreUtils.changeBackgroundRes(mActivity, newEt, 2);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                return;
            }
            if(!DenaStoreUtils.isValidVerifyCode(verifyEt.getText().toString().trim())) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_modify_email_error_invalid_code"));
                DenaStoreUtils.changeBackgroundRes(mActivity, newEt, 0);
                DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 2);
                return;
            }
            DenaStoreUtils.changeBackgroundRes(mActivity, newEt, 0);
            DenaStoreUtils.changeBackgroundRes(mActivity, newAgainEt, 0);
            DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);

            // Editing is locked while the request is in flight so the submitted values cannot
            // drift from the fields. Both callbacks unlock the fields again before doing anything
            // else.
            componentsEnable(false, newEt, newAgainEt, verifyEt); // 防止输入框内容变化
            LCMLog.d(TAG, "All checks OK, send request!");

            // This local shadows the field of the same name: from here on, email means the new
            // address, which is what saveHistory and the result Intent receive.
            final String email = newEt.getText().toString().trim();
            String verifyCode = verifyEt.getText().toString().trim();

            SettingsTask.getInstance(mActivity).bindEmail(email, verifyCode, new SettingCallBack() {

                @Override
                public void onSuccess(String ret) {
                    componentsEnable(true, newEt, newAgainEt, verifyEt); // 请求成功后恢复输入框编辑功能
                    SettingResultBean bean=new Gson().fromJson(ret, SettingResultBean.class);
                    // The fields were already re-enabled above, so returning here simply leaves
                    // the form editable with no message shown.
                    if(null == bean){
                        LCMLog.e("SettingResultBean is null reference ");
                        return;
                    }
                    int status=bean.getCode();
                    String msg=bean.getMessage();
                    LCMLog.d("code: "+status+" ::: message: "+msg);

                    // The code carried in the parsed body decides the outcome: 404 flags the code
                    // field, 409 flags the email field as bound to another account, and 500 clears
                    // both flags.
                    switch (status) {
                        case 200:
                            saveHistory(denaId, email);
                            ToastUtils.showShortToast(mActivity, R.getString("settings_modify_email_msg_success"));

                            // When getUserInfo() is null, the Intent is still returned, just
                            // without the level, level type and email extras.
                            Intent intent = new Intent(mActivity, AccountActivity.class);
                            SettingResultBean.UserInfoBean userInfoBean = bean.getUserInfo();
                            if(userInfoBean!=null) {
                                int level = userInfoBean.getLevel();
                                int level_type=userInfoBean.getLevelType();
                                intent.putExtra(StoreConst.key_level, level);
                                intent.putExtra(StoreConst.key_level_type, level_type);
                                intent.putExtra(StoreConst.key_email, email);
                            }
                            setResult(StoreConst.CODE_ACCOUNT_INFO, intent);
                            finish();
                            break;
                        case 404:
                            ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_common_error_invalid_verify_code"));
                            DenaStoreUtils.changeBackgroundRes(mActivity, newEt, 0);
                            DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 2);
                            break;
                        case 409:
                            ToastUtils.showShortToast(mActivity, R.getString("settings_bind_email_error_bind_to_another_account"));
                            DenaStoreUtils.changeBackgroundRes(mActivity, newEt, 2);
                            DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                            break;
                        case 500:
                            ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_common_error_server_error"));
                            DenaStoreUtils.changeBackgroundRes(mActivity, newEt, 0);
                            DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                            break;
                        default:
                            String default_error = R.getString("dena_store_base_mobile_err_msg_unknow_error");
                            String error_status = R.getString("settings_common_error_status_code");
                            // For an unlisted status such as 403, the toast shows the
                            // unknown-error text, a line break, the status label and then 403.
                            ToastUtils.showShortToast(mActivity, default_error + "\n" + error_status + status);
                            DenaStoreUtils.changeBackgroundRes(mActivity, newEt, 0);
                            DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
                            break;
                    }
                }

                @Override
                public void onError(DStoreError dError) {
                    componentsEnable(true, newEt, newAgainEt, verifyEt); // 请求失败后恢复输入框编辑功能
                    ToastUtils.showShortToast(mActivity, R.getString("dena_store_base_common_error_without_net"));
                }
            });
        }
    }

    //直接发送界面上显示的旧邮箱，不检查输入内容
    private class SendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            LCMLog.d(TAG, "Start to check inputs!");

            DenaStoreUtils.changeBackgroundRes(mActivity, newEt, 0);
            DenaStoreUtils.changeBackgroundRes(mActivity, newAgainEt, 0);
            DenaStoreUtils.changeBackgroundRes(mActivity, verifyEt, 0);
            // The countdown starts before the request returns, so the send row is locked at once.
            // It is stopped again only on 404 or a network error.
            timer.startTimer();

            LCMLog.d(TAG, "All checks OK, send request!");
            SettingsTask.getInstance(mActivity).sendVerifyEmail(email, new SettingsTask.OnSendVerifyEmail() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (jsonObject!=null) {
                        int status = jsonObject.optInt("status", -1);
                        jsonObject.optString("message");

                        // With status 500 or any unlisted value, the timer keeps running, so the
                        // user waits out the countdown before sending again. A null jsonObject
                        // produces no message at all.
                        switch (status) {
                            case 200:
                                LCMLog.d(TAG, "Send verify email success");
                                ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_common_send_verify_msg_success"));
                                break;
                            case 404:
                                LCMLog.d(TAG, "Invalid email");
                                ToastUtils.showShortToast(mActivity, R.getString("settings_modify_email_error_invalid_email"));
                                // Closing the timer on a rejected address lets the user retry
                                // without waiting for the full countdown.
                                timer.closeTimer();
                                break;
                            case 500:
                                LCMLog.d(TAG, "Send verify email failed");
                                ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_common_error_server_error"));
                                break;
                            default:
                                LCMLog.d(TAG, "Send verify email unknown code. status=" + status);
                                String default_error = R.getString("dena_store_base_mobile_err_msg_unknow_error");
                                String error_status = R.getString("settings_common_error_status_code");
                                ToastUtils.showShortToast(mActivity, default_error + "\n" + error_status + status);
                                break;
                        }
                    }
                }

                @Override
                public void onError(DStoreError dError) {
                    ToastUtils.showShortToast(mActivity, R.getString("dena_store_base_common_error_without_net"));
                    timer.closeTimer();
                }

            });
        }
    }

    /**
     * Walks every stored history entry. Entries whose id matches denaId and whose account was an
     * email get the new address as both account and shown account, plus a fresh timestamp.
     * Matching entries whose account is not an email are left as they are.
     */
    private void saveHistory(String denaId, String email){
        List<HistoryBean> historyBeanList=HistoryUtils.getHistories(mActivity);
        if(historyBeanList !=null && !historyBeanList.isEmpty()) {
            for(HistoryBean hb : historyBeanList) {
                String old_denaId=hb.getDenaId();
                if(old_denaId.equals(denaId)) {
                    String old_account=hb.getAccount();
                    if(DenaStoreUtils.isEmail(old_account)) {
                        hb.setAccount(email);
                        hb.setShowedAccount(email);
                        long timeStap = System.currentTimeMillis();
                        hb.setTimeStap(timeStap);
                    }
                }
            }
            // The whole list is written back whenever it is non-empty, even when no entry matched.
            // A null or empty list writes nothing.
            HistoryUtils.saveHistories(mActivity, historyBeanList);
        }
    }

    /**
     * Sets every passed view to the same enabled state. Calling it with no views does nothing.
     */
    private void componentsEnable(boolean enable, View... views) {
        if(views != null) {
            for(View v : views) {
                v.setEnabled(enable);
            }
        }
    }
}
