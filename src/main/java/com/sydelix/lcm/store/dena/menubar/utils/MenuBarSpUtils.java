package com.sydelix.lcm.store.dena.menubar.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The menu bar's saved state: position (MenuBarX, MenuBarY, isLeft), the orientation it was saved
 * in, and whether the user has placed it yet (isFirstInit).
 */
public class MenuBarSpUtils {
    private static final String PREFS_NAME = "dena_store_menubar_prefs";
    private final SharedPreferences mPrefs;

    public MenuBarSpUtils(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getCommonInt(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }

    public void setCommonInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public boolean getCommonBoolean(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public void setCommonBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
