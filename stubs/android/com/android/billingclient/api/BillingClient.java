// Stand-in for Play Billing's BillingClient (library 4.x API): connects to the stand-in Play Store
// and answers on the main thread, as the real client does. Product details come from its own
// small product list (the game's bundles); purchases and history are the device account's for the
// process. Every purchase flow ends unpaid (USER_CANCELED) unless test code switches `paid` on;
// a paid flow issues a purchase whose original JSON carries productId, a new purchaseToken and
// the obfuscated ids of the BillingFlowParams.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    private static final String TAG = "BillingClient";

    /**
     * Holds only six of the library's codes. Play Billing also defines FEATURE_NOT_SUPPORTED (-2),
     * SERVICE_UNAVAILABLE (2), BILLING_UNAVAILABLE (3), ITEM_UNAVAILABLE (4) and ERROR (6), which
     * this stub never gives.
     */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** productId, type, price in yuan, title, description. */
    private static final String[][] PRODUCTS = {
            {"g63002013.vc60", SkuType.INAPP, "6", "60钻石", "60颗钻石"},
            {"g63002013.vc300", SkuType.INAPP, "30", "300钻石", "300颗钻石"},
            {"g63002013.vc680", SkuType.INAPP, "68", "680钻石", "680颗钻石"},
            {"g63002013.vc1280", SkuType.INAPP, "128", "1280钻石", "1280颗钻石"},
            {"g63002013.monthcard", SkuType.SUBS, "30", "月卡", "30天内每天领取100钻石"},
    };

    /** Whether the player pays in the purchase flow; only test code switches it on. */
    static boolean paid;
    /** The account's purchases not consumed: token -> purchase JSON. */
    static final Map<String, JSONObject> OWNED = new LinkedHashMap<>();
    /** The account's latest purchase of each product: productId -> purchase JSON. */
    static final Map<String, JSONObject> HISTORY = new LinkedHashMap<>();

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;
    private volatile boolean closed;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        MAIN.post(() -> {
            // an ended client is not connected again
            if (closed) {
                return;
            }
            ready = true;
            Log.i(TAG, "billing service connected");
            if (listener != null) {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
        closed = true;
        Log.i(TAG, "billing service disconnected");
    }

    public BillingResult isFeatureSupported(String feature) {
        return ready ? result(BillingResponseCode.OK, "") : disconnected();
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String[] product : PRODUCTS) {
            if (product[1].equals(params.getSkuType()) && params.getSkusList().contains(product[0])) {
                details.add(new SkuDetails(skuJson(product)));
            }
        }
        answer(() -> listener.onSkuDetailsResponse(ready ? result(BillingResponseCode.OK, "") : disconnected(),
                ready ? details : null));
    }

    /**
     * Shows Google's purchase sheet for the product; the outcome goes to the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase sheet is shown here, and the activity serves only for its package name; Play
        // Billing instead starts its own purchase activity. Here the outcome is decided at once
        // from OWNED and paid, then posted to the listener.
        if (!ready) {
            return disconnected();
        }
        SkuDetails details = params.getSkuDetails();
        if (details == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "SKU details are required.");
        }
        final String sku = details.getSku();
        Log.i(TAG, "purchase sheet for " + sku);
        synchronized (OWNED) {
            for (JSONObject owned : OWNED.values()) {
                if (sku.equals(owned.optString("productId"))) {
                    answer(() -> listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null));
                    return result(BillingResponseCode.OK, "");
                }
            }
        }
        if (!paid) {
            Log.i(TAG, "purchase sheet closed without paying: " + sku);
            answer(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null));
            return result(BillingResponseCode.OK, "");
        }
        final Purchase purchase;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + UUID.randomUUID().toString().substring(0, 18));
            json.put("packageName", activity.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.putOpt("obfuscatedAccountId", params.getObfuscatedAccountId());
            json.putOpt("obfuscatedProfileId", params.getObfuscatedProfileId());
            json.put("quantity", 1);
            json.put("autoRenewing", SkuType.SUBS.equals(details.getType()));
            json.put("acknowledged", false);
            purchase = purchase(json);
            synchronized (OWNED) {
                OWNED.put(purchase.getPurchaseToken(), json);
                HISTORY.put(sku, json);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Log.i(TAG, "paid: " + purchase.getOriginalJson());
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        answer(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
        return result(BillingResponseCode.OK, "");
    }

    /** The account's purchases of that type not consumed yet. */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (OWNED) {
            for (JSONObject json : OWNED.values()) {
                if (skuType.equals(typeOf(json.optString("productId")))) {
                    purchases.add(purchase(json));
                }
            }
        }
        answer(() -> listener.onQueryPurchasesResponse(ready ? result(BillingResponseCode.OK, "") : disconnected(), purchases));
    }

    /** The latest purchase of each product of that type, consumed or not. */
    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        synchronized (OWNED) {
            for (JSONObject json : HISTORY.values()) {
                if (skuType.equals(typeOf(json.optString("productId")))) {
                    records.add(new PurchaseHistoryRecord(json.toString(), sign(json.toString())));
                }
            }
        }
        answer(() -> listener.onPurchaseHistoryResponse(ready ? result(BillingResponseCode.OK, "") : disconnected(),
                ready ? records : null));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final BillingResult result;
        synchronized (OWNED) {
            if (!ready) {
                result = disconnected();
            } else if (OWNED.remove(token) != null) {
                Log.i(TAG, "consumed " + token);
                result = result(BillingResponseCode.OK, "");
            } else {
                result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
            }
        }
        answer(() -> listener.onConsumeResponse(result, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result;
        synchronized (OWNED) {
            JSONObject json = OWNED.get(params.getPurchaseToken());
            if (!ready) {
                result = disconnected();
            } else if (json != null) {
                try {
                    json.put("acknowledged", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                Log.i(TAG, "acknowledged " + params.getPurchaseToken());
                result = result(BillingResponseCode.OK, "");
            } else {
                result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
            }
        }
        answer(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /** The answer on the main thread, unless the client was ended meanwhile. */
    private void answer(final Runnable answer) {
        MAIN.post(() -> {
            if (!closed) {
                answer.run();
            }
        });
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private static String typeOf(String sku) {
        for (String[] product : PRODUCTS) {
            if (product[0].equals(sku)) {
                return product[1];
            }
        }
        return null;
    }

    private static String skuJson(String[] product) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", product[0]);
            json.put("type", product[1]);
            json.put("price", "¥" + product[2] + ".00");
            json.put("price_amount_micros", Long.parseLong(product[2]) * 1000000L);
            json.put("price_currency_code", "CNY");
            json.put("title", product[3]);
            json.put("description", product[4]);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase purchase(JSONObject json) {
        try {
            return new Purchase(json.toString(), sign(json.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in store's signature of a purchase: a digest of its JSON. */
    private static String sign(String json) {
        try {
            // Play signs the purchase JSON with RSA under the app's Play key. This Base64 SHA-256
            // digest is no such signature, so checking it against the app's public key fails.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with no checks. Play Billing's build() throws IllegalArgumentException without a
         * context, without enablePendingPurchases() (a no-op here) or without a listener. Here a
         * null listener shows up only when a purchase answer runs on the main thread.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
