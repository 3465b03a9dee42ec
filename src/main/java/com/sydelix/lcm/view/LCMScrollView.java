/*
 * Caps the ScrollView's measured height at a share of the screen height, half in portrait and 30
 * percent otherwise, as an AT_MOST limit so shorter content can still measure smaller.
 */
package com.sydelix.lcm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

import com.sydelix.lcm.base.utils.DeviceUtils;
import com.sydelix.lcm.base.utils.LCMLog;

public class LCMScrollView extends ScrollView {

    private static final String TAG = LCMScrollView.class.getSimpleName();
    private Context mContext;

    public LCMScrollView(Context context) {
        super(context);
        init(context);
    }

    public LCMScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LCMScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        double percentage = 0.3d;
        // On a 1920-pixel-high portrait screen the cap is 960 px; at 1080 px high in landscape it
        // is (int)(1080 * 0.3) = 324 px.
        if (DeviceUtils.isPortrait(this.mContext)) {
            percentage = 0.5d;
        }
        //指定布局高度
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (metrics.heightPixels * percentage), MeasureSpec.AT_MOST);

        // getHeight reports the size from the previous layout pass, 0 before the first one, not
        // the value being measured now.
        LCMLog.d(TAG, "getHeight:" + getHeight());

        // The incoming heightMeasureSpec has been replaced, so any height the parent asked for is
        // ignored.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
