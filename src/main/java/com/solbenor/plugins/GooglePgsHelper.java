package com.solbenor.plugins;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.sydelix.lcm.base.utils.LCMLog;
import com.unity3d.player.UnityPlayer;

/**
 * Google Play 游戏服务：登录、登出、成就。登录与登出的结果经 IsGoogleLoginCallBack("true"/"false") 告诉游戏。
 * 登录页的结果由 GameActivity.onActivityResult 以 RC_SIGN_IN 转入 handleSignInResult；
 * 成就页以 RC_ACHIEVEMENT_UI 打开，玩家在其中退出时返回 10001，GameActivity 随即调用 signOut。
 */
public class GooglePgsHelper {

    private static final String TAG = "GooglePgsHelper";

    public static final int RC_SIGN_IN = 9900;
    public static final int RC_ACHIEVEMENT_UI = 5001;

    /**
     * 已登录且授予了游戏服务权限的账号，否则为 null。
     */
    public static GoogleSignInAccount getAccount() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(GameApplication.getAppContext());
        if (GoogleSignIn.hasPermissions(account, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.getScopeArray())) {
            return account;
        }
        return null;
    }

    public static void signIn(Activity activity) {
        LCMLog.i(TAG, "打开 Google 游戏登录");
        Intent intent = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).getSignInIntent();
        activity.startActivityForResult(intent, RC_SIGN_IN);
    }

    public static void handleSignInResult(Activity activity, Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            LCMLog.i(TAG, "Google 游戏登录成功: " + account.getId());
            UnityPlayer.UnitySendMessage("PlatformTool", "IsGoogleLoginCallBack", "true");
        } catch (ApiException e) {
            LCMLog.i(TAG, "Google 游戏登录失败: " + e.getStatusCode());
            UnityPlayer.UnitySendMessage("PlatformTool", "IsGoogleLoginCallBack", "false");
        }
    }

    public static void signOut(Activity activity) {
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut()
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        LCMLog.i(TAG, "Google 游戏已登出");
                        UnityPlayer.UnitySendMessage("PlatformTool", "IsGoogleLoginCallBack", "false");
                    }
                });
    }

    public static void showAchievements(final Activity activity) {
        GoogleSignInAccount account = getAccount();
        if (account == null) {
            LCMLog.w(TAG, "未登录，无法打开成就");
            return;
        }
        Games.getAchievementsClient(activity, account).getAchievementsIntent()
                .addOnCompleteListener(activity, new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(Task<Intent> task) {
                        if (task.isSuccessful()) {
                            activity.startActivityForResult(task.getResult(), RC_ACHIEVEMENT_UI);
                        } else {
                            LCMLog.e(TAG, "打开成就失败: " + task.getException().getMessage());
                        }
                    }
                });
    }

    public static void unlockAchievement(String achievementId, Activity activity) {
        GoogleSignInAccount account = getAccount();
        if (account == null) {
            LCMLog.w(TAG, "未登录，无法解锁成就 " + achievementId);
            return;
        }
        Games.getAchievementsClient(activity, account).unlock(achievementId);
    }
}
