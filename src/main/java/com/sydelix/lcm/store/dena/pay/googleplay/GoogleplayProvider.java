/*
 * Sells Google Play products through the Play Billing client. purchase connects to the billing
 * service, runs PrePurchaseFlow first once an earlier purchase has come back OK, queries the SKU
 * details, then launches the billing flow. Results arrive asynchronously in onPurchasesUpdated. It
 * matches each purchase to the request JSON saved by SKU in mCurrentPurchases and hands it to
 * PostPurchaseFlow, or shows a dialog for pending payments. Errors during a purchase go to the
 * shared mOnPurchaseWrapper with a numeric code. onCreate must run before the other calls,
 * onDestroy ends the connection, and recovery, currency lookup and recovery consumption are passed
 * to RepayFlow.
 */
package com.sydelix.lcm.store.dena.pay.googleplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obtarel.BaseApplication;
import com.sydelix.lcm.base.callback.OnConsume;
import com.sydelix.lcm.base.callback.OnGetCurrencyCode;
import com.sydelix.lcm.base.callback.OnPurchase;
import com.sydelix.lcm.base.callback.OnStoreRecovery;
import com.sydelix.lcm.base.store.interfaces.PayProvider;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LogEvent;
import com.sydelix.lcm.base.utils.LogService;
import com.sydelix.lcm.base.utils.TrackManager;
import com.sydelix.lcm.store.dena.pay.googleplay.util.GoogleplayHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's PurchasesUpdatedListener in onCreate, so launchBillingFlow only
 * starts a purchase and its outcome is delivered later to onPurchasesUpdated.
 */
public class GoogleplayProvider implements PayProvider, PurchasesUpdatedListener {

    private static final String TAG = GoogleplayProvider.class.getSimpleName();

    /**
     * Created in onCreate and set to null in onDestroy; billingClientUnavailable guards the
     * asynchronous paths against the null case.
     */
    private BillingClient mBillingClient;

    /**
     * Replaced on every purchase call, so error paths that read this field report to the newest
     * OnPurchase, even when they belong to an earlier attempt.
     */
    private OnPurchaseWrapper mOnPurchaseWrapper;
    /**
     * Maps a SKU to the request JSON of the purchase launched for it; onPurchasesUpdated looks it
     * up to pass as book. A second purchase of the same SKU overwrites the entry.
     */
    private Map<String, JSONObject> mCurrentPurchases;
    /**
     * True only from the start of connecting in purchase until the first setup result, so a setup
     * failure counts as a purchase error only while a purchase is starting.
     */
    private boolean isInPurchaseStartSetup = false;

    private Activity mActivity;

    /**
     * paymentInfo and sandbox are only logged; the activity is kept for the pending-purchase
     * dialog and the PostPurchaseFlow calls.
     */
    public GoogleplayProvider(Activity activity, JSONObject paymentInfo, boolean sandbox) {
        LCMLog.i(TAG, "============== Initiate Google Pay Params ================");
        LCMLog.i(TAG, "sandbox:" + sandbox + " paymentInfo:" + paymentInfo);
        LCMLog.i(TAG, "============== Initiate Google Pay Params ================");

        mActivity = activity;
    }

