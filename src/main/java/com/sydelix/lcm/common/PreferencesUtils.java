/*
 * Keeps the SDK's shared preferences in one private SharedPreferences file: named string sets,
 * plus a url, a path and a flag that together describe an unfinished task. Getters return null, or
 * false for the flag, until a value has been stored. Every setter writes with apply(), so a later
 * read sees the value at once while the disk write happens in the background.
 */
package com.sydelix.lcm.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's common preferences: string sets by name, and the state of an unfinished update
 * download.
 */
public class PreferencesUtils {

    private static final String PREFS_NAME = "lcm_common_prefs";
    private static final String KEY_UTASK_URL = "lcm_unfinished_task_url";
    private static final String KEY_UTASK_SPATH = "lcm_unfinished_task_spath";
    private static final String KEY_UNFINISHED_TASK_FLAG = "lcm_unfinished_task_flag";

    private final SharedPreferences mPrefs;

    public PreferencesUtils(Context context) {
        // Opening through the application context keeps this object from holding on to a caller's
        // activity.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A copy of the stored set, which callers may change, or null when none is stored.
     */
    public Set<String> getCommonStringSet(String name) {
        Set<String> set = mPrefs.getStringSet(name, null);
        // The set that getStringSet returns must not be changed, so callers get their own HashSet.
        return set == null ? null : new HashSet<>(set);
    }

    /**
     * null removes the set.
     */
    public void setCommonStringSet(String name, Set<String> set) {
        if (set == null) {
            mPrefs.edit().remove(name).apply();
        } else {
            // Stores a copy, so later changes to the caller's set do not alter the stored value.
            mPrefs.edit().putStringSet(name, new HashSet<>(set)).apply();
        }
    }

    public String getUTaskUrl() {
        // Returns null until a url has been saved.
        return mPrefs.getString(KEY_UTASK_URL, null);
    }

    public void setUTaskUrl(String url) {
        mPrefs.edit().putString(KEY_UTASK_URL, url).apply();
    }

    public String getUTaskSPath() {
        return mPrefs.getString(KEY_UTASK_SPATH, null);
    }

    public void setUTaskSPath(String path) {
        mPrefs.edit().putString(KEY_UTASK_SPATH, path).apply();
    }

    public boolean getUnfinishedTaskFlag() {
        // Returns false until the flag has been stored.
        return mPrefs.getBoolean(KEY_UNFINISHED_TASK_FLAG, false);
    }

    public void setUnfinishedTaskFlag(boolean flag) {
        mPrefs.edit().putBoolean(KEY_UNFINISHED_TASK_FLAG, flag).apply();
    }
}
