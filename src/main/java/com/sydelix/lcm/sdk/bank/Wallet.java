/*
 * Holds a paid balance, a free balance and a currency, and fetches them asynchronously through two
 * static entry points. getCurrentBalance hands the work to LCMBankTask and wraps its three values
 * in a Wallet. isShowBalance sends a GET to the balance-info endpoint and parses the JSON into a
 * Wallet plus an isShow flag. Each fetch reports back through one onComplete call, and exactly one
 * of the wallet and the error is non-null.
 */
package com.sydelix.lcm.sdk.bank;

import android.app.Activity;

import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.sdk.LCMError;

import org.json.JSONObject;

/**
 * Bank wallet with paid balance, free balance, and currency.
 *
 */
public class Wallet {
    public static final String TAG = Wallet.class.getSimpleName();

    private int paidBalance;

    private int freeBalance;

    private String currency;

    /**
     * Stores the values exactly as given, with no validation, so a null currency or a negative
     * balance passes straight through.
     */
    public Wallet(int paidBalance, int freeBalance, String currency) {
        this.paidBalance = paidBalance;
        this.freeBalance = freeBalance;
        this.currency = currency;
    }

    /**
     * Get user's current balance.
     */
    public static void getCurrentBalance(Activity activity, final WalletCallback callback) {
        LCMBankTask bankTask = LCMBankTask.getInstance(activity);
        bankTask.getCurrentBalance(new LCMBankTask.OnGetCurrentBalance() {
            @Override
            public void onComplete(int paidBalance, int freeBalance, String currency) {
                LCMLog.d(TAG, "getCurrentBalance success. "
                        + "\npaidBalance: " + paidBalance
                        + "\nfreeBalance: " + freeBalance
                        + "\ncurrency: " + currency);
                Wallet wallet = new Wallet(paidBalance, freeBalance, currency);

                // Success passes a null error and failure passes a null wallet, so callers tell
                // the outcome by checking which argument is null.
                callback.onComplete(wallet, null);
            }

            @Override
            public void onError(LCMError error) {
                LCMLog.e(TAG, "getCurrentBalance error. "
                        + "errorCode: " + error.getErrorCode() + "; errorMsg: " + error.getErrorMsg());
                callback.onComplete(null, error);
            }
        });
    }

    /**
     * Get user's current paid balance.
     */
    public int getPaidBalance() {
        return paidBalance;
    }

    /**
     * Get user's current free balance.
     */
    public int getFreeBalance() {
        return freeBalance;
    }

    /**
     * Get currency.
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Check if show balance by user
     */
    public static void isShowBalance(Activity activity, final OnShowBalanceCallback showBalanceCallback) {
        // When either argument is null the request is only logged and never sent, and no callback
        // fires, so the caller gets no answer at all.
        if (activity == null || showBalanceCallback == null) {
            LCMLog.e(TAG, "activity & callback could not be null");
            return;
        }

        // The url stays null when getBalanceInfoApi throws, so a domain lookup failure reaches the
        // same null-url branch and reports BANK_GET_BALANCE_INFO_ERROR.
        String url = null;
        try {
            url = BankApiConst.getBalanceInfoApi();
        } catch (LCMException e) {
            LCMLog.e(TAG, "get domain error.", e);
        }

        if (url == null) {
            LCMLog.e(TAG, "getIsShowBalance url is null.");
            showBalanceCallback.onComplete(null, false,
                    new LCMError(LCMError.ErrorType.BANK_GET_BALANCE_INFO_ERROR.getErrorCode(), "getIsShowBalance url can not be null.",
                            LCMError.ErrorType.BANK_GET_BALANCE_INFO_ERROR));
            return;
        }

        HttpHelper.obtain().get(url, null, new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject json) {

                LCMLog.d(TAG, "isShowBalance response:" + json);

                // optInt returns 0 for a missing or non-numeric field, so an absent balance
                // becomes 0 and an absent "isShow" means hidden; optString gives an empty currency
                // when the field is missing.
                int isShowInt = json.optInt("isShow");
                int paidBalance = json.optInt("paidBalance");
                int freeBalance = json.optInt("freeBalance");
                String currency = json.optString("currency");

                // Only the exact value 1 shows the balance; 0, 2 or a missing field all give
                // false.
                boolean isShow = isShowInt == 1 ? true : false;
                Wallet wallet = new Wallet(paidBalance, freeBalance, currency);

                showBalanceCallback.onComplete(wallet, isShow, null);
            }

            @Override
            public void onFailure(HttpError error) {
                LCMLog.e(TAG, "isShowBalance error" + error.getMessage(), error);

                // On an HTTP failure the callback gets a null wallet and isShow false, with the
                // HttpError wrapped in a bank balance-info error.
                showBalanceCallback.onComplete(null, false,
                        new LCMError(error, LCMError.ErrorType.BANK_GET_BALANCE_INFO_ERROR));
            }
        });
    }

    @Override
    public String toString() {
        return "{paidBalance:" + paidBalance + ", freeBalance:" + freeBalance + ", currency:" + currency + "}";
    }

    public interface WalletCallback {
        void onComplete(Wallet wallet, LCMError error);
    }

    public interface OnShowBalanceCallback {
        void onComplete(Wallet wallet, boolean isShow, LCMError error);
    }
}
