/*
 * Finishes a Google Play purchase once it has been processed. acknowledgePurchase asks
 * GoogleplayHelper to acknowledge the purchase token. On an OK result it records a "storeConsume"
 * event and then hands off to notifyPurchase; on any other result it reports error 1003 with a
 * JSON description of the purchase. notifyPurchase can also be called on its own: it records a
 * "storePurchase" event and then gives the purchase details to the listener through onSuccess.
 * Both methods read "transactionId" and "type" from the caller's purchaseInfo, and the transaction
 * id is reported as developerPayload.
 */
package com.sydelix.lcm.store.dena.pay.googleplay;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.TrackManager;
import com.sydelix.lcm.store.dena.pay.googleplay.util.GoogleplayHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The flow step after process purchase, such as acknowledge, notify, etc.
 */
public class PostPurchaseFlow {

    private static final String TAG = "GoogleplayProvider.PostPurchaseFlow";

    /**
     * Automatic confirm purchases.
     */
    public static void acknowledgePurchase(final Context context, final BillingClient client,
                                           final Purchase purchase, final JSONObject purchaseInfo,
                                           final OnPurchaseWrapper listener) {
        LCMLog.d(TAG, "Acknowledge purchase: " + purchase);
        // optInt gives 0 when "type" is missing or not a number, so a missing type is passed on as
        // 0.
        final int type = purchaseInfo.optInt("type");

        String purchaseToken = purchase.getPurchaseToken();
        GoogleplayHelper.acknowledgePurchase(client, purchaseToken, type,
                new GoogleplayHelper.AcknowledgePurchaseListener() {
                    @Override
                    public void onAcknowledgePurchase(BillingResult billingResult) {
                        // The client and listener are checked only once the acknowledge result
                        // arrives. With a null listener nothing is reported. With a null client,
                        // error 1003 is reported and neither tracking nor notifyPurchase runs.
                        if (billingClientUnavailable(client, listener)) {
                            return;
                        }

                        // optString gives an empty string when the key is missing, so
                        // developerPayload is then empty.
                        String transactionId = purchaseInfo.optString("transactionId");
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            LCMLog.d(TAG, "Acknowledge succeed.");
                            // Track consume info.
                            try {
                                JSONObject consumedInfo = new JSONObject();
                                // Only the first SKU of the purchase is recorded.
                                consumedInfo.put("productId", purchase.getSkus().get(0));
                                consumedInfo.put("orderId", purchase.getOrderId());
                                consumedInfo.put("packageName", purchase.getPackageName());
                                consumedInfo.put("purchaseTime", purchase.getPurchaseTime());
                                consumedInfo.put("purchaseState", purchase.getPurchaseState());
                                consumedInfo.put("developerPayload", transactionId);
                                consumedInfo.put("purchaseToken", purchase.getPurchaseToken());

                                JSONObject trackInfo = GoogleplayHelper.getFinalSuccessResult(consumedInfo);
                                TrackManager.track(context, "storeConsume", null, transactionId,
                                        trackInfo);
                            } catch (final Exception e) {
                                String errorMsg = "Acknowledge error: " + e.getMessage();
                                LCMLog.e(TAG, errorMsg, e);
                            }

                            // Runs after the tracking attempt, whatever its outcome.
                            notifyPurchase(context, purchase, purchaseInfo, listener);
                        } else {
                            // This plain-text message is what gets reported if building the JSON
                            // error below fails.
                            String errorMsg = "Acknowledge failed. " + billingResult.getDebugMessage();

                            // Build the error message with the purchase info.
                            try {
                                JSONObject purchaseJson = new JSONObject();
                                purchaseJson.put("productId", purchase.getSkus().get(0));
                                purchaseJson.put("orderId", purchase.getOrderId());
                                purchaseJson.put("packageName", purchase.getPackageName());
                                purchaseJson.put("purchaseTime", purchase.getPurchaseTime());
                                purchaseJson.put("purchaseState", purchase.getPurchaseState());
                                purchaseJson.put("developerPayload", transactionId);
                                purchaseJson.put("purchaseToken", purchase.getPurchaseToken());

                                JSONObject error = new JSONObject();
                                error.put("lcmErrorMsg", "Acknowledge failed");
                                error.put("googleErrorMsg", billingResult.getDebugMessage());
                                error.put("googlePurchaseInfo", purchaseJson);
                                // On success, the plain text is replaced by JSON with keys
                                // lcmErrorMsg, googleErrorMsg and googlePurchaseInfo.
                                errorMsg = error.toString();
                            } catch (JSONException e) {
                                LCMLog.e(TAG, e.getMessage(), e);
                            }

                            LCMLog.e(TAG, errorMsg);
                            // 1003 marks both an acknowledge failure and a null client.
                            listener.onError(1003,
                                    GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
                        }
                    }
                });
    }

