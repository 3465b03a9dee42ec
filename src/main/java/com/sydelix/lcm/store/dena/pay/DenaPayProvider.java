/*
 * Implements PayInterface for a store flow. purchase may first create a server-side order, then
 * fetches the allowed pay ways, removes any listed in a manifest meta-data filter, and starts
 * PaymentPickerActivity with the purchase JSON. The outcome comes back through a static OnPurchase
 * wrapper exposed by getOnPurchase. For some store types the wrapper passes it straight to the
 * caller; for the rest it posts it to a notify API and maps the server status to success or error.
 * consume, storeRecovery and getCurrencyCode pick a pay type and delegate to a
 * ConcretePaymentProvider obtained by reflection. mOnPurchase, mPayTypeMap and
 * ApiConst.isUseDstorePayWay are static, so a later purchase or construction replaces what an
 * earlier one set.
 */
package com.sydelix.lcm.store.dena.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydelix.lcm.base.callback.OnConsume;
import com.sydelix.lcm.base.callback.OnGetCurrencyCode;
import com.sydelix.lcm.base.callback.OnPurchase;
import com.sydelix.lcm.base.callback.OnStoreRecovery;
import com.sydelix.lcm.base.interfaces.PayInterface;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.MessageUtils;
import com.sydelix.lcm.base.utils.TrackManager;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.store.dena.pay.http.Const;
import com.sydelix.lcm.store.dena.pay.ui.PaymentPickerActivity;
import com.sydelix.lcm.store.dena.pay.utils.ApiConst;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标准接口实现类
 *
 */
public class DenaPayProvider implements PayInterface {

    /**
     * Preferences file and key that getPayType(Activity) reads as the storeRecovery fallback;
     * nothing in this class writes them.
     */
    public static final String PREFS_FILE_NAME_STORE_PAY = "dena_lcm_store_pay.cfg";
    public static final String PREFS_LAST_PAY_TYPE = "last_pay_type";
    private static final String TAG = DenaPayProvider.class.getSimpleName();

    /**
     * Reset to "" at the start of each purchase and filled from the order-create response;
     * storeNotify sends this value, not the caller's transactionId.
     */
    private String mDTransactionId;
    /**
     * Replaced on every purchase call, so only the most recent purchase's wrapper is reachable
     * through getOnPurchase.
     */
    private static OnPurchase mOnPurchase;

    /*
     * 此map负责维护初始到最终的支付方式对应关系
     */
    private static final Map<String, String> mPayTypeMap = new HashMap<>();

