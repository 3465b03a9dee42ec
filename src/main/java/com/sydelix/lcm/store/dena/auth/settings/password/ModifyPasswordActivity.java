/*
 * Changes the account password from a form with old, new and confirm fields. The confirm button is
 * enabled only while all three fields hold text. On click the input is checked locally, then
 * SettingsTask.setPassword sends the old and new values, and the reply's code picks a message and
 * the field to mark. All inputs and the button are locked while the request is pending and
 * unlocked in both callbacks.
 */
package com.sydelix.lcm.store.dena.auth.settings.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.store.utils.StoreConst;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.store.dena.auth.DenaAuthProvider;
import com.sydelix.lcm.store.dena.auth.settings.SettingCallBack;
import com.sydelix.lcm.store.dena.auth.settings.SettingResultBean;
import com.sydelix.lcm.store.dena.auth.settings.SettingsTask;
import com.sydelix.lcm.store.dena.auth.user.AccountActivity;
import com.google.gson.Gson;

/**
 * 修改密码：输入旧密码、新密码与确认密码。与 SetPasswordActivity 共用布局，多显示旧密码输入框。
 * 成功时返回 StoreConst.CODE_ACCOUNT_INFO 和等级信息，返回键与返回图标返回 -9。
 */
public class ModifyPasswordActivity extends Activity {

    private static final String TAG = ModifyPasswordActivity.class.getSimpleName();

    private ModifyPasswordActivity mActivity;
    private LCMResource R;

