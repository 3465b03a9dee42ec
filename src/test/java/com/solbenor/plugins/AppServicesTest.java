/*
 * Robolectric tests of two PlatformTool calls made from a started game. OpenAppStore, given the
 * app's own package, is checked through a log line under the "Unity" tag. AppRestart is checked
 * through the activity the application starts after the delay and through the game activity
 * finishing.
 */
package com.solbenor.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solbenor.plugins.ui.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The game's calls into outside services: the in-app review (OpenAppStore) and restarting the app.
 * (Facebook login data and friends: sdk.account.ThirdPartyTest, through the account centre's binding.)
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest extends GameTestCase {

    private final PlatformTool tool = PlatformTool.getInstance();

    @Test
    public void inAppReviewIsLaunchedOverTheGame() {
        startGame();
        tool.OpenAppStore(RuntimeEnvironment.getApplication().getPackageName(), "");
        idleUntil(() -> true);
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("Launch then in-app review succ!")));
    }

    @Test
    public void restartOpensTheLauncherAfterTheDelayAndEndsTheGame() {
        GameActivity game = startGame();
        // With a delay of 2, nothing has started after one second, so the argument counts seconds.
        tool.AppRestart(2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DiyActivity.class.getName(), launch.getComponent().getClassName());
        // Only these two flags are masked and compared; other flags on the launch intent may be
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                launch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The restart also finishes the running game activity.
        assertTrue(game.isFinishing());
    }
}
