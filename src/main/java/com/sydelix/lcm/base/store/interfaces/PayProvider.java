/*
 * Contract for one payment way. The store forwards the host activity's lifecycle, result and
 * permission callbacks to it. It also asks the way to buy, consume, recover and price products,
 * and each answer goes back through the callback it was given.
 */
package com.sydelix.lcm.base.store.interfaces;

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
 * A payment way, loaded by name by ConcretePaymentProvider (pay.&lt;type&gt;.&lt;Type&gt;Provider) with a
 * public (Activity, JSONObject, boolean) constructor.
 */
public interface PayProvider {

    void onCreate(Activity activity);

    void purchase(Activity activity, JSONObject purchaseInfo, OnPurchase onPurchase);

    void consume(Activity activity, JSONObject purchaseJson, String orderId, OnConsume onConsume);

    void storeRecovery(Activity activity, List<Map<String, Object>> productList, OnStoreRecovery onStoreRecovery);

    void getCurrencyCode(Activity activity, List<Map<String, Object>> productList, OnGetCurrencyCode onGetCurrencyCode);

    /**
     * Forwarded from the host activity, so a way that opens another screen receives that screen's
     * answer.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onDestroy(Activity activity);

    /**
     * Name of the drawable shown for this payment way.
     */
    String getPaymentIconResId();
}
