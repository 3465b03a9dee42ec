/*
 * Opens the account centre of a player signed in through the store and checks what it reads from
 * the test server and shows: the nickname, the openId, the safety level, the item labels in grid
 * order and the region title's visibility. The nickname tests edit the field and leave it by
 * clicking the root view. They then read the stored account on the server to see whether the
 * change was saved. The last test sets the loaded app info's storeType to a Taiwan value and puts
 * the old value back afterwards.
 */
package com.sydelix.lcm.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.sydelix.lcm.base.countrycode.CountryCodeDialog;
import com.sydelix.lcm.base.utils.DenaBaseSpUtil;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.sdk.unity.LCMUnityProxy;
import com.sydelix.lcm.store.dena.auth.user.AccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import backend.TestAccounts;

/**
 * The account centre (AccountActivity): opened by LCMUnityProxy.showAccount, additionalFunction 0
 * and the menu bar's account item; the store account's info from the server, the nickname, the
 * item grid, the region dialog of the store types that offer it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCentreTest extends AccountTestCase {

    @Test
    public void showAccountShowsTheAccountsInfoAndItsItems() {
        // The extra arguments are key-value pairs stored on the registered account, here a
        // nickname and an e-mail address. The returned openId is what the uid field must show.
        int openId = signedIn("centre01", "nickName", "阿明", "email", "ming@example.com");
        Activity centre = showAccount();

        assertEquals("阿明", text(view(centre, "account_info_nickname")));
        assertEquals(String.valueOf(openId), text(view(centre, "account_info_uid")));
        // password and e-mail set: the middle level
        assertEquals("安全等级: 中", text(view(centre, "account_info_safety_level_txt")));
        // The e-mail item shows the bound address itself instead of a bind label.
        assertEquals(List.of("修改密码", "绑定手机", "ming@example.com", "绑定微信", "绑定 Facebook", "未实名", "注销"),
                labels(centre));
        // a Google Play build offers no region change
        assertEquals(View.GONE, view(centre, "account_title_change_country").getVisibility());
    }

    @Test
    public void additionalFunctionZeroAndTheMenuBarsAccountItemOpenIt() {
        signedIn("centre02");
        // Opens the centre. accountCentre waits for the centre to come up and load, and then it is
        // finished, so the second route starts again from the game activity.
        LCMUnityProxy.additionalFunction(activity, 0);
        accountCentre(activity).finish();

        // the menu bar the store shows after login: its button, then its account item
        tap(shownId("dena_store_menubar_ball"));
        tap(shownText("账号"));
        // The menu route must also start an AccountActivity from the game's activity.
        assertTrue(accountCentre(activity) instanceof AccountActivity);
    }

    @Test
    public void nicknameIsChangedUnlessItHoldsASensitiveWord() {
        int openId = signedIn("centre03", "nickName", "旧昵称");
        Activity centre = showAccount();
        EditText nickname = view(centre, "account_info_nickname");

        // Tapping makes the field editable. Clicking the root view afterwards takes the focus
        // away, and that is when the name is submitted.
        tap(nickname);
        type(nickname, "admin小号");
        view(centre, "account_info_rootview").performClick();
        toastShown("昵称含有敏感词，请重新输入");
        // The rejected name never reaches the server record.
        assertEquals("旧昵称", TestAccounts.account(server, openId).get("nickName").getAsString());

        type(nickname, "新昵称");
        view(centre, "account_info_rootview").performClick();
        toastShown("昵称修改成功");
        assertEquals("新昵称", TestAccounts.account(server, openId).get("nickName").getAsString());
        // After a successful save, the field is read-only again.
        assertFalse(nickname.isFocusable());
    }

    @Test
    public void emptyNicknameShowsThePlaceholderWhichIsNotSavedAsTheName() {
        int openId = signedIn("centre05");
        Activity centre = showAccount();
        EditText nickname = view(centre, "account_info_nickname");
        // An account registered without a nickName shows this hint instead of a name.
        assertEquals("设置昵称", nickname.getHint().toString());

        tap(nickname);
        view(centre, "account_info_rootview").performClick();
        toastShown("昵称不能为空");
        // Leaving the field empty writes nothing: the server record still has no nickName key, so
        // the hint was not saved as the name.
        assertFalse(TestAccounts.account(server, openId).has("nickName"));
    }

    @Test
    public void taiwanBuildOffersTheRegionDialogOnceARegionWasChosen() {
        Map<String, String> info = LCMAppInfoUtils.loadAppInfo(app);
        // The old storeType is kept so the finally block can put it back even when an assertion
        // fails.
        String storeType = info.get("storeType");
        info.put("storeType", "LCM_A_TW");
        try {
            signedIn("centre04");
            // the player chose a region earlier
            DenaBaseSpUtil.getInstanse(app).setCommonBoolean("hasAlreadyShowedCountryCodeDialog", true);
            Activity centre = showAccount();
            // With the Taiwan store type and a region already chosen, tapping the region title
            // must open a CountryCodeDialog that is showing.
            tap(view(centre, "account_title_change_country"));
            assertTrue(ShadowDialog.getLatestDialog() instanceof CountryCodeDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            info.put("storeType", storeType);
        }
    }
}
