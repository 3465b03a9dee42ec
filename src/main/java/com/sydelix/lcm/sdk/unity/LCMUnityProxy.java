/*
 * Static bridge that lets a Unity game call the SDK from Java. Most methods forward straight to
 * LCMSDK, LocalNotificationManager or a User instance, and the calls that touch UI are wrapped in
 * a Runnable posted to an activity's UI thread. ShowAgreement and init store their activity in a
 * shared static field. login, logout, quit, showAccount, the one-argument showMenubar,
 * initContinueProcess, getAffcode, getStoreType and exitGame all read that field, so one of those
 * two methods must run first.
 */
package com.sydelix.lcm.sdk.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;
import android.util.Log;
import android.view.MotionEvent;

import com.obtarel.permission.PermissionUtils;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.base.utils.LogService;
import com.sydelix.lcm.localnotification.LocalNotification;
import com.sydelix.lcm.localnotification.LocalNotificationManager;
import com.sydelix.lcm.sdk.LCMInitializer;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.agreement.LCMAgreementChecker;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.user.User;

import java.util.List;
import java.util.Map;

public final class LCMUnityProxy {
    static final String TAG = "LCMUnityProxy";

    // Fixed game tracking config; the caller's value is not used
    private static final String GAME_TRACK_CONFIG = "{\"ALIYUN_ENDPOINT\":\"ap-northeast-1.log.aliyuncs.com\", \"ALIYUN_ACCESS_KEY_ID\":\"YOUR_ACCESS_KEY_ID\", \"ALIYUN_ACCESS_KEY_SECRET\":\"YOUR_ACCESS_KEY_SECRET\", \"ALIYUN_PROJECT\":\"sd2-global\", \"ALIYUN_LOGSTORE\":\"sd2_client_sdk\"}";

    /**
     * Holds whichever activity the latest ShowAgreement or init call received.
     */
    static Activity activity;

    public interface IShowAgreementHandler
    {
        void onChecked();
        void onError();
    }

    /**
     * The base API is initialised with the activity before the region is read and the checker is
     * built. The checker's error text is dropped, so the handler only learns that the check
     * failed. A null handler is allowed and simply skips the notice.
     */
    public static void ShowAgreement(final Activity ac, final IShowAgreementHandler handler) {
        activity = ac;
        LCMBaseApi.getInstance().init(ac);
        Log.i("Unity", "ShowAgreement region : "+LCMAppInfoUtils.getRegion(activity));
        LCMAgreementChecker checker = new LCMAgreementChecker(activity);
        checker.check(new LCMAgreementChecker.Listener() {
            @Override
            public void onChecked() {
                Log.i("Unity", "Check Agreement ok");
                if (handler != null) {
                    handler.onChecked();
                }
            }

            @Override
            public void onError(String err) {
                Log.i("Unity", "Check Agreement false");
                if (handler != null) {
                    handler.onError();
                }
            }
        });
    }

