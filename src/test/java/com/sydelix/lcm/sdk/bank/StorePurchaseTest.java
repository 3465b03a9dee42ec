/*
 * Buys bundles through the whole store flow, then checks the game's callback, the order the test
 * server records, TestBilling's state and the server's tracks. buy lists the shop through
 * GameActivity.getAsList, purchases the bundle with a memo, brings up the picker the flow started
 * and waits for the callback. order finds the server's order by its memo, and trackTypes collects
 * the track types of one transaction. TestBilling.setPaid(true) makes Google's sheet succeed;
 * without it the player does not pay. bought lists the skus that were paid for and owned lists
 * those still held, so a consumed bundle appears only in bought while the month card stays owned.
 */
package com.sydelix.lcm.sdk.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.android.billingclient.api.TestBilling;
import com.google.gson.JsonObject;
import com.solbenor.plugins.ui.GameActivity;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.store.dena.pay.ui.PaymentPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import backend.TestBank;

/**
 * A VC bundle bought as the game buys it: VCBundle.purchase / buy → bank order → the store's pay
 * flow (pay ways, PaymentPickerActivity, Google Play billing) → notify → the game's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest extends StoreTestCase {

    /**
     * The purchase of that bundle from the game's list (GameActivity.getAsList, which also starts
     * the currency code and recovery) with the picker the pay flow starts, up to the game's callback.
     */
    private Purchase buy(String sku, String memo) {
        List<VCBundle> shop = new ArrayList<>();
        GameActivity.getAsList(activity, (bundles, error) -> shop.addAll(bundles));
        // The list is filled by the callback, so an empty list means no answer yet.
        idleUntil(() -> !shop.isEmpty());
        Purchase purchase = new Purchase();
        // get() fails the test if the sku is not in the shop.
        shop.stream().filter(bundle -> bundle.getSku().equals(sku)).findFirst().get().purchase(activity, memo, purchase);
        // startPicker waits for the pay flow's intent and sets the picker up, which lets it start
        // its pay way.
        ActivityController<PaymentPickerActivity> picker = startPicker();
        idleUntil(() -> purchase.done);
        // end destroys the picker only if it is finishing.
        end(picker);
        return purchase;
    }

    private JsonObject order(User user, String memo) {
        for (JsonObject order : TestBank.orders(server, user.getUserId())) {
            if (memo.equals(order.get("memo").getAsString())) {
                return order;
            }
        }
        throw new AssertionError("no order " + memo);
    }

    private static List<String> trackTypes(String transactionId) {
        List<String> types = new ArrayList<>();
        for (JsonObject track : TestBank.tracks(server)) {
            if (transactionId.equals(track.get("transactionId").getAsString())) {
                types.add(track.get("trackType").getAsString());
            }
        }
        return types;
    }

    @Test
    public void paidPurchaseIsConsumedConfirmedAndTracked() throws Exception {
        User user = buyer("paying-player");
        TestBilling.setPaid(true);

        Purchase purchase = buy("g63002013.vc300", "shop-1");
        // The assertion's message shows the error when there is one.
        assertNull(String.valueOf(purchase.error), purchase.error);
        // vc300 adds 300 to the paid balance of a new account.
        assertEquals(300, purchase.wallet.getPaidBalance());
        assertEquals("shop-1", purchase.memo);
        assertEquals("googleplay", purchase.purchase.getString("payType"));
        JsonObject order = order(user, "shop-1");
        String transactionId = order.get("transactionId").getAsString();
        // The purchase JSON's orderId is the bank's transaction id.
        assertEquals(transactionId, purchase.purchase.getString("orderId"));
        assertEquals("confirmed", order.get("status").getAsString());
        // consumed, so the bundle can be bought again
        assertEquals(List.of("g63002013.vc300"), TestBilling.bought());
        assertTrue(TestBilling.owned().isEmpty());

        boolean adTracked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
            // AppsFlyer logs under its own tag, and the purchase event must name this transaction.
            adTracked |= item.msg.contains("logEvent af_purchase") && item.msg.contains(transactionId);
        }
        assertTrue(adTracked);
        // Tracks upload asynchronously, so this waits for the notify track before checking the
        // whole set.
        idleUntil(() -> trackTypes(transactionId).contains("L-notify"));
        assertTrue(trackTypes(transactionId).toString(), trackTypes(transactionId).containsAll(List.of("L-createOrder",
                "D_GetPayWay", "D_PayStart", "storeQueryInventory", "storeConsume", "storePurchase", "D_Purchase_success")));

        // the game's wallet
        Object[] balance = new Object[1];
        // The balance the game reads back must match the wallet from the callback.
        Wallet.getCurrentBalance(activity, (wallet, error) -> balance[0] = wallet);
        idleUntil(() -> balance[0] != null);
        assertEquals(300, ((Wallet) balance[0]).getPaidBalance());
    }

    @Test
    public void unpaidBuyEndsCancelled() throws Exception {
        User user = buyer("window-shopper");

        Purchase purchase = new Purchase();
        // TestBilling was not set to paid, so the sheet ends without payment.
        bundle("g63002013.vc60").buy(activity, "shop-2", purchase);
        ActivityController<PaymentPickerActivity> picker = startPicker();
        idleUntil(() -> purchase.done);
        end(picker);

        assertEquals(LCMError.ErrorType.BANK_PURCHASE_CANCEL, purchase.error.getErrorType());
        // A cancelled purchase passes no wallet.
        assertNull(purchase.wallet);
        assertEquals("cancelled", order(user, "shop-2").get("status").getAsString());
        assertTrue(TestBilling.bought().isEmpty());
    }

    @Test
    public void backInThePickerCancels() throws Exception {
        User user = buyer("hesitant-player");
        TestBilling.setPaid(true);

        Purchase purchase = new Purchase();
        bundle("g63002013.vc60").purchase(activity, "shop-3", purchase);
        // The test waits only for the intent and builds the picker itself, so it controls the
        // picker's lifecycle step by step.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // the picker is created and starts its one pay way; the player presses back in it before
        // Google Play's sheet comes: the key reaches the picker, and Android goes back (the
        // picker is not the task's root) and ends it
        ActivityController<PaymentPickerActivity> picker = Robolectric.buildActivity(PaymentPickerActivity.class,
                shadowOf(activity).getNextStartedActivity()).create();
        shadowOf(picker.get()).setIsTaskRoot(false);
        picker.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The key event only reaches the picker's own handling, so onBackPressed is called
        // directly to do Android's going back.
        picker.get().onBackPressed();
        end(picker);
        // The callback comes only after the finishing picker has been destroyed.
        idleUntil(() -> purchase.done);

        assertEquals(LCMError.ErrorType.BANK_PURCHASE_CANCEL, purchase.error.getErrorType());
        assertEquals("cancelled", order(user, "shop-3").get("status").getAsString());
        assertTrue(TestBilling.bought().isEmpty());
    }

    @Test
    public void monthCardIsAcknowledgedAndKept() throws Exception {
        User user = buyer("subscriber");
        TestBilling.setPaid(true);

        Purchase first = buy("g63002013.monthcard", "card-1");
        assertNull(String.valueOf(first.error), first.error);
        assertEquals("confirmed", order(user, "card-1").get("status").getAsString());
        // The month card is acknowledged rather than consumed, so it stays owned.
        assertEquals(List.of("g63002013.monthcard"), TestBilling.owned());

        // a running subscription is not bought twice
        Purchase second = buy("g63002013.monthcard", "card-2");
        // A subscription that is already owned cannot be bought again: the purchase fails and the
        // order is marked failed.
        assertEquals(LCMError.ErrorType.BANK_PURCHASE_FAILURE, second.error.getErrorType());
        assertEquals("failed", order(user, "card-2").get("status").getAsString());
    }

    @Test
    public void nextPurchaseFirstRepaysTheLastOne() throws Exception {
        User user = buyer("loyal-player");
        TestBilling.setPaid(true);

        assertNull(buy("g63002013.vc60", "shop-4").error);
        // Google's history still holds the last vc60: it goes to the bank's repay before the next
        Purchase again = buy("g63002013.vc60", "shop-5");
        assertNull(String.valueOf(again.error), again.error);
        // 60 from the first purchase plus 60 from this one gives 120, so the repay of the first
        // did not credit it a second time.
        assertEquals(120, again.wallet.getPaidBalance());
        assertEquals("confirmed", order(user, "shop-5").get("status").getAsString());
    }
}
