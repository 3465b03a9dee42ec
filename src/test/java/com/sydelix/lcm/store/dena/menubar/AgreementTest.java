/*
 * Drives the agreement dialog from a logged-in store session and from the cn-region login picker,
 * and checks which page the dialog's WebView loaded each time. shownAgreement idles until a
 * MenuBarAgreementDialog is showing, reads its WebView's last loaded address and dismisses the
 * dialog. fromUnity runs a call on a separate thread named UnityMain and waits for it to finish.
 * Type 0 and additionalFunction 3 both give showAGRT=1; type 1, additionalFunction 4 and the
 * menu-bar item give showAGRT=2. The cn test edits the app-info map and puts the old region back
 * in finally.
 */
package com.sydelix.lcm.store.dena.menubar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.solbenor.plugins.PlatformTool;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.sdk.unity.LCMUnityProxy;
import com.sydelix.lcm.store.dena.auth.StoreLoginTestCase;
import com.sydelix.lcm.store.dena.menubar.ui.MenuBarAgreementDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import backend.TestAccounts;

/**
 * The privacy and user agreement pages (MenuBarAgreementDialog) once the init chain has fetched the
 * agreement settings: from PlatformTool.showLCMAgreementByType, additionalFunction 3 and 4 and the
 * menu bar; in region cn the picker's agreement box holds the login back until it is ticked.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest extends StoreLoginTestCase {

    /**
     * Every expected address builds on this page; only the showAGRT query differs between the two
     * agreements.
     */
    private static final String PAGE = BASE + "/agreement/page";

    /** The agreement page on screen: its address; the dialog is then closed. */
    private String shownAgreement() {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand back the dialog it found.
        MenuBarAgreementDialog[] shown = new MenuBarAgreementDialog[1];
        idleUntil(() -> {
            // Every shown dialog is scanned, not just the latest one. If several agreement dialogs
            // are showing, the last one in the list wins.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof MenuBarAgreementDialog && dialog.isShowing()) {
                    shown[0] = (MenuBarAgreementDialog) dialog;
                }
            }
            return shown[0] != null;
        });
        MenuBarAgreementDialog dialog = shown[0];
        // Robolectric's WebView shadow records the address passed to loadUrl without loading it,
        // and the assertions compare against that record.
        String url = shadowOf((WebView) dialog.findViewById(id("web_view"))).getLastLoadedUrl();
        // Dismissing the dialog keeps the next call from finding it still showing and returning
        // its old address.
        dialog.dismiss();
        return url;
    }

    /** Unity's call, made from its own thread (UnityMain). */
    private static void fromUnity(Runnable call) throws InterruptedException {
        // join blocks the test thread until the call returns, so anything the call posted to the
        // main looper is already queued before shownAgreement starts idling.
        Thread unity = new Thread(call, "UnityMain");
        unity.start();
        unity.join();
    }

    @Test
    public void agreementPagesOpenByTypeByAdditionalFunctionAndFromTheMenuBar() throws Exception {
        TestAccounts.register(server, "agr-a", "pass1234");
        startToLogin();
        tap(shownText("账号登录"));
        submitPassword("agr-a", "pass1234");
        loggedIn();

        PlatformTool.getInstance().showLCMAgreementByType(0);
        assertEquals(PAGE + "?showAGRT=1", shownAgreement());
        PlatformTool.getInstance().showLCMAgreementByType(1);
        assertEquals(PAGE + "?showAGRT=2", shownAgreement());
        fromUnity(() -> LCMUnityProxy.additionalFunction(activity, 3));
        assertEquals(PAGE + "?showAGRT=1", shownAgreement());
        fromUnity(() -> LCMUnityProxy.additionalFunction(activity, 4));
        assertEquals(PAGE + "?showAGRT=2", shownAgreement());

        // The menu bar comes up asynchronously after login, so the test waits for it before
        // tapping its ball.
        idleUntil(() -> menuBar() != null);
        tap(shownId("dena_store_menubar_ball"));
        tap(shownText("用户协议"));
        assertEquals(PAGE + "?showAGRT=2", shownAgreement());
    }

    @Test
    public void pickerInRegionCnHoldsTheLoginUntilTheAgreementsAreTicked() {
        // put returns the region it replaced, which the finally block writes back.
        Map<String, String> appInfo = LCMAppInfoUtils.loadAppInfo(app);
        String region = appInfo.put("region", "cn");
        try {
            startToLogin();
            // Looked up before the login tap, while the picker is on screen.
            TextView line = (TextView) shownId("confirm_agreements_text");
            tap(shownText("账号登录"));
            // While the box is unticked, the login tap only raises the warning toast, and the
            // account field never appears.
            toastShown(string("dena_store_login_confirm_agreement_warning"));
            assertFalse(showsId("store_login_et_account"));

            // the line's first link, as a tap on it runs it
            ClickableSpan[] links = ((Spanned) line.getText()).getSpans(0, line.getText().length(), ClickableSpan.class);
            // The agreement line carries exactly two links; the first one opens showAGRT=1.
            assertEquals(2, links.length);
            links[0].onClick(line);
            assertEquals(PAGE + "?showAGRT=1", shownAgreement());

            // The box is ticked by tapping its layout. After that, the same login tap gets through
            // to the account field.
            tap(shownId("confirm_agreements_checkbox_layout"));
            tap(shownText("账号登录"));
            assertTrue(showsId("store_login_et_account"));
        } finally {
            // Runs even when an assertion fails, so region cn is not left behind.
            appInfo.put("region", region);
        }
    }
}
