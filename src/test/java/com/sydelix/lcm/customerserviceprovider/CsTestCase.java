package com.sydelix.lcm.customerserviceprovider;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.sdk.LoginTestCase;
import com.sydelix.lcm.sdk.unity.LCMUnityProxy;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Customer service opened as the game opens it: the SDK started (store info from the server),
 * then LCMUnityProxy.showCS; Android resolves the started intent and runs the activity.
 */
public abstract class CsTestCase extends LoginTestCase {

    private ActivityController<? extends Activity> opened;

    @After
    public void closeOpened() {
        if (opened != null) {
            opened.pause().stop().destroy();
            opened = null;
        }
        Session.getInstance().setStoreAccessToken(null);
    }

    /** The backend stand-in started again: its own routes and data, no chat beyond its history. */
    protected static void freshServer() {
        stopBackend();
        try {
            startBackend();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The intent showCS started, or null. */
    protected Intent showCs() {
        init();
        LCMUnityProxy.showCS(activity);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Android's part: the activity the intent resolves to, created and shown. */
    @SuppressWarnings("unchecked")
    protected Activity start(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = activity.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing answers " + intent, info);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        opened = Robolectric.buildActivity(type, intent).setup();
        return opened.get();
    }

    protected Activity openCs() throws ClassNotFoundException {
        Intent intent = showCs();
        assertNotNull("showCS started nothing", intent);
        return start(intent);
    }
}
