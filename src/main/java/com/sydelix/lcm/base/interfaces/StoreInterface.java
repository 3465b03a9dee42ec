/*
 * One interface for a whole store: the login calls of AuthInterface, the payment calls of
 * PayInterface, sharing with ShareInterface.ShareObject, plus quitting, tracking, extra events and
 * lifecycle hooks. It does not extend those interfaces but repeats their signatures, so matching
 * signatures have to be kept in step separately. Results flow back through the listener given to
 * each call.
 */
package com.sydelix.lcm.base.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.sydelix.lcm.base.callback.OnConsume;
import com.sydelix.lcm.base.callback.OnGetCredential;
import com.sydelix.lcm.base.callback.OnGetCurrencyCode;
import com.sydelix.lcm.base.callback.OnGetFriends;
import com.sydelix.lcm.base.callback.OnGetStoreAccount;
import com.sydelix.lcm.base.callback.OnLogoutListener;
import com.sydelix.lcm.base.callback.OnPurchase;
import com.sydelix.lcm.base.callback.OnQuitListener;
import com.sydelix.lcm.base.callback.OnRealNameListener;
import com.sydelix.lcm.base.callback.OnShare;
import com.sydelix.lcm.base.callback.OnStoreRecovery;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A store: login, payment, share and the activity lifecycle it needs. Implementations are loaded
 * by name and need a public (Activity, String) constructor.
 */
public interface StoreInterface {
    void getStoreCredential(Activity activity, OnGetCredential listener);

    void getStoreAccount(Activity activity, OnGetStoreAccount listener);

    void purchase(Activity activity, JSONObject purchaseInfo, OnPurchase listener);

    void consume(Activity activity, JSONObject purchaseInfo, String transactionId, OnConsume listener);

    void storeRecovery(Activity activity, List<Map<String, Object>> finishedInvoiceList, OnStoreRecovery listener);

    void getCurrencyCode(Activity activity, List<Map<String, Object>> skuRequestList, OnGetCurrencyCode listener);

    void logout(Activity activity);

    void setOnLogoutListener(Activity activity, OnLogoutListener listener);

    /**
     * Reports through OnQuitListener once the player confirms quitting.
     */
    void quit(Activity activity, OnQuitListener listener);

    boolean isUserNeedRealNameRegister(Activity activity);

    void doRealNameAuth(Activity activity, OnRealNameListener listener);

    void showMenuBar(Activity activity);

    void showMenuBar(Activity activity, int position);

    void hideMenuBar(Activity activity);

    /**
     * storeTrack and setExtra pass free-form strings whose content is settled between caller and
     * implementation.
     */
    void storeTrack(Activity activity, String trackInfo);

    void additionalFunction(Activity activity, int code);

    void showAgreement(Activity activity, int type);

    /**
     * Takes only a listener, unlike share below, which is given a ShareObject.
     */
    void screenshotShare(Activity activity, OnShare listener);

    void share(Activity activity, ShareInterface.ShareObject shareObject, OnShare listener);

    void getFriendsList(OnGetFriends listener);

    void setExtra(Activity activity, String event, String extra);

    void onCreate(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onRestart(Activity activity);

    /**
     * onStop and onNewIntent exist only here, not in the separate login, pay and share interfaces.
     */
    void onStop(Activity activity);

    void onDestroy(Activity activity);

    /**
     * The one lifecycle hook without an Activity argument.
     */
    void onNewIntent(Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onConfigurationChanged(Activity activity, Configuration newConfig);
}