    /**
     * The string is parsed as JSON and the flag is read with optBoolean, so a missing key sets
     * false, while malformed JSON leaves the previous static value in place.
     */
    public DenaPayProvider(Activity activity, String isUserDstorePayWay) {
        try {
            JSONObject json = new JSONObject(isUserDstorePayWay);
            ApiConst.isUseDstorePayWay = json.optBoolean("isUseDstorePayWay");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the transactionId; on success it adds the filtered payway array and the
     * purchase-info API to the caller's json in place and hands the whole object to the picker as
     * a string extra.
     */
    private void getPayWay(final Activity activity, final JSONObject json, final OnPurchase onPurchase) {
        String api = ApiConst.getPayWayAPI(activity);
        LCMLog.d(TAG, "getPayWay json=" + json);
        Map<String, Object> params = new HashMap<>();
        params.put("transactionId", json.optString("transactionId"));
        JsonCallBack callBack = new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                LCMLog.i(TAG, "getPayWay success. response=" + response);
                Map<String, Object> trackInfo = new HashMap<>();
                trackInfo.put("L_purchase_info", json);
                trackInfo.put("D_pay_way", response);
                TrackManager.track(activity, Const.TrackType.STORE_GET_PAY_WAY, null, json.optString("transactionId"), new JSONObject(trackInfo));
                JSONArray payway = response.optJSONArray("payway");
                // A missing or empty payway array is reported as error 1001 through the wrapper,
                // which may in turn trigger storeNotify.
                if (payway == null || payway.length() < 1) {
                    String errMsg = "getPayWay error, no payway.";
                    LCMLog.e(TAG, errMsg);
                    onPurchase.onError(1001, DenaPayProvider.buildErrorMessage(errMsg));
                } else {
                    LCMLog.i(TAG, "payway length: " + payway.length());
                    String[] list = getPayWayFilterList(activity);
                    // The meta-data list removes entries rather than keeping them. For example,
                    // "PayPal,Card" becomes ["paypal","card"], and any payway named "Card" is
                    // dropped.
                    if (list.length > 0) {
                        payway = filterPayWay(payway, list);
                    }
                    try {
                        json.put("payway", payway);
                        json.put("purchaseInfoAPI", ApiConst.getPurchaseInfoAPI(activity));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(activity, PaymentPickerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("json", json.toString());
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onFailure(HttpError e) {
                LCMLog.e(TAG, "getPayWay error", e);
                onPurchase.onError(1001,
                        DenaPayProvider.buildErrorMessage(MessageUtils.getErrorMsgFromHttpError(e)));
            }
        };
        // The static flag set in the constructor decides whether the pay-way request is a GET or a
        // POST.
        if (ApiConst.isUseDstorePayWay) {
            HttpHelper.obtain().get(api, params, callBack);
        } else {
            HttpHelper.obtain().post(api, params, callBack);
        }

    }

    private String[] getPayWayFilterList(Context activity) {
        String list = LCMAppInfoUtils.getMetaDataString(activity, "DeNA_STORE_PAYWAY_FILTER");
        LCMLog.i(TAG, "payway filter: " + list);
        // The literal "null" is treated like an absent value, which gives an empty list and turns
        // filtering off.
        if (list == null || list.isEmpty() || "null".equals(list)) {
            return new String[]{};
        }
        // Splits on commas only; entries are lowercased but not trimmed, so "a, b" yields "a" and
        // " b".
        return list.toLowerCase().split(",");
    }

    private JSONArray filterPayWay(JSONArray originList, String[] list) {
        JSONArray newList = new JSONArray();
        for (int i = 0; i < originList.length(); i++) {
            JSONObject obj = originList.optJSONObject(i);
            // Entries that are not JSON objects are dropped from the result even when nothing
            // matches the filter.
            if (obj == null) {
                continue;
            }
            // A missing name becomes "", which is removed only if the filter list contains an
            // empty entry, such as one from "a,,b".
            String name = obj.optString("name").toLowerCase();
            boolean isFoundInFilter = false;
            for (String item : list) {
                if (name.equals(item)) {
                    isFoundInFilter = true;
                    break;
                }
            }
            if (!isFoundInFilter) {
                newList.put(obj);
            }
        }
        return newList;
    }

    @Override
    public void onCreate(Activity activity) {
        LCMLog.i(TAG, "onCreate()");
    }

    @Override
    public void onResume(Activity activity) {
        LCMLog.i(TAG, "onResume()");
    }

    @Override
    public void onPause(Activity activity) {
        LCMLog.i(TAG, "onPause()");
    }

    @Override
    public void onDestroy(Activity activity) {
        LCMLog.i(TAG, "onDestroy()");
        mPayTypeMap.clear();
    }

    @Override
    public void onActivityResult(Activity activity, final int requestCode, int resultCode,
            Intent data) {
        LCMLog.i(TAG, "onActivityResult()");
    }

    public static OnPurchase getOnPurchase() {
        return mOnPurchase;
    }

    /**
     * Produces a string like {"payType":<picker's current pay type
     * name>,"result":{"errorMsg":errMsg}}, which getPayWay uses for its error callbacks.
     */
    public static String buildErrorMessage(String errMsg) {
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("errorMsg", errMsg);

        Map<String, Object> errInfo = new HashMap<>();
        errInfo.put("payType", PaymentPickerActivity.getPayTypeName());
        errInfo.put("result", new JSONObject(resultMap));
        JSONObject errJson = new JSONObject(errInfo);
        return errJson.toString();
    }

    /**
     * Stores in this case-insensitive list bypass both order creation and server notification; a
     * null store type means the full flow runs.
     */
    private boolean skipStoreNotify(Activity activity){
        String storeType = LCMAppInfoUtils.getStoreType(activity);
        if (storeType == null) {
            return false;
        }

        return "GOOGLE".equalsIgnoreCase(storeType)
                || "ONESTORE2".equalsIgnoreCase(storeType)
                || "ONESTORE".equalsIgnoreCase(storeType)
                || "HUAWEI".equalsIgnoreCase(storeType)

                || "VIVOAPP".equalsIgnoreCase(storeType)
                || "MEIZUAPP".equalsIgnoreCase(storeType);
    }

    /**
     * status carries the wrapper's clientPayResult (0 success, 1 error, 2 cancel). type and
     * subtype default to 0 when absent, which is always the case for the error-path JSON built in
     * the wrapper.
     */
    private void storeNotify(final Activity activity, final String transactionId, final int clientPayResult, final JSONObject payResult, final OnPurchase onPurchase) {
        String api = ApiConst.getStoreNotifyAPI(activity);
        Map<String, Object> params = new HashMap<>();
        params.put("transactionId", transactionId);
        params.put("status", clientPayResult);
        params.put("type", payResult.optInt("type"));
        params.put("subtype", payResult.optInt("subtype"));
        params.put("payInfo", payResult.optJSONObject("result"));
        JSONObject paramsJson = new JSONObject(params);
        LCMLog.d(TAG, "storeNotify params: " + paramsJson.toString());
        JsonCallBack callBack = new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                LCMLog.i(TAG, "D-Store TW notify success. response:" + response);
                int status = response.optInt("status");
                /*
                 * 返回码	说明
                 0	Order created
                 1	User canceled
                 2	Success
                 10	Failed
                 20	D-Server query order from third-party server failed
                 Others	Unknown
                 */

                String payTypeName = payResult.optString("payType");

                // 添加额外返回值，用于判断服务器返回状态
                JSONObject jsonFinal = genFinalPurchaseResponseReturnedToLSDK(transactionId, payTypeName, response.toString());
                // 添加samsungPayInfo
                if("samsung".equalsIgnoreCase(payTypeName)){
                    // Only JSONException is caught here.
                    try {
                        Map<String, String> samsungPayInfoMap = new HashMap<>();
                        JSONObject result = payResult.optJSONObject("result");
                        String purchaseID = result.optString("purchaseId");
                        String isConsumable = result.optString("isConsumable");
                        samsungPayInfoMap.put("purchaseId", purchaseID);
                        samsungPayInfoMap.put("isConsumable", isConsumable);
                        JSONObject jsonObj = new JSONObject(samsungPayInfoMap);
                        jsonFinal.put("SamsungPayInfo", jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Server statuses 0 and 2 both count as success, 1 maps to caller error 1002, and
                // every other value maps to 1001. In each case the message is jsonFinal, whose
                // dNotifyResponse holds the raw response text.
                switch (status) {
                    case 0:
                        LCMLog.d(TAG, "D-Store server notify result " + status + "(Order created)");
                        onPurchase.onSuccess(jsonFinal);
                        break;
                    case 1:
                        LCMLog.d(TAG, "D-Store server notify result " + status + "(User canceled)");
                        onPurchase.onError(1002, jsonFinal.toString());
                        break;
                    case 2:
                        LCMLog.d(TAG, "D-Store server notify result " + status + "(Success)");
                        onPurchase.onSuccess(jsonFinal);
                        break;
                    case 10:
                        LCMLog.d(TAG, "D-Store server notify result " + status + "(Failed)");
                        onPurchase.onError(1001, jsonFinal.toString());
                        break;
                    case 20:
                        LCMLog.d(TAG, "D-Store server notify result " + status + "(D-Server query order from third-party server failed)");
                        onPurchase.onError(1001, jsonFinal.toString());
                        break;
                    default:
                        LCMLog.d(TAG, "D-Store server notify result " + status + "(unknown)");
                        onPurchase.onError(1001, jsonFinal.toString());
                        break;
                }
            }

            @Override
            public void onFailure(HttpError e) {
                LCMLog.e(TAG, "D-Store TW notify error", e);
                // On a transport failure, dNotifyResponse carries the HTTP error message instead
                // of a server response body.
                JSONObject json = genFinalPurchaseResponseReturnedToLSDK(transactionId, payResult.optString("payType"), MessageUtils.getErrorMsgFromHttpError(e));
                onPurchase.onError(1001, json.toString());
            }
        };
        HttpHelper.obtain().post(api, paramsJson, callBack);
    }

    /**
     * Builds {"orderId","payType","dNotifyResponse"}; payType is "" when payResult has no payType
     * key, as with the error-path JSON.
     */
    private JSONObject genFinalPurchaseResponseReturnedToLSDK(String transactionId, String payTypeName, String respMsg) {
        LCMLog.d(TAG, "Generate final purchase result of D-Store.");
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("orderId", transactionId);
        jsonMap.put("payType", payTypeName);
        jsonMap.put("dNotifyResponse", respMsg);
        JSONObject jsonFinal = new JSONObject(jsonMap);
        LCMLog.d(TAG, " result:" + jsonFinal);
        return jsonFinal;
    }

    @Override
    public void purchase(final Activity activity, final JSONObject jo, final OnPurchase onPurchase) {
        LCMLog.d(TAG, "purchase(). jo=" + jo);
        // Cleared so that an id from an earlier order is not sent if this purchase never gets a
        // create-order response.
        mDTransactionId = "";
        final String transactionId = jo.optString("transactionId");

        // OnPurchase wrapper
        mOnPurchase = new OnPurchase() {
            @Override
            public void onSuccess(JSONObject json) {
                LCMLog.d(TAG, "purchase success: " + json.toString());

                // For the non-skipped stores, success from the picker is reported to the server as
                // status 0, and the caller's callback waits for the notify response.
                final int clientPayResult = 0;

                if (skipStoreNotify(activity)) {
                    onPurchase.onSuccess(json);
                } else {
                    storeNotify(activity, mDTransactionId, clientPayResult, json, onPurchase);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                LCMLog.d(TAG, "purchase error, errorCode: " + errorCode + " , errorMsg: " + errorMsg);
                // 1002 取消支付
                int clientPayResult = 1;
                // Error code 1002 is sent as status 2; any other code as status 1. For example,
                // onError(1002, "cancel") posts status 2, while onError(1001, ...) posts status 1.
                if (errorCode == 1002) {
                    clientPayResult = 2;
                }

                // add errorCode and errorMsg to responseJson
                JSONObject responseJson = new JSONObject();
                // With an empty message the notify payload carries no errorCode either, and its
                // payInfo is absent.
                if (!TextUtils.isEmpty(errorMsg)) {
                    try {
                        responseJson.put("errorCode", errorCode);
                        responseJson.put("errorMsg", errorMsg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (skipStoreNotify(activity)) {
                    // Skipped stores get the original error code and message unchanged, with no
                    // server round trip.
                    onPurchase.onError(errorCode, errorMsg);
                } else {
                    storeNotify(activity, mDTransactionId, clientPayResult, responseJson, onPurchase);
                }
            }
        };

        // Skipped stores go straight to getPayWay with the caller's JSON, which then has no
        // dTransactionId.
        if (skipCreateOrder(activity)) {
            getPayWay(activity, jo, mOnPurchase);
            return;
        }

        String currency = jo.optString("currency");
        String price = jo.optString("price");
        String extra = jo.optString("extra");
        String api = ApiConst.getOrderCreateAPI(activity);
        Map<String, Object> params = new HashMap<>();
        // The caller's fields are renamed with a cp_ prefix; optString sends "" for any that are
        // missing.
        params.put("cp_orderid", transactionId);
        params.put("cp_currency", currency);
        params.put("cp_amount", price);
        params.put("cp_extra", extra);

        JsonCallBack callback = new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                LCMLog.i(TAG, "create store order success. response=" + response);
                // Stored before getPayWay runs, so the later storeNotify in the wrapper reports
                // the server's order id; it is also copied into jo for the picker.
                mDTransactionId = response.optString("transactionId");
                Map<String, Object> trackInfo = new HashMap<>();
                trackInfo.put("L_purchase_info", jo);
                trackInfo.put("D_order_info", response);
                TrackManager.track(activity, Const.TrackType.STORE_CREATE_ORDER, null, transactionId, new JSONObject(trackInfo));
                try {
                    jo.put("dTransactionId", mDTransactionId);
                } catch (JSONException e) {
                    LCMLog.e(TAG, "Add dTransactionId into purchaseJson error", e);
                }

                getPayWay(activity, jo, mOnPurchase);
            }

            @Override
            public void onFailure(HttpError e) {
                LCMLog.e(TAG, "create store order error", e);
                String errMsg = MessageUtils.getErrorMsgFromHttpError(e);
                // Goes through the wrapper, so for non-skipped stores the order-create failure is
                // itself posted to storeNotify with status 1 and the current mDTransactionId.
                mOnPurchase.onError(1001, errMsg);
            }
        };

        HttpHelper.obtain().post(api, params, callback);
    }

    /**
     * Same decision as skipStoreNotify: the store types that skip notification also skip order
     * creation.
     */
    private boolean skipCreateOrder(Activity activity){
        if(skipStoreNotify(activity)){
            return true;
        }
        return false;
    }

    /**
     * 记录初始支付方式对应的真实支付方式
     * @param transactionId
     * @param finalPayType
     */
    public static void setPayType(String transactionId, String finalPayType) {
        // Null arguments are ignored; a repeated transactionId overwrites the earlier pay type.
        if (null == transactionId || null == finalPayType) {
            return;
        }
        mPayTypeMap.put(transactionId, finalPayType);
    }

    private static String getPayType(String transactionId) {
        if (TextUtils.isEmpty(transactionId)) {
            return null;
        }

        return mPayTypeMap.get(transactionId);
    }

    private String getPayType(JSONObject jo) {
        if (null == jo) {
            return null;
        }
        // optString returns "" for a missing key, which sends consume on to its next fallback.
        return jo.optString("payType");
    }

    /**
     * Only three store types map to a pay type; ONESTORE, VIVOAPP, MEIZUAPP and others return
     * null, so storeRecovery falls back to preferences and getCurrencyCode fails.
     */
    private String getPayTypeByStore(String storeType) {
        if (null == storeType) {
            return null;
        }
        if (storeType.equalsIgnoreCase("GOOGLE")) {
            return "googleplay";
        } else if (storeType.equalsIgnoreCase("ONESTORE2")) {
            return "onestore";
        } else if (storeType.equalsIgnoreCase("HUAWEI")) {
            return "huawei";
        }
        return null;
    }

    private String getPayType(Activity activity) {
        // Mode 0 is Context.MODE_PRIVATE; the result is null when no pay type has been saved.
        SharedPreferences mPrefs = activity.getSharedPreferences(PREFS_FILE_NAME_STORE_PAY, 0);
        return mPrefs.getString(PREFS_LAST_PAY_TYPE, null);
    }

    @Override
    public void consume(Activity activity, JSONObject purchaseJson, String signedData, OnConsume onConsume) {

        // Pay type is taken from purchaseJson first; the String overload then looks signedData up
        // as a key in mPayTypeMap.
        String payType = getPayType(purchaseJson);

        if (TextUtils.isEmpty(payType)) {
            payType = getPayType(signedData);
        }

        if (TextUtils.isEmpty(payType)) {
            String errBody = "Cannot get pay type.";
            LCMLog.e(TAG, errBody);
            onConsume.onError(1003, errBody);
            return;
        }

        try {
            // A null config lets getInstance reuse a cached provider, or build one with an empty
            // config; the sandbox check supplies the debug flag.
            ConcretePaymentProvider cPayProvider = ConcretePaymentProvider.getInstance(activity, payType, null, Const.isSandbox(activity));
            if (cPayProvider == null) {
                onConsume.onError(1003, "Unsupported pay type!");
            } else {
                cPayProvider.consume(activity, purchaseJson, signedData, onConsume);
                LCMLog.d("consume");
            }
        } catch (Exception e) {
            // PaymentProviderException or IllegalArgumentException
            String errBody = e.getMessage();
            LCMLog.e(TAG, errBody, e);
            onConsume.onError(1003, errBody);
        }
    }

    @Override
    public void storeRecovery(Activity activity, List<Map<String, Object>> receiptList, OnStoreRecovery onStoreRecovery) {
        // Store type is tried first, then the last pay type saved in preferences; errors from
        // every path use code 2001.
        String payType = getPayTypeByStore(LCMAppInfoUtils.getStoreType(activity));

        if (TextUtils.isEmpty(payType)) {
            payType = getPayType(activity);
        }

        if (TextUtils.isEmpty(payType)) {
            String errBody = "This storeType does not support storeRecovery!";
            LCMLog.e(TAG, errBody);
            onStoreRecovery.onError(2001, errBody);
            return;
        }

        try {
            ConcretePaymentProvider cPayProvider = ConcretePaymentProvider.getInstance(activity, payType, null, Const.isSandbox(activity));
            if (cPayProvider == null) {
                onStoreRecovery.onError(2001, "Unsupported pay type!");
            } else {
                cPayProvider.storeRecovery(activity, receiptList, onStoreRecovery);
            }
        } catch (Exception e) {
            // PaymentProviderException or IllegalArgumentException
            String errBody = e.getMessage();
            LCMLog.e(TAG, errBody, e);
            onStoreRecovery.onError(2001, errBody);
        }
    }

    @Override
    public void getCurrencyCode(Activity activity, List<Map<String, Object>> priceList, OnGetCurrencyCode onGetCurrencyCode) {
        // Unlike storeRecovery there is no preference fallback, so only the three mapped store
        // types can get currency codes.
        String payType = getPayTypeByStore(LCMAppInfoUtils.getStoreType(activity));

        if (TextUtils.isEmpty(payType)) {
            String errBody = "This storeType does not support getCurrencyCode!";
            LCMLog.e(TAG, errBody);
            onGetCurrencyCode.onFailure(errBody);
            return;
        }

        try {
            ConcretePaymentProvider cPayProvider = ConcretePaymentProvider.getInstance(activity, payType, null, Const.isSandbox(activity));
            if (cPayProvider == null) {
                onGetCurrencyCode.onFailure("Unsupported pay type!");
            } else {
                cPayProvider.getCurrencyCode(activity, priceList, onGetCurrencyCode);
            }
        } catch (Exception e) {
            // PaymentProviderException or IllegalArgumentException
            String errBody = e.getMessage();
            LCMLog.e(TAG, errBody, e);
            onGetCurrencyCode.onFailure(errBody);
        }
    }
}
