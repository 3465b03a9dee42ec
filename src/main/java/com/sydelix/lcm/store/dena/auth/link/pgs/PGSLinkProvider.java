/*
 * Links a player through Play Games and drives their achievements. init must run first: it keeps
 * the activity and the web client id. getLinkingToken uses these to ask a silent sign-in for a
 * server auth code, which it hands back as the token, or reports ERROR_NOT_SIGNED_IN or
 * ERROR_NO_AUTH_CODE. The achievement methods find the signed-in player through gamesAccount and
 * do nothing when there is none, so they never open a sign-in screen.
 */
package com.sydelix.lcm.store.dena.auth.link.pgs;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.sydelix.lcm.base.store.interfaces.LinkProvider;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;

/**
 * Play Games link (loaded by name by LinkManager). The linking token is a server auth code of the
 * player signed in to Play Games, got by a silent sign-in; the store server exchanges it for the
 * player. Achievements go to that player's Play Games achievements.
 */
public class PGSLinkProvider implements LinkProvider {

    private static final String TAG = PGSLinkProvider.class.getSimpleName();

    /** The player is not signed in to Play Games. */
    public static final int ERROR_NOT_SIGNED_IN = 1;
    /** Play Games gave no server auth code. */
    public static final int ERROR_NO_AUTH_CODE = 2;

    private Activity mActivity;
    /**
     * Read from a string resource in init; a null value is replaced by an empty string when the
     * sign-in options are built.
     */
    private String mWebClientId;

    @Override
    public void init(Activity activity) {
        mActivity = activity;
        // the web client id the google-services plugin puts in the strings
        mWebClientId = LCMResource.getInstance(activity).getString("default_web_client_id");
    }

    @Override
    public boolean linkable(Activity activity) {
        // True only when Play services report SUCCESS; any other availability result makes the
        // link unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    @Override
    public void getLinkingToken(final GetLinkingTokenCallback callback) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(mWebClientId == null ? "" : mWebClientId)
                .build();
        // silentSignIn shows no UI, so a player who is not already signed in to Play Games gets
        // ERROR_NOT_SIGNED_IN instead of a prompt. The listener is tied to the activity kept by
        // init.
        GoogleSignIn.getClient(mActivity, options).silentSignIn()
                .addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (!task.isSuccessful()) {
                            LCMLog.d(TAG, "not signed in to Play Games: " + task.getException());
                            callback.onFailure(ERROR_NOT_SIGNED_IN, "not signed in to Play Games");
                            return;
                        }
                        // A successful sign-in with a null or empty code gives ERROR_NO_AUTH_CODE;
                        // only a non-empty code goes to onSuccess.
                        String authCode = task.getResult().getServerAuthCode();
                        if (TextUtils.isEmpty(authCode)) {
                            callback.onFailure(ERROR_NO_AUTH_CODE, "no server auth code");
                        } else {
                            callback.onSuccess(authCode);
                        }
                    }
                });
    }

    /**
     * The player signed in to Play Games, or null.
     */
    private GoogleSignInAccount gamesAccount(Activity activity) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        // The last signed-in account counts only if it holds the games scopes; any other account
        // gives null.
        if (GoogleSignIn.hasPermissions(account, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.getScopeArray())) {
            return account;
        }
        LCMLog.w(TAG, "not signed in to Play Games");
        return null;
    }

    @Override
    public void showAchievements(final Activity activity, final int requestCode) {
        GoogleSignInAccount account = gamesAccount(activity);
        // Without a games account nothing opens and the caller hears nothing back; only the
        // warning from gamesAccount is logged.
        if (account == null) {
            return;
        }
        Games.getAchievementsClient(activity, account).getAchievementsIntent()
                .addOnCompleteListener(activity, new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(Task<Intent> task) {
                        if (task.isSuccessful()) {
                            // Started for a result with the caller's request code, so the host's
                            // onActivityResult sees it under that code.
                            activity.startActivityForResult(task.getResult(), requestCode);
                        } else {
                            LCMLog.e(TAG, "show achievements failed: " + task.getException());
                        }
                    }
                });
    }

    @Override
    public void unlockAchievement(Activity activity, String achievementId) {
        GoogleSignInAccount account = gamesAccount(activity);
        if (account != null) {
            // No result is awaited, and the call is skipped entirely without a games account.
            Games.getAchievementsClient(activity, account).unlock(achievementId);
        }
    }

    @Override
    public void achievementIncrement(Activity activity, String achievementId, int steps) {
        GoogleSignInAccount account = gamesAccount(activity);
        if (account != null) {
            // steps is passed as given; as with unlock, nothing happens without a games account.
            Games.getAchievementsClient(activity, account).increment(achievementId, steps);
        }
    }
}
