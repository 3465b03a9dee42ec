package com.sydelix.lcm.store.dena.screenshot;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * The small screenshot card at the screen edge. It takes taps on itself only, so the game keeps
 * its touches and keys.
 */
public class ScreenShotPopupWindow extends PopupWindow {

    public ScreenShotPopupWindow(Activity activity, View contentView, int width, int height) {
        super(contentView, width, height, false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(false);
        setTouchable(true);
    }
}
