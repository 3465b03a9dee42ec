/*
 * Runs the forgotten-password dialog: the player picks an area code, enters a phone number, asks
 * for an SMS code, then submits the code with a new password. sendCode and resetPassword both
 * start with checkedPhone, and areaCode() reads the spinner each time it is needed. sendCode hands
 * the TimerManager to MobileUtils, whose messages reach the main-thread handler from initTimer and
 * lock the get-code button during a countdown. resetPassword posts behind a progress dialog and
 * maps the server's code to a toast; dismiss also stops the timer.
 */
package com.sydelix.lcm.store.dena.auth.login.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydelix.lcm.base.store.utils.AuthApi;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.store.utils.StoreConst;
import com.sydelix.lcm.base.ui.CommonProgressDialog;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.base.utils.ViewClickUtils;
import com.sydelix.lcm.common.TimerManager;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.store.dena.auth.DenaAuthProvider;
import com.sydelix.lcm.store.dena.auth.login.account.mobile.MobileUtils;
import com.sydelix.lcm.store.dena.auth.login.account.ui.AreaCode;
import com.sydelix.lcm.store.dena.auth.login.account.utils.AreaCodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Forgotten password: the player asks for an SMS code (type "forget password") on the bound phone
 * number and sets a new password with it. The server answers {code: 200 | 402 bad password |
 * 403 wrong code | 404 no account with this number, message}.
 */
