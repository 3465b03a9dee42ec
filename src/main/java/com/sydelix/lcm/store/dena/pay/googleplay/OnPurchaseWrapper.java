package com.sydelix.lcm.store.dena.pay.googleplay;

import com.sydelix.lcm.base.callback.OnPurchase;
import com.sydelix.lcm.base.utils.LCMLog;

import org.json.JSONObject;

/**
 * Hands one purchase its one result: the first success or error goes to the caller and ends the
 * purchase; later answers (a second billing update, a late connection error) are only logged.
 */
public class OnPurchaseWrapper implements OnPurchase {

    private static final String TAG = "GoogleplayProvider.OnPurchaseWrapper";

    private final OnPurchase mOnPurchase;

    boolean isPurchaseOnGoing = true;

    public OnPurchaseWrapper(OnPurchase onPurchase) {
        mOnPurchase = onPurchase;
    }

    @Override
    public void onSuccess(JSONObject purchaseResult) {
        if (!isPurchaseOnGoing) {
            LCMLog.w(TAG, "purchase already ended, success dropped: " + purchaseResult);
            return;
        }
        isPurchaseOnGoing = false;
        mOnPurchase.onSuccess(purchaseResult);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (!isPurchaseOnGoing) {
            LCMLog.w(TAG, "purchase already ended, error dropped: " + errorCode + " " + errorMessage);
            return;
        }
        isPurchaseOnGoing = false;
        mOnPurchase.onError(errorCode, errorMessage);
    }
}
