// Stand-in for Play Games' AchievementsClient: keeps each player's unlocked achievements and the
// steps of incremental ones for the process, and hands out the achievements screen's intent; a
// player without the games scope is answered SIGN_IN_REQUIRED (4).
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

/**
 * Unlocks and step counts are kept only in static maps for this process, unlike the real client,
 * which records them on the Play Games servers; increment here adds steps without any limit and
 * never unlocks, whereas the real one unlocks an incremental achievement once it reaches its total
 * steps.
 */
public class AchievementsClient {

    private static final String TAG = "PlayGames";
    private static final Map<String, Set<String>> UNLOCKED = new HashMap<>();
    /** player id -> achievement id -> steps reached (incremental achievements). */
    private static final Map<String, Map<String, Integer>> STEPS = new HashMap<>();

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

    public void increment(String id, int numSteps) {
        if (!signedIn()) {
            Log.w(TAG, "increment " + id + ": not signed in");
            return;
        }
        synchronized (UNLOCKED) {
            int steps = STEPS.computeIfAbsent(account.getId(), k -> new HashMap<>()).merge(id, numSteps, Integer::sum);
            Log.i(TAG, "incremented " + id + " by " + numSteps + " to " + steps + " for " + account.getId());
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
