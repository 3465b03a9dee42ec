package com.sydelix.lcm.sdk.bank;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.TestBilling;
import com.sydelix.lcm.store.StoreProvider;
import com.sydelix.lcm.store.dena.pay.ConcretePaymentProvider;
import com.sydelix.lcm.store.dena.pay.googleplay.RepayFlow;
import com.sydelix.lcm.store.dena.pay.googleplay.util.GoogleplayHelper;
import com.sydelix.lcm.store.dena.pay.ui.PaymentPickerActivity;
import com.sydelix.lcm.sdk.user.User;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Map;

/**
 * Purchases through the store as the app makes them: the store built by the SDK's init, its pay
 * flow (pay ways, PaymentPickerActivity, Google Play) against the billing stand-in, which a test
 * may switch to paid. Each test is a fresh app process on a new device account.
 */
public abstract class StoreTestCase extends BankTestCase {

    @Before
    @Override
    public void initSdk() throws Exception {
        field(StoreProvider.class, "mInstance").set(null, null);
        ((Map<?, ?>) field(ConcretePaymentProvider.class, "insMap").get(null)).clear();
        field(RepayFlow.class, "hasUploadCurrencyCode").set(null, false);
        GoogleplayHelper.PURCHASE_SUCCESS_COUNT = 0;
        TestBilling.reset();
        super.initSdk();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A logged-in adult who passed the real-name check, as a buyer must be. */
    protected static User buyer(String storeUserId) throws Exception {
        User user = login(storeUserId);
        passRealName(LocalDate.of(1990, 5, 20));
        return user;
    }

    /** Android's part: the activity the pay flow started comes up. */
    protected ActivityController<PaymentPickerActivity> startPicker() {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentPickerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PaymentPickerActivity.class, intent).setup();
    }

    /** Android's part: a finished picker is destroyed. */
    protected static void end(ActivityController<PaymentPickerActivity> picker) {
        if (picker.get().isFinishing()) {
            picker.pause().stop().destroy();
        }
    }
}
