package com.sydelix.lcm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The SDK's list view, used by name in layouts (the debug tool's environment list).
 */
public class LCMListView extends ListView {

    public LCMListView(Context context) {
        super(context);
    }

    public LCMListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LCMListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
