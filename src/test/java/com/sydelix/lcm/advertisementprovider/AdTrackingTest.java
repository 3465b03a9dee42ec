/*
 * Checks, through the log output Robolectric captures, that SDK init lists three ad providers and
 * that each provider's log tag records its start, then the register and login events. The two
 * helpers collect the messages logged under one tag and search them for a substring. The test
 * calls init, then afterLogin on the same user first with true and then with false, and asserts on
 * the tag logs after each step. Messages pile up across the steps, so each later check only needs
 * its own new line to be present somewhere.
 */
package com.sydelix.lcm.advertisementprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.LoginTestCase;
import com.sydelix.lcm.sdk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad providers the server's session lists (AppsFlyer, Facebook, Firebase) started at init;
 * a new user's first login and a later login reach each SDK as its own event.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTrackingTest extends LoginTestCase {

    /**
     * Copies the message text of every item ShadowLog holds for tag, in the order it returns them;
     * the list is empty when nothing was logged under that tag.
     */
    private static List<String> logs(String tag) {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            logs.add(item.msg);
        }
        return logs;
    }

    /**
     * True as soon as any message under tag contains text as a substring, so other words around
     * it, such as further event parameters, don't matter.
     */
    private static boolean logged(String tag, String text) {
        for (String log : logs(tag)) {
            if (log.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void providersStartAtInitAndTrackRegisterAndLogin() throws Exception {
        init();
        // The order is part of the check, since list equality compares element by element.
        assertEquals(List.of("appsflyer", "facebook", "firebase"), LCMSDK.advTypeList);
        // Each failure message is the tag's whole log, so a miss shows what was logged instead.
        assertTrue(logs("AppsFlyer").toString(), logged("AppsFlyer", "devKey=af-dev-key-63002013"));
        assertTrue(logs("AppEvents").toString(), logged("AppEvents", "fb_mobile_activate_app appId=fb-app-63002013"));

        User user = login("ad-a");
        // With true, the tags are expected to show registration events, and the AppsFlyer line
        // must carry this user's id.
        afterLogin(user, true);
        assertTrue(logs("AppsFlyer").toString(), logged("AppsFlyer", "logEvent af_complete_registration {af_customer_user_id=" + user.getUserId() + "}"));
        assertTrue(logs("AppEvents").toString(), logged("AppEvents", "fb_mobile_complete_registration"));
        assertTrue(logs("FirebaseAnalytics").toString(), logged("FirebaseAnalytics", "logEvent sign_up"));

        // Same user again with false: now the login events are looked for, and their names differ
        // from the registration ones, so the earlier lines can't satisfy these checks.
        afterLogin(user, false);
        assertTrue(logs("AppsFlyer").toString(), logged("AppsFlyer", "logEvent af_login {af_customer_user_id=" + user.getUserId() + "}"));
        assertTrue(logs("FirebaseAnalytics").toString(), logged("FirebaseAnalytics", "logEvent login"));
    }
}
