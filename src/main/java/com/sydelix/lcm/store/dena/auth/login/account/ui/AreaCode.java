package com.sydelix.lcm.store.dena.auth.login.account.ui;

/**
 * A phone area code ("+86") and its region's name.
 */
public class AreaCode {

    private final String code;
    private final String desc;

    public AreaCode(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
