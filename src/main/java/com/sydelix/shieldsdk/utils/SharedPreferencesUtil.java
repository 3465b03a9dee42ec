/*
 * Wraps one private SharedPreferences file. put picks the typed setter from the value's runtime
 * class and writes asynchronously with apply; get returns whatever object the file holds for the
 * key, in the type it was stored as.
 */
package com.sydelix.shieldsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named SharedPreferences file; values are stored by their type.
 */
public class SharedPreferencesUtil {

    private final SharedPreferences mPreferences;

    public SharedPreferencesUtil(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void put(String key, Object object) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else {
            // Anything else, including null and Double, is stored as its String.valueOf text, so
            // null becomes the string "null" and a Double comes back as a String.
            editor.putString(key, String.valueOf(object));
        }
        editor.apply();
    }

    /**
     * The stored value whatever its type, or defaultObject when the key is absent.
     */
    public Object get(String key, Object defaultObject) {
        // getAll copies the whole map on each call; callers must cast the result to the type put
        // chose.
        Object value = mPreferences.getAll().get(key);
        return value != null ? value : defaultObject;
    }

    public boolean contain(String key) {
        return mPreferences.contains(key);
    }
}
