/*
 * Builds a store facade that hands each call to an auth, a payment and a share provider, and adds
 * a quit dialog and screenshot sharing of its own. The constructor sets up store logging, picks a
 * login method from the store type and loads each provider by class name through reflection. Any
 * provider may end up null, so every delegating method checks for null first and, where a listener
 * is given, reports a numeric error code instead. The host activity's lifecycle callbacks are
 * forwarded to whichever providers exist, and they also start and stop the screenshot listener and
 * close the dialogs this class shows. The share provider is kept in a static field, so each new
 * instance replaces the one that other code sees.
 */
package com.sydelix.lcm.store.dena;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelix.lcm.base.Version;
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
import com.sydelix.lcm.base.interfaces.AuthInterface;
import com.sydelix.lcm.base.interfaces.LogInterface;
import com.sydelix.lcm.base.interfaces.PayInterface;
import com.sydelix.lcm.base.interfaces.ShareInterface;
import com.sydelix.lcm.base.interfaces.StoreInterface;
import com.sydelix.lcm.base.store.interfaces.StoreLogInterface;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.store.utils.StoreLogService;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.LogService;
import com.sydelix.lcm.base.utils.TrackManager;
import com.sydelix.lcm.store.dena.screenshot.ScreenShotListenManager;
import com.sydelix.lcm.store.dena.screenshot.ScreenShotShareDialog;
import com.sydelix.lcm.store.dena.screenshot.ScreenShotUtils;
import com.sydelix.lcm.store.dena.screenshot.ShareInfo;
import com.sydelix.lcm.store.dena.screenshot.ShareUtils;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DenaStoreProvider implements StoreInterface {

    /**
     * Set only in the constructor; it stays null if extra is not valid JSON or if the auth class
     * can't be loaded or built.
     */
    private AuthInterface mAuthProvider;

    /**
     * Built from the raw extra string, so it does not depend on the JSON step that the auth
     * provider needs.
     */
    private PayInterface mPaymentProvider;

    /**
     * Static and overwritten by each construction, so getShareProvider returns the share provider
     * of the most recent instance, or null if that instance's load failed.
     */
    private static ShareInterface mShareProvider;

    /**
     * Built once in showQuitConfirmDialog and reused by later quit calls until onDestroy sets it
     * back to null.
     */
    private AlertDialog quitConfirmDialog;

    /**
     * Holds the latest dialog made by screenshotShare, so that configuration and permission
     * callbacks can reach it.
     */
    private ScreenShotShareDialog screenShotDialog;

    /**
     * Non-null only when obtainShareProvider resolved the share class and the sharing and region
     * conditions held. Otherwise the resume and pause hooks leave screenshot listening alone.
     */
    private ScreenShotListenManager mScreenShotManager;

    public static ShareInterface getShareProvider() {
        return mShareProvider;
    }

    private static final String TAG = DenaStoreProvider.class.getSimpleName();

    /**
     * The store-type constants are compared with LCMAppInfoUtils.getStoreType in the constructor
     * to choose one of the login-method constants below.
     */
    private static final String STORE_TYPE_LCM_A_CN = "LCM_A_CN";//中国
    private static final String STORE_TYPE_LCM_A_HUAWEIHW = "HUAWEI";//华为
    private static final String STORE_TYPE_ONESTORE2 = "ONESTORE2";
    private static final String STORE_TYPE_ONESTORE = "ONESTORE";
    private static final String STORE_TYPE_LCM_A_VIVOAPP = "VIVOAPP";//VIVO手机商店
    private static final String STORE_TYPE_LCM_A_MEIZUAPP = "MEIZUAPP";//魅族手机

    private static final String LOGIN_METHOD_CN = "DENA_A_CN";//中国
    private static final String LOGIN_METHOD_TW = "DENA_A_TW";//台湾
    private static final String LOGIN_METHOD_HW = "DENA_HW_TW";//华为
    private static final String LOGIN_METHOD_KR = "DENA_A_KR";//韩国


    /**
     * extra must be a JSON object string. The auth provider gets a copy with two added keys, while
     * the payment and share providers get extra unchanged.
     */
    public DenaStoreProvider(Activity activity, String extra) {
        JSONObject jsonObject;
        try {
            // Init log service
            initStoreLogService(LogService.getProvider());

            // Called for its effect only, before any provider is built; the returned value is
            // discarded.
            DenaStoreUtils.getOrGenerateUUID(activity);

            // Auth provider
            String storeType = LCMAppInfoUtils.getStoreType(activity);
            String loginMethod;
            // The constant sits on the left of each equals, so a null store type matches nothing
            // and falls through to DENA_A_TW. For example, "ONESTORE2" gives DENA_A_KR and
            // "HUAWEI" gives DENA_HW_TW.
            if (STORE_TYPE_LCM_A_CN.equals(storeType) || STORE_TYPE_LCM_A_VIVOAPP.equals(storeType) || STORE_TYPE_LCM_A_MEIZUAPP.equals(storeType)) {
                // 中国
                loginMethod = LOGIN_METHOD_CN;
            } else if (STORE_TYPE_LCM_A_HUAWEIHW.equals(storeType)) {
                // 华为
                loginMethod = LOGIN_METHOD_HW;
            } else if (STORE_TYPE_ONESTORE2.equals(storeType) || STORE_TYPE_ONESTORE.equals(storeType)) {
                // 韩国
                loginMethod = LOGIN_METHOD_KR;
            } else {
                // 台湾
                loginMethod = LOGIN_METHOD_TW;
            }
            LCMLog.i(TAG, "extra:" + extra);
            // If this parse fails, the catch below skips obtainAuthProvider, so mAuthProvider
            // stays null while the other two providers are still created.
            jsonObject = new JSONObject(extra);
            // For example, extra "{}" with store type "VIVOAPP" becomes an object holding
            // sdk_version and login_method "DENA_A_CN", which is then passed on as a string.
            jsonObject.put("sdk_version", Version.SDK_VERSION);
            jsonObject.put("login_method", loginMethod);
            this.mAuthProvider = obtainAuthProvider(activity, jsonObject.toString());
        } catch (JSONException e) {
            LCMLog.e(TAG, "L domain get error.", e);
        }

        this.mPaymentProvider = obtainPayProvider(activity, extra);

        mShareProvider = obtainShareProvider(activity, extra);

    }

    /**
     * 初始化日志服务
     */
    private void initStoreLogService(final LogInterface provider) {
        // With no log provider, StoreLogService is not initialised by this class at all.
        if (provider != null) {
            // Anonymous adapter in which each of the six overloads passes its arguments unchanged
            // to the same-named method of the captured provider.
            StoreLogService.init(new StoreLogInterface() {
                @Override
                public void logEvent(String eventTopic, String message) {
                    provider.logEvent(eventTopic, message);
                }

                @Override
                public void logEvent(String eventTopic, String message, boolean encrypted) {
                    provider.logEvent(eventTopic, message, encrypted);
                }

                @Override
                public void logEvent(String eventTopic, String message, String logGroup) {
                    provider.logEvent(eventTopic, message, logGroup);
                }

                @Override
                public void logRestrictedEvent(String eventTopic, String message) {
                    provider.logRestrictedEvent(eventTopic, message);
                }

                @Override
                public void logRestrictedEvent(String eventTopic, String message, boolean encrypted) {
                    provider.logRestrictedEvent(eventTopic, message, encrypted);
                }

                @Override
                public void logRestrictedEvent(String eventTopic, String message, String logGroup) {
                    provider.logRestrictedEvent(eventTopic, message, logGroup);
                }
            });
        }
    }

    /**
     * Loads the auth class with the activity's class loader and calls its (Activity, String)
     * constructor. Any Exception, such as a missing class, no matching constructor, a throwing
     * constructor or a failed cast, is logged and gives null.
     */
    private AuthInterface obtainAuthProvider(Activity activity, String extra) {
        AuthInterface provider = null;
        Class targetClazz = null;
        String clazzName = "com.sydelix.lcm.store.dena.auth.DenaAuthProvider";
        try {
            ClassLoader classLoader = activity.getClassLoader();
            targetClazz = classLoader.loadClass(clazzName);

            Class[] args = new Class[2];
            args[0] = Activity.class;
            args[1] = String.class;
            Constructor constructor = targetClazz.getConstructor(args);
            provider = (AuthInterface) constructor.newInstance(
                    activity, extra);

        } catch (Exception e) {
            LCMLog.e(TAG, "AuthProvider not found: " + clazzName + "\n" + e.toString(), e);
        }

        return provider;
    }

    /**
     * Same reflective pattern as obtainAuthProvider, for the payment class; it returns null on any
     * Exception.
     */
    private PayInterface obtainPayProvider(Activity activity, String extra) {
        PayInterface provider = null;
        Class targetClazz = null;
        String clazzName = "com.sydelix.lcm.store.dena.pay.DenaPayProvider";
        try {
            ClassLoader classLoader = activity.getClassLoader();
            targetClazz = classLoader.loadClass(clazzName);

            Class[] args = new Class[2];
            args[0] = Activity.class;
            args[1] = String.class;
            Constructor constructor = targetClazz.getConstructor(args);
            provider = (PayInterface) constructor.newInstance(
                    activity, extra);

        } catch (Exception e) {
            LCMLog.e(TAG, "PayProvider not found: " + clazzName + "\n" + e.toString(), e);
        }

        return provider;
    }

    /**
     * Same reflective pattern, with one extra step: screenshot listening may start between finding
     * the constructor and calling it.
     */
    private ShareInterface obtainShareProvider(Activity activity, String extra) {
        ShareInterface provider = null;
        Class targetClazz = null;
        String clazzName = "com.sydelix.lcm.store.dena.share.DenaShareProvider";
        LCMLog.d("obtainShareProvider-->" + clazzName);
        LCMLog.d("region-->" + LCMAppInfoUtils.getRegion(activity));
        LCMLog.d("LCMAppInfoUtils.REGION_CN-->" + LCMAppInfoUtils.REGION_CN);
        try {
            ClassLoader classLoader = activity.getClassLoader();
            targetClazz = classLoader.loadClass(clazzName);

            Class[] args = new Class[2];
            args[0] = Activity.class;
            args[1] = String.class;
            Constructor constructor = targetClazz.getConstructor(args);

            // 判断是否启用shareEnable
            boolean shareEnable = LCMAppInfoUtils.getMetaDataBoolean(activity, "shareEnable", true);
            // 对中文区的截图分享进行初始化动作
            if (shareEnable && LCMAppInfoUtils.REGION_CN.equalsIgnoreCase(LCMAppInfoUtils.getRegion(activity))) {
                initScreenShotListener(activity);
            }
            // If this constructor throws, the listener started above keeps running while the
            // method returns null.
            provider = (ShareInterface) constructor.newInstance(
                    activity, extra);
        } catch (Exception e) {
            LCMLog.e(TAG, "ShareProvider not found: " + clazzName + "\n" + e.toString(), e);
        }

        return provider;
    }

    /**
     * Registers a screenshot callback and starts listening at once; onResume restarts it and
     * onPause stops it.
     */
    private void initScreenShotListener(final Activity context) {
        LCMLog.d("initScreenShotListener");
        mScreenShotManager = ScreenShotListenManager.newInstance(context);
        mScreenShotManager.setListener(
                new ScreenShotListenManager.OnScreenShotListener() {
                    public void onShot(final String imagePath) {
                        LCMLog.d("mScreenShotManager: onShot : " + imagePath);
                        // Share info is fetched asynchronously for each screenshot. The popup is
                        // shown in onAvailable whatever code and reason say, since those two are
                        // only logged.
                        ShareUtils.getShareInfo(new ShareUtils.OnShareAvailableCallback() {
                            @Override
                            public void onAvailable(ShareInfo shareInfo, int code, String reason) {
                                LCMLog.d("mScreenShotManager: code : " + code);
                                LCMLog.d("mScreenShotManager: message : " + reason);
                                // The popup is shown through ScreenShotUtils rather than stored
                                // here; onDestroy hides it with ScreenShotUtils.hidePopupWindow.
                                ScreenShotUtils.showPopupWindow(context, imagePath, shareInfo);
                            }
                        });
                    }
                }
        );
        LCMLog.d("mScreenShotManager: startListen :obj hash-->" + mScreenShotManager);
        mScreenShotManager.startListen();
    }

    @Override
    public void getStoreCredential(Activity activityContext, OnGetCredential listener) {
        LCMLog.d(TAG, "getStoreCredential()");

        // Without an auth provider, a non-null listener gets error 503.
        if (mAuthProvider != null) {
            mAuthProvider.getStoreCredential(activityContext, listener);
        } else {
            if (listener != null) {
                listener.onError(503, "auth provider is null");
            }

        }
    }

    @Override
    public void getStoreAccount(Activity activityContext, OnGetStoreAccount listener) {
        LCMLog.d(TAG, "getStoreAccount()");

        // Without an auth provider, the listener gets error 509, and unlike the other methods this
        // path does not check the listener for null.
        if (mAuthProvider != null) {
            mAuthProvider.getStoreAccount(activityContext, listener);
        } else {
            listener.onError(509, "auth provider is null");
        }
    }

    @Override
    public void purchase(Activity activityContext, JSONObject jo,
                         final OnPurchase listener) {
        LCMLog.d(TAG, "purchase(). jo=" + jo);

        // Without a payment provider, a non-null listener gets error 1001.
        if (mPaymentProvider != null) {
            mPaymentProvider.purchase(activityContext, jo, listener);
        } else {
            if (listener != null) {
                listener.onError(1001, "payment provider is null");
            }
        }
    }


    @Override
    public void consume(Activity activityContext, JSONObject purchaseInfo, String LCMTransactionID, OnConsume onConsumeListener) {
        String error;
        LCMLog.d(TAG, "consume(). purchaseInfo=" + purchaseInfo);

        // Without a payment provider, the error is logged and a non-null listener gets error 1003.
        if (mPaymentProvider != null) {
            mPaymentProvider.consume(activityContext, purchaseInfo, LCMTransactionID, onConsumeListener);
        } else {
            error = "payment provider is null";
            LCMLog.e(TAG, error);
            if (onConsumeListener != null) {
                onConsumeListener.onError(1003, error);
            }
        }
    }

    @Override
    public void logout(Activity activityContext) {
        LCMLog.i(TAG, "logout");
        // Logout is a silent no-op when no auth provider was loaded.
        if (mAuthProvider != null) {
            mAuthProvider.logout(activityContext);
        }
    }

    @Override
    public void setOnLogoutListener(Activity activityContext, OnLogoutListener logoutListener) {
        LCMLog.i(TAG, "setOnLogoutListener");
        if (mAuthProvider != null) {
            mAuthProvider.setOnLogoutListener(activityContext, logoutListener);
        }
    }

    @Override
    public void onCreate(Activity activityContext) {
        LCMLog.i(TAG, "onCreate()");
        // Forwarded in a fixed order: auth, payment, then share, skipping any that are null.
        if (mAuthProvider != null) {
            mAuthProvider.onCreate(activityContext);
        }
        if (mPaymentProvider != null) {
            mPaymentProvider.onCreate(activityContext);
        }
        if (mShareProvider != null) {
            mShareProvider.onCreate(activityContext);
        }
    }

    @Override
    public void onResume(Activity activityContext) {
        LCMLog.i(TAG, "onResume()");
        if (mAuthProvider != null) {
            mAuthProvider.onResume(activityContext);
        }
        if (mPaymentProvider != null) {
            mPaymentProvider.onResume(activityContext);
        }
        if (mShareProvider != null) {
            mShareProvider.onResume(activityContext);
        }
        // Restarts the screenshot listener that onPause stopped, but only if it was created during
        // construction.
        if (mScreenShotManager != null) {
            mScreenShotManager.startListen();
        }
    }

    @Override
    public void onPause(Activity activityContext) {
        LCMLog.i(TAG, "onPause()");
        if (mAuthProvider != null) {
            mAuthProvider.onPause(activityContext);
        }
        if (mPaymentProvider != null) {
            mPaymentProvider.onPause(activityContext);
        }
        if (mShareProvider != null) {
            mShareProvider.onPause(activityContext);
        }
        // Screenshot detection is paused while the activity is in the background.
        if (mScreenShotManager != null) {
            mScreenShotManager.stopListen();
        }
    }

    /**
     * Intentionally empty; new intents are not forwarded to any provider.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onConfigurationChanged(Activity activityContext, Configuration newConfig) {
        LCMLog.i(TAG, "onConfigurationChanged()");
        // Only the auth and share providers get configuration changes, not the payment provider.
        // The screenshot dialog is told only while it is showing, and ScreenShotUtils is always
        // told so it can adjust any popup.
        if (mAuthProvider != null) {
            mAuthProvider.onConfigurationChanged(activityContext, newConfig);
        }
        if (mShareProvider != null) {
            mShareProvider.onConfigurationChanged(activityContext, newConfig);
        }
        if (screenShotDialog != null && screenShotDialog.isShowing()) {
            screenShotDialog.onConfigurationChanged(newConfig);
        }
        ScreenShotUtils.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(Activity activityContext, int requestCode, String[] permissions, int[] grantResults) {
        LCMLog.i(TAG, "onRequestPermissionsResult()");
        if (mAuthProvider != null) {
            mAuthProvider.onRequestPermissionsResult(activityContext, requestCode, permissions, grantResults);
        }
        if (mShareProvider != null) {
            mShareProvider.onRequestPermissionsResult(activityContext, requestCode, permissions, grantResults);
        }
        // Unlike the configuration path, the screenshot dialog gets permission results even when
        // it is not showing.
        if (screenShotDialog != null) {
            screenShotDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRestart(Activity activityContext) {
        // Only the auth provider receives onRestart.
        if (mAuthProvider != null) {
            mAuthProvider.onRestart(activityContext);
        }
    }

    /**
     * Intentionally empty; onPause already handles stopping the screenshot listener.
     */
    @Override
    public void onStop(Activity activityContext) {

    }

    @Override
    public void onActivityResult(Activity activityContext, int requestCode,
                                 int resultCode, Intent data) {

        LCMLog.i(TAG, "onActivityResult(). requestCode: " + requestCode + "; resultCode: " + resultCode);


        // All three providers get every result, so each has to ignore request codes that are not
        // its own.
        if (mAuthProvider != null) {
            mAuthProvider.onActivityResult(activityContext, requestCode, resultCode, data);
        }
        if (mPaymentProvider != null) {
            mPaymentProvider.onActivityResult(activityContext, requestCode, resultCode, data);
        }
        if (mShareProvider != null) {
            mShareProvider.onActivityResult(activityContext, requestCode, resultCode, data);
        }

    }

    @Override
    public void onDestroy(Activity activityContext) {

        LCMLog.i(TAG, "onDestroy()");

        if (mAuthProvider != null) {
            mAuthProvider.onDestroy(activityContext);
        }
        if (mPaymentProvider != null) {
            mPaymentProvider.onDestroy(activityContext);
        }
        if (mShareProvider != null) {
            mShareProvider.onDestroy(activityContext);
        }
        // Stops screenshot detection and hides any screenshot popup or open dialog, so nothing
        // stays up against a destroyed activity.
        if (mScreenShotManager != null) {
            mScreenShotManager.stopListen();
        }
        ScreenShotUtils.hidePopupWindow();
        if (screenShotDialog != null && screenShotDialog.isShowing()) {
            screenShotDialog.dismiss();
        }
        if (quitConfirmDialog != null) {
            if (quitConfirmDialog.isShowing()) {
                quitConfirmDialog.dismiss();
            }
            // Clearing the field makes the next quit build a new dialog for whichever activity
            // calls it.
            quitConfirmDialog = null;
        }
    }

    /**
     * Only logs event and extra; nothing is forwarded to a provider.
     */
    @Override
    public void setExtra(Activity activity, String event, String extra) {
        LCMLog.i(TAG, "event:" + event);
        LCMLog.i(TAG, "extra:" + extra);
    }

    @Override
    public void storeRecovery(Activity activity, List<Map<String, Object>> finishedInvoiceList, OnStoreRecovery listener) {
        LCMLog.i(TAG, "storeRecovery");
        String error;
        // Without a payment provider, the error is logged and a non-null listener gets error 2001.
        if (mPaymentProvider != null) {
            mPaymentProvider.storeRecovery(activity, finishedInvoiceList, listener);
        } else {
            error = "payment provider is null";
            LCMLog.e(TAG, error);
            if (listener != null) {
                listener.onError(2001, error);
            }
        }
    }

    @Override
    public void quit(final Activity context, final OnQuitListener listener) {
        LCMLog.i(TAG, "quit");
        // With a null context nothing happens and the listener is never called. Otherwise the
        // dialog is built on the UI thread, because views can only be touched there.
        if (context != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showQuitConfirmDialog(context, listener);
                }
            });
        }
    }

    @Override
    public boolean isUserNeedRealNameRegister(Activity context) {
        LCMLog.i(TAG, "isUserNeedRealNameRegister");
        // Returns false when no auth provider exists, so callers can't tell "not needed" from
        // "unknown".
        boolean isUserNeedRealNameRegister = false;
        if (mAuthProvider != null) {
            isUserNeedRealNameRegister = mAuthProvider.isUserNeedRealNameRegister(context);
        } else {
            LCMLog.e(TAG, "mAuthProvider is null, can not get real name auth.");
        }
        return isUserNeedRealNameRegister;
    }

    @Override
    public void doRealNameAuth(Activity context, OnRealNameListener listener) {
        LCMLog.i(TAG, "doRealNameAuth");
        // Without an auth provider the listener is never called; the problem is only logged.
        if (mAuthProvider != null) {
            mAuthProvider.doRealNameAuth(context, listener);
        } else {
            LCMLog.e(TAG, "mAuthProvider is null, can not do real name auth.");
        }
    }

    @Override
    public void showMenuBar(Activity context) {
        LCMLog.i(TAG, "showMenuBar");
        if (mAuthProvider != null) {
            mAuthProvider.showMenuBar(context);
        }
    }

    @Override
    public void showMenuBar(Activity context, int position) {
        LCMLog.i(TAG, "showMenuBar  position:" + position);
        if (mAuthProvider != null) {
            mAuthProvider.showMenuBar(context, position);
        }
    }

    @Override
    public void hideMenuBar(Activity activity) {
        LCMLog.i(TAG, "hideMenuBar");
        if (mAuthProvider != null) {
            mAuthProvider.hideMenuBar(activity);
        }
    }

    @Override
    public void storeTrack(Activity activity, String trackInfo) {
        // trackInfo is only logged; TrackManager receives just the activity.
        LCMLog.d(TAG, "storeTrack(). extra=" + trackInfo);
        TrackManager.storeTrack(activity);
    }

    @Override
    public void additionalFunction(Activity activity, int code) {
        LCMLog.d(TAG, "additionalFunction(). code=" + code);

        if (mAuthProvider != null) {
            mAuthProvider.additionalFunction(activity, code);
        }
    }

    @Override
    public void showAgreement(Activity activity, int code) {
        LCMLog.d(TAG, "showAgreement type:" + code);

        if (mAuthProvider != null) {
            mAuthProvider.showAgreement(activity, code);

        }
    }

    @Override
    public void screenshotShare(final Activity activity, final OnShare shareListener) {
        // The screenshot is taken inside onAvailable, after share info arrives, so it shows the
        // screen at that moment rather than at the time of the call. code and reason are only
        // logged.
        ShareUtils.getShareInfo(new ShareUtils.OnShareAvailableCallback() {
            @Override
            public void onAvailable(ShareInfo shareInfo, int code, String reason) {
                LCMLog.d("mScreenShotManager: code : " + code);
                LCMLog.d("mScreenShotManager: message : " + reason);
                String screenShotPath = ShareUtils.createScreenShot(activity);
                // A new dialog replaces the field each time; a previous dialog that is still
                // showing is not dismissed here.
                screenShotDialog = new ScreenShotShareDialog(activity, screenShotPath, shareInfo, shareListener);
                screenShotDialog.show();
            }
        });
    }

    @Override
    public void share(Activity activity, ShareInterface.ShareObject shareObject, OnShare shareListener) {
        // Without a share provider nothing happens and shareListener is never called.
        if (mShareProvider != null) {
            mShareProvider.share(activity, shareObject, shareListener);
        }
    }

    @Override
    public void getFriendsList(OnGetFriends callback) {
        if (mAuthProvider != null) {
            mAuthProvider.getFriendsList(callback);
        } else {
            // Without an auth provider the callback gets null instead of a list, so callbacks must
            // handle null.
            callback.onGetFriends(null);
        }
    }

    @Override
    public void getCurrencyCode(Activity activity, List<Map<String, Object>> skuRequestList, OnGetCurrencyCode onGetCurrencyCode) {
        if (mPaymentProvider != null) {
            mPaymentProvider.getCurrencyCode(activity, skuRequestList, onGetCurrencyCode);
        } else {
            // Reports failure with a fixed message when no payment provider was loaded.
            onGetCurrencyCode.onFailure("Payment provider not found.");
        }
    }

    /**
     * 显示退出确认框
     */
    private void showQuitConfirmDialog(final Activity activity, final OnQuitListener listener) {
        LCMLog.i(TAG, "=====showQuitConfirmDialog=====");
        // A dialog that is already showing is dismissed and then shown again below, so repeated
        // quit calls never stack dialogs.
        if (quitConfirmDialog != null && quitConfirmDialog.isShowing()) {
            quitConfirmDialog.dismiss();
        }
        if (quitConfirmDialog == null) {
            quitConfirmDialog = new AlertDialog.Builder(activity)
                    .create();
        }
        // show() comes before setContentView and the findViewById calls below, so the window
        // already exists when its content is replaced and the buttons are looked up.
        quitConfirmDialog.show();
        Window dialogWindow = quitConfirmDialog.getWindow();
        dialogWindow.setContentView(LCMResource.getInstance(activity).getLayoutForView("dena_dialog_quit"));

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = quitConfirmDialog.getWindow().getAttributes();
        Configuration mConfiguration = activity.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        // Size is a fraction of the display. Landscape 2400x1080 gives height 1080*0.45=486 and
        // width 2400*0.42=1008; portrait 1080x2400 gives height 600 and width 810, truncated by
        // the int casts.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            lp.height = (int) (dm.heightPixels * 0.45);
            lp.width = (int) (dm.widthPixels * 0.42);
        } else {
            //竖屏
            lp.height = (int) (dm.heightPixels * 0.25);
            lp.width = (int) (dm.widthPixels * 0.75);
        }
        quitConfirmDialog.getWindow().setAttributes(lp);
        // Touches outside the dialog do not close it, so the user has to pick one of the three
        // controls.
        quitConfirmDialog.setCanceledOnTouchOutside(false);

        // The ids are resolved by name through LCMResource in the "dena_dialog_quit" layout set
        // above; a missing id makes these lookups return null.
        TextView tvOk = (TextView) dialogWindow.findViewById(LCMResource.getInstance(activity).getId("tv_denastore_quit_ok"));
        TextView tvCancel = (TextView) dialogWindow.findViewById(LCMResource.getInstance(activity).getId("tv_denastore_quit_cancel"));
        ImageView ivCancel = (ImageView) dialogWindow.findViewById(LCMResource.getInstance(activity).getId("dena_iv_back_close"));

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the OK button does nothing, not even dismiss. Otherwise the
                // dialog closes before onQuitComplete is called with null.
                if (listener != null) {
                    quitConfirmDialog.dismiss();
                    listener.onQuitComplete(null);
                }
            }
        });

        // Cancel and the close icon only dismiss the dialog; the listener is not told that the
        // quit was cancelled.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitConfirmDialog.dismiss();
            }
        });

        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitConfirmDialog.dismiss();
            }
        });

    }
}
