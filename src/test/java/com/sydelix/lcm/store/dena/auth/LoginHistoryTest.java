/*
 * Tests how a saved login is reused on this device, driven through the StoreLoginTestCase helpers
 * against the test server. Each test registers accounts, starts the SDK, and logs in and out so
 * the device keeps a history. It then calls LCMUnityProxy.login and asserts which dialog shows and
 * which user the game is told of. loggedInAndOut and twoInTheHistory build that history, and both
 * end by clearing player.logins so the caller's next loggedIn waits for a fresh login. restart
 * keeps the saved data but rebuilds the process state and the Player, so the history outlives it.
 */
package com.sydelix.lcm.store.dena.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.sydelix.lcm.sdk.unity.LCMUnityProxy;
import com.sydelix.lcm.sdk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.TestAccounts;
import backend.TestLogins;

/**
 * The next logins on this device: SSO without a screen on the next start, and after a logout the
 * history dialog (log in as the saved account, switch and delete entries, another way, an expired
 * saved login).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginHistoryTest extends StoreLoginTestCase {

    /** A password login of a registered account, then a logout; the user. */
    private User loggedInAndOut(String account) {
        // Cleared first so the loggedIn inside passwordLogin waits for this login and not for one
        // recorded earlier in the test.
        player.logins.clear();
        User user = passwordLogin(account, "pass1234");
        logout();
        // Cleared again because loggedIn only waits for the list to be non-empty. An entry left
        // here would make the caller's next loggedIn return at once with this user.
        player.logins.clear();
        return user;
    }

    /** first logged in and out, then second through "another way" and out: second is shown. */
    private User twoInTheHistory(String first, String second) {
        // Only the first account's User is returned; callers read the second account's openId from
        // the history dialog.
        User user = loggedInAndOut(first);
        LCMUnityProxy.login();
        // After the logout, login opens the history dialog; its other-way control leads to the
        // picker, whose account entry opens the password dialog for the second account.
        tap(shownId("store_login_history_other_way"));
        tap(shownText("账号登录"));
        submitPassword(second, "pass1234");
        loggedIn();
        logout();
        // Same reason as in loggedInAndOut: the next loggedIn must wait for a new login.
        player.logins.clear();
        return user;
    }

    @Test
    public void nextStartLogsInBySsoWithoutAScreen() throws Exception {
        TestAccounts.register(server, "hist-a", "pass1234");
        startSdk();
        User first = passwordLogin("hist-a", "pass1234");

        // The new process resets the store's static login state, so the following login can only
        // come from what the first start saved.
        restart();
        startSdk();
        LCMUnityProxy.login();
        assertEquals(first.getUserId(), loggedIn().getUserId());
        // Neither the picker nor the history dialog may appear: the login comes from the saved SSO
        // data alone.
        assertFalse(showsId("login_picker_list_view"));
        assertFalse(showsId("store_login_history_btn_login"));
    }

    @Test
    public void afterLogoutTheHistoryDialogLogsInTheSavedAccount() {
        int openId = TestAccounts.register(server, "hist-b", "pass1234");
        startSdk();
        User first = loggedInAndOut("hist-b");

        LCMUnityProxy.login();
        // The history dialog names the account by the openId that register returned, not by the
        // account name.
        assertEquals(String.valueOf(openId), text(shownId("store_login_history_tv")));
        tap(shownId("store_login_history_btn_login"));
        assertEquals(first.getUserId(), loggedIn().getUserId());
        // The history dialog is gone once its login succeeds.
        assertFalse(showsId("store_login_history_btn_login"));
    }

    @Test
    public void historySwitchesBetweenAccountsAndOffersAnotherWay() {
        int c = TestAccounts.register(server, "hist-c", "pass1234");
        int d = TestAccounts.register(server, "hist-d", "pass1234");
        startSdk();
        // another way: the picker, and a second account
        User userC = twoInTheHistory("hist-c", "hist-d");

        LCMUnityProxy.login();
        // hist-d logged in last, through another way, so it is the entry shown.
        assertEquals(String.valueOf(d), text(shownId("store_login_history_tv")));
        tap(shownId("store_login_history_arrow_open"));
        ListView list = (ListView) shownId("store_login_history_list_view");
        // One row per account logged in on this device: hist-c and hist-d.
        assertEquals(2, list.getAdapter().getCount());
        // tap walks up from the text view to the list row and clicks it as an AdapterView item,
        // which selects that entry.
        tap(shownText(String.valueOf(c)));
        assertEquals(String.valueOf(c), text(shownId("store_login_history_tv")));
        tap(shownId("store_login_history_btn_login"));
        assertEquals(userC.getUserId(), loggedIn().getUserId());
    }

    @Test
    public void deletingTheLastEntryOpensThePickerAndTheHistoryIsGone() throws Exception {
        TestAccounts.register(server, "hist-e", "pass1234");
        startSdk();
        loggedInAndOut("hist-e");

        LCMUnityProxy.login();
        tap(shownId("store_login_history_arrow_open"));
        // The only entry is removed, so the history is empty and the picker replaces the dialog;
        // shownId waits until the picker list is on screen.
        tap(shownId("store_login_history_list_item_close"));
        shownId("login_picker_list_view");
        assertFalse(showsId("store_login_history_btn_login"));

        // After a new process the picker still comes instead of the history dialog, so the
        // deletion reached the saved data.
        restart();
        startSdk();
        LCMUnityProxy.login();
        shownId("login_picker_list_view");
        assertFalse(showsId("store_login_history_btn_login"));
    }

    @Test
    public void expiredSavedLoginAsksForThePasswordAgain() {
        TestAccounts.register(server, "hist-f", "pass1234");
        startSdk();
        User first = loggedInAndOut("hist-f");
        // Invalidates the saved SSO tokens on the server, so the history dialog's login fails.
        TestLogins.expireSsoTokens(server);

        LCMUnityProxy.login();
        tap(shownId("store_login_history_btn_login"));
        toastShown("登录已过期，请重新登录");
        // The fallback password dialog opens with the saved account name filled in.
        View account = shownId("store_login_et_account");
        assertEquals("hist-f", text(account));
        // The failed saved login did not tell the game of a login; logins was cleared at the end
        // of loggedInAndOut.
        assertTrue(player.logins.isEmpty());
        type(shownId("store_login_et_password"), "pass1234");
        tap(shownId("store_login_btn_account_login"));
        assertEquals(first.getUserId(), loggedIn().getUserId());
    }

    @Test
    public void deletingTheShownEntryShowsAndLogsInTheNextOne() {
        int g = TestAccounts.register(server, "hist-g", "pass1234");
        int h = TestAccounts.register(server, "hist-h", "pass1234");
        startSdk();
        User userG = twoInTheHistory("hist-g", "hist-h");

        LCMUnityProxy.login();
        assertEquals(String.valueOf(h), text(shownId("store_login_history_tv")));
        tap(shownId("store_login_history_arrow_open"));
        // the shown entry, the newest, is listed first
        tap(shownId("store_login_history_list_item_close"));
        // With hist-h deleted, the older hist-g moves up to the shown entry.
        assertEquals(String.valueOf(g), text(shownId("store_login_history_tv")));
        tap(shownId("store_login_history_btn_login"));
        assertEquals(userG.getUserId(), loggedIn().getUserId());
    }
}
