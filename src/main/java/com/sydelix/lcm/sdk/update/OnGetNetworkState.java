package com.sydelix.lcm.sdk.update;

/**
 * Told when a network comes up; state is the ConnectivityManager network type (0 mobile, 1 wifi).
 */
public interface OnGetNetworkState {
    void onGetState(int state);
}
