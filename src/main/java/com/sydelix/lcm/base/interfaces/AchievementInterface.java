/*
 * Declares achievement actions on an Activity: show the list with a request code, unlock, and
 * increment by steps.
 */
package com.sydelix.lcm.base.interfaces;

import android.app.Activity;

public interface AchievementInterface {
    void showAchievements(Activity activity, int requestCode);
    void unlockAchievement(Activity activity, String achievementId);
    void achievementIncrement(Activity activity, String achievementId, int steps);
}
