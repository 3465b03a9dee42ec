/*
 * Tests the end of a login and of the game through LCMUnityProxy. The logout tests log in with
 * Google by tapping the picker and answering the sign-in screen, then check after logout that the
 * menu bar window is gone, that GoogleSignIn has no last account, and that the SDK user, the SDK
 * token and the Session's store token are null. The quit test checks that only the confirmation's
 * OK reaches the game's onQuit.
 */
package com.sydelix.lcm.store.dena.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.unity.LCMUnityProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The end of a login (LCMUnityProxy.logout: menu bar gone, the login provider signed out, the game
 * told) and of the game (LCMUnityProxy.quit: the store's confirmation).
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutAndQuitTest extends StoreLoginTestCase {

    /**
     * Needs startSdk first; the made-up id also builds the e-mail and display name, and loggedIn
     * waits until the game is told.
     */
    private void googleLogin(String id) {
        openPicker();
        tap(shownText("Google 登录"));
        answerGoogleSignIn(id, id + "@example.com", "Player " + id);
        loggedIn();
    }

    @Test
    public void logoutHidesTheMenuBarSignsOutOfGoogleAndTellsTheGame() {
        startSdk();
        googleLogin("g-2001");
        // The menu bar window is added after the login completes, so the test waits for it instead
        // of checking once.
        idleUntil(() -> menuBar() != null);
        assertNotNull(GoogleSignIn.getLastSignedInAccount(app));

        logout();
        idleUntil(() -> menuBar() == null);
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertNull(LCMSDK.getCurrentUser());
        assertNull(LCMSDK.getAccessToken());
        assertNull(Session.getInstance().getStoreAccessToken());
    }

    @Test
    public void logoutAfterLaterStartsLoggedInBySsoSignsOutOfGoogleToo() throws Exception {
        startSdk();
        googleLogin("g-2002");
        // start counts processes, and the first was the one above, so the loop runs twice, for
        // starts 2 and 3. Each restart is a new process where login succeeds without a Google
        // screen being answered.
        for (int start = 2; start <= 3; start++) {
            restart();
            startSdk();
            LCMUnityProxy.login();
            loggedIn();
        }
        assertNotNull(GoogleSignIn.getLastSignedInAccount(app));

        logout();
        // Google is signed out even though this process never ran the Google sign-in screen.
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
    }

    @Test
    public void quitAsksFirstAndOnlyOkQuits() {
        startSdk();
        LCMUnityProxy.quit();
        tap(shownId("tv_denastore_quit_cancel"));
        // Cancel closes the confirmation without quitting, and so does the close button below;
        // quits stays 0 for both.
        assertFalse(showsId("tv_denastore_quit_ok"));
        LCMUnityProxy.quit();
        tap(shownId("dena_iv_back_close"));
        assertFalse(showsId("tv_denastore_quit_ok"));
        assertEquals(0, player.quits);

        LCMUnityProxy.quit();
        tap(shownId("tv_denastore_quit_ok"));
        // Only OK calls onQuit, once, and the confirmation closes.
        assertEquals(1, player.quits);
        assertFalse(showsId("tv_denastore_quit_ok"));
    }
}
