package com.sydelix.lcm.store.dena.menubar.model;

import java.util.List;

/**
 * The menu-bar list answer: {"code": 200, "message": ..., "menuBarList": [MenuBarBean...]}.
 */
public class MenuBarBeanList {
    private List<MenuBarBean> menuBarList;

    public List<MenuBarBean> getMenuBarList() {
        return menuBarList;
    }
}
