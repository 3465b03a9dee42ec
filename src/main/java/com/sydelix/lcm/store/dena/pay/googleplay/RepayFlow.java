/*
 * Recovers unfinished Google Play in-app purchases, and later acknowledges any one of them on
 * request. startFlow connects through GoogleplayHelper and calls queryPurchases, which keeps
 * purchases that are purchased but not acknowledged. queryPurchaseHistory then adds purchase
 * history records whose tokens are not already in that list. queryPurchaseHistoryResponse turns
 * the merged list into a JSON result for OnStoreRecovery. acknowledge reconnects and acknowledges
 * one purchase by the token in a JSON object, reporting to OnConsume. The static flag makes the
 * first successful recovery connection also fetch the price currency code of the first bundle's
 * SKU and upload it; failures are reported with code 2001.
 */
package com.sydelix.lcm.store.dena.pay.googleplay;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sydelix.lcm.base.callback.OnConsume;
import com.sydelix.lcm.base.callback.OnGetCurrencyCode;
import com.sydelix.lcm.base.callback.OnStoreRecovery;
import com.sydelix.lcm.base.countrycode.CountryCodeUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.store.dena.pay.googleplay.util.GoogleplayHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepayFlow {
    private static final String TAG = "GoogleplayProvider.RepayFlow";
    /**
     * Set to true in uploadCurrencyCode before the currency query starts, so a failed query is not
     * attempted again by later recovery flows while this class stays loaded.
     */
    private static volatile boolean hasUploadCurrencyCode = false;

    /**
     * Receives the filtered purchase list; null means the client was not ready or the query did
     * not return OK.
     */
    private interface QueryPurchasesCallback {
        void onResponse(List<Purchase> purchases);
    }

    /**
     * The bundles are used only for the currency upload; the repay result itself comes from the
     * purchase queries.
     */
    public static void startFlow(final Context context, final BillingClient client, final List<Map<String, Object>> bundles, final OnStoreRecovery listener) {
        GoogleplayHelper.connectToBillingService(client, new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    try {
                        // Only in-app purchases are recovered here. The catch covers exceptions
                        // thrown while the queries are being started, not those raised later
                        // inside the asynchronous callbacks.
                        queryPurchaseHistory(client, BillingClient.SkuType.INAPP, listener);
                    } catch (Exception e) {
                        LCMLog.e(TAG, e.getMessage(), e);
                        listener.onError(2001, e.getMessage());
                    }

                    // 防呆: 未上传货币单位(currencyCode)，尝试重新上传
                    if (!hasUploadCurrencyCode)  {
                        uploadCurrencyCode(context, client, bundles);
                    }
                } else {
                    String msg = GoogleplayHelper.getErrorMessage(result, "Connect to google billing service failed.");
                    LCMLog.e(TAG, msg);
                    listener.onError(2001, msg);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                String msg = "Google billing service disconnected.";
                LCMLog.e(TAG, msg);
                // A disconnect is reported to the same listener as a failure, with the same 2001
                // code as a failed setup.
                listener.onError(2001, msg);
            }
        });
    }

    /**
     * Linear search by token, used to keep history records from duplicating purchases already
     * collected; purchaseToken must be non-null because equals is called on it.
     */
    private static boolean hasPurchase(List<Purchase> purchases, String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchaseToken.equals(purchase.getPurchaseToken())) {
                return true;
            }
        }
        return false;
    }

    private static void queryPurchaseHistory(final BillingClient client, final String skuType, final OnStoreRecovery listener) {
        queryPurchases(client, skuType, new QueryPurchasesCallback() {
            @Override
            public void onResponse(List<Purchase> response) {
                // Replaces a null result with a new mutable list, so history records can still be
                // appended to it.
                final List<Purchase> list = response == null ? new ArrayList<Purchase>() : response;
                // When the client cannot be used, only the purchases already collected are
                // reported.
                if (client == null || !client.isReady()) {
                    queryPurchaseHistoryResponse(list, skuType, listener);
                    return;
                }
                client.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            LCMLog.d(TAG, "====================== " + skuType + " history records ====================== ");
                            if (purchaseHistoryRecords != null) {
                                for (PurchaseHistoryRecord record : purchaseHistoryRecords) {
                                    try {
                                        // Example: if queryPurchases returned token A and the
                                        // history has records A and B, only B is added, leaving
                                        // two entries.
                                        if (!hasPurchase(list, record.getPurchaseToken())) {
                                            // The Purchase is rebuilt from the record's original
                                            // JSON and signature. A JSONException skips only that
                                            // record, and the loop continues.
                                            Purchase purchase = new Purchase(record.getOriginalJson(), record.getSignature());
                                            LCMLog.d(TAG, purchase.toString());
                                            list.add(purchase);
                                        }
                                    } catch (JSONException e) {
                                        LCMLog.e(TAG, e.getMessage(), e);
                                    }
                                }
                            }
                        } else {
                            // A failed history query is only logged; the purchases collected so
                            // far are still reported below.
                            String msg = GoogleplayHelper.getErrorMessage(result, "Query purchase history failed.");
                            LCMLog.e(TAG, msg);
                        }
                        // Reached on both the OK and the failure branch, so the listener is always
                        // answered once the history query returns.
                        queryPurchaseHistoryResponse(list, skuType, listener);
                    }
                });
            }
        });
    }

    private static void queryPurchaseHistoryResponse(final List<Purchase> list, final String skuType, final OnStoreRecovery listener) {
        try {
            JSONObject info;
            // An empty list takes the JSONArray overload. A non-empty list is passed with the
            // bundle type that matches skuType.
            if (list.isEmpty()) {
                info = GoogleplayHelper.getFinalRepayResult(new JSONArray());
            } else {
                info = GoogleplayHelper.getFinalRepayResult(list, GoogleplayHelper.getBundleType(skuType));
            }
            LCMLog.d(TAG, "Repay info: " + info);
            listener.onFinish(info);
        } catch (JSONException e) {
            LCMLog.e(TAG, e.getMessage(), e);
            // A JSON error while building the result is reported as error 2001 instead of a
            // result.
            listener.onError(2001, e.getMessage());
        }
    }

    private static void queryPurchases(BillingClient client, final String skuType, final QueryPurchasesCallback callback) {
        LCMLog.d(TAG, "====================== " + skuType + " purchases ====================== ");
        // Answers synchronously with null, which the caller treats the same as an empty result.
        if (client == null || !client.isReady()) {
            callback.onResponse(null);
            return;
        }
        client.queryPurchasesAsync(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {
                    final List<Purchase> list = new ArrayList<>();
                    for (Purchase purchase : purchaseList) {
                        // Keeps only completed purchases that still need acknowledgement; pending
                        // purchases and already acknowledged ones are dropped.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                            LCMLog.d(TAG, purchase.toString());
                            list.add(purchase);
                        }
                    }
                    callback.onResponse(list);
                } else {
                    // A non-OK code or a null list both become null, which means nothing to
                    // recover.
                    callback.onResponse(null);
                }
            }
        });
    }

    /**
     * Connects again through GoogleplayHelper before each acknowledgement, so this does not depend
     * on a connection left by startFlow.
     */
    public static void acknowledge(final BillingClient client, final JSONObject purchaseInfo, final OnConsume listener) {
        GoogleplayHelper.connectToBillingService(client, new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    try {
                        acknowledgePurchase(client, purchaseInfo, listener);
                    } catch (Exception e) {
                        LCMLog.e(TAG, e.getMessage(), e);
                        listener.onError(2001, e.getMessage());
                    }
                } else {
                    String msg = GoogleplayHelper.getErrorMessage(result, "Connect to google billing service failed.");
                    LCMLog.e(TAG, msg);
                    listener.onError(2001, msg);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                String msg = "Google billing service disconnected";
                LCMLog.e(TAG, msg);
                listener.onError(2001, msg);
            }
        });
    }

    private static void acknowledgePurchase(final BillingClient client, JSONObject purchaseInfo, final OnConsume listener) throws JSONException {
        LCMLog.d(TAG, "Repay acknowledge: " + purchaseInfo);
        // optInt yields 0 when "type" is absent. getString throws when "purchaseToken" is missing,
        // and acknowledge turns that into error 2001.
        int type = purchaseInfo.optInt("type");
        String purchaseToken = purchaseInfo.getString("purchaseToken");
        GoogleplayHelper.acknowledgePurchase(client, purchaseToken, type, new GoogleplayHelper.AcknowledgePurchaseListener() {
            @Override
            public void onAcknowledgePurchase(BillingResult billingResult) {
                // Checked when the acknowledge callback runs. A null listener ends things
                // silently, and a null client is reported to the listener.
                if (billingClientUnavailable(client, listener)) {
                    return;
                }
                int result = billingResult.getResponseCode();
                if (result == BillingClient.BillingResponseCode.OK) {
                    LCMLog.d(TAG, "Repay acknowledge succeed.");
                    // Success carries an empty JSON object; callers get no purchase data back.
                    listener.onSuccess(new JSONObject());
                } else {
                    String msg = GoogleplayHelper.getErrorMessage(billingResult, "Repay acknowledge failed.");
                    LCMLog.e(TAG, msg);
                    listener.onError(2001, msg);
                }
            }
        });
    }

    /**
     * 补单时，防呆再次获取货币单位(currencyCode)并上传。
     */
    private static void uploadCurrencyCode(final Context context, BillingClient billingClient, List<Map<String, Object>> vcBundles) {
        // Set before the query, so the flag means an upload was attempted, not that it succeeded.
        hasUploadCurrencyCode = true;
        getCurrencyCode(billingClient, vcBundles, new OnGetCurrencyCode() {
            @Override
            public void onSuccess(String currencyCode) {
                // No callback is passed for the upload, so its result is not observed here.
                CountryCodeUtils.uploadCountryCode(context, currencyCode, null);
            }

            @Override
            public void onFailure(String msg) {
                LCMLog.e(TAG, "Upload currency code failed: " + msg);
            }
        });
    }

    /**
     * Fails at once, without connecting, when no bundles are given; otherwise it answers through
     * the listener once the SKU details query returns.
     */
    public static void getCurrencyCode(final BillingClient client, final List<Map<String, Object>> vcBundles, final OnGetCurrencyCode listener) {
        if (vcBundles == null || vcBundles.isEmpty()) {
            listener.onFailure("VCBundle list is empty.");
            return;
        }
        GoogleplayHelper.connectToBillingService(client, new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Only the first bundle is used; its "sku" must be a String and its "type" an
                    // Integer.
                    Map<String, Object> vcBundle = vcBundles.get(0);
                    List<String> skuList = new ArrayList<>();
                    String sku = (String) vcBundle.get("sku");
                    skuList.add(sku);
                    Integer type = (Integer) vcBundle.get("type");
                    // Example: a bundle without "type" gives 0, and GoogleplayHelper.getSkuType(0)
                    // chooses the SKU type for the query.
                    int vcBundleType = (type == null ? 0 : type);
                    String skuType = GoogleplayHelper.getSkuType(vcBundleType);
                    queryCurrencyCode(client, skuList, skuType, listener);
                } else {
                    listener.onFailure("Connect to billing service failed: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                String msg = "Google billing service disconnected.";
                LCMLog.e(TAG, msg);
                listener.onFailure(msg);
            }
        });
    }

    private static void queryCurrencyCode(final BillingClient client, List<String> skuList, String skuType, final OnGetCurrencyCode listener) {
        LCMLog.d(TAG, "Query sku details for currency code.");
        // Exceptions from building the params or starting the query are passed to onFailure
        // instead of being thrown to the caller.
        try {
            SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
            client.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        String currencyCode = null;
                        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                            // Only the first returned detail is read; the query asks for one SKU,
                            // so at most one result is expected.
                            currencyCode = skuDetailsList.get(0).getPriceCurrencyCode();
                        }
                        // A missing detail list and a blank currency code both end in the same
                        // failure message.
                        if (currencyCode == null || currencyCode.isEmpty()) {
                            listener.onFailure("Currency code is empty.");
                        } else {
                            LCMLog.d(TAG, "Retrieved currency code: " + currencyCode);
                            listener.onSuccess(currencyCode);
                        }
                    } else {
                        listener.onFailure("Retrieving currency code failed: " + billingResult.getResponseCode());
                    }
                }
            });
        } catch (Exception e) {
            String msg = "Retrieving currency code failed: " + e.getMessage();
            LCMLog.e(TAG, msg, e);
            listener.onFailure(msg);
        }
    }

    /**
     * Returns true when the result cannot be delivered or the client is absent, and reports the
     * latter to the listener first.
     */
    private static boolean billingClientUnavailable(final BillingClient client, final OnConsume listener) {
        if (listener == null) {
            LCMLog.e(TAG, "Listener is null.");
            return true;
        }
        if (client == null) {
            String err = "BillingClient is null.";
            LCMLog.e(TAG, err);
            listener.onError(2001, err);
            return true;
        }
        return false;
    }
}
