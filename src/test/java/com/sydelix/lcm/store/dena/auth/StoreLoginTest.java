/*
 * Tests the store's login flows from LCMUnityProxy.login on the test server. The flows are the
 * picker built from the server's login types, account and password, phone with an SMS code, Google
 * through its sign-in screen, the forgotten-password reset, and the real-name screen shown before
 * the LCM session. Each test registers accounts or reads SMS codes through TestAccounts, drives
 * the dialogs with the base class's tap and type helpers, and checks the outcome in three places.
 * These are the toasts, the Player's logins, user and loginError, and the server's account record,
 * read through storeAccount's openId. Wrong SMS codes come from other so they never match the real
 * one.
 */
package com.sydelix.lcm.store.dena.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.unity.LCMUnityProxy;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.store.StoreProvider;
import com.sydelix.lcm.store.dena.auth.login.bean.LoginTypeBean;
import com.sydelix.lcm.store.dena.auth.realname.RealNameAuthenticationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import backend.TestAccounts;

/**
 * The store login as the game asks for it (LCMUnityProxy.login): the picker with the server's login
 * types, account and password, phone and SMS code, Google through the sign-in screen, the
 * forgotten password, and the store's real-name screen before the LCM session.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLoginTest extends StoreLoginTestCase {

    /** SMS code type of a phone login (StoreConst). */
    private static final int SMS_LOGIN = 3;
    /**
     * The SMS code type of a forgotten-password request; smsCode uses it to read the code the
     * server sent for that purpose.
     */
    private static final int SMS_FORGET_PASSWORD = 4;

    /**
     * A code that never equals the real one: "000000", or "111111" when the real code is "000000".
     * For example, a real "482913" gives "000000", and a real "000000" gives "111111".
     */
    private static String other(String code) {
        return code.equals("000000") ? "111111" : "000000";
    }

    @Test
    public void storeIsBuiltAtInitAndLoginShowsThePickerWithTheServersTypes() {
        startSdk();
        // init has already created the store provider before any login is asked for.
        assertNotNull(StoreProvider.getCreated());
        openPicker();
        ListView list = (ListView) shownId("login_picker_list_view");
        List<String> methods = new ArrayList<>();
        // Collects each picker row's login method in adapter order, so the assertion also checks
        // the order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            methods.add(((LoginTypeBean) list.getAdapter().getItem(i)).getLoginMethod());
        }
        // pwd 1, mobile 2 (shown as its phone twin, in the account dialog's second tab), google 3;
        // pgs only links
        assertEquals(List.of("pwd", "phone", "google"), methods);
        assertTrue(showsText("手机登录"));
        assertTrue(showsText("Google 登录"));
    }

    @Test
    public void accountAndPasswordLoginReachesTheGameWithTheAccountsUserAndShowsTheMenuBar() {
        int openId = TestAccounts.register(server, "acct-a", "pass1234");
        startSdk();
        User user = passwordLogin("acct-a", "pass1234");
        // storeAccount reads storeUserId from the user's store account as JSON; it must equal the
        // openId that register returned.
        assertEquals(openId, storeAccount(user));
        assertEquals(user.getUserId(), LCMSDK.getCurrentUser().getUserId());
        assertNotNull(LCMSDK.getAccessToken());
        // The account dialog has closed after the login.
        assertFalse(showsId("store_login_et_account"));
        idleUntil(() -> menuBar() != null);
    }

    @Test
    public void wrongPasswordShowsTheMappedTextAndTheDialogStays() {
        TestAccounts.register(server, "acct-b", "pass1234");
        startSdk();
        openPicker();
        tap(shownText("账号登录"));
        // An empty password is answered with a toast, and the dialog stays open for the next two
        // attempts.
        submitPassword("acct-b", "");
        toastShown("请输入密码");

        submitPassword("acct-b", "wrong999");
        toastShown("密码错误，请重新输入");
        // Neither failed attempt told the game of a login, and the account dialog is still open.
        assertTrue(player.logins.isEmpty());
        assertTrue(showsId("store_login_et_account"));
        submitPassword("acct-b", "pass1234");
        loggedIn();
    }

    @Test
    public void phoneLoginWithTheSmsCodeRegistersTheNumber() {
        startSdk();
        openPicker();
        tap(shownText("手机登录"));
        // The area code defaults to +886, matching the "886" that smsCode is asked for below.
        assertEquals("+886", text(shownId("store_login_area_code_tv")));
        type(shownId("store_login_et_mobile"), "0912345678");
        tap(shownId("store_login_btn_get_code"));
        toastShown("验证码已发送");
        // Reads the code the server generated for this number with the login type.
        String code = TestAccounts.smsCode(server, "886", "0912345678", SMS_LOGIN);

        type(shownId("store_login_et_verify_code"), other(code));
        tap(shownId("store_login_btn_mobile_login"));
        // The wrong code is refused with a toast and no login reaches the game.
        toastShown("验证码错误或已失效");
        assertTrue(player.logins.isEmpty());

        // the code stays good after a wrong one
        type(shownId("store_login_et_verify_code"), code);
        tap(shownId("store_login_btn_mobile_login"));
        User user = loggedIn();
        int openId = storeAccount(user);
        // The login created a store account whose record holds the phone number.
        assertEquals("0912345678", TestAccounts.account(server, openId).get("phone").getAsString());
    }

    @Test
    public void googleLoginGoesThroughTheSignInScreen() {
        startSdk();
        openPicker();
        tap(shownText("Google 登录"));
        // the player backs out of Google's screen: the picker stays
        answerGoogleSignIn(null, null, null);
        // The cancel toast's text is looked up from the app's resources by name.
        toastShown(string("dena_store_tw_auth_google_err_msg_cancel"));
        assertTrue(player.logins.isEmpty());

        tap(shownText("Google 登录"));
        // The second try returns RESULT_OK with an account, and the store account created for it
        // records the Google id.
        answerGoogleSignIn("g-1001", "g1001@example.com", "Player G");
        User user = loggedIn();
        int openId = storeAccount(user);
        assertEquals("g-1001", TestAccounts.account(server, openId).get("googleId").getAsString());
    }

    @Test
    public void forgottenPasswordSetsANewOneWithTheSmsCode() {
        // The extra pairs give the account a phone number and area, so the reset's SMS can be sent
        // to it.
        TestAccounts.register(server, "acct-c", "pass1234", "phone", "0987654321", "areaId", "886");
        startSdk();
        openPicker();
        tap(shownText("账号登录"));
        tap(shownId("store_login_forget_password"));
        type(shownId("store_forget_pwd_et_mobile"), "0987654321");
        tap(shownId("store_forget_pwd_btn_get_code"));
        toastShown("验证码已发送");
        String code = TestAccounts.smsCode(server, "886", "0987654321", SMS_FORGET_PASSWORD);
        // The new password is typed once; only the code field changes between the two confirms
        // below.
        type(shownId("store_forget_pwd_et_new_password"), "newpass99");

        type(shownId("store_forget_pwd_et_verify_code"), other(code));
        tap(shownId("store_forget_pwd_btn_confirm"));
        toastShown("验证码错误或已失效");

        type(shownId("store_forget_pwd_et_verify_code"), code);
        tap(shownId("store_forget_pwd_btn_confirm"));
        toastShown(string("dena_store_tw_auth_forgot_password_success"));
        // After the reset succeeds the reset dialog closes, and submitPassword fills the account
        // dialog beneath it.
        assertFalse(showsId("store_forget_pwd_et_mobile"));

        submitPassword("acct-c", "pass1234");
        // The old password no longer works, and the new one logs in.
        toastShown("密码错误，请重新输入");
        submitPassword("acct-c", "newpass99");
        loggedIn();
    }

    /** Android's part: the store's real-name screen the login started comes up and is closed. */
    private void closeRealNameScreen() {
        // Waits for the activity the login started and checks that it is the real-name screen with
        // realNameType 1. It builds that screen from the same intent, taps its back button and
        // hands its result back to the game activity so the login can go on. It then destroys the
        // screen.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RealNameAuthenticationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("realNameType", -1));
        ActivityController<RealNameAuthenticationActivity> screen = Robolectric.buildActivity(RealNameAuthenticationActivity.class, intent).setup();
        screen.get().findViewById(id("dena_store_cn_real_name_back_iv")).performClick();
        assertTrue(screen.get().isFinishing());
        shadowOf(activity).receiveResult(intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        screen.pause().stop().destroy();
    }

    @Test
    public void storeRealNameScreenComesBeforeTheSessionAndClosingItEndsTheLoginUnlessSkippable() throws Exception {
        TestAccounts.register(server, "acct-d", "pass1234");
        // With false here, closing the screen ends the login with error 6003; with true below, the
        // same close lets the login finish.
        TestAccounts.realNameRequired(server, 1, false);
        startSdk();
        openPicker();
        tap(shownText("账号登录"));
        submitPassword("acct-d", "pass1234");
        closeRealNameScreen();
        // The game is told of the ended login, but not of a user.
        idleUntil(() -> !player.logins.isEmpty());
        assertNull(player.user);
        assertEquals(6003, player.loginError.getErrorCode());
        assertNull(LCMSDK.getCurrentUser());

        TestAccounts.realNameRequired(server, 1, true);
        // Cleared so the loggedIn below waits for the second login rather than returning the
        // failed one.
        player.logins.clear();
        LCMUnityProxy.login();
        closeRealNameScreen();
        loggedIn();
    }
}
