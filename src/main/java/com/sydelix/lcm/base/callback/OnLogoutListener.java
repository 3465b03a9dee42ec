package com.sydelix.lcm.base.callback;

/**
 * Told once the store logout has finished, with a short message.
 */
public interface OnLogoutListener {
    void onLogout(String message);
}
