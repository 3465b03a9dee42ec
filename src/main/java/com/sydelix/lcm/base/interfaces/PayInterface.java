/*
 * The payment half of a store: purchase, consume to acknowledge a purchase, recovery of purchases
 * still to deliver, and the currency code for a list of SKUs. Each answers through its listener,
 * and the lifecycle hooks follow.
 */
package com.sydelix.lcm.base.interfaces;

import android.app.Activity;
import android.content.Intent;

import com.sydelix.lcm.base.callback.OnConsume;
import com.sydelix.lcm.base.callback.OnGetCurrencyCode;
import com.sydelix.lcm.base.callback.OnPurchase;
import com.sydelix.lcm.base.callback.OnStoreRecovery;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Store payment side. Implementations are loaded by name and need a public (Activity, String)
 * constructor.
 */
public interface PayInterface {
    void purchase(Activity activity, JSONObject purchaseInfo, OnPurchase listener);

    /**
     * Gets both the purchase JSON and a separate transaction id.
     */
    void consume(Activity activity, JSONObject purchaseInfo, String transactionId, OnConsume listener);

    /**
     * Both list arguments are untyped maps, so their keys and value types are agreed with callers
     * rather than checked by the compiler.
     */
    void storeRecovery(Activity activity, List<Map<String, Object>> finishedInvoiceList, OnStoreRecovery listener);

    void getCurrencyCode(Activity activity, List<Map<String, Object>> skuRequestList, OnGetCurrencyCode listener);

    void onCreate(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onDestroy(Activity activity);

    /**
     * Unlike AuthInterface, there are no restart, permission or configuration hooks.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
