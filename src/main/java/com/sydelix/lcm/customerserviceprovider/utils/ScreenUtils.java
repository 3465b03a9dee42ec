/*
 * Reads the display's pixel width and height once, from the first Context passed in, and derives
 * two size limits from the shorter side. The values sit in static fields set only by the
 * constructor, so later rotations or other contexts do not change them.
 */
package com.sydelix.lcm.customerserviceprovider.utils;

import android.content.Context;

public class ScreenUtils {

    private static ScreenUtils mInstace;

    private static int screenHeight;
    private static int screenWidth;

    private ScreenUtils(Context context) {
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Double-checked locking creates the instance once; the context of every later call is
     * ignored.
     */
    public static ScreenUtils getInstance(Context context) {
        if (mInstace == null) {
            synchronized (ScreenUtils.class) {
                if (mInstace == null) {
                    mInstace = new ScreenUtils(context);
                }
            }
        }
        return mInstace;
    }

    public int getMaxSize(){
        int size = screenWidth >= screenHeight ? screenHeight : screenWidth;
        // Example: a shorter side of 1080 pixels gives 450.
        return (int) (0.41666666666666666666666666666667 * size);
    }

    public int getMinSize() {
        int size = screenWidth >= screenHeight ? screenHeight : screenWidth;
        // Example: a shorter side of 1080 pixels gives 255.
        return (int) (0.23611111111111111111111111111111 * size);
    }

    public int  getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }
}
