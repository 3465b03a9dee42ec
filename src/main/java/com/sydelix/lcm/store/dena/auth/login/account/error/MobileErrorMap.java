/*
 * Error texts for the phone and SMS-code login. It reuses the parent's lookup and its fixed 500
 * entry, but supplies its own 400, 402 and 403 names.
 */
package com.sydelix.lcm.store.dena.auth.login.account.error;

import android.content.Context;

/**
 * Text for the login API's error statuses of a phone and SMS-code login.
 */
public class MobileErrorMap extends AccountErrorMap {

    /**
     * This field hides the parent's static field, so the account and mobile maps are two separate
     * lazily created singletons.
     */
    private static MobileErrorMap mInstance;

    private MobileErrorMap(Context context) {
        // 404 is not passed here, so get(404) falls through to the unknown-error text followed by
        // the status.
        super(context, 400, "dena_store_tw_auth_mobile_error_invalid_input",
                402, "dena_store_tw_auth_mobile_error_invalid_phone_number",
                403, "dena_store_tw_auth_mobile_error_wrong_verification_code");
    }

    public static synchronized MobileErrorMap getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MobileErrorMap(context);
        }
        return mInstance;
    }
}
