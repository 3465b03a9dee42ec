/*
 * Sets up logging, resources and the HTTP stack when the app process starts, tracks whether any
 * activity is visible, and holds settings shared by the whole program in static fields. onCreate
 * runs in a fixed order: parent setup, the two loggers, the resource helper, the HTTP helper, then
 * the optional event log service. After that it records an init event, but only in the main
 * process, and finally registers the lifecycle callbacks that keep the foreground flag current.
 * The static fields are plain get/set pairs that live for the whole process and are shared by
 * every caller.
 */
package com.obtarel;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sydelix.lcm.application.DeNAApplication;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.LogEvent;
import com.sydelix.lcm.base.utils.LogService;
import com.sydelix.lcm.http.processor.OkHttpProcessor;
import com.sydelix.shieldsdk.http.utils.HttpLog;

import java.util.List;
import java.util.Map;

/**
 * Abstract, so the app must supply a concrete subclass for onCreate to run.
 */
public abstract class BaseApplication extends DeNAApplication {
    private final static String TAG = BaseApplication.class.getSimpleName();
    private static String lid;
    private static String productId;
    private static String csUrl;
    private static String agreementId;
    private static String preAgreementUrl;
    private static String channelId;
    /**
     * Until their setters run, these defaults apply: csType 0, faqShowAgreement 0, repayFlag
     * false.
     */
    private static int csType = 0;
    private static int faqShowAgreement = 0;
    private static boolean repayFlag = false;
    private static String region;
    private static boolean sandbox;
    private static String signatureSHA1;
    private static boolean isFirstToLinkOrLoad;
    private static Map<String, String> storeInfoMap;
    /**
     * Number of activities that are started but not yet stopped, across the whole process; only
     * the lifecycle callbacks below change it, and 0 means none is visible.
     */
    private static int mActivityCount;

    @Override
    public void onCreate() {
        // Parent initialisation runs before any of the steps below use the application object.
        super.onCreate();

        //init log
        LCMLog.init(getApplication());
        HttpLog.init(getApplication());

        LCMResource.getInstance(getApplication());
        // Installs the processor that HttpHelper.obtain() uses for later requests, including the
        // cert download in OAIDHelper, so this must run before any of them.
        HttpHelper.obtain().init(new OkHttpProcessor());
        // The event log service starts unless the manifest meta-data flag DISABLE_LCM_LOG_EVENT is
        // true.
        if (!logEventDisabled()) {
            LogService.init(getApplication());
        }
        // 只在主进程记录初始化事件
        if (getApplication().getPackageName().equals(getProcessName(getApplication(), android.os.Process.myPid()))) {
            logInitEvent(getApplication());
        }
        // Registered last, so the foreground count starts with the first activity launched after
        // setup.
        registerCallbacks(getApplication());
    }

    /**
     * Reads a boolean from the app's manifest meta-data, which is false when the key is absent.
     * Any exception, including a null bundle when the app declares no meta-data, is printed and
     * also yields false, so event logging stays on.
     */
    private boolean logEventDisabled() {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getBoolean("DISABLE_LCM_LOG_EVENT", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void logInitEvent(final Context context) {
        // The event is sent on a new thread so onCreate does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogService.logRestrictedEvent(LogEvent.APP_INIT, true);
            }
        }).start();
    }

    /**
     * Looks through the running processes for the given pid and returns that process's name, or
     * null when none matches. "activity" is the system service name that yields the
     * ActivityManager.
     */
    private static String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService("activity");
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            try {
                if (procInfo.pid == pid) {
                    return procInfo.processName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Only start and stop are counted. Example: A starts (0→1, foreground true), B starts (1→2), A
     * stops (2→1, no change), B stops (1→0, foreground false). When switching between activities,
     * the new one starts before the old one stops, so the count does not drop to 0 in between.
     */
    private static void registerCallbacks(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

            @Override
            public void onActivityStarted(Activity activity) {
                if (mActivityCount == 0) {
                    LCMAppInfoUtils.setAppForeground(true);
                }
                mActivityCount++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mActivityCount--;
                if (mActivityCount == 0) {
                    LCMAppInfoUtils.setAppForeground(false);
                }
            }
        });
    }

    /**
     * The accessors below read and write without checks or locking. A getter returns null, false
     * or 0 until its setter has run.
     */
    public static String getRegion() {
        return region;
    }

    public static void setRegion(String region) {
        BaseApplication.region = region;
    }

    public static boolean getSandbox() {
        return sandbox;
    }

    public static void setSandbox(boolean sandbox) {
        BaseApplication.sandbox = sandbox;
    }

    public static String getSignatureSHA1() {
        return signatureSHA1;
    }

    public static void setSignatureSHA1(String signatureSHA1) {
        BaseApplication.signatureSHA1 = signatureSHA1;
    }


    public static boolean isFirstToLinkOrLoad() {
        return isFirstToLinkOrLoad;
    }

    public static void setFirstToLinkOrLoad(boolean firstToLinkOrLoad) {
        isFirstToLinkOrLoad = firstToLinkOrLoad;
    }

    public static Map<String, String> getStoreInfoMap() {
        return storeInfoMap;
    }

    public static void setStoreInfoMap(Map<String, String> storeInfoMap) {
        // The caller's map reference is stored as is, so later changes to that map are seen by
        // every reader of getStoreInfoMap.
        BaseApplication.storeInfoMap = storeInfoMap;
    }

    public static boolean getRepayFlag() {
        return repayFlag;
    }

    public static void setRepayFlag(boolean repayFlag) {
        BaseApplication.repayFlag = repayFlag;
    }

    public static String getLid() {
        return lid;
    }

    public static void setLid(String lid) {
        BaseApplication.lid = lid;
    }

    public static String getProductId() {
        return productId;
    }

    public static void setProductId(String productId) {
        BaseApplication.productId = productId;
    }

    public static String getCsUrl() {
        return csUrl;
    }

    public static void setCsUrl(String csUrl) {
        BaseApplication.csUrl = csUrl;
    }

    public static int getCsType() {
        return csType;
    }

    public static void setCsType(int csType) {
        BaseApplication.csType = csType;
    }

    public static int getFaqShowAgreement() {
        return faqShowAgreement;
    }

    public static void setFaqShowAgreement(int faqShowAgreement) {
        BaseApplication.faqShowAgreement = faqShowAgreement;
    }

    public static String getAgreementId() {
        return agreementId;
    }

    public static void setAgreementId(String agreementId) {
        BaseApplication.agreementId = agreementId;
    }

    public static String getPreAgreementUrl() {
        return preAgreementUrl;
    }

    public static void setPreAgreementUrl(String preAgreementUrl) {
        BaseApplication.preAgreementUrl = preAgreementUrl;
    }

    public static String getChannelId() {
        return channelId;
    }

    public static void setChannelId(String channelId) {
        BaseApplication.channelId = channelId;
    }

}
