/*
 * Launches DiyActivity under Robolectric and presses the agreement page's buttons by calling the
 * WebView's registered jsInterface object directly, as the page's script would. agreementPage
 * waits for the dialog singleton to show and then finds its web_view. started reads the class of
 * the next activity the launcher opened. Accepting must finish the launcher, clear the dialog
 * singleton, start GameActivity and be remembered, so that a second launch skips the dialog.
 * Declining must end the process with status 0, which the test catches through a SecurityManager
 * that turns System.exit into an exception.
 */
package com.sydelix.lcm.sdk.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.solbenor.plugins.DiyActivity;
import com.solbenor.plugins.ui.GameActivity;
import com.sydelix.lcm.BackendTestCase;
import com.sydelix.lcm.base.ui.LCMWebDialog;
import com.sydelix.lcm.base.utils.LCMResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher's agreement gate (DiyActivity → LCMUnityProxy.ShowAgreement): the server's
 * agreement page in LCMAgreementWebDialog, whose buttons call the page's JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementGateTest extends BackendTestCase {

    private static DiyActivity launch() {
        // setup() runs the whole lifecycle up to resume, so the launcher's start-up, including its
        // request for the agreement settings, begins here.
        return Robolectric.buildActivity(DiyActivity.class).setup().get();
    }

    /** The agreement dialog's WebView once the settings have come. */
    private static WebView agreementPage(Activity activity) {
        // The dialog appears only once the settings arrive from the server, so this waits for the
        // singleton to exist and show.
        idleUntil(() -> LCMAgreementWebDialog.getInstance() != null && LCMAgreementWebDialog.getInstance().isShowing());
        return LCMAgreementWebDialog.getInstance().findViewById(LCMResource.getInstance(activity).getId("web_view"));
    }

    /** What the page's buttons do: jsInterface.callNativeAPI(name, ''). */
    private static void pageCalls(WebView page, String funcName) {
        ((LCMWebDialog) shadowOf(page).getJavascriptInterface("jsInterface")).callNativeAPI(funcName, "");
    }

    private static String started(Activity activity) {
        // Takes the next started intent out of the queue; if nothing was started, getComponent
        // fails with a NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void acceptedAgreementOpensTheGameAndIsRemembered() {
        DiyActivity first = launch();
        WebView page = agreementPage(first);
        // The page must have been loaded from the server's agreement address.
        assertEquals(BASE + "/agreement/page", shadowOf(page).getLastLoadedUrl());

        pageCalls(page, "acceptAgreement");
        idleUntil(first::isFinishing);
        // After acceptance the dialog's singleton must be gone.
        assertNull(LCMAgreementWebDialog.getInstance());
        assertEquals(GameActivity.class.getName(), started(first));

        // next launch: accepted before, so straight to the game
        DiyActivity second = launch();
        // The acceptance is kept in this test's storage, so the launcher finishes straight to the
        // game without showing the dialog.
        idleUntil(second::isFinishing);
        assertNull(LCMAgreementWebDialog.getInstance());
        assertEquals(GameActivity.class.getName(), started(second));
    }

    @Test
    public void declinedAgreementEndsTheApp() {
        DiyActivity activity = launch();
        WebView page = agreementPage(activity);

        // The current manager is kept so the finally block restores it; otherwise every later
        // System.exit would keep throwing.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new ExitTrap());
        Integer status = null;
        try {
            pageCalls(page, "declineAgreement");
            // The condition never holds, so the loop keeps running queued work until the decline's
            // exit throws Exit out of it.
            idleUntil(() -> false);
        } catch (ExitTrap.Exit exit) {
            status = exit.status;
        } finally {
            System.setSecurityManager(previous);
        }
        // status stays null unless System.exit was called, and the expected status is 0.
        assertEquals(Integer.valueOf(0), status);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Turns System.exit into an exception carrying the status. */
    private static class ExitTrap extends SecurityManager {
        /**
         * Extending SecurityException makes Exit unchecked, so it can be thrown from checkExit and
         * pass through the app's code.
         */
        static class Exit extends SecurityException {
            final int status;

            Exit(int status) {
                this.status = status;
            }
        }

        /**
         * Every other permission check is allowed, so installing this manager disturbs nothing
         * else in the run.
         */
        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // Throwing here stops System.exit before the VM halts and carries the status out to
            // the test.
            throw new Exit(status);
        }
    }
}
