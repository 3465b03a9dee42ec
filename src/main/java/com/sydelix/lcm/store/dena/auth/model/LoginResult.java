/*
 * Holds the fields of one login response in private mutable fields, each with a getter and setter,
 * plus a nested UserInfoBean for the user's ids. There is no validation and nothing is derived.
 * Every getter returns what was last set, or the Java default (null, 0 or false) if nothing was.
 */
package com.sydelix.lcm.store.dena.auth.model;

public class LoginResult {

    private String accessToken;
    private UserInfoBean userInfo;
    private String ssoToken;
    /**
     * The three real-name values are plain ints, not booleans, so their meaning is left to
     * callers; unset, they read 0.
     */
    private int realNameType;
    private int hasRealName;
    private int realNameCanSkip;
    private boolean canBind;
    private boolean newUserFlag;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public UserInfoBean getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfoBean userInfo) {
        this.userInfo = userInfo;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

    public int getRealNameType() {
        return realNameType;
    }

    public void setRealNameType(int realNameType) {
        this.realNameType = realNameType;
    }

    public int getHasRealName() {
        return hasRealName;
    }

    public void setHasRealName(int hasRealName) {
        this.hasRealName = hasRealName;
    }

    public int getRealNameCanSkip() {
        return realNameCanSkip;
    }

    public void setRealNameCanSkip(int realNameCanSkip) {
        this.realNameCanSkip = realNameCanSkip;
    }

    public boolean getCanBind() {
        return canBind;
    }

    public void setCanBind(boolean canBind) {
        this.canBind = canBind;
    }

    public boolean isNewUserFlag() {
        return newUserFlag;
    }

    public void setNewUserFlag(boolean newUserFlag) {
        this.newUserFlag = newUserFlag;
    }

    /**
     * Static nested, so it can be created without a LoginResult instance; both ids are ints that
     * default to 0.
     */
    public static class UserInfoBean {

        private int openId;
        private int mid;

        public int getOpenId() {
            return openId;
        }

        public void setOpenId(int openId) {
            this.openId = openId;
        }

        public int getMid() {
            return mid;
        }

        public void setMid(int mid) {
            this.mid = mid;
        }
    }
}
