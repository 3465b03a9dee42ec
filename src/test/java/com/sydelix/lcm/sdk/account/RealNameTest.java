/*
 * Runs the store's real-name flow from three entry points: the login, LCMSDK.doRealNameAuth and
 * the account centre's real-name item. Each test first sets the server's requirement with
 * TestAccounts.realNameRequired. Its number changes with the type each test names, and its boolean
 * decides whether closing the screen lets the login go on, as the two closing tests show. Each
 * flow types the inputs, submits them through the confirm dialog and hands the finished screen's
 * result back to the activity that started it. The checks cover the login outcome, the callback's
 * code and text, the centre's label, the masked info and the SDK's separate real-name check.
 */
package com.sydelix.lcm.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.GridView;

import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.SDKApplication;
import com.sydelix.lcm.sdk.realname.RealNameAuth;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.store.dena.auth.realname.RealNameAuthenticationActivity;
import com.sydelix.lcm.store.dena.auth.realname.RealNameConfirmDialog;
import com.sydelix.lcm.store.dena.auth.user.AccountActivity;
import com.sydelix.lcm.store.dena.auth.user.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.TestAccounts;

/**
 * The store's real-name screen for the type the server gives (ID, mobile, mobile and ID) with its
 * confirm dialog: asked at login when the user needs it, opened by LCMSDK.doRealNameAuth and from
 * the account centre; the result reaching the caller, the real-name info shown afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class RealNameTest extends AccountTestCase {

    /** The game logs the registered account in; the real-name screen comes up over the game. */
    private Activity loginAsksRealName(String account) {
        // The account is registered without real-name data, so the login opens the real-name
        // screen over the game activity instead of completing.
        TestAccounts.register(server, account, "pass1234");
        startSdk();
        openPicker();
        tap(shownText("账号登录"));
        submitPassword(account, "pass1234");
        Activity screen = next(activity);
        assertTrue(screen instanceof RealNameAuthenticationActivity);
        return screen;
    }

    /** The player closes the real-name screen at login. */
    private void closeAtLogin(Activity screen) {
        // Closing goes through the back icon. back then delivers the screen's result to the game
        // activity, where the login decides whether to go on.
        tap(view(screen, "dena_store_cn_real_name_back_iv"));
        back(activity, screen);
    }

    /** The player submits; the confirm dialog shows the data. */
    private Dialog confirm(Activity screen) {
        tap(view(screen, "dena_store_cn_real_name_confirm_btn"));
        // The dialog is taken as the latest one shown, so it must be a showing
        // RealNameConfirmDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RealNameConfirmDialog && dialog.isShowing());
        return dialog;
    }

    private String shown(Dialog dialog, String content) {
        // Builds the confirm dialog's view id from the field name: "name" gives
        // id_dena_store_cn_realname_confirm_dialog_name_content_tv.
        return text(dialog.findViewById(id("id_dena_store_cn_realname_confirm_dialog_" + content + "_content_tv")));
    }

    private void submit(Dialog dialog) {
        dialog.findViewById(id("id_dena_store_cn_real_name_confirm_dialog_submit_tv")).performClick();
    }

    /** The player asks for the SMS code and enters it. */
    private void smsCode(Activity screen, String phone) {
        type(view(screen, "dena_store_cn_real_name_mobile_et"), phone);
        tap(view(screen, "dena_store_cn_real_name_mobile_send_code_ll"));
        // Real-name codes go to +86 numbers. The wait ends once the backend has recorded one for
        // this phone.
        idleUntil(() -> TestAccounts.smsCode(server, "86", phone, 6) != null);
        type(view(screen, "dena_store_cn_real_name_mobile_verify_code_et"), TestAccounts.smsCode(server, "86", phone, 6));
    }

    @Test
    public void loginAsksTheIdTypeAndGoesOnOnceVerified() throws Exception {
        TestAccounts.realNameRequired(server, 2, true);
        Activity screen = loginAsksRealName("realname01");
        type(view(screen, "dena_store_cn_real_name_name_et"), "王小明");
        type(view(screen, "dena_store_cn_real_name_id_et"), "E1");
        Dialog dialog = confirm(screen);
        assertEquals("王小明", shown(dialog, "name"));
        assertEquals("E1", shown(dialog, "idcard"));
        submit(dialog);
        // An ID number the server rejects keeps the screen open, and no login has been reported
        // yet.
        toastShown("证件号码有误");
        assertFalse(screen.isFinishing());
        assertTrue(player.logins.isEmpty());

        type(view(screen, "dena_store_cn_real_name_id_et"), "E12345678");
        submit(confirm(screen));
        // With a valid number the screen finishes. Its result lets the login complete, after which
        // the user no longer needs real-name registration.
        back(activity, screen);
        loggedIn();
        assertFalse(LCMSDK.isUserNeedRealNameRegister(activity));
    }

    @Test
    public void closingWhenItCannotBeSkippedFailsTheLogin() throws Exception {
        TestAccounts.realNameRequired(server, 2, false);
        // Closing must fail the login here: the login is reported without a user and with error
        // code 6003.
        closeAtLogin(loginAsksRealName("realname02"));
        idleUntil(() -> !player.logins.isEmpty());
        assertNull(player.user);
        assertEquals(6003, player.loginError.getErrorCode());
    }

    @Test
    public void skippedAtLoginItIsDoneThroughLcmsdkWithTheMobileType() throws Exception {
        TestAccounts.realNameRequired(server, 1, true);
        // Closing is allowed here, so the login completes and the user still needs real-name
        // registration.
        closeAtLogin(loginAsksRealName("realname03"));
        loggedIn();
        assertTrue(LCMSDK.isUserNeedRealNameRegister(activity));

        Object[] answer = new Object[2];
        // The callback's code and result are kept for the checks made after the screen is handed
        // back.
        LCMSDK.doRealNameAuth(activity, (result, resultCode, message) -> {
            answer[0] = resultCode;
            answer[1] = result;
        });
        Activity screen = next(activity);
        smsCode(screen, "13800138003");
        Dialog dialog = confirm(screen);
        assertEquals("13800138003", shown(dialog, "phone"));
        submit(dialog);
        back(activity, screen);
        // Success comes back as code 6001, with a result text that contains the verified phone
        // number.
        assertEquals(6001, answer[0]);
        assertTrue(String.valueOf(answer[1]), String.valueOf(answer[1]).contains("13800138003"));
        assertFalse(LCMSDK.isUserNeedRealNameRegister(activity));
    }

    @Test
    public void accountCentreDoesMobileAndIdAndShowsTheInfoAfterwards() throws Exception {
        TestAccounts.realNameRequired(server, 3, true);
        closeAtLogin(loginAsksRealName("realname04"));
        User user = loggedIn();
        Activity centre = showAccount();
        tapItem(centre, "未实名");
        Activity screen = next(centre);
        smsCode(screen, "13800138004");
        type(view(screen, "dena_store_cn_real_name_name_et"), "李四");
        // For this type, one screen asks for the SMS code, the name and the ID number.
        type(view(screen, "dena_store_cn_real_name_id_et"), residentId("11010119900520123"));
        submit(confirm(screen));
        back(centre, screen);
        // The real-name item at position 5 is relabelled once the result reaches the centre.
        assertEquals("已实名", labels(centre).get(5));
        // the SDK's own check (login, bank) knows the same identity
        Object[] check = new Object[2];
        // The callback sets check[1] to "" so the wait below can tell it has answered, and
        // check[0] holds the verdict.
        RealNameAuth.checkRealNameAuth(SDKApplication.getProductId(), LCMAppInfoUtils.getStoreType(activity),
                LCMAppInfoUtils.getAppVersion(activity), String.valueOf(user.getUserId()), (ok, message) -> {
                    check[0] = ok;
                    check[1] = "";
                });
        idleUntil(() -> check[1] != null);
        assertEquals(true, check[0]);

        tapItem(centre, "已实名");
        Activity info = next(centre);
        // The info screen masks what was submitted: 13800138004 keeps its first three and last
        // four digits, and 李四 keeps only its first character.
        assertEquals("138****8004", text(view(info, "dena_store_cn_real_name_mobile_tv")));
        assertEquals("李*", text(view(info, "dena_store_cn_real_name_name_tv")));
        // The ID shows its first ten characters, then six stars, then everything from index 16 as
        // entered.
        assertEquals("1101011990******" + residentId("11010119900520123").substring(16),
                text(view(info, "dena_store_cn_real_name_id_tv")));
    }

    @Test
    public void resultReachingARecreatedCentreBeforeItsInfoLoadsIsShownOnceLoaded() throws Exception {
        TestAccounts.realNameRequired(server, 1, true);
        closeAtLogin(loginAsksRealName("realname05"));
        loggedIn();
        Activity centre = showAccount();
        tapItem(centre, "未实名");
        Activity screen = next(centre);
        smsCode(screen, "13800138005");
        submit(confirm(screen));
        // The screen is only waited on and not handed back here, because its result goes to the
        // recreated centre below.
        idleUntil(screen::isFinishing);

        // Android's part: the centre was recreated meanwhile; the result reaches the new one at once
        ActivityController<AccountActivity> recreated = Robolectric.buildActivity(AccountActivity.class, centre.getIntent()).setup();
        try {
            // The result is delivered at once, before the new centre's grid has an adapter, that
            // is, before its info has loaded.
            shadowOf(recreated.get()).callOnActivityResult(AccountUtils.RequestCode.CODE_REAL_NAME,
                    shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            GridView grid = view(recreated.get(), "account_fun_gridview");
            idleUntil(() -> grid.getAdapter() != null);
            // The label still shows the result once loading finishes.
            assertTrue(labels(recreated.get()).contains("已实名"));
        } finally {
            // This controller was built outside next, so it is not in the list that closeScreens
            // tears down and must be destroyed here.
            recreated.pause().stop().destroy();
        }
    }
}
