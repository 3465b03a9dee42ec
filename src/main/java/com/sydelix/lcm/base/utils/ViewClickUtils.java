/*
 * Each call() installs a fresh wrapper with its own timestamp, replacing the view's previous click
 * listener.
 */
package com.sydelix.lcm.base.utils;

import android.view.View;

/**
 * Click listeners that ignore repeated clicks on the same view within CLICK_INTERVAL_MS, e.g.
 * ViewClickUtils.clicks(button).call(listener).
 */
public class ViewClickUtils {

    private static final long CLICK_INTERVAL_MS = 500;

    public static Clicks clicks(View view) {
        return new Clicks(view);
    }

    public static final class Clicks {
        private final View mView;

        private Clicks(View view) {
            mView = view;
        }

        public void call(final View.OnClickListener listener) {
            mView.setOnClickListener(new View.OnClickListener() {
                private long mLastClick;

                @Override
                public void onClick(View v) {
                    long now = System.currentTimeMillis();
                    // mLastClick starts at 0, so the first click always passes. Dropped clicks
                    // don't move the timestamp, so taps at 0, 300 and 600 ms forward only the
                    // first and the last.
                    if (now - mLastClick < CLICK_INTERVAL_MS) {
                        return;
                    }
                    mLastClick = now;
                    listener.onClick(v);
                }
            });
        }
    }
}
