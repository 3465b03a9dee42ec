package com.sydelix.lcm.store.dena.auth.history;

/**
 * One saved login (stored with Gson in HistoryList): how the player logged in, the encrypted SSO
 * token that logs in again, and the account as entered and as shown.
 */
public class HistoryBean {

    private String loginMethod;
    /** AES-encrypted (AESOperator) SSO token. */
    private String ssoToken;
    private String account;
    private String denaId;
    private String showedAccount;
    /** Time of the login, ms. */
    private long timeStap;

    public HistoryBean(String loginMethod, String ssoToken, String account, String denaId, String showedAccount, long timeStap) {
        this.loginMethod = loginMethod;
        this.ssoToken = ssoToken;
        this.account = account;
        this.denaId = denaId;
        this.showedAccount = showedAccount;
        this.timeStap = timeStap;
    }

    public String getLoginMethod() {
        return loginMethod;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getDenaId() {
        return denaId;
    }

    public String getShowedAccount() {
        return showedAccount;
    }

    public void setShowedAccount(String showedAccount) {
        this.showedAccount = showedAccount;
    }

    public long getTimeStap() {
        return timeStap;
    }

    public void setTimeStap(long timeStap) {
        this.timeStap = timeStap;
    }
}
