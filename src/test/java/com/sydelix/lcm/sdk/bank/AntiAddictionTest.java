/*
 * Starts purchases for players in three real-name states and checks what LCMBankTask shows and
 * which orders the test server holds afterwards. In the first test passRealName makes the player
 * twelve years old, so the order is refused and the tips dialog shows. In the second an unverified
 * player gets the real-name page, passes the check on the server, and the page's navigation to the
 * SDK's close address is then simulated; the order is made and the picker is ended unpaid. In the
 * third the player closes the page, which ends the purchase.
 */
package com.sydelix.lcm.sdk.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.realname.AntiAddictionTipsDialog;
import com.sydelix.lcm.sdk.realname.RealNameAuthWebDialog;
import com.sydelix.lcm.sdk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import backend.TestBank;

/**
 * A purchase whose order the server refuses with a real-name / anti-addiction code: LCMBankTask
 * shows the real-name page or the tips. An order that the server makes goes on to the store's pay
 * flow, where the player does not pay (purchase cancelled, order status 2202).
 */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest extends StoreTestCase {

    private View view(Dialog dialog, String name) {
        // Ids are resolved by name at run time through LCMResource, using the test's activity.
        return dialog.findViewById(LCMResource.getInstance(activity).getId(name));
    }

    private String text(Dialog dialog, String name) {
        return ((TextView) view(dialog, name)).getText().toString();
    }

    private RealNameAuthWebDialog realNamePageShown() {
        // The page is shown asynchronously, so this waits for the singleton dialog to be showing.
        idleUntil(() -> RealNameAuthWebDialog.getInstance() != null && RealNameAuthWebDialog.getInstance().isShowing());
        return RealNameAuthWebDialog.getInstance();
    }

    @Test
    public void minorOverTheDepositLimitGetsTheTips() throws Exception {
        User user = login("minor-player");
        // A birth date twelve years back puts that date into the ID number that passRealName
        // submits, so the player counts as a minor.
        passRealName(LocalDate.now().minusYears(12));

        Purchase purchase = new Purchase();
        bundle("g63002013.vc680").purchase(activity, "m", purchase);
        idleUntil(() -> purchase.done);
        assertEquals(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR, purchase.error.getErrorType());

        // The tips dialog must be the latest dialog Robolectric recorded.
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof AntiAddictionTipsDialog);
        assertTrue(tips.isShowing());
        assertEquals("充值限制", text(tips, "dialog_title"));
        assertTrue(text(tips, "dialog_content").startsWith("根据国家规定，未满8周岁的用户不能充值"));
        assertEquals("返回", text(tips, "dialog_btn"));
        // The return button dismisses the tips.
        view(tips, "dialog_btn").performClick();
        assertFalse(tips.isShowing());
        assertTrue(TestBank.orders(server, user.getUserId()).isEmpty());
    }

    @Test
    public void realNamePagePassedThenTheOrderIsMade() throws Exception {
        User user = login("unnamed-player");
        Purchase purchase = new Purchase();
        bundle("g63002013.vc60").purchase(activity, "m", purchase);

        RealNameAuthWebDialog dialog = realNamePageShown();
        WebView web = (WebView) view(dialog, "id_realname_web_view");
        // The page's URL carries the session's access token as its token parameter.
        assertEquals(BASE + "/rest/real_name/page?token=" + Session.getInstance().getLcmAccessToken(),
                shadowOf(web).getLastLoadedUrl());
        // The purchase stays pending while the page is open.
        assertFalse(purchase.done);
        // the player fills in the page's form; the page then goes to the SDK's close address
        passRealName(LocalDate.of(1990, 5, 17));
        // The close address is handed to the WebViewClient as a navigation would hand it; the
        // client intercepts it and closes the dialog, and the order is then created.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://lcmsdk/realname/close?isReal=1");
        assertFalse(dialog.isShowing());

        // The picker is brought up and ended without payment, so the purchase ends cancelled with
        // status 2202.
        end(startPicker());
        idleUntil(() -> purchase.done);
        assertEquals(1, TestBank.orders(server, user.getUserId()).size());
        assertEquals(LCMError.ErrorType.BANK_PURCHASE_CANCEL, purchase.error.getErrorType());
        assertEquals(2202, purchase.error.getErrorCode());
    }

    @Test
    public void realNamePageClosedEndsThePurchase() {
        User user = login("closing-player");
        Purchase purchase = new Purchase();
        bundle("g63002013.vc60").purchase(activity, "m", purchase);

        RealNameAuthWebDialog dialog = realNamePageShown();
        // Closing the page without passing the check ends the purchase at once with a create-order
        // error, and no order is stored.
        view(dialog, "id_real_name_web_close").performClick();
        assertFalse(dialog.isShowing());
        assertTrue(purchase.done);
        assertEquals(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR, purchase.error.getErrorType());
        assertTrue(TestBank.orders(server, user.getUserId()).isEmpty());
    }
}
