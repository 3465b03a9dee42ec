/*
 * Wraps the app's single store implementation. getInstance loads the class named in BaseConst
 * through the activity's class loader, builds it with the activity and a JSON string of settings,
 * and keeps it in mInstance. Every other method forwards unchanged to that StoreInterface. Since
 * getInstance returns the cached object once it is set, the activity and settings of the first
 * successful call are the ones the store keeps, and later arguments are ignored. A failed build
 * leaves mInstance null, so the next call tries again.
 */
package com.sydelix.lcm.store;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.sydelix.lcm.base.BaseConst;
import com.sydelix.lcm.base.callback.OnConsume;
import com.sydelix.lcm.base.callback.OnGetCredential;
import com.sydelix.lcm.base.callback.OnGetCurrencyCode;
import com.sydelix.lcm.base.callback.OnGetFriends;
import com.sydelix.lcm.base.callback.OnLogoutListener;
import com.sydelix.lcm.base.callback.OnPurchase;
import com.sydelix.lcm.base.callback.OnQuitListener;
import com.sydelix.lcm.base.callback.OnRealNameListener;
import com.sydelix.lcm.base.callback.OnShare;
import com.sydelix.lcm.base.callback.OnStoreRecovery;
import com.sydelix.lcm.base.interfaces.ShareInterface;
import com.sydelix.lcm.base.interfaces.StoreInterface;
import com.sydelix.lcm.base.utils.LCMLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * The store of this app (login, payment, share, menu bar), loaded by its class name in BaseConst
 * and driven through StoreInterface. Built once; until it is built, every getInstance tries again
 * and throws StoreProviderException when the store class is not in the app.
 */
public class StoreProvider {

    private static final String TAG = StoreProvider.class.getSimpleName();

    /**
     * Set only by a successful getInstance and never cleared, so it lasts for the process.
     */
    private static StoreProvider mInstance;

    /**
     * Never null: the constructor is only reached with the object the store's own constructor
     * returned.
     */
    private final StoreInterface mStore;

    private StoreProvider(StoreInterface store) {
        mStore = store;
    }

    /**
     * The store gets storeInfoMap as a JSON string, plus the SDK base API under "sdkBaseApi".
     */
    public static synchronized StoreProvider getInstance(Activity activity, Map<String, String> storeInfoMap,
                                                         String sdkBaseApi) throws StoreProviderException {
        if (mInstance != null) {
            return mInstance;
        }
        String className = BaseConst.CLASS_NAME_DENA_STORE_PROVIDER;
        try {
            JSONObject extra = storeInfoMap == null ? new JSONObject() : new JSONObject(storeInfoMap);
            // A null map gives an empty object. For example {"appId":"a1"} with sdkBaseApi "b"
            // becomes {"appId":"a1","sdkBaseApi":"b"}. A map key named sdkBaseApi is overwritten,
            // and a null sdkBaseApi removes the key, as org.json does for null values.
            extra.put("sdkBaseApi", sdkBaseApi);
            Class<?> clazz = activity.getClassLoader().loadClass(className);
            // The store class needs a public constructor taking (Activity, String); the string is
            // the JSON built above.
            Constructor<?> constructor = clazz.getConstructor(Activity.class, String.class);
            // A class that does not implement StoreInterface fails this cast with
            // ClassCastException, which the generic catch turns into StoreProviderException, just
            // like a missing class.
            StoreInterface store = (StoreInterface) constructor.newInstance(activity, extra.toString());
            mInstance = new StoreProvider(store);
            LCMLog.i(TAG, "store created: " + className);
            return mInstance;
        } catch (JSONException e) {
            // Caught before the generic catch, so a settings error is reported as such and is not
            // logged as a missing store.
            throw new StoreProviderException("store extra error", e);
        } catch (Exception e) {
            // A missing class, a missing constructor, an exception thrown by the store's
            // constructor and a failed cast all end here, wrapped with the class name.
            LCMLog.e(TAG, "store not available: " + className + " " + e);
            throw new StoreProviderException("store not available: " + className, e);
        }
    }

    /**
     * The store built so far, or null.
     */
    public static synchronized StoreProvider getCreated() {
        // Lets code that has no settings to build the store use it when it exists; callers must
        // handle null.
        return mInstance;
    }

    public void getStoreCredential(Activity activity, OnGetCredential listener) {
        mStore.getStoreCredential(activity, listener);
    }

    public void purchase(Activity activity, JSONObject productInfo, OnPurchase listener) {
        mStore.purchase(activity, productInfo, listener);
    }

    public void consume(Activity activity, JSONObject purchaseResult, String transactionId, OnConsume listener) {
        mStore.consume(activity, purchaseResult, transactionId, listener);
    }

    public void storeRecovery(Activity activity, List<Map<String, Object>> bundles, OnStoreRecovery listener) {
        mStore.storeRecovery(activity, bundles, listener);
    }

    public void getCurrencyCode(Activity activity, List<Map<String, Object>> bundles, OnGetCurrencyCode listener) {
        mStore.getCurrencyCode(activity, bundles, listener);
    }

    public void logout(Activity activity) {
        mStore.logout(activity);
    }

    public void setOnLogoutListener(Activity activity, OnLogoutListener listener) {
        mStore.setOnLogoutListener(activity, listener);
    }

    public void quit(Activity activity, OnQuitListener listener) {
        mStore.quit(activity, listener);
    }

    public void showMenuBar(Activity activity) {
        mStore.showMenuBar(activity);
    }

    public void showMenuBar(Activity activity, int position) {
        mStore.showMenuBar(activity, position);
    }

    public void hideMenuBar(Activity activity) {
        mStore.hideMenuBar(activity);
    }

    public boolean isUserNeedRealNameRegister(Activity activity) {
        return mStore.isUserNeedRealNameRegister(activity);
    }

    public void doRealNameAuth(Activity activity, OnRealNameListener listener) {
        mStore.doRealNameAuth(activity, listener);
    }

    public void additionalFunction(Activity activity, int code) {
        mStore.additionalFunction(activity, code);
    }

    public void showAgreement(Activity activity, int type) {
        mStore.showAgreement(activity, type);
    }

    public void share(Activity activity, ShareInterface.ShareObject shareObject, OnShare listener) {
        mStore.share(activity, shareObject, listener);
    }

    public void screenshotShare(Activity activity, OnShare listener) {
        mStore.screenshotShare(activity, listener);
    }

    public void getFriendsList(OnGetFriends listener) {
        mStore.getFriendsList(listener);
    }

    public void setExtra(Activity activity, String event, String extra) {
        mStore.setExtra(activity, event, extra);
    }

    public void storeTrack(Activity activity, String trackInfo) {
        mStore.storeTrack(activity, trackInfo);
    }

    /**
     * The lifecycle methods from here on only forward, so the store sees an activity event only if
     * the host calls the matching method.
     */
    public void onCreate(Activity activity) {
        mStore.onCreate(activity);
    }

    public void onResume(Activity activity) {
        mStore.onResume(activity);
    }

    public void onPause(Activity activity) {
        mStore.onPause(activity);
    }

    public void onRestart(Activity activity) {
        mStore.onRestart(activity);
    }

    public void onStop(Activity activity) {
        mStore.onStop(activity);
    }

    public void onDestroy(Activity activity) {
        mStore.onDestroy(activity);
    }

    public void onNewIntent(Intent intent) {
        mStore.onNewIntent(intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Passes every result on unfiltered; any check of request codes is left to the store.
        mStore.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        mStore.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        mStore.onConfigurationChanged(activity, newConfig);
    }
}
