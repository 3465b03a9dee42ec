/*
 * Walks through the account centre's setting screens end to end. The centre's item is tapped, the
 * screen it starts is built, inputs are typed and confirmed, and back hands the finished screen's
 * result to the centre. The codes the backend records for an SMS or an e-mail are read from the
 * test server and typed in. Every change is checked both in the centre's labels and in the
 * server's stored account; positions 0, 1 and 2 are the password, phone and e-mail items. Where a
 * test checks a refusal, the wrong input comes first, and the screen must stay open.
 */
package com.sydelix.lcm.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.store.dena.auth.history.HistoryBean;
import com.sydelix.lcm.store.dena.auth.history.HistoryUtils;
import com.sydelix.lcm.store.dena.auth.settings.email.BindEmailActivity;
import com.sydelix.lcm.store.dena.auth.settings.password.SetPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.TestAccounts;

/**
 * The account centre's settings: password set and changed, phone and e-mail bound and changed
 * with the codes sent to them, logout. Each screen's result updates the centre's items.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest extends AccountTestCase {

    /** The player taps the centre's item; its screen comes up. */
    private Activity open(Activity centre, String label) {
        // Only the next activity started from centre is taken, so the tap must be what starts the
        // screen the caller then drives.
        tapItem(centre, label);
        return next(centre);
    }

    /**
     * Returns a code that differs only in its sixth character, for trying a wrong code: "123450"
     * becomes "123451", and "123457" becomes "123450". The code needs at least six characters, and
     * anything after the sixth is dropped.
     */
    private static String other(String code) {
        return code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0');
    }

    @Test
    public void accountWithoutPasswordSetsOneFirst() {
        // A phone login leaves the account without a password, unlike signedIn, which registers
        // one.
        phoneLogin("0911000001");
        Activity centre = showAccount();
        // binding an e-mail asks for a password first
        Activity setPassword = open(centre, "绑定邮箱");
        assertTrue(setPassword instanceof SetPasswordActivity);

        type(view(setPassword, "id_settings_set_pwd_input_et"), "newpass12");
        type(view(setPassword, "id_settings_set_pwd_confirm_et"), "newpass12");
        tap(view(setPassword, "id_settings_set_pwd_confirm_btn"));
        // Hands the password screen's result to the centre, which must then relabel its first
        // item.
        back(centre, setPassword);
        assertEquals("修改密码", labels(centre).get(0));
        // with a password, the e-mail screen itself
        assertTrue(open(centre, "绑定邮箱") instanceof BindEmailActivity);
    }

    @Test
    public void passwordIsChangedWithTheOldOne() {
        int openId = signedIn("settings02");
        Activity centre = showAccount();
        Activity modify = open(centre, "修改密码");

        // The first try uses a wrong old password. The new-password and confirm fields keep their
        // text for the second try, so only the old password is typed again.
        type(view(modify, "id_settings_set_pwd_old_et"), "wrong999");
        type(view(modify, "id_settings_set_pwd_input_et"), "changed12");
        type(view(modify, "id_settings_set_pwd_confirm_et"), "changed12");
        tap(view(modify, "id_settings_set_pwd_confirm_btn"));
        toastShown("原密码错误");
        // A refused change keeps the screen open.
        assertFalse(modify.isFinishing());

        type(view(modify, "id_settings_set_pwd_old_et"), "pass1234");
        tap(view(modify, "id_settings_set_pwd_confirm_btn"));
        back(centre, modify);
        // The test server keeps the password as entered, so the new one can be read back directly.
        assertEquals("changed12", TestAccounts.account(server, openId).get("password").getAsString());
    }

    @Test
    public void phoneIsBoundWithTheSmsCode() {
        int openId = signedIn("settings03");
        Activity centre = showAccount();
        Activity bind = open(centre, "绑定手机");

        type(view(bind, "id_settings_bind_mobile_phone_number_et"), "0922000003");
        tap(view(bind, "id_settings_bind_mobile_send_ll"));
        // Waits until the backend has recorded the code sent to this +886 number, then reads it.
        idleUntil(() -> TestAccounts.smsCode(server, "886", "0922000003", 1) != null);
        String code = TestAccounts.smsCode(server, "886", "0922000003", 1);
        // A code that is one character off is refused with a toast, and the screen stays open.
        type(view(bind, "id_settings_bind_mobile_verify_code_et"), other(code));
        tap(view(bind, "id_settings_bind_mobile_confirm_btn"));
        toastShown("验证码错误");
        assertFalse(bind.isFinishing());

        type(view(bind, "id_settings_bind_mobile_verify_code_et"), code);
        tap(view(bind, "id_settings_bind_mobile_confirm_btn"));
        back(centre, bind);
        // The bound number replaces the bind label at position 1 and is stored on the account.
        assertEquals("0922000003", labels(centre).get(1));
        assertEquals("0922000003", TestAccounts.account(server, openId).get("phone").getAsString());
    }

    @Test
    public void boundPhoneIsChangedWithTheNewNumbersCode() {
        // The account is registered with a bound number, so the phone item shows that number and
        // opens the change screen.
        int openId = signedIn("settings04", "phone", "0922000004", "areaId", "886");
        Activity centre = showAccount();
        Activity modify = open(centre, "0922000004");

        type(view(modify, "id_settings_bind_mobile_phone_number_et"), "0933000004");
        tap(view(modify, "id_settings_bind_mobile_send_ll"));
        // The code goes to the new number, not to the bound one.
        idleUntil(() -> TestAccounts.smsCode(server, "886", "0933000004", 10) != null);
        type(view(modify, "id_settings_bind_mobile_verify_code_et"), TestAccounts.smsCode(server, "886", "0933000004", 10));
        tap(view(modify, "id_settings_bind_mobile_confirm_btn"));
        back(centre, modify);
        assertEquals("0933000004", labels(centre).get(1));
        assertEquals("0933000004", TestAccounts.account(server, openId).get("phone").getAsString());
    }

    @Test
    public void emailIsBoundWithTheCodeSentToIt() {
        int openId = signedIn("settings05");
        Activity centre = showAccount();
        Activity bind = open(centre, "绑定邮箱");

        type(view(bind, "id_settings_bind_email_email_et"), "five@example.com");
        tap(view(bind, "id_settings_bind_email_send_ll"));
        // The code goes to the address being bound.
        idleUntil(() -> TestAccounts.emailCode(server, "five@example.com") != null);
        type(view(bind, "id_settings_bind_email_verify_code_et"), TestAccounts.emailCode(server, "five@example.com"));
        tap(view(bind, "id_settings_bind_email_confirm_btn"));
        back(centre, bind);
        assertEquals("five@example.com", labels(centre).get(2));
        assertEquals("five@example.com", TestAccounts.account(server, openId).get("email").getAsString());
    }

    @Test
    public void emailOfAnotherAccountIsRefused() {
        // Another account already holds this address.
        TestAccounts.register(server, "settings06-other", "pass1234", "email", "taken@example.com");
        signedIn("settings06");
        Activity centre = showAccount();
        Activity bind = open(centre, "绑定邮箱");

        type(view(bind, "id_settings_bind_email_email_et"), "taken@example.com");
        tap(view(bind, "id_settings_bind_email_send_ll"));
        toastShown("该邮箱已绑定其他账号");
        // A refused address gets no code at all, and the screen stays open.
        assertEquals(null, TestAccounts.emailCode(server, "taken@example.com"));
        assertFalse(bind.isFinishing());
    }

    @Test
    public void changedEmailIsSentAndFollowedByTheLoginHistory() {
        // The account is registered with an e-mail address and logged in with it, so the login
        // history records that address.
        int openId = TestAccounts.register(server, "settings07", "pass1234", "email", "old@example.com");
        // the player logs in with the e-mail address
        startSdk();
        passwordLogin("old@example.com", "pass1234");
        Activity centre = showAccount();
        Activity modify = open(centre, "old@example.com");

        // the code goes to the address bound now
        tap(view(modify, "id_settings_modify_email_send_ll"));
        idleUntil(() -> TestAccounts.emailCode(server, "old@example.com") != null);
        type(view(modify, "id_settings_modify_email_new_et"), "new@example.com");
        type(view(modify, "id_settings_modify_email_new_again_et"), "new@example.com");
        type(view(modify, "id_settings_modify_email_verify_code_et"), TestAccounts.emailCode(server, "old@example.com"));
        tap(view(modify, "id_settings_modify_email_confirm_btn"));
        back(centre, modify);

        assertEquals("new@example.com", labels(centre).get(2));
        assertEquals("new@example.com", TestAccounts.account(server, openId).get("email").getAsString());
        List<HistoryBean> history = HistoryUtils.getHistories(app);
        // The changed address also replaces the account in the login history's last entry.
        assertEquals("new@example.com", history.get(history.size() - 1).getAccount());
    }

    @Test
    public void logoutEndsTheLoginAndClosesTheCentre() {
        signedIn("settings08");
        Activity centre = showAccount();
        tapItem(centre, "注销");
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Logout first goes through a confirmation dialog.
        assertEquals("确定要注销当前账号吗？", text(confirm.findViewById(id("tv_message"))));
        confirm.findViewById(id("btn_confirm")).performClick();

        // Waits until the game's listener has seen exactly one logout. By then the centre is
        // finishing and no current user remains.
        idleUntil(() -> player.logouts == 1);
        assertTrue(centre.isFinishing());
        assertEquals(null, LCMSDK.getCurrentUser());
    }
}
