/*
 * Turns a resource name into an id or a string by delegating to LCMResource.getInstance(context).
 * There is one static method for each kind: id, layout, drawable, style and string. Each call
 * fetches the instance again, and nothing is cached here.
 */
package com.sydelix.lcm.customerserviceprovider.utils;

import android.content.Context;

import com.sydelix.lcm.base.utils.LCMResource;

/**
 * Customer-service resource lookup by name: static front of LCMResource.
 */
public class Res {

    public static int getId(Context context, String name) {
        return LCMResource.getInstance(context).getId(name);
    }

    public static int getLayout(Context context, String name) {
        return LCMResource.getInstance(context).getLayoutForId(name);
    }

    public static int getDrawable(Context context, String name) {
        return LCMResource.getInstance(context).getDrawableForId(name);
    }

    public static int getStyle(Context context, String name) {
        return LCMResource.getInstance(context).getStyle(name);
    }

    public static String getString(Context context, String name) {
        return LCMResource.getInstance(context).getString(name);
    }
}
