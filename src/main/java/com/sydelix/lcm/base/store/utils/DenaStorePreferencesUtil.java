package com.sydelix.lcm.base.store.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The store's preferences (SSO token and method, real-name state). Subclasses keep their own
 * singleton and may use a file of their own.
 */
public class DenaStorePreferencesUtil {

    private static final String PREFS_NAME = "dena_store_prefs";

    private static DenaStorePreferencesUtil mInstanse;

    private final SharedPreferences mPrefs;

    protected DenaStorePreferencesUtil(Context context) {
        this(context, PREFS_NAME);
    }

    protected DenaStorePreferencesUtil(Context context, String prefsName) {
        mPrefs = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static synchronized DenaStorePreferencesUtil getInstanse(Context context) {
        if (mInstanse == null) {
            mInstanse = new DenaStorePreferencesUtil(context);
        }
        return mInstanse;
    }

    /**
     * Null when the key is absent.
     */
    public String getCommonString(String key) {
        return mPrefs.getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public void setCommonString(String key, String value) {
        if (value == null) {
            mPrefs.edit().remove(key).apply();
        } else {
            mPrefs.edit().putString(key, value).apply();
        }
    }

    public int getCommonInteger(String key) {
        return mPrefs.getInt(key, 0);
    }

    public void setCommonInteger(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public boolean getCommonBoolean(String key) {
        return mPrefs.getBoolean(key, false);
    }

    public void setCommonBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
