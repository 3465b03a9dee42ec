/*
 * Exercises the bank side of the SDK against the test backend. It covers the bundle list fetched
 * through the game's entry point and then served again by the SDK, and the wallet balance and
 * show-balance query for a user whose balances the test server sets. It also covers the error
 * answers for an expired session and for a bundle reply with no list, and a buy that the existing
 * balance covers. Each test passes a callback that writes its arguments into a small array, then
 * waits with idleUntil until a slot is filled before asserting.
 */
package com.sydelix.lcm.sdk.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.solbenor.plugins.ui.GameActivity;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendServer;
import backend.TestBank;

/**
 * The VC bundle list as the game asks for it (GameActivity.getAsList) and the wallet balance
 * (Wallet), against the server's bundles and the user's balances.
 */
@RunWith(RobolectricTestRunner.class)
public class VCBundleWalletTest extends BankTestCase {

    @Test
    public void bundleListAsTheGameAsksForIt() {
        // Slot 0 receives the list and slot 1 the error; both start null, so the wait below ends
        // on whichever the callback fills.
        Object[] answer = new Object[2];
        GameActivity.getAsList(activity, (bundles, error) -> {
            answer[0] = bundles;
            answer[1] = error;
        });
        // The callback runs later, so the test waits until either slot is set instead of asserting
        // at once.
        idleUntil(() -> answer[0] != null || answer[1] != null);
        assertNull(answer[1]);
        List<VCBundle> bundles = (List<VCBundle>) answer[0];
        assertEquals(5, bundles.size());
        // The first entry must be the server's 60-unit bundle, priced 6.0 in CNY, with a display
        // string that joins the price and the currency code, and needSpend true.
        VCBundle vc60 = bundles.get(0);
        assertEquals("g63002013.vc60", vc60.getSku());
        assertEquals("60钻石", vc60.getItemName());
        assertEquals("60颗钻石", vc60.getBundleDesc());
        assertEquals(60, vc60.getValue());
        assertEquals("6.0 CNY", vc60.getDisplayPrice());
        assertEquals(6.0, vc60.getPrice(), 0);
        assertEquals("CNY", vc60.getCurrency());
        assertTrue(vc60.needSpend());
        // The fifth entry is a subscription bundle, and for that type needSpend is expected to be
        // false.
        VCBundle card = bundles.get(4);
        assertEquals("月卡", card.getItemName());
        assertEquals(VCBundle.BUNDLE_TYPE_SUBS, card.getType());
        assertFalse(card.needSpend());

        // asked again: the SDK's list, at once
        Object[] again = new Object[1];
        VCBundle.getAsList(activity, (list, error) -> again[0] = list);
        // assertSame needs the identical object, so a refetch that built an equal new list would
        // fail; and since nothing idles in between, a callback deferred to the looper would leave
        // again[0] null.
        assertSame(bundles, again[0]);
    }

    @Test
    public void walletShowsTheUsersBalance() {
        User user = login("wallet-player");
        // The test server's paid and free balances for this user are set to 120 and 30, and the
        // wallet must report both back unchanged.
        TestBank.setBalance(server, user.getUserId(), 120, 30);

        Object[] current = new Object[2];
        Wallet.getCurrentBalance(activity, (wallet, error) -> {
            current[0] = wallet;
            current[1] = error;
        });
        idleUntil(() -> current[0] != null || current[1] != null);
        assertNull(current[1]);
        Wallet wallet = (Wallet) current[0];
        assertEquals(120, wallet.getPaidBalance());
        assertEquals(30, wallet.getFreeBalance());
        assertEquals("CNY", wallet.getCurrency());

        Object[] info = new Object[3];
        // The callback passes a wallet, a show flag and an error; the wait keys on the flag slot,
        // so it expects the flag to be passed non-null.
        Wallet.isShowBalance(activity, (shown, isShow, error) -> {
            info[0] = shown;
            info[1] = isShow;
            info[2] = error;
        });
        idleUntil(() -> info[1] != null);
        assertNull(info[2]);
        assertEquals(true, info[1]);
        assertEquals(120, ((Wallet) info[0]).getPaidBalance());
        assertEquals(30, ((Wallet) info[0]).getFreeBalance());
    }

    @Test
    public void expiredSessionGetsNoBalance() {
        login("expired-player");
        // Replacing the session token with one the test server does not accept makes the balance
        // call fail: no wallet, and a BANK_GET_CURRENT_BALANCE_ERROR.
        Session.getInstance().setLcmAccessToken("expired");

        Object[] current = new Object[2];
        Wallet.getCurrentBalance(activity, (wallet, error) -> {
            current[0] = wallet;
            current[1] = error;
        });
        idleUntil(() -> current[0] != null || current[1] != null);
        assertNull(current[0]);
        assertEquals(LCMError.ErrorType.BANK_GET_CURRENT_BALANCE_ERROR, ((LCMError) current[1]).getErrorType());
    }

    @Test
    public void buyWithEnoughBalanceMakesNoOrder() {
        User user = login("rich-player");
        // Paid 50 plus free 20 gives 70, enough for the 60-unit bundle, so the buy must finish
        // with no store purchase, hand back the memo and the unchanged wallet, and leave no order
        // on the server.
        TestBank.setBalance(server, user.getUserId(), 50, 20);

        Purchase purchase = new Purchase();
        bundle("g63002013.vc60").buy(activity, "shop-1", purchase);
        idleUntil(() -> purchase.done);
        assertNull(purchase.error);
        assertNull(purchase.purchase);
        assertEquals("shop-1", purchase.memo);
        assertEquals(50, purchase.wallet.getPaidBalance());
        assertEquals(20, purchase.wallet.getFreeBalance());
        assertTrue(TestBank.orders(server, user.getUserId()).isEmpty());
    }

    @Test
    public void bundleAnswerWithoutAListIsAnError() throws Exception {
        // The bundles route now answers 200 with an empty JSON object, a well-formed reply without
        // a list, which the client must turn into a generic LCM_ERROR.
        server.route("GET", "/bank/bundles", req -> BackendServer.Reply.json(200, new JsonObject()));
        try {
            Object[] answer = new Object[2];
            GameActivity.getAsList(activity, (bundles, error) -> {
                answer[0] = bundles;
                answer[1] = error;
            });
            idleUntil(() -> answer[0] != null || answer[1] != null);
            assertNull(answer[0]);
            assertEquals(LCMError.ErrorType.LCM_ERROR, ((LCMError) answer[1]).getErrorType());
        } finally {
            stopBackend();
            startBackend();
        }
    }
}
