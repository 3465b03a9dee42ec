// Stand-in for Play Games' AchievementsClient: keeps each player's unlocked achievements for the
// process and hands out the achievements screen's intent; a player without the games scope is
// answered SIGN_IN_REQUIRED (4).
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {

    private static final String TAG = "PlayGames";
    private static final Map<String, Set<String>> UNLOCKED = new HashMap<>();

    private final GoogleSignInAccount account;

    AchievementsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Intent> getAchievementsIntent() {
        if (!signedIn()) {
            return Tasks.forException(new ApiException(4, "SIGN_IN_REQUIRED"));
        }
        Log.i(TAG, "achievements of " + account.getId() + ": " + unlocked());
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                .setPackage("com.google.android.play.games"));
    }

    public void unlock(String id) {
        if (!signedIn()) {
            Log.w(TAG, "unlock " + id + ": not signed in");
            return;
        }
        synchronized (UNLOCKED) {
            boolean added = unlocked().add(id);
            Log.i(TAG, (added ? "unlocked " : "already unlocked ") + id + " for " + account.getId());
        }
    }

    private boolean signedIn() {
        return GoogleSignIn.hasPermissions(account, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.getScopeArray());
    }

    private Set<String> unlocked() {
        synchronized (UNLOCKED) {
            return UNLOCKED.computeIfAbsent(account.getId(), k -> new LinkedHashSet<>());
        }
    }
}
