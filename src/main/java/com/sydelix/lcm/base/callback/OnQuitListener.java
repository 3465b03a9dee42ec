package com.sydelix.lcm.base.callback;

/**
 * Told when the player confirmed quitting the game.
 */
public interface OnQuitListener {
    void onQuitComplete(String result);
}
