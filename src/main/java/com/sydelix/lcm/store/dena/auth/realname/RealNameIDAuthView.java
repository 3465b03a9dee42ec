/*
 * Shows a form for a name and an ID number, checks that both are filled, asks for confirmation in
 * a dialog, then sends both values for real-name verification. doSubmit validates the fields and
 * shows a reused confirmation dialog, and that dialog's positive button calls submitTask.
 * submitTask encodes both values and sends them through RealNameTask. Its callback handles the
 * server code: 200 records the result in the RealNameInfo singleton and finishes the host
 * activity, while other codes show a toast and mark fields. The isSubmitting flag, shared by
 * submitTask and both callbacks, blocks a second request while one is running.
 */
package com.sydelix.lcm.store.dena.auth.realname;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.base.utils.ToastUtils;

import org.json.JSONObject;

public class RealNameIDAuthView extends LinearLayout implements IRealNameView {
    private final static String TAG = RealNameIDAuthView.class.getSimpleName();
    private EditText idNumEt;
    private EditText nameEt;

    private Activity mActivity;
    private Context mContext;
    private LCMResource R;
    private RealNameConfirmDialog confirmDialog;
    /**
     * Set when submitTask starts and cleared in both network callbacks, so further confirmations
     * are ignored while it is true.
     */
    private boolean isSubmitting;

    private LayoutInflater inflater;

    public RealNameIDAuthView(Context context) {
        super(context);
        this.mContext = context;
        // The context must be an Activity because it is cast here and later used for toasts,
        // setResult and finish, so any other Context throws ClassCastException during
        // construction.
        this.mActivity = (Activity) context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.R = LCMResource.getInstance(context);
        initView();
    }

    private void initView() {
        LCMLog.d(TAG, "initView()");

        // Inflates the layout into this view itself, so the two EditText lookups below only
        // succeed after this call.
        inflater.inflate(R.getLayoutForId("dena_store_cn_real_name_id_view"), this);

        nameEt = (EditText) findViewById(R.getId("dena_store_cn_real_name_name_et"));
        idNumEt = (EditText) findViewById(R.getId("dena_store_cn_real_name_id_et"));

        nameEt.addTextChangedListener(new RealNameAuthenticationActivity.TextWatcher());
        // Each field gets its own focus listener, which switches its background between the
        // focused and normal states.
        nameEt.setOnFocusChangeListener(new OnFocusChangeListener());

        idNumEt.addTextChangedListener(new RealNameAuthenticationActivity.TextWatcher());
        idNumEt.setOnFocusChangeListener(new OnFocusChangeListener());
    }


