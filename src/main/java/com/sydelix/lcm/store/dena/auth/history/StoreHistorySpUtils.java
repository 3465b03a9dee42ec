/*
 * Keeps one process-wide helper for the preferences file "dena_store_login_history".
 */
package com.sydelix.lcm.store.dena.auth.history;

import android.content.Context;

import com.sydelix.lcm.base.store.utils.DenaStorePreferencesUtil;

/**
 * Preferences file of the login history.
 */
public class StoreHistorySpUtils extends DenaStorePreferencesUtil {

    private static final String PREFS_NAME = "dena_store_login_history";

    private static StoreHistorySpUtils mInstanse;

    private StoreHistorySpUtils(Context context) {
        super(context, PREFS_NAME);
    }

    /**
     * The context of the first call is kept, and later contexts are ignored.
     */
    public static synchronized StoreHistorySpUtils getInstanse(Context context) {
        if (mInstanse == null) {
            mInstanse = new StoreHistorySpUtils(context);
        }
        return mInstanse;
    }
}
