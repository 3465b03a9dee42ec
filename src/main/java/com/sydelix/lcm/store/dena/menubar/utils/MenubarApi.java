package com.sydelix.lcm.store.dena.menubar.utils;

import android.content.Context;
import android.text.TextUtils;

import com.sydelix.lcm.base.utils.LCMBaseApi;

/**
 * Addresses of the menu-bar endpoints, on the SDK base API.
 */
public class MenubarApi {

    private static final String MENUBAR_LIST = "/menubar/list";

    /**
     * Builds the base API from the app info first when the SDK has not done so yet.
     */
    public static String getMenubarListApi(Context context) {
        if (TextUtils.isEmpty(LCMBaseApi.getInstance().getSdkBaseApi())) {
            LCMBaseApi.getInstance().init(context);
        }
        return LCMBaseApi.getInstance().getSdkBaseApi() + MENUBAR_LIST;
    }
}