    private EditText oldEt;
    private EditText inputEt;
    private EditText confirmEt;
    private Button confirmBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        R = LCMResource.getInstance(this);
        setContentView(R.getLayoutForId("dena_store_tw_settings_set_password"));
        initView();
    }

    private void initView() {
        TextView titleTv = (TextView) findViewById(R.getId("id_settings_set_pwd_title_tv"));
        titleTv.setText(R.getString("settings_account_info_modify_password"));
        oldEt = (EditText) findViewById(R.getId("id_settings_set_pwd_old_et"));
        // The old-password field is made visible explicitly for this screen within the shared
        // layout.
        oldEt.setVisibility(View.VISIBLE);
        inputEt = (EditText) findViewById(R.getId("id_settings_set_pwd_input_et"));
        confirmEt = (EditText) findViewById(R.getId("id_settings_set_pwd_confirm_et"));
        confirmBtn = (Button) findViewById(R.getId("id_settings_set_pwd_confirm_btn"));
        ImageView backIv = (ImageView) findViewById(R.getId("id_settings_set_pwd_back_iv"));

        for (EditText et : new EditText[]{oldEt, inputEt, confirmEt}) {
            et.addTextChangedListener(new TextWatcher());
            et.setOnFocusChangeListener(new OnFocusChangeListener());
        }
        // Starts disabled because the fields start empty; the watchers enable it once all three
        // have text.
        confirmBtn.setEnabled(false);
        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Unlike the watcher, enabling here turns the button on without checking the fields, which
     * still hold their text after a request.
     */
    private void componentsEnable(boolean isEnabled) {
        oldEt.setEnabled(isEnabled);
        inputEt.setEnabled(isEnabled);
        confirmEt.setEnabled(isEnabled);
        confirmBtn.setEnabled(isEnabled);
    }

    /** 标出出错的输入框，其余恢复普通背景。 */
    private void markError(EditText errorEt) {
        // Passing null matches no field, so all three return to status 0. Passing one field sets
        // it to 2 and resets the other two.
        for (EditText et : new EditText[]{oldEt, inputEt, confirmEt}) {
            DenaStoreUtils.changeBackgroundRes(mActivity, et, et == errorEt ? 2 : 0);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(-9);
        finish();
    }

    private class ConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Values are trimmed, so surrounding spaces are ignored both in the equality check and
            // in what is sent.
            String oldPwd = oldEt.getText().toString().trim();
            String newPwd = inputEt.getText().toString().trim();
            // Empty checks come first, in field order, then the match between new and confirm,
            // then the password rule. The first failure marks a single field and no request is
            // made.
            if (DenaStoreUtils.isEditTextEmpty(oldEt)) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_empty_pwd"));
                markError(oldEt);
                return;
            } else if (DenaStoreUtils.isEditTextEmpty(inputEt)) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_empty_pwd"));
                markError(inputEt);
                return;
            } else if (DenaStoreUtils.isEditTextEmpty(confirmEt)) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_empty_pwd"));
                markError(confirmEt);
                return;
            } else if (!newPwd.equals(confirmEt.getText().toString().trim())) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_not_equal"));
                markError(confirmEt);
                return;
            } else if (!DenaStoreUtils.isPwdValid(DenaAuthProvider.isMigration, newPwd)) {
                ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_invalid_pwd"));
                markError(inputEt);
                return;
            }
            markError(null);
            componentsEnable(false);
            LCMLog.d(TAG, "All checks OK, send request!");

            // type 1：修改密码，需带旧密码
            SettingsTask.getInstance(mActivity).setPassword(1, oldPwd, newPwd, new SettingCallBack() {
                @Override
                public void onSuccess(String result) {
                    LCMLog.d(TAG, "result: " + result);
                    // Unlocked before parsing so the form stays usable when Gson returns null for
                    // an empty body.
                    componentsEnable(true);
                    SettingResultBean bean = new Gson().fromJson(result, SettingResultBean.class);
                    if (bean == null) {
                        LCMLog.e(TAG, "SettingResultBean is null reference");
                        return;
                    }
                    int code = bean.getCode();
                    LCMLog.d(TAG, "code: " + code + " ::: message: " + bean.getMessage());
                    // 200 returns account data. 401 and 402 mark the new password, and 403 marks
                    // the old one. 500 and unknown codes only show a message, the latter with the
                    // code appended.
                    switch (code) {
                        case 200:
                            ToastUtils.showShortToast(mActivity, R.getString("settings_modify_pwd_msg_success"));
                            Intent intent = new Intent(mActivity, AccountActivity.class);
                            SettingResultBean.UserInfoBean userInfo = bean.getUserInfo();
                            // Level data is added only when the reply carries user info; unlike
                            // the phone screen, no number is passed.
                            if (userInfo != null) {
                                intent.putExtra(StoreConst.key_level, userInfo.getLevel());
                                intent.putExtra(StoreConst.key_level_type, userInfo.getLevelType());
                            }
                            // setResult comes before finish so the caller receives the code and
                            // the intent.
                            setResult(StoreConst.CODE_ACCOUNT_INFO, intent);
                            finish();
                            break;
                        case 401:
                            ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_duplicate_pwd"));
                            markError(inputEt);
                            break;
                        case 402:
                            ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_invalid_pwd"));
                            markError(inputEt);
                            break;
                        case 403:
                            ToastUtils.showShortToast(mActivity, R.getString("settings_set_pwd_error_wrong_old_pwd"));
                            markError(oldEt);
                            break;
                        case 500:
                            ToastUtils.showShortToast(mActivity, R.getString("dena_store_base_mobile_err_msg_server_error_500"));
                            break;
                        default:
                            ToastUtils.showShortToast(mActivity, R.getString("dena_store_base_mobile_err_msg_unknow_error")
                                    + "\n" + R.getString("settings_common_error_status_code") + code);
                            break;
                    }
                }

                @Override
                public void onError(DStoreError dError) {
                    // A failed request unlocks the form without changing any field highlight.
                    componentsEnable(true);
                    ToastUtils.showShortToast(mActivity, R.getString("dena_store_base_common_error_without_net"));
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
            // Recomputed on every edit to any of the three fields; all three must be non-empty.
            confirmBtn.setEnabled(!DenaStoreUtils.isEditTextEmpty(oldEt)
                    && !DenaStoreUtils.isEditTextEmpty(inputEt)
                    && !DenaStoreUtils.isEditTextEmpty(confirmEt));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private class OnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focus sets status 1 and blur sets 0, which clears any error highlight that
            // validation left on that field.
            DenaStoreUtils.changeBackgroundRes(mActivity, v, hasFocus ? 1 : 0);
        }
    }
}
