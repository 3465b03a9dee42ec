/*
 * Checks the floating menu bar after a password login, its position after the game hides and shows
 * it again, where each item leads, and its fallback items when the server is down.
 * loggedInWithTheBar registers an account on the test server, starts the SDK and logs in. It then
 * waits until the bar exists and its item list is non-empty. items reads the label of each child
 * of the items container, in child order. place reads the bar's window layout params, whose x and
 * y the position checks compare. The offline test stops the shared server and restarts it in
 * finally.
 */
package com.sydelix.lcm.store.dena.menubar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.sdk.unity.LCMUnityProxy;
import com.sydelix.lcm.store.dena.auth.StoreLoginTestCase;
import com.sydelix.lcm.store.dena.menubar.ui.MenubarWebViewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.TestAccounts;

/**
 * The floating menu bar: shown after login with the server's items, hidden and shown at a corner
 * as the game asks, its items opening the account centre, customer service and a page.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuBarTest extends StoreLoginTestCase {

    /** A logged-in player with the bar on screen. */
    private View loggedInWithTheBar(String account) {
        TestAccounts.register(server, account, "pass1234");
        startSdk();
        passwordLogin(account, "pass1234");
        // shown, and filled once the server's list has come
        idleUntil(() -> menuBar() != null && !items().isEmpty());
        return menuBar();
    }

    /** The labels of the bar's items, next to the button first. */
    private List<String> items() {
        // Looked up on each call, so it reflects the current bar; menuBar() must be non-null here.
        ViewGroup items = menuBar().findViewById(id("dena_store_menubar_items"));
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            labels.add(text(items.getChildAt(i).findViewById(id("dena_store_menubar_item_text"))));
        }
        return labels;
    }

    /** The player taps the bar's button: its items come out. */
    private void open() {
        tap(shownId("dena_store_menubar_ball"));
        // The returned view is discarded; the call only requires the items container to be on
        // screen before the caller taps an item.
        shownId("dena_store_menubar_items");
    }

    private static WindowManager.LayoutParams place(View bar) {
        // The cast holds only if the bar's params are WindowManager.LayoutParams; the x and y
        // checks below read them as positions on the screen.
        return (WindowManager.LayoutParams) bar.getLayoutParams();
    }

    @Test
    public void barAfterLoginHoldsTheServersItemsWhoseModulesAreThere() {
        loggedInWithTheBar("bar-a");
        // the agreement items wait for the agreement settings (none fetched before this login)
        assertEquals(List.of("账号", "客服", "活动"), items());
    }

    @Test
    public void gameHidesTheBarAndShowsItAtACorner() {
        View bar = loggedInWithTheBar("bar-b");
        // Right after login the bar sits at the top-left corner, with x and y both 0.
        assertEquals(0, place(bar).x);
        assertEquals(0, place(bar).y);

        LCMUnityProxy.hideMenubar(activity);
        idleUntil(() -> menuBar() == null);

        // Corner 3 puts the bar's top-left at (screen width minus bar width, screen height minus
        // bar height). For example, on a 1080×1920 screen a 100×100 bar lands at x 980, y 1820.
        LCMUnityProxy.showMenubar(activity, 3);
        idleUntil(() -> menuBar() != null);
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        // Fetched again after the hide, and its measured width and height give the expected
        // position.
        View corner = menuBar();
        assertEquals(screen.x - corner.getWidth(), place(corner).x);
        assertEquals(screen.y - corner.getHeight(), place(corner).y);
    }

    @Test
    public void itemsOpenTheAccountCentreCustomerServiceAndThePageWithTheStoreLogin() throws Exception {
        loggedInWithTheBar("bar-c");
        open();
        tap(shownText("账号"));
        // The account and customer-service items only start an activity, which is checked by its
        // intent's action. getNextStartedActivity removes that intent, so each check sees the
        // intent from the tap just before it.
        Intent account = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.obtarel.lcm.account", account.getAction());
        open();
        tap(shownText("客服"));
        Intent cs = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.obtarel.lcm.customer_service", cs.getAction());

        open();
        tap(shownText("活动"));
        // The page item opens a MenubarWebViewDialog. Its WebView is found by walking the dialog's
        // decor view.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MenubarWebViewDialog && ShadowDialog.getLatestDialog().isShowing());
        WebView web = (WebView) firstWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        // The page address carries the app's package name as bundleId.
        assertEquals(BASE + "/menubar/page/news?bundleId=" + activity.getPackageName(), url);
        // The load carries the store access token as a Bearer Authorization header, which the
        // WebView shadow records along with the address.
        assertEquals("Bearer " + Session.getInstance().getStoreAccessToken(),
                shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        // Fetching the same address from the test server confirms it serves the page content the
        // dialog points at.
        assertTrue(fetch(url, null).contains("新春活动"));
    }

    @Test
    public void withoutTheServersListTheBarHasItsOwnItems() throws Exception {
        startSdk();
        // With the server stopped, the item list cannot be fetched and the bar shows two built-in
        // items. The server is started again in finally, even when an assertion fails.
        server.stop();
        try {
            // There is no login here; showMenubar alone brings the bar up.
            LCMUnityProxy.showMenubar(activity);
            idleUntil(() -> menuBar() != null);
            idleUntil(() -> !items().isEmpty());
            assertEquals(List.of("账号", "客服"), items());
        } finally {
            server.start();
        }
    }

    /**
     * Depth-first search returning the first WebView in child order, or null when the tree holds
     * none.
     */
    private static View firstWebView(View view) {
        if (view instanceof WebView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
