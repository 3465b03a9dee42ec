package com.solbenor.plugins.ui;

import static org.junit.Assert.assertEquals;

import com.solbenor.plugins.UnityMessages;
import com.sydelix.lcm.sdk.LoginTestCase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * GameActivity.getAsList's rule: the currency code (getCycode_callback) and the recovery follow
 * only a call with a callback. (The list: sdk.bank.VCBundleWalletTest; the recovery:
 * StoreRecoveryTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class GetAsListTest extends LoginTestCase {

    @Rule
    public UnityMessages unity = new UnityMessages();

    @Test
    public void withoutACallbackNothingFollows() throws Exception {
        init();
        GameActivity.getAsList(activity, null);
        boolean[] done = new boolean[1];
        GameActivity.getAsList(activity, (vcList, error) -> done[0] = true);
        idleUntil(() -> done[0] && unity.has("PlatformTool.getCycode_callback(CNY)"));
        Thread.sleep(500);
        idleUntil(() -> true);
        assertEquals(1, unity.sent().stream().filter(m -> m.contains("getCycode_callback")).count());
    }
}
