/*
 * A sortable entry for the login-type picker. It holds a priority and the resource names its
 * button needs. Lower priorities sort first.
 */
package com.sydelix.lcm.store.dena.auth.login.bean;

/**
 * A login type of the picker: its method and the names of its icon, button background and label
 * resources. Sorted by priority, lowest first.
 */
public class LoginTypeBean implements Comparable<LoginTypeBean> {

    private int priority;
    private String loginMethod;
    /**
     * Resource names, not numeric ids; the getters return them unresolved.
     */
    private String iconResId;
    private String bgResId;
    private String nameResId;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getLoginMethod() {
        return loginMethod;
    }

    public void setLoginMethod(String loginMethod) {
        this.loginMethod = loginMethod;
    }

    public String getIconResId() {
        return iconResId;
    }

    public void setIconResId(String iconResId) {
        this.iconResId = iconResId;
    }

    public String getBgResId() {
        return bgResId;
    }

    public void setBgResId(String bgResId) {
        this.bgResId = bgResId;
    }

    public String getNameResId() {
        return nameResId;
    }

    public void setNameResId(String nameResId) {
        this.nameResId = nameResId;
    }

    @Override
    public int compareTo(LoginTypeBean other) {
        // Integer.compare avoids the overflow that subtracting two extreme priorities could cause.
        // Equal priorities give 0, so their relative order depends on the sort that is used.
        return Integer.compare(priority, other.priority);
    }
}
