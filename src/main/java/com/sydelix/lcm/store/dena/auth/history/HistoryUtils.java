/*
 * Stores the login history as one JSON string under "history" through StoreHistorySpUtils, with
 * Gson converting a HistoryList wrapper in both directions. It also maps a login method to a
 * drawable name. saveHistories sorts the caller's list in place, newest first, before writing it,
 * so readers can treat element 0 as most recent. Each read parses the stored string again; nothing
 * is cached.
 */
package com.sydelix.lcm.store.dena.auth.history;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryUtils {

    private static final String HISTORY_KEY = "history";

    /**
     * "SMS" becomes "dena_store_history_icon_sms"; null, "" and "sso" give the default. The "sso"
     * check is case-sensitive, so "SSO" becomes "dena_store_history_icon_sso".
     */
    public static String getIconId(String loginMethod) {
        if (TextUtils.isEmpty(loginMethod) || loginMethod.equals("sso")) {
            return getDefaultIconId();
        }
        return "dena_store_history_icon_" + loginMethod.toLowerCase();
    }

    public static String getDefaultIconId() {
        return "dena_store_history_icon_pwd";
    }

    /**
     * A null list skips sorting but is still wrapped and overwrites the stored value.
     */
    public static void saveHistories(Context context, List<HistoryBean> historyBeanList) {
        if (historyBeanList != null) {
            // newest first
            Collections.sort(historyBeanList, new Comparator<HistoryBean>() {
                @Override
                public int compare(HistoryBean bean1, HistoryBean bean2) {
                    // Sorts in descending timestamp order: 5, 9, 7 becomes 9, 7, 5.
                    // Collections.sort is stable, so equal timestamps keep their relative order.
                    if (bean1.getTimeStap() < bean2.getTimeStap()) {
                        return 1;
                    } else if (bean1.getTimeStap() > bean2.getTimeStap()) {
                        return -1;
                    }
                    return 0;
                }
            });
        }
        Gson gson = new Gson();
        HistoryList historyList = new HistoryList(historyBeanList);
        String json = gson.toJson(historyList);
        StoreHistorySpUtils.getInstanse(context).setCommonString(HISTORY_KEY, json);
    }

    /**
     * Returns true only when the stored text is non-empty, parses, and holds a non-empty list.
     * Malformed JSON makes fromJson throw, and that is not caught here.
     */
    public static boolean hasHistory(Context context) {
        String historyString = StoreHistorySpUtils.getInstanse(context).getCommonString(HISTORY_KEY);
        if (TextUtils.isEmpty(historyString)) {
            return false;
        }
        Gson gson = new Gson();
        HistoryList historyList = gson.fromJson(historyString, HistoryList.class);
        return historyList != null && historyList.getList() != null && historyList.getList().size() > 0;
    }

    /**
     * Returns null when nothing is stored, but may return an empty list, so callers check both.
     */
    public static List<HistoryBean> getHistories(Context context) {
        String historyString = StoreHistorySpUtils.getInstanse(context).getCommonString(HISTORY_KEY);
        if (TextUtils.isEmpty(historyString)) {
            return null;
        }
        Gson gson = new Gson();
        HistoryList historyList = gson.fromJson(historyString, HistoryList.class);
        return historyList != null ? historyList.getList() : null;
    }
}
