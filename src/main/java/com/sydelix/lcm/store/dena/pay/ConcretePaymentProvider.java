/*
 * Turns a pay-type string into a payment provider loaded by reflection, and keeps one wrapper per
 * pay type in a static map shared by all callers. getInstance reuses the cached wrapper only when
 * no init config is passed. Otherwise it builds the class name, looks up a public constructor
 * taking (Activity, JSONObject, boolean), instantiates it, caches it and calls onCreate on it. The
 * instance methods forward lifecycle, purchase and query calls to the wrapped PayProvider.
 * onDestroy drops the cache entry, so the next getInstance for that type builds a new provider.
 */
package com.sydelix.lcm.store.dena.pay;

import android.app.Activity;
import android.content.Intent;

import com.sydelix.lcm.base.callback.OnConsume;
import com.sydelix.lcm.base.callback.OnGetCurrencyCode;
import com.sydelix.lcm.base.callback.OnPurchase;
import com.sydelix.lcm.base.callback.OnStoreRecovery;
import com.sydelix.lcm.base.store.interfaces.PayProvider;
import com.sydelix.lcm.base.utils.LCMLog;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付方式统一抽象Class
 *
 */
public class ConcretePaymentProvider {

    private static final String TAG = ConcretePaymentProvider.class.getSimpleName();
    /**
     * Keyed by the raw payType as passed in, so "Card" and "card" are cached separately even
     * though both resolve to the same class.
     */
    private static final Map<String, ConcretePaymentProvider> insMap = new HashMap<>();

    /**
     * Set only inside getInstance, and a wrapper is cached only after the constructor call
     * succeeded, so cached wrappers hold a provider.
     */
    private PayProvider mPayProvider;
    private String mPayType;

    /**
     * Builds the provider class name from the pay type. For example, "Card" gives
     * "com.sydelix.lcm.store.dena.pay.card.CardProvider". The type must be non-empty, because
     * charAt(0) throws on "".
     */
    public static String getPaymentClassNameByType(String type) {
        type = type.toLowerCase();
        String rest = type.substring(1, type.length());
        String className = Character.toUpperCase(type.charAt(0)) + rest + "Provider";
        String path = "com.sydelix.lcm.store.dena.pay";
        return path + "." + type + "." + className;
    }

    public static ConcretePaymentProvider getInstance(Activity activity, String payType,
            JSONObject initConfig, boolean isDebug) throws PaymentProviderException,
            IllegalArgumentException {
        // Rejecting an empty string here keeps getPaymentClassNameByType from reaching charAt(0)
        // on "".
        if (payType == null || "".equals(payType)) {
            String msg = "payType can not be null";
            LCMLog.e(TAG, msg);
            throw new IllegalArgumentException(msg);
        }

        // Any non-empty config forces a new provider, which replaces the cached wrapper for that
        // type.
        if ((initConfig == null || initConfig.length() == 0) && insMap != null
                && insMap.get(payType) != null) {
            return insMap.get(payType);
        } else {
            try {
                LCMLog.d(TAG, "payType : " + payType);
                String payClassName = getPaymentClassNameByType(payType);
                LCMLog.d(TAG, "className: " + payClassName);

                Class<?> payClass = Class.forName(payClassName);

                Class[] params = new Class[3];
                params[0] = Activity.class;
                params[1] = JSONObject.class;
                params[2] = boolean.class;
                // getConstructor finds only a public constructor with exactly these three
                // parameter types; any other shape ends in the catch below.
                Constructor payConstructor = payClass.getConstructor(params);

                ConcretePaymentProvider cPayProvider = new ConcretePaymentProvider();
                cPayProvider.mPayType = payType;
                cPayProvider.mPayProvider = (PayProvider) payConstructor.newInstance(activity,
                        (initConfig == null ? new JSONObject() : initConfig), isDebug);
                insMap.put(payType, cPayProvider);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // After a failed rebuild this returns the wrapper cached earlier for the type, if
            // there is one, or null otherwise.
            ConcretePaymentProvider cPayProvider = insMap.get(payType);
            if (cPayProvider == null) {
                return null;
            }
            // onCreate runs on every non-cache-hit return, including a previously cached wrapper
            // that is returned after a failed rebuild.
            cPayProvider.mPayProvider.onCreate(activity);
            return cPayProvider;
        }
    }

    /**
     * 支付实例销毁
     * @param activity
     */
    public void onDestroy(Activity activity) {
        LCMLog.i(TAG, "onDestroy()");
        try {
            mPayProvider.onDestroy(activity);
        } catch (Exception e) {
            LCMLog.e(TAG, "No method onDestroy found.\n" + e.toString(), e);
        }
        // The entry is removed even when the provider's onDestroy threw.
        insMap.remove(mPayType);
    }

    /**
     * 同Activity生命周期
     * @param activity
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LCMLog.i(TAG, "onActivityResult()");
        try {
            mPayProvider.onActivityResult(activity, requestCode, resultCode, data);
        } catch (Exception e) {
            LCMLog.e(TAG, "No method onActivityResult found.\n" + e.toString(), e);
        }
    }

    /**
     * 同Activity生命周期
     * @param activity
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode,
            String[] permissions, int[] grantResults) {
        LCMLog.i(TAG, "onRequestPermissionsResult()");
        try {
            mPayProvider.onRequestPermissionsResult(activity, requestCode, permissions,
                    grantResults);
        } catch (Exception e) {
            LCMLog.e(TAG, "No method onRequestPermissionsResult found.\n" + e.toString(), e);
        }
    }

    public void purchase(Activity activity, JSONObject purchaseInfo, final OnPurchase onPurchase) {
        try {
            // The exception is logged and dropped, so onPurchase gets no callback from here if the
            // provider throws.
            mPayProvider.purchase(activity, purchaseInfo, onPurchase);
        } catch (Exception e) {
            LCMLog.e(TAG, "No method purchase found.\n" + e.toString(), e);
        }
    }

    public void consume(Activity activity, JSONObject purchaseJson, String signedData,
            OnConsume onConsume) {
        LCMLog.d("consume");
        // Unlike the methods above, consume, storeRecovery, getCurrencyCode and
        // getPaymentIconResId do not catch, so provider exceptions reach the caller.
        mPayProvider.consume(activity, purchaseJson, signedData, onConsume);
    }

    public void storeRecovery(Activity activity, List<Map<String, Object>> receiptList,
            OnStoreRecovery onStoreRecovery) {
        mPayProvider.storeRecovery(activity, receiptList, onStoreRecovery);
    }

    public void getCurrencyCode(Activity activity, List<Map<String, Object>> priceList,
            OnGetCurrencyCode onGetCurrencyCode) {
        mPayProvider.getCurrencyCode(activity, priceList, onGetCurrencyCode);
    }

    public String getPaymentIconResId() {
        return mPayProvider.getPaymentIconResId();
    }

}
