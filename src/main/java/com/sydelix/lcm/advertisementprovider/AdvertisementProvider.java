/*
 * Fronts each ad-tracking SDK adapter through one facade. getInstance maps an ad type string to a
 * class name, loads that class by reflection, builds it with an (Activity, boolean sandbox)
 * constructor and caches the wrapper per type in a static map. Each forwarding method looks the
 * wrapper up again by its type, finds the same-named public method on the adapter class and
 * invokes it, logging any failure instead of throwing. getInstance must run first for a type, and
 * onDestroy drops that type's entry, so forwarding calls made after it only log an error until
 * getInstance is called again.
 */
package com.sydelix.lcm.advertisementprovider;

import android.app.Activity;

import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Advertisement Provider
 */

public class AdvertisementProvider  {

    private static final String TAG = AdvertisementProvider.class.getSimpleName();
    /**
     * Holds one wrapper per ad type string, shared process-wide, so repeated getInstance calls
     * with the same type return the same object.
     */
    private static Map<String,AdvertisementProvider> insMap = new HashMap<>();

    /**
     * Built on first use by getAdvertisementProviderClassMap.
     */
    private static Map<String, String> advertisementProviderClassMap;

    /**
     * This type is the key back into insMap; clazz and instance are the loaded adapter class and
     * the object built from it.
     */
    private String advertisementType;// adjust , gdt etc
    private Class<?> clazz;
    private Object instance;

    public class AdType{
        public static final String ADJUST = "adjust";
        public static final String GDT = "gdt";
        public static final String ADBRIX = "adbrix";
        public static final String MAT = "metaps";
        public static final String FACEBOOK = "facebook";
        public static final String TOUTIAO = "toutiao";
        public static final String FIREBASE = "firebase";
        public static final String TAPJOY = "tapjoy";
        public static final String TALKINGDATA = "TalkingData";
        public static final String APPSFLYER = "appsflyer";
        public static final String KWAI = "kwai";
        public static final String FOX = "fox";
    }

    /**
     * Returns the cached wrapper when one exists, otherwise builds it. Any failure is printed and
     * the method returns whatever insMap holds for the type, which is null when nothing was
     * cached, so callers must check the result. Such failures include a type with no class name, a
     * missing class, no matching constructor or a throwing constructor.
     */
    public static AdvertisementProvider getInstance(Activity activity,String adType){

        LCMLog.init(activity);

        if(adType != null && insMap !=null && insMap.get(adType) != null){
            return insMap.get(adType);
        }

        try {
            // The sandbox flag is passed to the adapter as its second constructor argument.
            boolean isSandbox = LCMAppInfoUtils.getSandbox(activity);
            String className = getAdvertisementProviderClassMap().get(adType);

            LCMLog.d(TAG, "className="+className);
            Class<?> clazz = Class.forName(className);
            // Adapters must declare a public constructor taking exactly (Activity, boolean), as
            // AppsFlyerAdProvider does.
            Constructor<?> constructor = clazz.getConstructor(Activity.class,boolean.class);

            AdvertisementProvider mInstance = new AdvertisementProvider();
            mInstance.advertisementType = adType;
            mInstance.clazz = clazz;
            mInstance.instance = constructor.newInstance(activity,isSandbox);
            // Only reached after the constructor succeeds, so a failed build leaves no entry and
            // the next call tries again.
            insMap.put(adType,mInstance);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return insMap.get(adType);
    }

    /**
     * init
     */
    public  void init(Activity activity, JSONObject jsonObject){

        LCMLog.i(TAG, "init(). json=" + jsonObject);

        try {
            // Reads clazz and instance through insMap rather than this object's own fields. After
            // onDestroy removes the entry, the lookup yields null, the NullPointerException lands
            // in the catch, and the call is only logged.
            Method method = insMap.get(advertisementType).clazz.getMethod("init",Activity.class,JSONObject.class);
            // Exceptions thrown inside the adapter arrive wrapped in InvocationTargetException and
            // are logged here. An example is AppsFlyerAdProvider.init's IllegalArgumentException
            // for missing advParams.
            method.invoke(insMap.get(advertisementType).instance,activity,jsonObject);
        } catch (Exception e) {
            LCMLog.e(TAG, "No method init found", e);
        }
    }

    /**
     * trackingEvent : include purchase,login,register
     */
    public void trackEvent(Activity activity,String eventname, JSONObject jsonObject){

        LCMLog.i(TAG, "trackEvent() event=" + eventname+" json="+jsonObject);

        try {
            // getMethod needs an exact public match on (Activity, String, JSONObject). An adapter
            // without it only produces the error log.
            Method method = insMap.get(advertisementType).clazz.getMethod("trackEvent",Activity.class,String.class,JSONObject.class);
            method.invoke(insMap.get(advertisementType).instance,activity,eventname,jsonObject);
        } catch (Exception e) {
            LCMLog.e(TAG, "No method trackingPurchase found", e);
        }

    }

    /**
     * call onLogin
     */
    public void onLogin(String userid){

        LCMLog.i(TAG, "onlogin: userid=" + userid);

        try {
            // Looks for an adapter method taking a single String. AppsFlyerAdProvider declares
            // none, so for that type this call only logs.
            Method method = insMap.get(advertisementType).clazz.getMethod("onLogin",String.class);
            method.invoke(insMap.get(advertisementType).instance,userid);
        } catch (Exception e) {
            LCMLog.e(TAG, "No method onlogin found", e);
        }
    }

    /**
     * call onRegister
     */
    public void onRegister(String userid){

        LCMLog.i(TAG, "onRegister: userid=" + userid);

        try {
            Method method = insMap.get(advertisementType).clazz.getMethod("onRegister",String.class);
            method.invoke(insMap.get(advertisementType).instance,userid);
        } catch (Exception e) {
            LCMLog.e(TAG, "No method onRegister found", e);
        }
    }

    public void onResume(Activity activity){

        LCMLog.i(TAG,"onResume");

        try {
            Method method = insMap.get(advertisementType).clazz.getMethod("onResume",Activity.class);
            method.invoke(insMap.get(advertisementType).instance,activity);
        } catch (Exception e) {
            LCMLog.e(TAG, "No method onResume found.\n" + e.toString());
        }

    }

    public void onPause(Activity activity){

        LCMLog.i(TAG,"onPause");

        try {
            Method method = insMap.get(advertisementType).clazz.getMethod("onPause",Activity.class);
            method.invoke(insMap.get(advertisementType).instance,activity);
        } catch (Exception e) {
            LCMLog.e(TAG, "No method onPause found.\n" + e.toString());
        }
    }

    /**
     * call when activity onDestroy
     */
    public void onDestroy(Activity activity){

        LCMLog.i(TAG,"onDestroy()");

        // Only removes this type's cache entry, so the next getInstance builds a fresh adapter.
        // The adapter object itself receives no call.
        insMap.remove(advertisementType);
    }


    public void onLogin(Activity activity,String userId) {

    }

    private static Map<String, String> getAdvertisementProviderClassMap() {
        if (null == advertisementProviderClassMap) {
            advertisementProviderClassMap = new AdvertisementProviderClassMap();
        }

        return advertisementProviderClassMap;
    }

}