    /**
     * Track the purchase and return its information to the listener.
     */
    public static void notifyPurchase(Context context, Purchase purchase, JSONObject purchaseInfo,
                                      OnPurchaseWrapper listener) {
        // Reads the same keys as acknowledgePurchase, with the same defaults: an empty string and
        // 0.
        String transactionId = purchaseInfo.optString("transactionId");
        int type = purchaseInfo.optInt("type");

        // Track purchase info.
        try {
            JSONObject purchaseJson = new JSONObject();
            purchaseJson.put("payType", "googleplay");
            purchaseJson.put("itemType", type);
            purchaseJson.put("sku", purchase.getSkus().get(0));
            purchaseJson.put("originaljson", purchase.getOriginalJson());
            purchaseJson.put("isautorenewing", purchase.isAutoRenewing());
            purchaseJson.put("signature", purchase.getSignature());
            purchaseJson.put("productId", purchase.getSkus().get(0));
            purchaseJson.put("orderId", purchase.getOrderId());
            purchaseJson.put("packageName", purchase.getPackageName());
            purchaseJson.put("purchaseTime", purchase.getPurchaseTime());
            purchaseJson.put("purchaseState", purchase.getPurchaseState());
            purchaseJson.put("developerPayload", transactionId);
            purchaseJson.put("purchaseToken", purchase.getPurchaseToken());
            purchaseJson.put("transactionId", transactionId);
            // On the acknowledge path this comes after "storeConsume", so an acknowledged purchase
            // produces both events.
            TrackManager.track(context, "storePurchase", null, transactionId,
                    purchaseJson);
        } catch (JSONException e) {
            LCMLog.e(TAG, "Track order status failed: " + e.getMessage(), e);
        }

        // Return purchase info to the listener.
        try {
            // The listener payload takes price and priceCurrencyCode from the caller's
            // purchaseInfo; each is an empty string when absent.
            JSONObject purchaseJson = new JSONObject();
            purchaseJson.put("productId", purchase.getSkus().get(0));
            purchaseJson.put("orderId", purchase.getOrderId());
            purchaseJson.put("packageName", purchase.getPackageName());
            purchaseJson.put("purchaseTime", purchase.getPurchaseTime());
            purchaseJson.put("purchaseState", purchase.getPurchaseState());
            purchaseJson.put("developerPayload", transactionId);
            purchaseJson.put("purchaseToken", purchase.getPurchaseToken());
            purchaseJson.put("signature", purchase.getSignature());
            purchaseJson.put("originaljson", purchase.getOriginalJson());
            purchaseJson.put("type", type);
            purchaseJson.put("price", purchaseInfo.optString("price"));
            purchaseJson.put("priceCurrencyCode", purchaseInfo.optString("priceCurrencyCode"));
            // This method does not check listener for null, so callers must pass a non-null one.
            listener.onSuccess(GoogleplayHelper.getFinalSuccessResult(purchaseJson));
        } catch (JSONException e) {
            String errorMsg = "Purchase error: " + e.getMessage();
            LCMLog.e(TAG, errorMsg, e);
            // 1001 separates a failure to build the result from acknowledge failures, which use
            // 1003.
            listener.onError(1001,
                    GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
        }
    }

    /**
     * Returns true when the callback must stop. The listener is checked first, so if both listener
     * and client are null the problem is only logged. For a null client the raw message goes to
     * onError without being passed through getFinalFailureResult.
     */
    private static boolean billingClientUnavailable(BillingClient client, OnPurchaseWrapper listener) {
        if (listener == null) {
            LCMLog.e(TAG, "Listener is null.");
            return true;
        } else if (client == null) {
            String errorMsg = "BillingClient is null.";
            LCMLog.e(TAG, errorMsg);
            listener.onError(1003, errorMsg);
            return true;
        }
        return false;
    }

}
