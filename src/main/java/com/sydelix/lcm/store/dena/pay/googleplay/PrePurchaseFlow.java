/*
 * Before a new Google Play purchase, looks in the purchase history for an earlier purchase of the
 * same SKU. If one is found, it is reported to the server's "/bank/repay" endpoint and
 * acknowledged afterwards when the server's answer calls for it. Control runs startFlow, then
 * queryPurchaseHistory, then repayPurchase, then acknowledgePurchase, each step continuing from a
 * callback and ending in onSuccess or onError on the Listener. onSuccess means the new purchase
 * may go ahead. A failed acknowledge after an accepted repay is only logged and still ends in
 * onSuccess.
 */
package com.sydelix.lcm.store.dena.pay.googleplay;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.store.dena.pay.googleplay.util.GoogleplayHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The flow before purchase.
 */
public class PrePurchaseFlow {

    private static final String TAG = "GoogleplayProvider.PrePurchaseFlow";

    /**
     * onSuccess carries no data; onError receives a plain message string with no error code.
     */
    interface Listener {
        void onSuccess();

        void onError(String errorMsg);
    }

    /**
     * Only exceptions thrown while the history query is being started are caught here and turned
     * into onError. Errors in later callbacks are handled by those callbacks.
     */
    public static void startFlow(final BillingClient client, final JSONObject purchaseInfo,
                                 final Listener listener) {
        try {
            queryPurchaseHistory(client, purchaseInfo, listener);
        } catch (Exception e) {
            String errorMsg = "Purchase check error: " + e.getMessage();
            LCMLog.e(TAG, errorMsg, e);
            listener.onError(errorMsg);
        }
    }

    /**
     * Query purchase history, find a purchase of the same sku and repay it.
     */
    private static void queryPurchaseHistory(final BillingClient client, final JSONObject purchaseInfo, final Listener listener) {
        // A missing "sku" becomes an empty string and a missing "type" becomes 0. getSkuType maps
        // the type to the SKU type used for the history query.
        final String sku = purchaseInfo.optString("sku");
        final int type = purchaseInfo.optInt("type");

        client.queryPurchaseHistoryAsync(
                GoogleplayHelper.getSkuType(type),
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult,
                                                          List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                        // A null listener stops the flow with only a log line.
                        if (billingClientUnavailable(client, listener)) {
                            return;
                        }

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // An OK result with a null list counts as no earlier purchase and ends
                            // in onSuccess.
                            if (purchaseHistoryRecordList != null) {
                                for (PurchaseHistoryRecord item : purchaseHistoryRecordList) {
                                    List<String> purchaseSkuList = item.getSkus();
                                    // Only the first SKU of each record is compared, and records
                                    // with no SKUs are skipped. For example, sku "gem_100" matches
                                    // a record whose getSkus() is ["gem_100"].
                                    if (!purchaseSkuList.isEmpty() && purchaseSkuList.get(0).equals(sku)) {
                                        try {
                                            // Rebuilds a Purchase from the record's JSON and
                                            // signature. If the JSON cannot be parsed, the
                                            // constructor throws JSONException, which goes to
                                            // onError.
                                            Purchase purchase = new Purchase(item.getOriginalJson(), item.getSignature());
                                            JSONObject repayJson = GoogleplayHelper.getRepayPurchaseJson(purchase,
                                                    type);
                                            repayJson.put("status", 0);
                                            repayPurchase(client, repayJson, type, listener);
                                        } catch (JSONException e) {
                                            String errorMsg = "Query purchase history error: " + e.getMessage();
                                            LCMLog.e(TAG, errorMsg, e);
                                            listener.onError(errorMsg);
                                        }
                                        // Stops at the first matching record, so at most one
                                        // purchase is repaid per flow. onSuccess below is not
                                        // called here; the result comes later from repayPurchase.
                                        return;
                                    }
                                }
                            }
                            listener.onSuccess();
                        } else {
                            String errorMsg = GoogleplayHelper.getErrorMessage(billingResult,
                                    "Query purchase history failed.");
                            LCMLog.e(TAG, errorMsg);
                            listener.onError(errorMsg);
                        }
                    }
                });
    }

    /**
     * Report to service.
     */
    private static void repayPurchase(final BillingClient client, final JSONObject repayJson,
                                      final int type, final Listener listener) {
        String url = LCMBaseApi.getInstance().getSdkBaseApi() + "/bank/repay";
        LCMLog.d(TAG, "Repay purchase: " + repayJson.toString());
        HttpHelper.obtain().post(url, repayJson, new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                String orderStatus = response.optString("orderStatus");
                // Only an orderStatus of "0200" counts as success. Any other value, including a
                // missing one, goes to onError with the whole response.
                if ("0200".equals(orderStatus)) {
                    LCMLog.d(TAG, "Repay succeed. " + response);
                    // An ack state of 0 leads to an acknowledge call; any other value finishes the
                    // flow with onSuccess right away.
                    int ackState = GoogleplayHelper.getAcknowledgeState(response, type);
                    LCMLog.d(TAG, "Repay ack state: " + ackState);
                    if (ackState == 0) {
                        // The token is read from the payInfo object that getRepayPurchaseJson put
                        // into the request body.
                        String purchaseToken = repayJson.optJSONObject("payInfo").optString("purchaseToken");
                        acknowledgePurchase(client, purchaseToken, type, listener);
                    } else {
                        listener.onSuccess();
                    }
                } else {
                    String errorMsg = "Repay failed: " + response;
                    LCMLog.e(TAG, errorMsg);
                    listener.onError(errorMsg);
                }
            }

            @Override
            public void onFailure(HttpError error) {
                // Network or HTTP failures end the flow with onError, and no acknowledge is
                // attempted.
                String errorMsg = "Repay error: " + error.getMessage();
                LCMLog.e(TAG, errorMsg, error);
                listener.onError(errorMsg);
            }
        });
    }

    /**
     * Automatic confirm repay purchases.
     */
    private static void acknowledgePurchase(final BillingClient client, String purchaseToken, int type,
                                            final Listener listener) {
        GoogleplayHelper.acknowledgePurchase(client, purchaseToken, type,
                new GoogleplayHelper.AcknowledgePurchaseListener() {
                    @Override
                    public void onAcknowledgePurchase(BillingResult billingResult) {
                        if (billingClientUnavailable(client, listener)) {
                            return;
                        }

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            LCMLog.d(TAG, "Repay acknowledge succeed.");
                        } else {
                            String errorMsg = GoogleplayHelper.getErrorMessage(billingResult,
                                    "Repay acknowledge failed.");
                            LCMLog.e(TAG, errorMsg);
                        }

                        // Called whether or not the acknowledge succeeded, so a failed acknowledge
                        // does not block the new purchase.
                        listener.onSuccess();
                    }
                });
    }

    /**
     * Same checks as in PostPurchaseFlow, but a null client is reported through onError(String)
     * without a numeric code.
     */
    private static boolean billingClientUnavailable(BillingClient client, Listener listener) {
        if (listener == null) {
            LCMLog.e(TAG, "Listener is null.");
            return true;
        } else if (client == null) {
            String errorMsg = "BillingClient is null.";
            LCMLog.e(TAG, errorMsg);
            listener.onError(errorMsg);
            return true;
        }
        return false;
    }

}
