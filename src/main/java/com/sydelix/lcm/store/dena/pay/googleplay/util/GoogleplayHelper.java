/*
 * Wraps Google Play Billing calls and turns purchase data into JSON results for the store's
 * payment flow. A connection is either reused when the BillingClient is ready or started fresh.
 * Finished purchases are then consumed (in-app) or acknowledged (subscription), and both paths
 * report through one listener type. Purchases can be packed into a "recoveryList" payload for
 * redelivery, and success and failure results are tagged with the "googleplay" pay type. Bundle
 * types 0 and 1 map to the library's INAPP and SUBS sku types in both directions.
 */
package com.sydelix.lcm.store.dena.pay.googleplay.util;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.sydelix.lcm.base.utils.LCMLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleplayHelper {

    private static final String TAG = "GoogleplayProvider";

    public static final String GOOGLE = "googleplay";

    public static final int UNACKNOWLEDGED = 0;
    public static final int ACKNOWLEDGED = 1;

    public static final int BUNDLE_TYPE_INAPP = 0;
    public static final int BUNDLE_TYPE_SUBS = 1;

    public static int PURCHASE_SUCCESS_COUNT = 0;

    /**
     * When the client is already ready, the listener gets a locally built OK result at once
     * instead of waiting on a new connection; a null client does nothing and the listener is never
     * called.
     */
    public static void connectToBillingService(BillingClient billingClient, BillingClientStateListener listener) {
        if (billingClient != null) {
            if (billingClient.isReady()) {
                if (listener != null) {
                    listener.onBillingSetupFinished(BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.OK)
                            .setDebugMessage("")
                            .build());
                }
            } else {
                billingClient.startConnection(listener);
            }
        }
    }

    /**
     * In-app purchases report "consumptionState" and subscriptions report "acknowledgementState";
     * a missing field reads as UNACKNOWLEDGED (0), so an object lacking the field is treated as
     * not yet finished.
     */
    public static int getAcknowledgeState(JSONObject purchaseObjectFromGoogle, int bundleType) {
        if (GoogleplayHelper.BUNDLE_TYPE_INAPP == bundleType) {
            return purchaseObjectFromGoogle.optInt("consumptionState", GoogleplayHelper.UNACKNOWLEDGED);
        }
        return purchaseObjectFromGoogle.optInt("acknowledgementState", GoogleplayHelper.UNACKNOWLEDGED);
    }

    /**
     * In-app purchases are consumed, which also lets the product be bought again, while
     * subscriptions are only acknowledged; both paths end in the same callback, so the result
     * alone does not show which one ran. The listener is called on each path without a null check,
     * so it must be non-null.
     */
    public static void acknowledgePurchase(BillingClient billingClient, String purchaseToken, int bundleType,
                                           final AcknowledgePurchaseListener listener) {
        if (BUNDLE_TYPE_INAPP == bundleType) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    listener.onAcknowledgePurchase(billingResult);
                }
            });
        } else {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    listener.onAcknowledgePurchase(billingResult);
                }
            });
        }
    }

    /**
     * Only the original JSON, signature, first SKU, purchase time and token come from the
     * purchase; the other order fields are filled with empty strings, and the whole object is
     * wrapped under "payInfo" next to an empty transactionId.
     */
    public static JSONObject getRepayPurchaseJson(Purchase purchase, int bundleType) throws JSONException {
        JSONObject payInfo = new JSONObject();
        payInfo.put("originaljson", purchase.getOriginalJson());
        payInfo.put("signature", purchase.getSignature());
        // A purchase holding several SKUs reports just the first one here.
        payInfo.put("productId", purchase.getSkus().get(0));
        payInfo.put("orderId", "");
        payInfo.put("packageName", "");
        payInfo.put("purchaseTime", purchase.getPurchaseTime());
        payInfo.put("purchaseState", "");
        payInfo.put("developerPayload", "");
        payInfo.put("purchaseToken", purchase.getPurchaseToken());
        payInfo.put("payType", GOOGLE);
        payInfo.put("type", bundleType);//1 :GoogleplayHelper.BUNDLE_TYPE_SUBS
        payInfo.put("thirdPartyRecoveryResult", 1);
        payInfo.put("thirdPartyRecoveryErrorMsg", "");

        JSONObject purchaseInfo = new JSONObject();
        purchaseInfo.put("payInfo", payInfo);
        purchaseInfo.put("transactionId", "");
        return purchaseInfo;
    }

    /**
     * The array keeps the order of the input list; an empty list gives an empty array.
     */
    public static JSONArray getRepayListJson(List<Purchase> purchases, int bundleType) throws JSONException {
        JSONArray repayListJson = new JSONArray();
        for (Purchase purchase : purchases) {
            repayListJson.put(getRepayPurchaseJson(purchase, bundleType));
        }
        return repayListJson;
    }

    public static JSONObject getFinalRepayResult(JSONArray repayListJson) throws JSONException {
        JSONObject repayInfo = new JSONObject();
        repayInfo.put("recoveryList", repayListJson);
        return repayInfo;
    }

    /**
     * Example: two in-app purchases become
     * {"recoveryList":[{"payInfo":{...,"type":0},...},{"payInfo":{...,"type":0},...}]}.
     */
    public static JSONObject getFinalRepayResult(List<Purchase> purchases, int bundleType) throws JSONException {
        return getFinalRepayResult(getRepayListJson(purchases, bundleType));
    }

    /**
     * Adds "payType" to the given object itself and returns that same instance; a failed put is
     * only logged, and the object is returned anyway.
     */
    public static JSONObject getFinalSuccessResult(JSONObject payResult) {
        try {
            payResult.put("payType", GOOGLE);
        } catch (JSONException e) {
            LCMLog.e(TAG, "Generate final success result JSONObject error", e);
        }
        return payResult;
    }

    public static JSONObject getFinalFailureResult(String errMsg) {
        JSONObject failureResult = new JSONObject();
        try {
            failureResult.put("payType", GOOGLE);
            failureResult.put("errorMsg", errMsg);
        } catch (JSONException e) {
            LCMLog.e(TAG, "Generate final failure result JSONObject error", e);
        }
        return failureResult;
    }

    /**
     * Example: response code 7 with debug message "Item already owned" and errMessage "Consume
     * failed" gives "Consume failed Payment response: 7 (Item already owned)"; with an empty debug
     * message the text ends in just "7".
     */
    public static String getErrorMessage(BillingResult billingResult, String errMessage) {
        String responseMessage = (billingResult.getDebugMessage().isEmpty()) ? "" + billingResult.getResponseCode()
                : billingResult.getResponseCode() + " (" + billingResult.getDebugMessage()
                + ")";
        return errMessage + " Payment response: " + responseMessage;
    }

    /**
     * Only 1, the value of BUNDLE_TYPE_SUBS, maps to SUBS; every other number, unknown ones
     * included, falls back to INAPP.
     */
    public static String getSkuType(int billingType) {
        return 1 == billingType ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
    }

    public static int getBundleType(String skuType) {
        // Any string other than the SUBS constant, null included, gives BUNDLE_TYPE_INAPP.
        return BillingClient.SkuType.SUBS.equals(skuType) ? BUNDLE_TYPE_SUBS : BUNDLE_TYPE_INAPP;
    }

    /**
     * Single result callback shared by the consume and acknowledge paths of acknowledgePurchase.
     */
    public interface AcknowledgePurchaseListener {
        void onAcknowledgePurchase(BillingResult billingResult);
    }
}
