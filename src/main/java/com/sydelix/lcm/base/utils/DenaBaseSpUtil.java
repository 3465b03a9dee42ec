/*
 * Keeps strings and flags in one private preferences file named after the app's package, shared
 * through a lazily made singleton.
 */
package com.sydelix.lcm.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences "dena_base_cache_<package>" (the log providers read CurrentCountryCode from the same
 * file).
 */
public class DenaBaseSpUtil {

    private static DenaBaseSpUtil mInstance;

    private final SharedPreferences mPrefs;

    private DenaBaseSpUtil(Context context) {
        mPrefs = context.getSharedPreferences("dena_base_cache_" + context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static synchronized DenaBaseSpUtil getInstanse(Context context) {
        if (mInstance == null) {
            // The application context is used so the singleton does not hold an activity.
            mInstance = new DenaBaseSpUtil(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Null when the key is absent.
     */
    public String getCommonString(String key) {
        return mPrefs.getString(key, null);
    }

    public void setCommonString(String key, String value) {
        // apply writes in the background; per SharedPreferences, a null value removes the key.
        mPrefs.edit().putString(key, value).apply();
    }

    public boolean getCommonBoolean(String key) {
        // Absent keys read as false.
        return mPrefs.getBoolean(key, false);
    }

    public void setCommonBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
