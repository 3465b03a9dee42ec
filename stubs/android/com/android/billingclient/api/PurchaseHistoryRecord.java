// Stand-in for Play Billing's PurchaseHistoryRecord: the latest purchase of a product as Google
// Play keeps it, consumed or not.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PurchaseHistoryRecord {

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    /**
     * Unlike Play Billing's public constructor, which throws JSONException, this one is
     * package-private and wraps the error in IllegalArgumentException.
     */
    PurchaseHistoryRecord(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
        try {
            this.json = new JSONObject(originalJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public List<String> getSkus() {
        List<String> skus = new ArrayList<>();
        if (json.has("productId")) {
            skus.add(json.optString("productId"));
        }
        return skus;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