    /**
     * The activity is stored at once. runOnUiThread runs the init immediately when called on the
     * UI thread and queues it when called from any other thread.
     */
    public static void init(final Activity ac, final LCMSDK.EventHandler handler) {
        activity = ac;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LCMSDK.init(activity, handler);
            }
        };
        ac.runOnUiThread(runnable);
    }

    /**
     * Posts to the stored activity, so init or ShowAgreement must have set it first.
     */
    public static void initContinueProcess(final LCMInitializer initializer) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                initializer.continueProcessing();
            }
        };
        activity.runOnUiThread(runnable);
    }

    public static void pause(Activity ac) {
        LCMSDK.pause(ac);
    }

    public static void resume(Activity ac) {
        LCMSDK.resume(ac);
    }

    public static void onActivityResult(Activity ac, int requestCode, int resultCode, Intent data) {
        LCMSDK.onActivityResult(ac, requestCode, resultCode, data);
    }

    public static void onNewIntent(Activity ac, Intent intent) {
        LCMSDK.onNewIntent(ac, intent);
    }

    public static void onDestroy(Activity ac) {
        LCMSDK.onDestroy(ac);
    }

    public static void onRestart(Activity ac) {
        LCMSDK.onRestart(ac);
    }

    public static void onStop(Activity ac) {
        LCMSDK.onStop(ac);
    }

    public static void onConfigurationChanged(Activity ac, Configuration newConfig) {
        LCMSDK.onConfigurationChanged(ac, newConfig);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        LCMSDK.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public static String getAccessToken() {
        return LCMSDK.getAccessToken();
    }

    public static User getCurrentUser() {
        return LCMSDK.getCurrentUser();
    }

    public static void getAllUserIds(Activity ac, LCMSDK.OnGetAllUserIdsComplete onGetAllUserIdsComplete) {
        LCMSDK.getAllUserIds(ac, onGetAllUserIdsComplete);
    }

    public static void resetUser(Activity ac, LCMSDK.OnResetUserComplete onResetUserComplete) {
        LCMSDK.resetUser(ac, onResetUserComplete);
    }

    public static void switchUser(Activity ac, String userId, LCMSDK.OnSwitchUserComplete onSwitchUserComplete) {
        LCMSDK.switchUser(ac, userId, onSwitchUserComplete);
    }

    public static String getSDKVersion() {
        return LCMSDK.getSDKVersion();
    }

    public static boolean isSandbox() {
        return LCMSDK.isSandbox();
    }

    /**
     * Returns an empty string when the app info for the stored activity cannot be loaded or has no
     * affcode entry.
     */
    public static String getAffcode() {
        Map<String, String> appInfo = LCMAppInfoUtils.loadAppInfo(activity);
        if (appInfo == null) {
            return "";
        }
        if (appInfo.containsKey("affcode")) {
            return appInfo.get("affcode");
        }
        return "";
    }

    /**
     * Same lookup as getAffcode, for the storeType entry.
     */
    public static String getStoreType() {
        Map<String, String> appInfo = LCMAppInfoUtils.loadAppInfo(activity);
        if (appInfo == null) {
            return "";
        }
        if (appInfo.containsKey("storeType")) {
            return appInfo.get("storeType");
        }
        return "";
    }

    public static void showCS(Activity ac) {
        // Always passes a fixed 0 as the second argument.
        LCMSDK.showCS(ac, 0);
    }

    public static void login() {
        // The stored activity is used only to reach the UI thread; LCMSDK.login itself takes no
        // activity.
        final Activity act = activity;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LCMSDK.login();
            }
        };
        act.runOnUiThread(runnable);
    }

    public static void logout() {
        final Activity act = activity;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LCMSDK.logout();
            }
        };
        act.runOnUiThread(runnable);
    }

    public static void quit() {
        final Activity act = activity;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LCMSDK.quit();
            }
        };
        act.runOnUiThread(runnable);
    }

    /**
     * The call is posted to the stored activity's UI thread, while ac is the activity handed to
     * LCMSDK.showAccount; the two need not be the same.
     */
    public static void showAccount(final Activity ac) {
        final Activity act = activity;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LCMSDK.showAccount(ac);
            }
        };
        act.runOnUiThread(runnable);
    }

    public static void checkAnnouncement() {
        LCMSDK.checkAnnouncement();
    }

    public static void setExtra(String key, String value) {
        LCMSDK.setExtra(key, value);
    }

    public static void setGameTrackConfig(String key) {
        Log.i("Unity", "setGameTrackConfig");
        LogService.setGameConfig(GAME_TRACK_CONFIG);
    }

    public static void trackGameEvent(String key, String value) {
        Log.i("Unity", "trackGameEvent : " + value);
        LCMSDK.trackGameEvent(key, value);
    }

    public static void showMenubar(final Activity ac) {
        final Activity act = activity;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LCMSDK.showMenubar(ac);
            }
        };
        act.runOnUiThread(runnable);
    }

    /**
     * Unlike the one-argument overload, this one posts to ac's own UI thread and does not need the
     * stored activity.
     */
    public static void showMenubar(final Activity ac, final int gravity) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LCMSDK.showMenubar(ac, gravity);
            }
        };
        ac.runOnUiThread(runnable);
    }

    public static void hideMenubar(final Activity ac) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LCMSDK.hideMenubar(ac);
            }
        };
        ac.runOnUiThread(runnable);
    }

    /**
     * This overload goes to PermissionUtils directly rather than through LCMSDK, and needs no
     * activity.
     */
    static public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        PermissionUtils.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    public static void  registerPermissions(Activity activity, Map<String, Boolean> permissions, PermissionUtils.OnRegisterPermissionListener regestPermissionListener)
    {
        LCMSDK.registerPermissions(activity,permissions,regestPermissionListener);
    }

    public static void linkAccount(final Activity ac, final User user, final SocialInfo socialInfo, final User.LinkAccountCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                user.linkAccount(ac,socialInfo,callback);
            }
        };
        ac.runOnUiThread(runnable);
    }

    /**
     * Unlike link, load and linkOrLoad, unlinking runs on the caller's thread with no UI-thread
     * post.
     */
    public static void unlinkAccount(final Activity ac, final User user, final SocialInfo socialInfo, final User.UnlinkAccountCallback callback) {
        user.unlinkAccount(ac,socialInfo,callback);
    }

    public static void loadAccount(final Activity ac, final User user, final SocialInfo socialInfo, final User.LoadAccountCallback callback)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                user.loadAccount(ac,socialInfo,callback);
            }
        };
        ac.runOnUiThread(runnable);
    }

    public static void linkOrLoadAccount(final Activity ac, final User user, final SocialInfo socialInfo, final User.LinkOrLoadAccountCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                user.linkOrLoadAccount(ac,socialInfo,callback);
            }
        };
        ac.runOnUiThread(runnable);

    }

    /**
     * This and the following local notification methods pass their arguments through and return
     * LocalNotificationManager's result unchanged.
     */
    public static boolean setOnce(Context context, int id,  LocalNotification notification) {
        return LocalNotificationManager.setOnce(context, id, notification);
    }

    public static boolean setRepeatingEveryDay(Context context, int id, LocalNotification notification) {
        return LocalNotificationManager.setRepeatingEveryDay(context, id, notification);
    }

    public static boolean setRepeatingEveryDay(Context context, int id,  LocalNotification notification, int delayDay){
        return LocalNotificationManager.setRepeatingEveryDay(context, id, notification, delayDay);
    }

    public static boolean setRepeatingDayOfWeek(Context context, int id, int dayOfWeek, LocalNotification notification) {
        return LocalNotificationManager.setRepeatingDayOfWeek(context, id, dayOfWeek, notification);
    }

    public static boolean removeLocalNotification(Context context, int id) {
        return LocalNotificationManager.removeLocalNotification(context, id);
    }

    public static int removeAllNotification(Context context) {
        return LocalNotificationManager.removeAllNotification(context);
    }

    public static void dispatchTouchEvent(Activity act, MotionEvent event) {
    }

    /**
     * The int code from Unity is mapped to an LCMAdditionalFunction. An unknown code makes
     * getEnumByCode throw, and the exception is caught here and printed, so the call does nothing
     * further.
     */
    public static void additionalFunction(Activity act, int code) {
        try {
            LCMSDK.additionalFunction(act, getEnumByCode(code));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shouldBlockResume(boolean should){
        LCMSDK.shouldBlockResume(should);
    }

    public static boolean isFirstToLinkOrLoad(){
        return LCMSDK.isFirstToLinkOrLoad();
    }

    public static void recover(Activity ac, List<VCBundle> bundles) {

    }



    /**
     * Scans the enum constants in declaration order and returns the first one whose getCode()
     * matches, so a code shared by two constants resolves to the earlier one.
     */
    private static LCMSDK.LCMAdditionalFunction getEnumByCode(int code) throws Exception {
        LCMSDK.LCMAdditionalFunction[] values = LCMSDK.LCMAdditionalFunction.values();
        if (values != null) {
            for (LCMSDK.LCMAdditionalFunction value : values) {
                if (value.getCode() == code) {
                    return value;
                }
            }
        }
        throw new Exception("additional function not found!");
    }

    /**
     * Finishes the stored activity, then kills the process; System.exit is reached only if the
     * process is still alive after killProcess.
     */
    public static void exitGame() {
        activity.finish();
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

}
