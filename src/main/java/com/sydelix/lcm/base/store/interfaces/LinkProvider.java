package com.sydelix.lcm.base.store.interfaces;

import android.app.Activity;

import com.sydelix.lcm.base.interfaces.AchievementInterface;

/**
 * A platform account that can be linked to the store account (loaded by name by LinkManager and
 * built with its public no-argument constructor). It also serves the platform's achievements.
 */
public interface LinkProvider extends AchievementInterface {

    interface GetLinkingTokenCallback {
        void onSuccess(String token);

        void onFailure(int errorCode, String errorMessage);
    }

    interface LinkCallback {
        void onSuccess();

        void onFailure(int errorCode, String errorMessage);
    }

    void init(Activity activity);

    boolean linkable(Activity activity);

    /**
     * A one-time token that the server exchanges for the platform account.
     */
    void getLinkingToken(GetLinkingTokenCallback callback);
}
