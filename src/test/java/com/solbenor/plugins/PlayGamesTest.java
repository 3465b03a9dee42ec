/*
 * Drives Play Games sign-in and achievements through PlatformTool and feeds back the screens they
 * open with Robolectric's receiveResult, as Play services would. Each test begins and ends signed
 * out with an empty message record, and every outcome is read from the IsGoogleLoginCallBack
 * messages, isGooglePgsSignIn and the PlayGames log tag.
 */
package com.solbenor.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solbenor.plugins.ui.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Play Games as the game uses it: sign-in (request code 9900, answered by Play services with the
 * chosen account), the silent check, achievements shown (request code 5001; the player signing out
 * there answers 10001) and unlocked. Every answer is IsGoogleLoginCallBack("true"/"false").
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest extends GameTestCase {

    private final PlatformTool tool = PlatformTool.getInstance();
    private GameActivity game;

    @Before
    public void signedOutGame() {
        game = startGame();
        // Signing out before each test, and again after it, keeps one test's account from reaching
        // the next.
        GooglePgsHelper.signOut(game);
        // Lets the sign-out finish before the clear, so anything it sends is wiped below.
        idleUntil(() -> true);
        unity.clear();
    }

    @After
    public void signOutAgain() {
        GooglePgsHelper.signOut(game);
        idleUntil(() -> true);
    }

    private List<String> answers() {
        return unity.sent().stream().filter(m -> m.startsWith("PlatformTool.IsGoogleLoginCallBack")).toList();
    }

    /** The screen the game opened for a result, answered by Play services. */
    private ShadowActivity.IntentForResult answer(int requestCode, int resultCode, Intent data) {
        // Work started by the call under test may still be queued, so it runs before the opened
        // screen is looked up; the request code check catches a screen opened for another purpose.
        idleUntil(() -> true);
        ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(requestCode, opened.requestCode);
        shadowOf(game).receiveResult(opened.intent, resultCode, data);
        idleUntil(() -> true);
        return opened;
    }

    private void signIn() {
        tool.onGooglePGSSignIn();
        // The "id" extra is the account id; g-1001 shows up later in the unlock log line.
        answer(9900, Activity.RESULT_OK, new Intent().putExtra("id", "g-1001"));
    }

    @Test
    public void signInThenTheSilentCheckPasses() {
        // While signed out, the silent check answers false, the first of the four expected
        // answers.
        tool.checkGooglePgsSignInSilently();
        idleUntil(() -> true);
        signIn();
        assertTrue(tool.isGooglePgsSignIn());
        tool.checkGooglePgsSignInSilently();
        // Already signed in, sign-in answers true directly and opens no screen, which the null
        // below checks.
        tool.onGooglePGSSignIn();
        idleUntil(() -> true);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals(List.of("PlatformTool.IsGoogleLoginCallBack(false)", "PlatformTool.IsGoogleLoginCallBack(true)",
                "PlatformTool.IsGoogleLoginCallBack(true)", "PlatformTool.IsGoogleLoginCallBack(true)"), answers());
    }

    @Test
    public void achievementsAreUnlockedAndShownAndSigningOutThereEndsTheLogin() {
        signIn();
        tool.onUnlockGoogleAchievement("ach_first_win");
        assertTrue(ShadowLog.getLogsForTag("PlayGames").stream().anyMatch(l -> l.msg.equals("unlocked ach_first_win for g-1001")));

        tool.onGooglePGSAchievementShow();
        // 10001 is the result the achievements screen gives when the player signs out there; it
        // ends the login and answers false.
        ShadowActivity.IntentForResult screen = answer(5001, 10001, null);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());
        assertFalse(tool.isGooglePgsSignIn());
        assertEquals("PlatformTool.IsGoogleLoginCallBack(false)", answers().get(answers().size() - 1));
    }

    @Test
    public void achievementsWithoutLoginAskToSignInAndACancelAnswersFalse() {
        // Unlocking while signed out adds no answer; only the cancelled sign-in below produces the
        // single false.
        tool.onUnlockGoogleAchievement("ach_first_win");
        tool.onGooglePGSAchievementShow();
        // Showing achievements while signed out opens sign-in, with request 9900, instead of the
        // achievements screen.
        answer(9900, Activity.RESULT_CANCELED, null);
        assertFalse(tool.isGooglePgsSignIn());
        assertEquals(List.of("PlatformTool.IsGoogleLoginCallBack(false)"), answers());
    }
}
