package com.sydelix.lcm.sdk.bank;

import static org.junit.Assert.assertTrue;

import com.sydelix.lcm.base.utils.TrackTask;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LoginTestCase;

import org.json.JSONObject;
import org.junit.Before;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * The bank as the game reaches it: the SDK started by LCMUnityProxy.init (store info from the
 * server) and a user logged in (LoginTestCase). Each test is a fresh app process: the bank's and
 * the track's process singletons, which keep the first context, start anew.
 */
public abstract class BankTestCase extends LoginTestCase {

    @Before
    public void initSdk() throws Exception {
        for (Class<?> singleton : new Class<?>[]{LCMBankTask.class, TrackTask.class}) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        VCBundle.clearBundles();
        init();
    }

    /** The game's purchase callback. */
    protected static class Purchase implements VCBundle.PurchaseCallback {
        boolean done;
        Wallet wallet;
        JSONObject purchase;
        String memo;
        LCMError error;

        @Override
        public void onComplete(Wallet wallet, JSONObject purchase, String memo, LCMError error) {
            this.wallet = wallet;
            this.purchase = purchase;
            this.memo = memo;
            this.error = error;
            done = true;
        }
    }

    /** The bundle of that sku from the list the game gets. */
    protected VCBundle bundle(String sku) {
        Object[] answer = new Object[1];
        VCBundle.getAsList(activity, (bundles, error) -> answer[0] = bundles);
        idleUntil(() -> answer[0] != null);
        for (VCBundle bundle : (List<VCBundle>) answer[0]) {
            if (bundle.getSku().equals(sku)) {
                return bundle;
            }
        }
        throw new AssertionError("no bundle " + sku);
    }

    /**
     * The logged-in user passes the server's real-name page: its form posted with a resident ID
     * number of that birth date.
     */
    protected static void passRealName(LocalDate birth) throws IOException {
        String id = residentId("110101" + birth.format(DateTimeFormatter.BASIC_ISO_DATE) + "123");
        String form = "token=" + Session.getInstance().getLcmAccessToken()
                + "&name=" + URLEncoder.encode("张三", StandardCharsets.UTF_8) + "&idNumber=" + id;
        // passed: the answer is the page that goes to the SDK's close address
        String done = fetch(BASE + "/rest/real_name/submit", form);
        assertTrue(done, done.contains("https://lcmsdk/realname/close?isReal=1"));
    }
}
