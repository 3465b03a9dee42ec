/*
 * Checks that after init and a login, the device token from FirebaseMessaging reaches the test
 * server for that user, together with the app's signing-certificate SHA-1.
 */
package com.sydelix.lcm.sdk.push;

import static org.junit.Assert.assertEquals;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.sdk.LoginTestCase;
import com.sydelix.lcm.sdk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.UserEndpoints;

/**
 * The push provider the manifest names (fcm) started at init; its device token reaches the server
 * for the user who logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest extends LoginTestCase {

    @Test
    public void deviceTokenIsUploadedForTheLoggedInUser() throws Exception {
        init();
        User user = login("push-a");
        afterLogin(user, false);
        // The upload happens asynchronously after login, so the test waits until the server holds
        // a token record for this user id before comparing fields.
        idleUntil(() -> UserEndpoints.deviceToken(server, user.getUserId()) != null);
        JsonObject uploaded = UserEndpoints.deviceToken(server, user.getUserId());
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), uploaded.get("deviceToken").getAsString());
        assertEquals(LCMAppInfoUtils.getSignatureSHA1(activity), uploaded.get("certificateId").getAsString());
    }
}
