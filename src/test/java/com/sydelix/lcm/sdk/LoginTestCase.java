package com.sydelix.lcm.sdk;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;

import com.google.gson.JsonObject;
import com.sydelix.lcm.BackendTestCase;
import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.sdk.realname.RealNameAuthWebDialog;
import com.sydelix.lcm.sdk.unity.LCMUnityProxy;
import com.sydelix.lcm.sdk.user.User;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.UserEndpoints;

/**
 * A started activity against the backend stand-in, and a logged-in user kept as LCMSDK keeps one
 * after a login session. login() takes the session answer straight from the stand-in's login
 * (UserEndpoints.login) and leaves LCMSDK's after-login steps to afterLogin(), so that tests of
 * those steps run them alone; the store's own login (picker, account dialog, SSO, history) is
 * driven in StoreLoginTestCase.
 */
public abstract class LoginTestCase extends BackendTestCase {

    protected Activity activity;

    @Before
    public void setUpActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Android: the installed app is signed
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[]{new Signature(new byte[]{0x30, 0x01, 0x02})};
        // as LCMUnityProxy does at start
        LCMBaseApi.getInstance().init(activity.getApplicationContext());
        Session.getInstance().setLcmAccessToken(null);
        SDKApplication.setUser(null);
    }

    @After
    public void closeRealNameDialog() {
        // a login's real-name check asks an unverified user
        RealNameAuthWebDialog dialog = RealNameAuthWebDialog.getInstance();
        if (dialog != null) {
            dialog.dismiss(false);
        }
    }

    /** The SDK started as the game starts it, up to the init result. */
    protected LCMInitializer init() {
        LCMInitializer[] result = new LCMInitializer[1];
        LCMUnityProxy.init(activity, new LCMSDK.EventHandler() {
            @Override
            public void onInitComplete(LCMInitializer initializer) {
                result[0] = initializer;
            }

            @Override
            public void onLoginComplete(User user, LCMError error) {
            }

            @Override
            public void onUserChanged(User newUser, User oldUser) {
            }

            @Override
            public void onLogout() {
            }

            @Override
            public void onQuit() {
            }

            @Override
            public void onAnnouncementComplete(LCMError error) {
            }
        });
        idleUntil(() -> result[0] != null);
        assertNull(result[0].getLcmError());
        return result[0];
    }

    /** The store account's user logged in: token and user set as LCMSDK sets them. */
    protected static User login(String storeUserId) {
        JsonObject answer = UserEndpoints.login(server, "GOOGLE", storeUserId);
        Session.getInstance().setLcmAccessToken(answer.get("accessToken").getAsString());
        User user = User.parseFromJson(answer.get("user").toString());
        SDKApplication.setUser(user);
        return user;
    }

    /** As a WebView does: the page at url; with a form body, the form sent there. */
    protected static String fetch(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** An 18-character resident ID number with its check character. */
    protected static String residentId(String first17) {
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (first17.charAt(i) - '0') * weights[i];
        }
        return first17 + "10X98765432".charAt(sum % 11);
    }

    /**
     * LCMSDK's own steps after a login session (ad events, push token, real-name check, rating
     * reminder); private in LCMSDK, so reached by reflection.
     */
    protected void afterLogin(User user, boolean isNewUser) throws Exception {
        Method method = LCMSDK.class.getDeclaredMethod("afterLogin", Activity.class, User.class, boolean.class);
        method.setAccessible(true);
        method.invoke(null, activity, user, isNewUser);
    }
}