    @Override
    public void doSubmit() {
        LCMLog.d(TAG, "doSubmit()");
        // The name is checked before the ID number, so with both empty only the name is flagged
        // and the ID field is reset to normal, and the user sees one message at a time.
        if (DenaStoreUtils.isEditTextEmpty(nameEt)) {
            ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_real_name_error_empty_name"));
            DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 2);
            DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);
            return;
        }

        if (DenaStoreUtils.isEditTextEmpty(idNumEt)) {
            ToastUtils.showShortToast(mActivity, R.getString("dena_store_cn_real_name_error_empty_id_number"));
            DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
            DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 2);
            return;
        }

        // Both fields are filled, so any error marking left from an earlier attempt is cleared.
        DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
        DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);

        // The dialog is built once and reused, and its contents and button listeners are rewritten
        // on every call, so values edited since the last attempt are shown.
        if (confirmDialog == null) {
            confirmDialog = new RealNameConfirmDialog(mContext);
        }
        // The values are trimmed here and trimmed again in submitTask, so the dialog shows the
        // same text that gets encoded and sent.
        confirmDialog.setContent(1, idNumEt.getText().toString().trim());
        confirmDialog.setContent(2, nameEt.getText().toString().trim());
        confirmDialog.setContent(4, "护照号码:");
        // Confirming starts the request, and the dialog stays referenced so the callbacks can
        // dismiss it when the response arrives.
        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitTask();
            }
        });
        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    private void submitTask() {
        // Ignores a second confirmation tap while a request is still running.
        if (isSubmitting) {
            return;
        }
        isSubmitting = true;
        // The fields are locked so the submitted values cannot change before the response arrives,
        // and both callbacks unlock them.
        DenaStoreUtils.componentsEnable(false, nameEt, idNumEt);

        LCMLog.d(TAG, "All checks OK, send request!");
        // Both values pass through MD5.encode2Base64, and only the encoded forms are handed to
        // RealNameTask.
        String nameStrBase64 = MD5.encode2Base64(nameEt.getText().toString().trim());
        String idNumBase64 = MD5.encode2Base64(idNumEt.getText().toString().trim());
        RealNameTask.realNameSubmit("", "", idNumBase64, nameStrBase64,
                2,
                new RealNameTask.OnRealNameSubmit() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // State is restored before the response is inspected, so even a null
                        // response leaves the form usable again.
                        isSubmitting = false;
                        DenaStoreUtils.componentsEnable(true, nameEt, idNumEt);
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                        if (response != null) {
                            LCMLog.d(TAG, "real name submit success, response:"
                                    + response.toString());

                            // A missing code becomes 0, which falls into the default branch and
                            // shows the unknown-error message ending in 0.
                            int status_code = response.optInt("code", 0);
                            switch (status_code) {
                                case 200:
                                    ToastUtils.showShortToast(mActivity,
                                            R.getString("dena_store_cn_real_name_auth_success"));


                                    // Success is recorded in the shared RealNameInfo, which also
                                    // persists each value; only when the returned type is positive
                                    // do that object's getters serve these values from memory.
                                    RealNameInfo.getInstanse(mActivity).setHasRealName(true);
                                    RealNameInfo.getInstanse(mActivity).setRealNameType(response.optInt("type", 0));
                                    RealNameInfo.getInstanse(mActivity).setStoreUserId(response.optString("userId", ""));

                                    if (mActivity != null) {
                                        Intent i = new Intent();
                                        i.putExtra("result", response.toString());
                                        // Returns result code 6001, with the full response JSON
                                        // under "result", to whoever started the host activity,
                                        // then closes it.
                                        mActivity.setResult(
                                                6001, i);
                                        mActivity.finish();
                                    } else {
                                        LCMLog.d(TAG, "mActivity is null.");
                                    }
                                    break;

                                // Each error code chooses which field to flag: 401 and 409 mark
                                // both, 404 marks only the ID number, 405 marks only the name, and
                                // 500 and unknown codes mark neither.
                                case 401:
                                    ToastUtils
                                            .showShortToast(
                                                    mActivity,
                                                    R.getString("dena_store_cn_real_name_auth_error_credential_null"));
                                    DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 2);
                                    DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 2);
                                    break;

                                case 404:
                                    ToastUtils
                                            .showShortToast(
                                                    mActivity,
                                                    R.getString("dena_store_cn_real_name_auth_error_invalid_passport"));
                                    DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
                                    DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 2);
                                    break;

                                case 405:
                                    ToastUtils
                                            .showShortToast(
                                                    mActivity,
                                                    R.getString("dena_store_cn_real_name_auth_error_invalid_name"));
                                    DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 2);
                                    DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);
                                    break;

                                case 409:
                                    ToastUtils
                                            .showShortToast(
                                                    mActivity,
                                                    R.getString("dena_store_cn_real_name_auth_error_times_limits"));
                                    DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 2);
                                    DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 2);
                                    break;

                                case 500:
                                    ToastUtils
                                            .showShortToast(
                                                    mActivity,
                                                    R.getString("dena_store_cn_real_name_auth_error_server_error"));
                                    DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
                                    DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);
                                    break;

                                default:
                                    ToastUtils
                                            .showShortToast(
                                                    mActivity,
                                                    R.getString("dena_store_cn_real_name_auth_error_unknown_error")
                                                            + "\n"
                                                            + R.getString("dena_store_cn_real_name_auth_error_unknown_error_code")
                                                            + status_code);
                                    DenaStoreUtils.changeBackgroundRes(mActivity, nameEt, 0);
                                    DenaStoreUtils.changeBackgroundRes(mActivity, idNumEt, 0);
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onError(DStoreError dStoreError) {
                        isSubmitting = false;
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                        DenaStoreUtils.componentsEnable(true, nameEt, idNumEt);
                        ToastUtils.showShortToast(
                                mActivity,
                                R.getString("dena_store_cn_common_error_request_error")
                                        + "\n"
                                        + R.getString("settings_common_error_status_code")
                                        + dStoreError.getErrorCode());
                    }
                });
    }

    @Override
    public boolean checkNotEmpty() {
        // True only when both fields hold text, using the same emptiness test as doSubmit.
        return !(DenaStoreUtils.isEditTextEmpty(nameEt) || DenaStoreUtils.isEditTextEmpty(idNumEt));
    }

    // Background states: 0 normal, 1 focused, 2 error
    public class OnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Leaving a field always resets it to normal, which also clears an error mark set by
            // validation or by a server response.
            if (hasFocus) {
                DenaStoreUtils.changeBackgroundRes(mActivity, v, 1);
            } else {
                DenaStoreUtils.changeBackgroundRes(mActivity, v, 0);
            }
        }
    }
}
