package com.sydelix.lcm.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Static access to the SDK's base preferences file "lcm_base_prefs".
 */
public class PreferencesUtils {

    private static final String PREFS_NAME = "lcm_base_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A copy of the stored set, safe to change; null when the key is absent.
     */
    public static Set<String> getStringSet(Context context, String key) {
        Set<String> set = prefs(context).getStringSet(key, null);
        return set == null ? null : new HashSet<>(set);
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        prefs(context).edit().putStringSet(key, new HashSet<>(values)).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
