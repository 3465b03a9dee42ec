package com.sydelix.lcm.sdk.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.sydelix.lcm.sdk.unity.LCMUnityProxy;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.store.dena.auth.StoreLoginTestCase;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.TestAccounts;

/**
 * A player logged in through the D store (StoreLoginTestCase) opening the store's account screens
 * and the other apps they call, as Android brings them up and hands their results back.
 */
public abstract class AccountTestCase extends StoreLoginTestCase {

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
    }

    /** An account registered with password "pass1234" (and the given fields) logged in; its openId. */
    protected int signedIn(String account, String... keyValues) {
        int openId = TestAccounts.register(server, account, "pass1234", keyValues);
        startSdk();
        passwordLogin(account, "pass1234");
        return openId;
    }

    /** The game logs in; the player picks the store's phone login (area +886) and enters the SMS code. */
    protected User phoneLogin(String phone) {
        startSdk();
        openPicker();
        tap(shownText("手机登录"));
        tap(shownId("store_login_tab_mobile"));
        type(shownId("store_login_et_mobile"), phone);
        tap(shownId("store_login_btn_get_code"));
        idleUntil(() -> TestAccounts.smsCode(server, "886", phone, 3) != null);
        type(shownId("store_login_et_verify_code"), TestAccounts.smsCode(server, "886", phone, 3));
        tap(shownId("store_login_btn_mobile_login"));
        return loggedIn();
    }

    /** The account centre as LCMUnityProxy.showAccount opens it, with the server's data shown. */
    protected Activity showAccount() {
        LCMUnityProxy.showAccount(activity);
        return accountCentre(activity);
    }

    /** Android's part: the account centre that from asked for comes up and loads its data. */
    protected Activity accountCentre(Activity from) {
        Activity centre = next(from);
        GridView grid = view(centre, "account_fun_gridview");
        idleUntil(() -> grid.getAdapter() != null);
        return centre;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(Activity screen, String name) {
        View view = screen.findViewById(id(name));
        assertNotNull(name, view);
        return (T) view;
    }

    /** The labels of the account centre's items, in grid order. */
    protected List<String> labels(Activity centre) {
        GridView grid = view(centre, "account_fun_gridview");
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add(text(grid.getAdapter().getView(i, null, grid).findViewById(id("btnName"))));
        }
        return labels;
    }

    /** The player taps the account centre's item that shows this label. */
    protected void tapItem(Activity centre, String label) {
        GridView grid = view(centre, "account_fun_gridview");
        int position = labels(centre).indexOf(label);
        assertTrue("no item " + label, position >= 0);
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(cell != null ? cell : grid.getAdapter().getView(position, null, grid), position,
                grid.getItemIdAtPosition(position));
    }

    /** Android's part: the activity that from started (by class or by action) comes up. */
    protected Activity next(Activity from) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            ActivityController<? extends Activity> screen =
                    Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            screens.add(screen);
            // screens that load their data a moment after they come up
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Android's part: screen has finished; its result goes back to the activity that started it. */
    protected static void back(Activity from, Activity screen) {
        idleUntil(screen::isFinishing);
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
