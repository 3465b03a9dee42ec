/*
 * Tests the Play Games link and achievements. The first test signs in to Play Games before the
 * store login, waits until the server's account record carries the pgsId, and then simulates a
 * reinstall by restarting and clearing all shared preferences. It expects the next login to need
 * no screen and to leave one history entry with the method "pgs". The second test drives
 * PlatformTool's achievement calls and checks the activity started for result and the messages
 * logged under the tag "PlayGames".
 */
package com.sydelix.lcm.store.dena.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.solbenor.plugins.PlatformTool;
import com.sydelix.lcm.sdk.unity.LCMUnityProxy;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.store.dena.auth.history.HistoryBean;
import com.sydelix.lcm.store.dena.auth.history.HistoryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import backend.TestAccounts;

/**
 * Play Games: the player signed in to Play Games is linked to the store account at login
 * (LinkManager / PGSLinkProvider) and on a new install logs in through that link without a
 * screen; achievements shown, unlocked and incremented from PlatformTool.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest extends StoreLoginTestCase {

    /** Android's part of a reinstall: the app's saved data is gone. */
    private void clearAppData() {
        // Empties every shared-preferences file in the app's data directory; the preferences name
        // is the file name without ".xml". list() returns null when the directory is missing, so
        // an empty array stands in. commit writes synchronously, so the data is gone before the
        // next start.
        File prefs = new File(app.getDataDir(), "shared_prefs");
        String[] files = prefs.list();
        for (String file : files == null ? new String[0] : files) {
            app.getSharedPreferences(file.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    @Test
    public void playGamesPlayerIsLinkedAtLoginAndLogsInWithoutAScreenOnANewInstall() throws Exception {
        int openId = TestAccounts.register(server, "pgs-a", "pass1234");
        // Signed in before startSdk, so the store login that follows can link this player id.
        signInToPlayGames("pgs-player-1");
        startSdk();
        // not linked yet: the picker
        User user = passwordLogin("pgs-a", "pass1234");
        // The link is written on the server after the login completes, so the test waits until the
        // account has pgsId.
        idleUntil(() -> TestAccounts.account(server, openId).has("pgsId"));
        assertEquals("pgs-player-1", TestAccounts.account(server, openId).get("pgsId").getAsString());

        restart();
        // restart keeps saved data; clearing it afterwards leaves no saved login or history, so a
        // screenless login can only come through the Play Games link.
        clearAppData();
        startSdk();
        LCMUnityProxy.login();
        assertEquals(user.getUserId(), loggedIn().getUserId());
        assertFalse(showsId("login_picker_list_view"));
        // saved as a Play Games login
        List<HistoryBean> history = HistoryUtils.getHistories(app);
        // The history was wiped, so its single entry comes from this login, saved with the method
        // "pgs".
        assertEquals(1, history.size());
        assertEquals("pgs", history.get(0).getLoginMethod());
    }

    private static boolean logged(String text) {
        // Exact match on each message logged under the tag "PlayGames"; a substring does not
        // count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayGames")) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void achievementsGoToThePlayGamesPlayer() {
        PlatformTool tool = PlatformTool.getInstance();
        // not signed in to Play Games: nothing opens
        tool.ShowAchievements();
        // Runs posted main-looper tasks so an activity started late would be recorded before the
        // null check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        signInToPlayGames("pgs-player-2");
        tool.ShowAchievements();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        // 9003 is the request code the achievements screen is started with.
        assertEquals(9003, shown.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());

        tool.UnlockAchievement("ach-first-win");
        tool.AchievementIncrement("ach-ten-wins", 2);
        // Increments add up: 2 then 3 gives 5, as the expected log line shows.
        tool.AchievementIncrement("ach-ten-wins", 3);
        assertTrue(logged("unlocked ach-first-win for pgs-player-2"));
        assertTrue(logged("incremented ach-ten-wins by 3 to 5 for pgs-player-2"));
    }
}
