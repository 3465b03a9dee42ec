package com.sydelix.lcm.store.dena.auth.history;

import java.util.List;

/**
 * The saved logins, newest first, as stored under "history".
 */
public class HistoryList {

    private List<HistoryBean> list;

    public HistoryList(List<HistoryBean> list) {
        this.list = list;
    }

    public List<HistoryBean> getList() {
        return list;
    }
}
