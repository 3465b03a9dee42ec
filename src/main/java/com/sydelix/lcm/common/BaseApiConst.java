package com.sydelix.lcm.common;

import com.sydelix.lcm.base.utils.LCMBaseApi;

/**
 * Base address of the SDK's own API.
 */
public class BaseApiConst {

    /**
     * The SDK base API from LCMBaseApi; null before LCMBaseApi.init has run.
     */
    public static String getDomain() {
        return LCMBaseApi.getInstance().getSdkBaseApi();
    }
}
