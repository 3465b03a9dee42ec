package com.sydelix.lcm.base.callback;

import java.util.List;

/**
 * Receives the lids of friends who also play, or null when there are none or the lookup failed.
 */
public interface OnGetFriends {
    void onGetFriends(List<String> lidList);
}
