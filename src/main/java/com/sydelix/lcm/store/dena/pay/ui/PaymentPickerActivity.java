/*
 * Shows a picker of payment methods for one purchase and sends the chosen method's result back to
 * the caller's OnPurchase. onCreate parses the "json" extra, builds an ordered map of pay types
 * from its "payway" array, creates a ConcretePaymentProvider per type and draws a clickable icon
 * for each. A click goes through onClickedPay, which blocks reuse of a transaction id, to doPay,
 * which tracks the start, shows a progress dialog and hands the purchase to the provider. The
 * selected type lives in a static field so activity and permission results reach the right
 * provider.
 */
package com.sydelix.lcm.store.dena.pay.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtarel.permission.PermissionUtils;
import com.sydelix.lcm.base.callback.OnPurchase;
import com.sydelix.lcm.base.ui.CommonProgressDialog;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.TrackManager;
import com.sydelix.lcm.store.dena.pay.ConcretePaymentProvider;
import com.sydelix.lcm.store.dena.pay.DenaPayProvider;
import com.sydelix.lcm.store.dena.pay.PaymentProviderException;
import com.sydelix.lcm.store.dena.pay.http.Const;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentPickerActivity extends Activity {

    private static final String TAG = PaymentPickerActivity.class.getSimpleName();

    private LCMResource R;
    private Activity mActivity;

    /**
     * Static, so the value is shared by every instance and read through getPayTypeName from
     * provider callbacks; an empty string means nothing is selected, and lifecycle results are
     * then not forwarded.
     */
    private static String mSelectedPayType;

    private CommonProgressDialog progressDialog;

    private View dialogView;

    /**
     * Keyed by the "name" of each payway entry; insertion order sets the order of the icons on
     * screen.
     */
    private final LinkedHashMap<String, JSONObject> supportedPayType = new LinkedHashMap<>();
    /**
     * Holds only pay types whose provider was created, so a type can be in supportedPayType yet
     * have no entry here.
     */
    private final Map<String, ConcretePaymentProvider> payInsMap = new HashMap<>();
    /*
     * parsed purchase info JSON
     */
    private JSONObject mJson;
    /**
     * Last transaction id passed on to doPay; it starts as null, so the first click always
     * proceeds.
     */
    private String mTransactionId;
    private OnPurchase mOnPurchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LCMLog.i(TAG, "onCreate()");
        mActivity = this;
        // The callback is fetched before parsing so that a parse failure can still be reported
        // with code 1001.
        mOnPurchase = DenaPayProvider.getOnPurchase();
        // Reset because the static field may still hold a previous picker's choice.
        mSelectedPayType = "";
        Intent _intent = getIntent();
        String jsonStr = _intent.getExtras().getString("json");

        LCMLog.d(TAG, "jsonStr: " + jsonStr);
        try {
            mJson = new JSONObject(jsonStr);
        } catch (JSONException e) {
            String errorMsg = "Parse JSONObject from String failure";
            LCMLog.e(TAG, errorMsg, e);
            mOnPurchase.onError(1001, errorMsg);
            finish();
            return;
        }

        // Must be set before initView, which loads the layout, view ids and drawables through it.
        R = LCMResource.getInstance(this);

        getSupportedPayment();//Get supported payment, put it into supportedPayType:<payType,payObj>
        try {
            payInsMap.clear();
            /* Iterate supportedPayType, Put all concrete classes into payInsMap: <payType, concrete_impl_obj> */
            for (Map.Entry<String, JSONObject> entry : supportedPayType.entrySet()) {
                String payType = entry.getKey();
                ConcretePaymentProvider concreteIns = getPaymentInstance(this, payType, entry.getValue());
                // A null instance is skipped, so that type still gets a button, but without an
                // icon, and a click on it does not start a purchase.
                if (null != concreteIns) {
                    payInsMap.put(payType, concreteIns);
                }
            }
        } catch (PaymentProviderException e) {
            String errorMsg = "Initiate payment instance error";
            LCMLog.e(TAG, errorMsg, e);
            mOnPurchase.onError(1001, errorMsg);
            mActivity.finish();
        }
        initView();
        setContentView(dialogView);
    }

    @Override
    protected void onDestroy() {
        LCMLog.i(TAG, "onDestroy()");
        if (payInsMap != null && payInsMap.size() > 0) {
            // Every created provider is told about destruction, not only the selected one.
            for (Map.Entry<String, ConcretePaymentProvider> entry : payInsMap.entrySet()) {
                entry.getValue().onDestroy(PaymentPickerActivity.this);
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key reports a cancel (1002) and clears the selection; the super call still
        // runs, so default back handling applies.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mSelectedPayType = "";
            mOnPurchase.onError(1002, "purchase canceled.");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Dismisses a progress dialog still showing when the activity comes back after being
        // stopped.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LCMLog.i(TAG, "selectedPayType: " + mSelectedPayType + ". This onActivityResult event will be handled by " + mSelectedPayType);
        if (payInsMap != null) {
            // Results go only to the provider of the current selection; with no selection, or a
            // type without a provider, they are dropped.
            if (null != payInsMap.get(mSelectedPayType)) {
                payInsMap.get(mSelectedPayType).onActivityResult(PaymentPickerActivity.this, requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Requests with PermissionUtils.DEFAULT_REQUEST_CODE go to PermissionUtils, and all other
        // codes go to the selected provider.
        if (requestCode == PermissionUtils.DEFAULT_REQUEST_CODE) {
            PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            if (payInsMap != null) {
                // With no selection, or a type without a provider, the permission result is
                // ignored.
                if (null != payInsMap.get(mSelectedPayType)) {
                    payInsMap.get(mSelectedPayType).onRequestPermissionsResult(PaymentPickerActivity.this, requestCode, permissions, grantResults);
                }
            }
        }
    }

    private void savePayType(String payType) {
        SharedPreferences preferences = getSharedPreferences("dena_lcm_store_pay.cfg", Context.MODE_PRIVATE);
        String lastPayType = preferences.getString("last_pay_type", null);
        // Writes only when the stored value differs, so picking "googleplay" again after a last
        // "googleplay" causes no write.
        if (null == lastPayType || !lastPayType.equals(payType)) {
            preferences.edit().putString("last_pay_type", payType).apply();
        }
    }

    /**
     * The check and set of mTransactionId run under the instance lock. Every button shares the one
     * transactionId taken from mJson, so any second tap on the same picker finishes the activity
     * instead of paying again. Example: the first tap with "T1" stores "T1" and pays; the next tap
     * with "T1" only finishes.
     */
    private synchronized void onClickedPay(final String payType, final String transactionId, final boolean isSingle) {
        if (transactionId.equals(mTransactionId)) {
            LCMLog.e(TAG, "transactionId " + transactionId + " has already been used.");
            finish();
        } else {
            mTransactionId = transactionId;
            doPay(payType, transactionId, isSingle);
        }
    }

    private void doPay(final String payType, final String transactionId, final boolean isSingle) {
        LCMLog.i(TAG, "Selected payType: " + payType);
        Map<String, Object> map = new HashMap<>();
        map.put("L_purchase_info", mJson);
        map.put("D_pay_type", payType);
        // The start event is tracked first, with the full purchase info and the chosen type.
        TrackManager.track(this, Const.TrackType.STORE_PAY_START, null, transactionId, new JSONObject(map));
        if (progressDialog == null) {
            progressDialog = new CommonProgressDialog(mActivity);
        }
        progressDialog.show();
        // The selection is set before the provider is called so activity and permission results
        // raised during the purchase reach this provider.
        mSelectedPayType = payType;

        DenaPayProvider.setPayType(transactionId, payType);
        // Remembers the choice in shared preferences under "last_pay_type".
        savePayType(payType);
        ConcretePaymentProvider payIns = payInsMap.get(payType);
        if (null != payIns) {//Call the Concrete implement class
            payIns.purchase(mActivity, mJson, new OnPurchase() {
                @Override
                public void onSuccess(JSONObject purchaseResult) {
                    LCMLog.d(TAG, "purchase succeed. response=" + purchaseResult);
                    trackOnComplete(transactionId, purchaseResult, getPayTypeName());
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // finish() only schedules closing, so the lines below still run: the result is
                    // tagged with the static selection current at callback time and then handed to
                    // the caller.
                    mActivity.finish();
                    try {
                        purchaseResult.put("payType", getPayTypeName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mOnPurchase.onSuccess(purchaseResult);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // Provider errors are tracked, the picker closes, and the code and message
                    // reach the caller unchanged.
                    LCMLog.e(TAG, "purchase error. \nerrorCode: " + errorCode + "\nerrorMsg: " + errorMsg);
                    trackOnError(transactionId, errorCode, errorMsg, getPayTypeName());
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    LCMLog.w(TAG, "Purchase error, so close picker and return result to LCMSDK");
                    mActivity.finish();
                    mOnPurchase.onError(errorCode, errorMsg);
                }
            });
        }
    }

    private void initView() {
        dialogView = R.getLayoutForView("denastore_payment_picker");
        ImageView closeBtn = (ImageView) dialogView.findViewById(R.getId("close"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button cancels like the back key, but its message goes through
                // DenaPayProvider.buildErrorMessage.
                mSelectedPayType = "";
                mActivity.finish();
                mOnPurchase.onError(1002, DenaPayProvider.buildErrorMessage("purchase canceled."));
            }
        });

        LinearLayout pickerLayout = (LinearLayout) dialogView.findViewById(R.getId("picker_layout"));
        pickerLayout.removeAllViews();

        // optString gives an empty string when "transactionId" is missing, and that value is still
        // used as the id for every button.
        final String transactionId = mJson.optString("transactionId");

        final boolean onlyOnePayType;
        if (supportedPayType.size() == 1) {
            onlyOnePayType = true;
        } else {
            onlyOnePayType = false;
        }
        //Iterate all supported payType to create a ImagView according the icon of  the payType
        //After click any an image, call ConcretePaymentProvider#perchase() method
        for (Map.Entry<String, JSONObject> entry : supportedPayType.entrySet()) {
            final String payType = entry.getKey();
            ImageView btn = new ImageView(mActivity);
            btn.setClickable(true);
            //from payInsMap get the payment instance
            ConcretePaymentProvider payIns = payInsMap.get(payType);
            if (payIns != null) {
                // A provider returning null leaves the button without an image.
                String resId = payIns.getPaymentIconResId();//icon resource id
                if (resId != null) {
                    //Set resource file to the target view and display it
                    LCMLog.d(TAG, "load drawable: " + resId);
                    btn.setImageResource(LCMResource.getInstance(this).getDrawableForId(resId));
                }
            }
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickedPay(payType, transactionId, onlyOnePayType);
                }
            });

            LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            //Display the target view on the screen
            pickerLayout.addView(btn, linearLayoutParam);

            // The view is hidden and payment starts right away inside initView, before
            // setContentView runs, so with a single type the picker stays invisible and needs no
            // tap.
            if (onlyOnePayType) {
                dialogView.setVisibility(View.INVISIBLE);
                onClickedPay(payType, transactionId, true);
            }
        }
    }

    private void trackOnComplete(String transactionId, JSONObject result, String payType) {
        Map<String, Object> map = new HashMap<>();
        map.put("L_purchase_info", mJson);
        map.put("D_purchase_result", result);
        map.put("D_pay_type", payType);

        TrackManager.track(this, Const.TrackType.STORE_PURCHASE_SUCCESS, null, transactionId, new JSONObject(map));
    }

    private void trackOnError(String transactionId, int errorCode, String errorMsg, String payType) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> error = new HashMap<>();
        error.put("errorCode", errorCode);
        // The error message is passed both as the track call's message argument and inside the
        // nested result object.
        error.put("errorMsg", errorMsg);
        map.put("L_purchase_info", mJson);
        map.put("D_pay_type", payType);
        map.put("D_purchase_result", new JSONObject(error));
        TrackManager.track(this, Const.TrackType.STORE_PURCHASE_FAILURE, errorMsg, transactionId, new JSONObject(map));
    }

    private void getSupportedPayment() {
        supportedPayType.clear();
        // A missing or non-array "payway" gives null here, which leaves no pay types and an empty
        // picker.
        JSONArray paymentArr = mJson.optJSONArray("payway");
        LCMLog.d(TAG, "paymentArr:" + paymentArr);
        if (paymentArr != null) {
            for (int i = 0; i < paymentArr.length(); i++) {
                try {
                    JSONObject obj = (JSONObject) paymentArr.get(i);
                    String payType = obj.optString("name");//like googleplay...
                    // A repeated name replaces the stored object but keeps the first entry's
                    // position, since re-putting a key does not change LinkedHashMap insertion
                    // order.
                    supportedPayType.put(payType, obj);
                } catch (JSONException e) {
                    String errorMsg = "Parse supported payment array error";
                    LCMLog.e(TAG, errorMsg, e);
                    // The loop is not stopped here, so later valid entries are still read.
                    finish();
                    mOnPurchase.onError(1001, DenaPayProvider.buildErrorMessage(errorMsg));
                }
            }
        }
    }

    /**
     * Get subclass instance
     *
     * @param activity    context instance
     * @param payType     pay type, such as googleplay
     * @param paymentInfo payment information JSONObject
     * @return Target ConcretePaymentProvider instance
     * @throws PaymentProviderException
     * @throws IllegalArgumentException
     */
    private ConcretePaymentProvider getPaymentInstance(Activity activity, String payType, JSONObject paymentInfo) throws PaymentProviderException, IllegalArgumentException {
        // An empty payType is rejected just like a null one.
        if (null == payType || "".equals(payType) || null == activity || null == paymentInfo) {
            String errorMsg = "activity & payType & paymentInfo can not be null";
            LCMLog.e(TAG, errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
        // The sandbox flag is read again from the meta-data on each call, so once per pay type.
        return ConcretePaymentProvider.getInstance(activity, payType, paymentInfo, Const.isSandbox(activity));
    }

    /**
     * @return current pay type
     */
    public static String getPayTypeName() {
        // Returns the shared static selection, which is empty before any choice and after a
        // cancel.
        return mSelectedPayType;
    }
}
