// Test-side access to the billing stand-in: the player who pays, and the device account's
// purchases, which no app call sets or shows.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class TestBilling {

    private TestBilling() {
    }

    /** Whether the player pays in the purchase sheet. */
    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }

    /** A new device account: unpaid, nothing bought. */
    public static void reset() {
        BillingClient.paid = false;
        synchronized (BillingClient.OWNED) {
            BillingClient.OWNED.clear();
            BillingClient.HISTORY.clear();
        }
    }

    /** The product ids of the purchases not consumed. */
    public static List<String> owned() {
        List<String> skus = new ArrayList<>();
        synchronized (BillingClient.OWNED) {
            BillingClient.OWNED.values().forEach(json -> skus.add(json.optString("productId")));
        }
        return skus;
    }

    /** The product ids the account ever bought. */
    public static List<String> bought() {
        synchronized (BillingClient.OWNED) {
            return new ArrayList<>(BillingClient.HISTORY.keySet());
        }
    }
}
