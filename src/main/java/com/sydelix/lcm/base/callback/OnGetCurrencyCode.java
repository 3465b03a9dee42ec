package com.sydelix.lcm.base.callback;

/**
 * Result of asking the store for the currency code of its products.
 */
public interface OnGetCurrencyCode {
    void onSuccess(String currencyCode);

    void onFailure(String errorMessage);
}