public class ForgetPasswordDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = ForgetPasswordDialog.class.getSimpleName();
    /**
     * The number the get-code button's countdown label starts from.
     */
    private static final int MAX_TIMES = 60;

    private final Context mContext;
    private final LCMResource R;
    /**
     * Filled in onCreate in the same order as the spinner labels, so a spinner position indexes
     * this list directly.
     */
    private final List<AreaCode> mAreaCodes = new ArrayList<>();
    private Spinner areaSpinner;
    private EditText mobileET;
    private EditText codeET;
    private EditText passwordET;
    private TextView getCodeBtn;
    private TextView confirmBtn;
    private View closeView;
    private TimerManager mTimerManager;
    private CommonProgressDialog mProgressDialog;

    public ForgetPasswordDialog(Context context) {
        super(context, LCMResource.getInstance(context).getStyle("LCMBaseTransparentDialog"));
        mContext = context;
        R = LCMResource.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = R.getLayoutForView("dena_store_login_forget_password_dialog");
        int w = getContext().getResources().getDimensionPixelSize(R.getDimenId("dena_login_dialog_account_mobile_width"));
        setContentView(root, new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A tap outside does not close the dialog, so typed input is not lost by accident; the
        // close view is the way out.
        setCanceledOnTouchOutside(false);

        closeView = findViewById(R.getId("store_forget_pwd_close"));
        areaSpinner = (Spinner) findViewById(R.getId("store_forget_pwd_area_spinner"));
        mobileET = (EditText) findViewById(R.getId("store_forget_pwd_et_mobile"));
        codeET = (EditText) findViewById(R.getId("store_forget_pwd_et_verify_code"));
        passwordET = (EditText) findViewById(R.getId("store_forget_pwd_et_new_password"));
        getCodeBtn = (TextView) findViewById(R.getId("store_forget_pwd_btn_get_code"));
        confirmBtn = (TextView) findViewById(R.getId("store_forget_pwd_btn_confirm"));

        mAreaCodes.addAll(AreaCodeUtils.getAreaCodeListData(mContext));
        List<String> labels = new ArrayList<>();
        for (AreaCode areaCode : mAreaCodes) {
            // An entry with code "+1" and description "US" gets the label "+1 US".
            labels.add(areaCode.getCode() + " " + areaCode.getDesc());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        areaSpinner.setAdapter(adapter);

        closeView.setOnClickListener(this);
        ViewClickUtils.clicks(getCodeBtn).call(this);
        ViewClickUtils.clicks(confirmBtn).call(this);
        // Runs last, so mTimerManager stays null until onCreate has built the views; dismiss
        // checks for that.
        initTimer();
    }

    @Override
    public void onClick(View v) {
        if (v == closeView) {
            dismiss();
        } else if (v == getCodeBtn) {
            sendCode();
        } else if (v == confirmBtn) {
            resetPassword();
        }
    }

    private int areaCode() {
        // getSelectedItemPosition gives -1 when nothing is selected, and Math.max turns that into
        // the first area code.
        AreaCode areaCode = mAreaCodes.get(Math.max(0, areaSpinner.getSelectedItemPosition()));
        // parseInt needs codeToUnsign to return a plain integer string, and throws
        // NumberFormatException otherwise.
        return Integer.parseInt(AreaCodeUtils.codeToUnsign(areaCode.getCode()));
    }

    /**
     * Returns the trimmed number, or null after a toast when it is empty or not valid for the area.
     */
    private String checkedPhone() {
        String phone = mobileET.getText().toString().trim();
        if (phone.isEmpty()) {
            ToastUtils.toast(mContext, R.getString("dena_store_tw_auth_mobile_error_phone_number_is_empty"));
            return null;
        }
        // Validity depends on the area, so a number accepted for one area code can be rejected for
        // another.
        if (!DenaStoreUtils.validatePhoneNumber(areaCode(), phone)) {
            ToastUtils.toast(mContext, R.getString("dena_store_tw_auth_mobile_error_invalid_phone_number"));
            return null;
        }
        return phone;
    }

    private void sendCode() {
        String phone = checkedPhone();
        // When checkedPhone has already shown a toast, nothing is sent and the timer stays off.
        if (phone != null) {
            // MobileUtils starts the timer, shows the answer and stops the timer on failure.
            MobileUtils.getInstance(mContext).sendVerificationCode(mTimerManager, phone, areaCode(),
                    StoreConst.SEND_VERIFY_API_TYPE_FORGET_PASSWORD);
        }
    }

    private void resetPassword() {
        String phone = checkedPhone();
        if (phone == null) {
            return;
        }
        String code = codeET.getText().toString().trim();
        // Checks run in screen order (phone, code, password), and the first failure shows its
        // toast and stops.
        if (!DenaStoreUtils.isValidVerifyCode(code)) {
            ToastUtils.toast(mContext, R.getString("dena_store_tw_auth_mobile_error_invalid_verification_code"));
            return;
        }
        // Not trimmed, unlike the phone and code, so spaces count as part of the password; the
        // rule it must meet depends on DenaAuthProvider.isMigration.
        String password = passwordET.getText().toString();
        if (!DenaStoreUtils.isPwdValid(DenaAuthProvider.isMigration, password)) {
            ToastUtils.toast(mContext, R.getString("dena_store_tw_auth_forgot_password_invalid_password"));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("areaId", String.valueOf(areaCode()));
        params.put("verifyCode", code);
        // Sent only as MD5.encode2Base64 of the text, the same encoding AccountLoginUtils uses for
        // the login password.
        params.put("pwd", MD5.encode2Base64(password));
        // Shown before the post and hidden in both callbacks, so every answer or failure ends it.
        showProgress();
        HttpHelper.obtain().post(AuthApi.getResetPasswordApi(), params, new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                dismissProgress();
                // A reply without a numeric code becomes -1 and falls to the default branch, whose
                // toast then ends with -1.
                int status = result.optInt("code", -1);
                LCMLog.d(TAG, "reset password: " + status);
                switch (status) {
                    case 200:
                        ToastUtils.toast(mContext, R.getString("dena_store_tw_auth_forgot_password_success"));
                        // Only success closes the dialog; after 402, 403 or 404 it stays open so
                        // the player can correct the input.
                        dismiss();
                        break;
                    case 402:
                        ToastUtils.toast(mContext, R.getString("dena_store_tw_auth_forgot_password_invalid_password"));
                        break;
                    case 403:
                        ToastUtils.toast(mContext, R.getString("dena_store_tw_auth_mobile_error_wrong_verification_code"));
                        break;
                    case 404:
                        ToastUtils.toast(mContext, R.getString("dena_store_tw_auth_forgot_password_no_account"));
                        break;
                    default:
                        ToastUtils.toast(mContext, R.getString("dena_store_base_mobile_err_msg_unknow_error") + "\n"
                                + R.getString("settings_common_error_status_code") + status);
                        break;
                }
            }

            @Override
            public void onFailure(HttpError error) {
                dismissProgress();
                LCMLog.e(TAG, "reset password failed", error);
                // Every transport failure gets the no-network message, whatever the HttpError
                // holds.
                ToastUtils.toast(mContext, R.getString("dena_store_base_common_error_without_net"));
            }
        });
    }

    private void showProgress() {
        if (mProgressDialog == null) {
            mProgressDialog = new CommonProgressDialog(mContext);
            // Built once and reused. It is not cancelable, so the player cannot dismiss it while
            // the request runs.
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    private void dismissProgress() {
        // Does nothing when the progress dialog was never built or is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The get-code button counts down while a code may not be asked again.
     */
    private void initTimer() {
        // Bound to the main looper, so the button updates run on the UI thread whichever thread
        // the timer sends from.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == TimerManager.LOAD_PROGRESS) {
                    getCodeBtn.setEnabled(false);
                    // The label shows MAX_TIMES minus arg1: arg1 = 15 gives 45.
                    getCodeBtn.setText(R.getString("dena_store_tw_auth_mobile_text_verification_resend", MAX_TIMES - msg.arg1));
                } else if (msg.what == TimerManager.CLOSE_PROGRESS) {
                    getCodeBtn.setEnabled(true);
                    getCodeBtn.setText(R.getString("dena_store_tw_auth_mobile_text_verification_obtain"));
                }
            }
        };
        mTimerManager = new TimerManager(handler, 0, 1000, MAX_TIMES);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stops the countdown together with the dialog; the null check covers a dismiss that comes
        // before onCreate built the timer.
        if (mTimerManager != null) {
            mTimerManager.closeTimer();
        }
    }
}
