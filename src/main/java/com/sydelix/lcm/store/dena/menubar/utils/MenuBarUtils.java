package com.sydelix.lcm.store.dena.menubar.utils;

import android.content.Context;

import com.sydelix.lcm.base.utils.LCMAppInfoUtils;

public class MenuBarUtils {
    /**
     * Manifest meta-data key of the bar's default corner.
     */
    private static final String META_DEFAULT_POSITION = "menubar_default_position";

    /**
     * -1 turns the menu bar off; 0 top left, 1 top right, 2 bottom left, 3 bottom right. Without
     * the meta-data the bar starts at the top left.
     */
    public static int getMenubarDefaultPosition(Context context) {
        return LCMAppInfoUtils.getMetaDataInteger(context, META_DEFAULT_POSITION, 0);
    }
}
