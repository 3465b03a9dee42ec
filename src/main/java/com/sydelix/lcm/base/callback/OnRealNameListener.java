package com.sydelix.lcm.base.callback;

/**
 * Result of the real-name screen: 6001 done (result carries the type), 6002 cancelled and may
 * skip, 6003 cancelled and may not skip.
 */
public interface OnRealNameListener {
    void onComplete(String result, int resultCode, String message);
}