    @Override
    public void onCreate(Activity activity) {
        // Must run before purchase, because it creates the map and the client that the other
        // methods use, with this object receiving purchase results. enablePendingPurchases lets
        // PENDING purchases reach handlePurchase.
        LCMLog.i(TAG, "onCreate()");

        // Initiate class variables
        mCurrentPurchases = new HashMap<>();

        // Initialize billing client
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    @Override
    public void purchase(final Activity activity, final JSONObject jo, final OnPurchase onPurchase) {
        LCMLog.d(TAG, "Invoke purchase. item=" + jo.toString());

        // The wrapper is replaced before connecting, so every error in this attempt, setup errors
        // included, reaches the new onPurchase.
        mOnPurchaseWrapper = new OnPurchaseWrapper(onPurchase);
        isInPurchaseStartSetup = true;
        GoogleplayHelper.connectToBillingService(mBillingClient, new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Once any purchase has returned OK in onPurchasesUpdated the counter is above
                    // zero and PrePurchaseFlow runs first. doIab continues only on its success;
                    // its error ends the attempt with 1001. Before any success the SKU query
                    // starts directly.
                    if (GoogleplayHelper.PURCHASE_SUCCESS_COUNT > 0) {
                        PrePurchaseFlow.startFlow(mBillingClient, jo, new PrePurchaseFlow.Listener() {
                            @Override
                            public void onSuccess() {
                                doIab(activity, jo);
                            }

                            @Override
                            public void onError(String errorMsg) {
                                mOnPurchaseWrapper.onError(1001, GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
                            }
                        });
                    } else {
                        doIab(activity, jo);
                    }
                } else if (mOnPurchaseWrapper.isPurchaseOnGoing && isInPurchaseStartSetup) {
                    // Setup failed while a purchase is starting, so it is reported as 1001; when
                    // the wrapper no longer marks a purchase as ongoing, the failure is only
                    // logged below.
                    String errorMsg = GoogleplayHelper.getErrorMessage(result, "Connect to Google billing service failed.");
                    LCMLog.e(TAG, errorMsg);
                    mOnPurchaseWrapper.onError(1001, GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
                } else {
                    String errorMsg = GoogleplayHelper.getErrorMessage(result, "Connect to Google billing service failed. Not during purchasing.");
                    LCMLog.w(TAG, errorMsg);
                }

                // Cleared after the first result, so later results from this listener no longer
                // count as part of starting the purchase.
                isInPurchaseStartSetup = false;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect ends the current attempt with 1001 and starts a reconnect without a
                // listener, so nothing resumes the purchase; the caller has to call purchase
                // again.
                String errorMsg = "Start purchase failed: Google billing service disconnected.";
                LCMLog.e(TAG, errorMsg);
                mOnPurchaseWrapper.onError(1001, GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
                GoogleplayHelper.connectToBillingService(mBillingClient, null);
            }
        });
    }

    /**
     * Reads transactionId, sku and type from the request and queries details for that single SKU.
     * It records them with TrackManager, writes price and priceCurrencyCode back into the same
     * JSON and passes it on to doPurchase. Query failures use code 1004.
     */
    private void doIab(final Activity activity, final JSONObject jo) {
        LCMLog.d(TAG, "start doIab.");
        final String transactionId = jo.optString("transactionId");
        final String sku = jo.optString("sku");
        final int type = jo.optInt("type");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        params.setSkusList(skuList).setType(GoogleplayHelper.getSkuType(type));
        // Checked before the query and again inside the callback, since onDestroy can set the
        // client to null while the query is running.
        if (billingClientUnavailable(1004)) {
            return;
        }
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if(billingClientUnavailable(1004)) {
                            return;
                        }
                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            String errorMsg = GoogleplayHelper.getErrorMessage(billingResult, "Query sku details failed.");
                            LCMLog.e(TAG, errorMsg);
                            mOnPurchaseWrapper.onError(1004, GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
                            return;
                        }
                        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                            String errorMsg = "Query sku details failed: sku not exists.";
                            LCMLog.e(TAG, errorMsg);
                            mOnPurchaseWrapper.onError(1004, GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
                            return;
                        }

                        LCMLog.d(TAG, "Query sku details successfully.");

                        // Only one SKU was requested, so the first entry holds its details.
                        SkuDetails skuDetails = skuDetailsList.get(0);
                        String detailSku = skuDetails.getSku();
                        String detailPrice = skuDetails.getPrice();
                        String detailTitle = skuDetails.getTitle();
                        String detailType = skuDetails.getType();
                        String detailDescription = skuDetails.getDescription();
                        String priceCurrencyCode = skuDetails.getPriceCurrencyCode();

                        LCMLog.d(TAG, "===================== SKU Details =====================");
                        LCMLog.d(TAG, "SKU: " + detailSku);
                        LCMLog.d(TAG, "Price: " + detailPrice);
                        LCMLog.d(TAG, "Title: " + detailTitle);
                        LCMLog.d(TAG, "Type: " + detailType);
                        LCMLog.d(TAG, "Description: " + detailDescription);
                        LCMLog.d(TAG, "PriceCurrencyCode: " + priceCurrencyCode);
                        LCMLog.d(TAG, "===================== SKU Details =====================");

                        // A tracking failure is only logged and does not stop the purchase.
                        try {
                            JSONObject additional = new JSONObject();
                            additional.put("hasDetail", true);
                            additional.put("payType", "googleplay");
                            additional.put("sku", detailSku);
                            additional.put("price", detailPrice);
                            additional.put("title", detailTitle);
                            additional.put("type", detailType);
                            additional.put("description", detailDescription);
                            TrackManager.track(activity, "storeQueryInventory", null, transactionId, additional);
                        } catch (JSONException e) {
                            LCMLog.e(TAG, "Track order status failed", e);
                        }

                        // The request JSON is changed in place, so price and currency travel with
                        // it into mCurrentPurchases and on to PostPurchaseFlow.
                        try {
                            jo.put("price", detailPrice);
                            jo.put("priceCurrencyCode", priceCurrencyCode);
                        } catch (JSONException e) {
                            LCMLog.e(TAG, e.getMessage(), e);
                        }

                        doPurchase(activity, jo, type, skuDetails);
                    }
                });
    }

    /**
     * Reverses the id, inserts "l" after its first character and appends "cm", then Base64-encodes
     * the UTF-8 bytes without line breaks. For "abc": reversed "cba" becomes "c" + "l" + "ba" +
     * "cm" = "clbacm". A one-character id such as "a" skips the reversal and becomes "alcm". A
     * null id throws.
     */
    private String obfuscate(String id) {
        String originalId;
        if (id.length() > 1) {
            StringBuffer buffer = new StringBuffer(id).reverse();
            originalId = buffer.substring(0, 1) +
                    "l" +
                    buffer.substring(1) +
                    "cm";
        } else {
            originalId = id + "lcm";
        }
        return Base64.encodeToString(originalId.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * Builds the billing parameters from the queried details. It attaches the transformed lid as
     * account id and the transactionId as profile id when present, and type 1 also needs
     * subscription support. If the client is not ready, the attempt fails with 1001 and a
     * reconnect starts without resuming the purchase.
     */
    private void doPurchase(final Activity activity, final JSONObject jo, final int type, final SkuDetails skuDetails) {
        if (mBillingClient.isReady()) {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);

            // set the lid
            String lid = BaseApplication.getLid();
            if (lid != null && !lid.isEmpty()) {
                builder.setObfuscatedAccountId(obfuscate(lid));
            }
            // set the transactionId
            String tid = jo.optString("transactionId");
            // optString returns an empty string for a missing key, so the profile id is just left
            // unset then.
            if (!tid.isEmpty()) {
                builder.setObfuscatedProfileId(tid);
            }

            if (1 == type) {
                BillingResult responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                // check if subscription is supported
                if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    String errorMsg = "Subscription is not supported in your device, please update your Google Play Store app. Response code: " + responseCode.getResponseCode();
                    LCMLog.e(TAG, responseCode.getResponseCode() + ": " + responseCode.getDebugMessage());
                    mOnPurchaseWrapper.onError(1001, GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
                    return;
                }
            }
            launchBillingFlow(activity, builder.build(), skuDetails.getSku(), jo);
        } else {
            String errorMsg = "Start purchase failed: Google billing service disconnected.";
            LCMLog.e(TAG, errorMsg);
            mOnPurchaseWrapper.onError(1001, GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
            GoogleplayHelper.connectToBillingService(mBillingClient, null);
        }
    }

    /**
     * The request JSON is saved under the SKU before launching so onPurchasesUpdated can find it.
     * A non-OK launch result is reported as 1001, while the purchase outcome itself comes through
     * onPurchasesUpdated.
     */
    private void launchBillingFlow(Activity activity, BillingFlowParams params, String sku, JSONObject book) {
        if (billingClientUnavailable(1001)) {
            return;
        }
        LCMLog.i(TAG, "Launching billing flow.");
        if (mCurrentPurchases != null) {
            mCurrentPurchases.put(sku, book);
        }
        BillingResult responseCode = mBillingClient.launchBillingFlow(activity, params);

        if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String errorMsg = GoogleplayHelper.getErrorMessage(responseCode, "Launch billing flow failed.");
            LCMLog.e(TAG, errorMsg);
            mOnPurchaseWrapper.onError(1001, GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
        }
    }

    /**
     * False when no purchase was ever started or the wrapper marks it finished; results arriving
     * then are only logged.
     */
    private boolean isPurchaseOnGoing() {
        return mOnPurchaseWrapper != null && mOnPurchaseWrapper.isPurchaseOnGoing;
    }

    /**
     * Dispatches on the response code. OK sends each purchase to handlePurchase, an empty OK
     * result or a user cancel gives 1002, and already-owned or any other error gives 1001. Errors
     * are reported only while a purchase is ongoing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Counted even when the purchase list is empty; from then on purchase runs
            // PrePurchaseFlow before querying details.
            GoogleplayHelper.PURCHASE_SUCCESS_COUNT++;
            if (purchases == null || purchases.isEmpty()) {
                LCMLog.d(TAG, "Purchase complete, but purchase info is empty.");
                if (isPurchaseOnGoing()) {
                    mOnPurchaseWrapper.onError(1002, GoogleplayHelper.getFinalFailureResult("").toString());
                }
                return;
            }

            LCMLog.d(TAG, "Purchase success.");

            // With saved requests, each purchase gets the JSON saved for its first SKU, or null if
            // none matches. Without any, every purchase gets null, and handlePurchase then does
            // nothing for PURCHASED ones.
            if (mCurrentPurchases != null && !mCurrentPurchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    String sku = purchase.getSkus().get(0);     // In this case we only expect one sku in purchase
                    handlePurchase(sku, purchase, mCurrentPurchases.get(sku));
                }
                return;
            }
            for (Purchase purchase : purchases) {
                String sku = purchase.getSkus().get(0);
                handlePurchase(sku, purchase, null);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // User canceled.
            String errorMsg = "User canceled. " + billingResult.getDebugMessage() + " response code: " + billingResult.getResponseCode();
            LCMLog.d(TAG, errorMsg);
            if (isPurchaseOnGoing()) {
                mOnPurchaseWrapper.onError(1002, GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
            }
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            String errorMsg = "Item already owned. " + billingResult.getDebugMessage() + " response code: " + billingResult.getResponseCode();
            LCMLog.e(TAG, errorMsg);
            if (isPurchaseOnGoing()) {
                mOnPurchaseWrapper.onError(1001, GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
            }
        } else {
            // Handle any other error codes.
            String errorMsg = "Purchase failed. " + billingResult.getDebugMessage() + " response code: " + billingResult.getResponseCode();
            LCMLog.e(TAG, errorMsg);
            if (isPurchaseOnGoing()) {
                mOnPurchaseWrapper.onError(1001, GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
            }
        }
    }

    /**
     * A PURCHASED result goes to PostPurchaseFlow.acknowledgePurchase when not yet acknowledged
     * and to notifyPurchase otherwise, both only with an ongoing purchase and a saved request.
     * PENDING logs an event, shows a modal dialog and reports 1005 once it closes. Any other state
     * is reported as 1001.
     */
    private void handlePurchase(final String sku, final Purchase purchase, final JSONObject book) {

        LCMLog.d(TAG, "Handle purchase. sku: " + sku);

        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            LCMLog.d(TAG, "Purchase successfully.");
            LCMLog.d(TAG, purchase.toString());

            if (isPurchaseOnGoing() && book != null) {
                if (!purchase.isAcknowledged()) {
                    PostPurchaseFlow.acknowledgePurchase(mActivity, mBillingClient, purchase, book, mOnPurchaseWrapper);
                } else {
                    PostPurchaseFlow.notifyPurchase(mActivity, purchase, book, mOnPurchaseWrapper);
                }
            }
        } else if (purchaseState == Purchase.PurchaseState.PENDING) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("sku", purchase.getSkus().get(0));
            map.put("store_order_id", purchase.getOrderId());
            // Without a saved request the order id is logged as an empty string.
            map.put("lcm_order_id", book == null ? "" : book.optString("transactionId"));
            LogService.logEvent(LogEvent.PAY_GOOGLE_PENDING, new JSONObject(map).toString());

            final AlertDialog dialog = new AlertDialog.Builder(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Pending Purchase")
                    .setMessage("You've got a pending purchase, we will inform you later when it is completed.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    })
                    .create();
            // The dismiss listener, not the button, reports the error, so 1005 is sent however the
            // dialog ends up dismissed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    String errorMsg = "Purchase pended.";
                    LCMLog.d(TAG, errorMsg);
                    if (isPurchaseOnGoing()) {
                        mOnPurchaseWrapper.onError(1005, GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
                    }
                }
            });
            // Back presses and outside touches cannot close it, so the user closes it with OK.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            String errorMsg = "Invalid purchase state: " + purchaseState;
            LCMLog.e(TAG, errorMsg);
            if (isPurchaseOnGoing()) {
                mOnPurchaseWrapper.onError(1001, GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
            }
        }
    }

    @Override
    public void storeRecovery(final Activity activity, final List<Map<String, Object>> productList, final OnStoreRecovery onStoreRecovery) {
        // Uses the shared client, so onCreate must have run first.
        RepayFlow.startFlow(activity, mBillingClient, productList, onStoreRecovery);
    }

    @Override
    public void getCurrencyCode(final Activity activity, final List<Map<String, Object>> productList, OnGetCurrencyCode onCurrencyCode) {
        RepayFlow.getCurrencyCode(mBillingClient, productList, onCurrencyCode);
    }

    @Override
    public void consume(final Activity activity, final JSONObject jsonObject, final String orderId, final OnConsume onConsume) {
        // Only requests marked recovery are acknowledged through RepayFlow; for any other request
        // this method returns without calling onConsume.
        if (jsonObject.optBoolean("recovery")) {
            RepayFlow.acknowledge(mBillingClient, jsonObject, onConsume);
        }
    }

    /**
     * Returns true when the attempt cannot continue. With no wrapper there is no callback to
     * reach, so it only logs; with no client it first reports errorCode through the wrapper.
     */
    private boolean billingClientUnavailable(int errorCode) {
        if (mOnPurchaseWrapper == null) {
            LCMLog.e(TAG, "mOnPurchaseWrapper is null.");
            return true;
        }
        if (mBillingClient == null) {
            String errorMsg = "mBillingClient is null.";
            LCMLog.e(TAG, errorMsg);
            mOnPurchaseWrapper.onError(errorCode, GoogleplayHelper.getFinalFailureResult(errorMsg).toString());
            return true;
        }
        return false;
    }


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only logs; billing results arrive through onPurchasesUpdated, not through activity
        // results.
        LCMLog.d(TAG, "onActivityResult(). requestCode: " + requestCode + ". resultCode: " + resultCode);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        LCMLog.d(TAG, "onRequestPermissionsResult(). requestCode: " + requestCode);
    }

    @Override
    public void onDestroy(Activity activity) {
        LCMLog.i(TAG, "onDestroy()");

        // Ending the connection and dropping the client makes later billingClientUnavailable
        // checks report the null client.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }

        if (mCurrentPurchases != null) {
            mCurrentPurchases = null;
        }
    }

    @Override
    public String getPaymentIconResId() {
        // Returns a resource name as text, not a numeric resource id.
        return "denastore_selector_googlepay";
    }
}
