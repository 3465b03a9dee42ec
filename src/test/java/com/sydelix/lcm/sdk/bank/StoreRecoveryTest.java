package com.sydelix.lcm.sdk.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.TestBilling;
import com.solbenor.plugins.ui.GameActivity;
import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.store.dena.pay.ui.PaymentPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * What the game's bundle list (GameActivity.getAsList) starts besides the list and the currency
 * code (ui.GetAsListTest): the recovery of purchases paid but not delivered (the store's
 * unfinished Google purchases through the bank's recovery, orders whose notify failed through the
 * bank's repay).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreRecoveryTest extends StoreTestCase {

    /** The game lists the bundles as it does when the shop opens. */
    private void openShop() {
        Object[] answer = new Object[1];
        GameActivity.getAsList(activity, (bundles, error) -> answer[0] = bundles);
        idleUntil(() -> answer[0] != null);
    }

    private int paidBalance() {
        Object[] answer = new Object[1];
        Wallet.getCurrentBalance(activity, (wallet, error) -> answer[0] = wallet);
        idleUntil(() -> answer[0] != null);
        return ((Wallet) answer[0]).getPaidBalance();
    }

    @Test
    public void purchasePaidWhileTheAppWasGoneIsDelivered() throws Exception {
        buyer("interrupted-player");
        TestBilling.setPaid(true);
        Purchase purchase = new Purchase();
        bundle("g63002013.vc60").purchase(activity, "shop-1", purchase);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityController<PaymentPickerActivity> picker = Robolectric.buildActivity(PaymentPickerActivity.class,
                shadowOf(activity).getNextStartedActivity()).create();
        // the player pays in Google Play's sheet; Android ends the picker before Google's answer
        long end = System.currentTimeMillis() + 15000;
        while (TestBilling.bought().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(List.of("g63002013.vc60"), TestBilling.owned());
        picker.pause().stop().destroy();
        assertEquals(0, paidBalance());

        openShop();
        idleUntil(() -> TestBilling.owned().isEmpty());
        assertEquals(60, paidBalance());
        assertFalse(purchase.done);
    }

    @Test
    public void purchaseWhoseNotifyFailedIsRepaid() throws Exception {
        buyer("offline-player");
        TestBilling.setPaid(true);
        Purchase purchase = new Purchase();
        bundle("g63002013.vc60").purchase(activity, "shop-2", purchase);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // the server goes away while the player pays
        server.stop();
        ActivityController<PaymentPickerActivity> picker = startPicker();
        idleUntil(() -> purchase.done);
        end(picker);
        assertEquals(LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR, purchase.error.getErrorType());
        PreferencesUtils prefs = new PreferencesUtils(activity);
        assertEquals(1, prefs.getCommonStringSet("lcm_notify_error_purchases").size());

        startServer();
        openShop();
        idleUntil(() -> prefs.getCommonStringSet("lcm_notify_error_purchases") == null);
        assertEquals(60, paidBalance());
    }
}
