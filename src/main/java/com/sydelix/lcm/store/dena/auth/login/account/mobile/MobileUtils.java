/*
 * Validates mobile-login input and requests SMS verification codes for the account dialog.
 * startLogin checks the phone number and a six-character code, runs the caller's start hook, packs
 * a hashed credential into JSON and hands it to the login callback held by
 * AccountMobileDialogManager. getVerifyCode checks the number against the parsed area code, and
 * sendVerificationCode then posts the request. The caller's TimerManager is started before the
 * post and closed on every outcome except status "1" and a null response. One shared instance
 * keeps the context it was first created with.
 */
package com.sydelix.lcm.store.dena.auth.login.account.mobile;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.sydelix.lcm.base.store.utils.AuthApi;
import com.sydelix.lcm.common.TimerManager;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.base.utils.NetworkUtils;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.store.dena.auth.login.account.utils.AccountMobileDialogManager;
import com.sydelix.lcm.store.dena.auth.login.account.utils.AreaCodeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileUtils {


    private LCMResource R;
    private Context mContext;

    private static MobileUtils mInstance;

    private MobileUtils(Context activity) {
        this.R = LCMResource.getInstance(activity);
        this.mContext = activity;

    }

    /**
     * Double-checked creation: the outer test skips locking once the instance exists, and the
     * inner test stops two threads that both saw null from creating two instances. Only the first
     * call's context is stored; later arguments are ignored.
     */
    public static MobileUtils getInstance(Context activity) {
        if (mInstance == null) {
            synchronized (MobileUtils.class) {
                if (mInstance == null) {
                    mInstance = new MobileUtils(activity);
                }
            }
        }
        return mInstance;
    }


    /**
     * Validation stops at the first failure with a toast and nothing else: empty phone, then empty
     * code, then a code whose trimmed length is not 6 (for example "12345"). onStartLogin runs
     * only after all three pass, so the dialog's progress indicator appears only for input that
     * goes on to the callback.
     */
    public void startLogin (String phoneCode,String verifyCode,Runnable onStartLogin) {
        if (phoneCode == null || TextUtils.isEmpty(phoneCode.trim())) {
            String toastMsg = R.getString("dena_store_tw_auth_mobile_error_no_phone_number");
            ToastUtils.toast(mContext, toastMsg);
            return;
        }

        if (verifyCode == null || TextUtils.isEmpty(verifyCode.trim())) {
            String toastMsg = R.getString("dena_store_tw_auth_mobile_error_no_verification_code");
            ToastUtils.toast(mContext, toastMsg);
            return;
        }

        //手机号
        String mPhoneCode = phoneCode.trim();
        //验证码
        String mVerifyCode = verifyCode.trim();
        if (mVerifyCode.trim().length() != 6) {
            String toastMsg = R.getString("dena_store_tw_auth_mobile_error_invalid_verification_code");
            Toast.makeText(mContext, toastMsg, Toast.LENGTH_LONG).show();
            return;
        }
        onStartLogin.run();
        // credential 原文格式： 手机号,验证码
        String credential = genCredential(mPhoneCode, mVerifyCode);
        // For phone "5550100" and code "123456" the callback receives JSON with loginMethod
        // "mobile" and credential set to the encoded form of "5550100,123456".
        Map<String, String> creMap = new HashMap<String, String>();
        creMap.put("loginMethod", "mobile");
        creMap.put("credential", credential);
        JSONObject obj = new JSONObject(creMap);

        // 回调登录结果
        if (AccountMobileDialogManager.getInstance(mContext).getLoginCallBack() != null) {
            AccountMobileDialogManager.getInstance(mContext).getLoginCallBack().onSuccess("mobile", obj.toString());
        }
    }


    /**
     * Joins the number and the code with a comma and returns MD5.encode2Base64 of that string;
     * only the phone number is logged, not the code.
     */
    private String genCredential(String phoneNum, String code) {
        String origin = phoneNum + "," + code;
        LCMLog.d("############### Mobile login credential START ###############");
        LCMLog.d("phoneNum: " + phoneNum);
        String base64Token = MD5.encode2Base64(origin);
        LCMLog.d("############### Mobile login credential END ###############");
        return base64Token;
    }


    public void getVerifyCode(String phoneNum, String areaCode, final TimerManager timerManager) {


        if (phoneNum == null || TextUtils.isEmpty(phoneNum.trim())) {
            ToastUtils.toast(mContext, R.getString("dena_store_tw_auth_mobile_error_phone_number_is_empty"));
            return;
        }

        String mPhoneNum = phoneNum.trim();

        // The area code label is converted by AreaCodeUtils.codeToUnsign and parsed as an int, so
        // it must yield a plain decimal number or parseInt throws NumberFormatException; the same
        // int is used for validation and for the request.
        int mAreaCode = Integer.parseInt(AreaCodeUtils.codeToUnsign(areaCode));
        if (!DenaStoreUtils.validatePhoneNumber(mAreaCode, mPhoneNum)) {
            String toastMsg = R.getString("dena_store_tw_auth_mobile_error_invalid_phone_number");
            ToastUtils.showLongToast(mContext, toastMsg);
            return;
        }

        //调用发送验证码接口
        sendVerificationCode(timerManager, mPhoneNum, mAreaCode, 3);

    }


    /**
     * Builds the form with the package name, phone, numeric area id, an MD5 hex signature over the
     * phone plus a fixed suffix, and the type. The timer starts before the post so the button
     * locks at once.
     */
    public void sendVerificationCode(final TimerManager timerManager, String phoneNum, int areaCode, int type) {

        String mApi = AuthApi.getSendSMSVerifyApi();
        Map<String, Object> map = new HashMap<>();
        String sig = phoneNum + "SIG_SALT_PLACEHOLDER";
        map.put("bundleId", mContext.getPackageName());
        map.put("phone", phoneNum);
        map.put("areaId", areaCode);
        map.put("sig", MD5.encode2Hex(sig));
        map.put("type", type);
        timerManager.startTimer();
        HttpHelper.obtain().post(mApi, map, new IHttpCallBack() {
            @Override
            public void onSuccess(String response) {
                LCMLog.i("D-Store sendVerificationCode response success. response=" + response);
                // A null response produces no toast and leaves the timer running.
                if (response != null) {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(response);
                        String status = obj.optString("status");
                        obj.optString("message");
                        // Status "1" is the only branch that keeps the countdown going; any other
                        // status, including unknown ones whose code is appended to the toast,
                        // closes the timer so the user can ask again.
                        if ("1".equals(status)) {
                            // 成功
                            LCMLog.d("Send verify code success");
                            ToastUtils.showShortToast(mContext, R.getString("dena_store_tw_auth_mobile_send_verify_success"));

                        } else if ("2".equals(status)) {
                            // 未达间隔，
                            timerManager.closeTimer();
                            LCMLog.d("Interval not reached");
                            ToastUtils.showShortToast(mContext, R.getString("dena_store_tw_auth_mobile_error_interval_not_reached"));

                        } else if ("3".equals(status)) {
                            // 发送失败
                            timerManager.closeTimer();
                            LCMLog.d("Server response: Send failed");
                            ToastUtils.showShortToast(mContext, R.getString("dena_store_tw_auth_mobile_error_send_verify_failed"));
                        } else if ("404".equals(status)) {
                            //该手机号不存在
                            timerManager.closeTimer();
                            LCMLog.d("Invalid phone number");
                            ToastUtils.showShortToast(mContext, R.getString("dena_store_tw_auth_forgot_password_no_account"));

                        } else {
                            timerManager.closeTimer();
                            LCMLog.d("Send verify unknown status. status=" + status);
                            ToastUtils.showShortToast(mContext, R.getString("dena_store_base_mobile_err_msg_unknow_error") + "\n" + R.getString("settings_common_error_status_code") + status);


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        timerManager.closeTimer();
                        ToastUtils.showShortToast(mContext, R.getString("dena_store_tw_auth_mobile_error_send_verification_error"));
                    }
                }
            }

            @Override
            public void onFailure(HttpError error) {
                timerManager.closeTimer();
                if (NetworkUtils.isOnline(mContext)) {
                    ToastUtils.showShortToast(mContext, R.getString("dena_store_tw_auth_mobile_error_send_verification_error"));
                } else {
                    ToastUtils.showShortToast(mContext, R.getString("dena_store_base_common_error_without_net"));
                }
            }
        });
    }


}
