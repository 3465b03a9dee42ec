/*
 * Builds the announcement check URL by appending a fixed path to the SDK base API, which is read
 * again on every call.
 */
package com.sydelix.lcm.sdk.announcement;

import android.text.TextUtils;

import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.exception.LCMException;

/**
 * Address of the announcement endpoint, on the SDK base API.
 */
public class AnnouncementApiConst {

    public static String getCheckAnnouncementApi() throws LCMException {
        String base = LCMBaseApi.getInstance().getSdkBaseApi();
        // TextUtils.isEmpty catches both null and "", so a missing base fails here and never
        // yields a bare path.
        if (TextUtils.isEmpty(base)) {
            throw new LCMException("sdk base api is not init");
        }
        return base + "/announcement/check";
    }
}
