/*
 * Immutable pair of a numeric dialing code and a display name; AreaAdapter joins the two for
 * display and ModifyMobileActivity sends the code as a string.
 */
package com.sydelix.lcm.store.dena.auth.settings.mobile;

/**
 * 手机区号选项：区号与地区名。
 */
public class AreaBean {

    private final int code;
    private final String name;

    public AreaBean(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "AreaBean{code=" + code + ", name=" + name + "}";
    }
}
