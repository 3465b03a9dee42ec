/*
 * Builds the bank URLs for balances, bundles, orders, repayment, recovery and tracking by
 * appending fixed paths to the SDK base API. Each getter calls api, which reads the base on every
 * call and throws LCMException when it is null or empty.
 */
package com.sydelix.lcm.sdk.bank;

import android.text.TextUtils;

import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.exception.LCMException;

/**
 * Addresses of the bank (VC bundle, order, balance) endpoints, on the SDK base API.
 */
public class BankApiConst {

    /**
     * The path is appended unchanged, so the base should not end with "/" if the URL is to have a
     * single separator.
     */
    private static String api(String path) throws LCMException {
        String base = LCMBaseApi.getInstance().getSdkBaseApi();
        if (TextUtils.isEmpty(base)) {
            throw new LCMException("sdk base api is not init");
        }
        return base + path;
    }

    /**
     * This is a complete URL, unlike getGetCurrentBalanceApi, whose result still needs a user id
     * appended.
     */
    public static String getBalanceInfoApi() throws LCMException {
        return api("/bank/balance/info");
    }

    public static String getGetAsListApi() throws LCMException {
        return api("/bank/bundles");
    }

    public static String getGetCreateOrderApi() throws LCMException {
        return api("/bank/order/create");
    }

    public static String getNotifyApi() throws LCMException {
        return api("/bank/order/notify");
    }

    public static String getRepayApi() throws LCMException {
        return api("/bank/repay");
    }

    /**
     * The caller appends the user id, so this ends with "/".
     */
    public static String getGetCurrentBalanceApi() throws LCMException {
        return api("/bank/balance/");
    }

    public static String getRecoveryApi() throws LCMException {
        return api("/bank/recovery");
    }

    public static String getTrackApi() throws LCMException {
        return api("/bank/order/track");
    }
}
