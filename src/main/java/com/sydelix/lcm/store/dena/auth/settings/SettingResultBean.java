/*
 * The result fields of a settings call. With no setters or constructor, the fields stay 0 or null
 * unless filled reflectively, as JSON libraries do.
 */
package com.sydelix.lcm.store.dena.auth.settings;

/**
 * 设置类接口（设密码、绑定手机/邮箱/第三方账号）的返回。
 */
public class SettingResultBean {

    private int code;
    private String message;
    private String uniId;
    /**
     * Null when the response has no userInfo object.
     */
    private UserInfoBean userInfo;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getUniId() {
        return uniId;
    }

    public UserInfoBean getUserInfo() {
        return userInfo;
    }

    /**
     * 设置完成后的账号等级。
     */
    public static class UserInfoBean {

        private int level;
        private int levelType;

        public int getLevel() {
            return level;
        }

        public int getLevelType() {
            return levelType;
        }
    }
}
