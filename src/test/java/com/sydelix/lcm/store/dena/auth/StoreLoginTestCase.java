package com.sydelix.lcm.store.dena.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.galdavan.ScreenRecordService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.gson.Gson;
import com.obtarel.BaseApplication;
import com.solbenor.plugins.GooglePgsHelper;
import com.solbenor.plugins.PlatformTool;
import com.solbenor.plugins.ui.GameActivity;
import com.sydelix.lcm.base.store.utils.DenaStorePreferencesUtil;
import com.sydelix.lcm.base.store.utils.DenaStoreTask;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.store.utils.StoreLogService;
import com.sydelix.lcm.base.ui.LCMWebDialog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMInitializer;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.LoginTestCase;
import com.sydelix.lcm.sdk.agreement.LCMAgreementWebDialog;
import com.sydelix.lcm.sdk.unity.LCMUnityProxy;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.store.StoreProvider;
import com.sydelix.lcm.store.dena.DenaStoreProvider;
import com.sydelix.lcm.store.dena.auth.history.StoreHistorySpUtils;
import com.sydelix.lcm.store.dena.auth.login.account.AccountLoginUtils;
import com.sydelix.lcm.store.dena.auth.login.account.error.AccountErrorMap;
import com.sydelix.lcm.store.dena.auth.login.account.error.MobileErrorMap;
import com.sydelix.lcm.store.dena.auth.login.account.mobile.MobileUtils;
import com.sydelix.lcm.store.dena.auth.login.account.utils.AccountMobileDialogManager;
import com.sydelix.lcm.store.dena.auth.login.google.GoogleLoginHelper;
import com.sydelix.lcm.store.dena.auth.realname.RealNameInfo;
import com.sydelix.lcm.store.dena.auth.settings.SettingsTask;
import com.sydelix.lcm.store.dena.auth.utils.LoginTask;
import com.sydelix.lcm.store.dena.auth.utils.SsoUtils;
import com.sydelix.lcm.store.dena.menubar.MenuBarController;
import com.sydelix.lcm.store.dena.menubar.ui.MenuBarAgreementDialog;
import com.sydelix.lcm.store.dena.menubar.ui.MenubarWebViewDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import backend.TestAccounts;

/**
 * The game (GameActivity) in a fresh app process, logging in through the D store as the player
 * does it: LCMUnityProxy.login → the store's picker, account dialog, history dialog or SSO → the
 * LCM session → the game's EventHandler. The server asks no real name at login unless a test sets
 * it (TestAccounts.realNameRequired).
 */
public abstract class StoreLoginTestCase extends LoginTestCase {

    /** The Google sign-in screen's request code (GoogleLoginHelper). */
    private static final int GOOGLE_SIGN_IN = 89012;

    /** Store classes whose statics a process keeps: the first activity, the login state, caches. */
    private static final Class<?>[] PROCESS_STATE = {StoreProvider.class, DenaStoreProvider.class,
            DenaAuthProvider.class, LoginManager.class, LinkManager.class, LoginTask.class, SsoUtils.class,
            AccountMobileDialogManager.class, AccountLoginUtils.class, MobileUtils.class, AccountErrorMap.class,
            MobileErrorMap.class, GoogleLoginHelper.class, MenuBarController.class, MenuBarAgreementDialog.class,
            MenubarWebViewDialog.class, RealNameInfo.class, DenaStorePreferencesUtil.class, StoreHistorySpUtils.class,
            StoreLogService.class, SettingsTask.class, DenaStoreTask.class, DenaStoreUtils.class, LCMResource.class};

    private static final Map<View, Long> TAPS = new WeakHashMap<>();

    protected Application app;
    protected ActivityController<GameActivity> game;
    protected Player player;

    /** The game's EventHandler: what the SDK told it. */
    protected static class Player implements LCMSDK.EventHandler {
        public LCMInitializer initializer;
        public final List<Object> logins = new ArrayList<>();
        public User user;
        public LCMError loginError;
        public int logouts;
        public int quits;

        @Override
        public void onInitComplete(LCMInitializer initializer) {
            this.initializer = initializer;
        }

        @Override
        public void onLoginComplete(User user, LCMError error) {
            this.user = user;
            this.loginError = error;
            logins.add(user != null ? user : error);
        }

        @Override
        public void onUserChanged(User newUser, User oldUser) {
            this.user = newUser;
            logins.add(newUser);
        }

        @Override
        public void onLogout() {
            logouts++;
        }

        @Override
        public void onQuit() {
            quits++;
        }

        @Override
        public void onAnnouncementComplete(LCMError error) {
        }
    }

    @Before
    public void startGame() throws Exception {
        // answers still on their way to the app of the test before arrive (and end) there first
        idleFor(500);
        newProcess();
        TestAccounts.realNameRequired(server, 0, true);
        app = RuntimeEnvironment.getApplication();
        // Android binds the game's own recording service
        ScreenRecordService service = Robolectric.setupService(ScreenRecordService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordService.class),
                service.onBind(new Intent(app, ScreenRecordService.class)));
        game = Robolectric.buildActivity(GameActivity.class).setup();
        activity = game.get();
        player = new Player();
        // a device whose Play services has no Google account signed in
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    @After
    public void endGame() {
        game.pause().stop().destroy();
    }

    /** The game ends and starts again: a new process, the saved data kept. */
    protected void restart() throws Exception {
        game.pause().stop().destroy();
        newProcess();
        game = Robolectric.buildActivity(GameActivity.class).setup();
        activity = game.get();
        player = new Player();
    }

    /**
     * A new app process: the store's process singletons start anew (what the app saved stays), and
     * the resources are the application's, as BaseApplication makes them.
     */
    protected static void newProcess() throws Exception {
        for (Class<?> type : PROCESS_STATE) {
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
        Field supported = LinkManager.LinkType.class.getDeclaredField("supported");
        supported.setAccessible(true);
        supported.set(LinkManager.LINK_TYPE, false);
        BaseApplication.setPreAgreementUrl(null);
        LCMResource.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The SDK started as the game starts it. */
    protected void startSdk() {
        LCMUnityProxy.init(activity, player);
        idleUntil(() -> player.initializer != null);
        assertNull(player.initializer.getLcmError());
    }

    /**
     * The first start as the game runs it: init, then initContinueProcess → the pre-login
     * announcement (closed) → the update offer (skipped) → the agreement (accepted as its page's
     * button does) → login.
     */
    protected void startToLogin() {
        startSdk();
        LCMUnityProxy.initContinueProcess(player.initializer);
        tap(shownId("announcement_button_positive"));
        tap(shownId("update_button_negative"));
        idleUntil(() -> LCMAgreementWebDialog.getInstance() != null && LCMAgreementWebDialog.getInstance().isShowing());
        WebView page = LCMAgreementWebDialog.getInstance().findViewById(id("web_view"));
        ((LCMWebDialog) shadowOf(page).getJavascriptInterface("jsInterface")).callNativeAPI("acceptAgreement", "");
    }

    /** The player signs in to Play Games from the game (PlatformTool) with this player id. */
    protected void signInToPlayGames(String playerId) {
        PlatformTool.getInstance().onGooglePGSSignIn();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GooglePgsHelper.RC_SIGN_IN, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("id", playerId));
        assertNotNull(GooglePgsHelper.getAccount());
    }

    /** The game asks for a login (after startSdk); the store shows its picker. */
    protected void openPicker() {
        LCMUnityProxy.login();
        shownText("账号登录");
    }

    /** The player picks account login in the picker and logs in with name and password. */
    protected User passwordLogin(String account, String password) {
        openPicker();
        tap(shownText("账号登录"));
        submitPassword(account, password);
        return loggedIn();
    }

    /** The player types name and password into the account dialog and taps its login button. */
    protected void submitPassword(String account, String password) {
        type(shownId("store_login_et_account"), account);
        type(shownId("store_login_et_password"), password);
        tap(shownId("store_login_btn_account_login"));
    }

    /** The game logs the player out; the game is told. */
    protected void logout() {
        int logouts = player.logouts;
        LCMUnityProxy.logout();
        idleUntil(() -> player.logouts == logouts + 1);
    }

    /** The game was told of a login; the user. */
    protected User loggedIn() {
        idleUntil(() -> !player.logins.isEmpty());
        assertNull(String.valueOf(player.loginError), player.loginError);
        return player.user;
    }

    /**
     * Android hands the Google sign-in screen's answer back to the game: the account the player
     * chose (id, e-mail, name), or none when the player backed out.
     */
    protected void answerGoogleSignIn(String id, String email, String name) {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GOOGLE_SIGN_IN, signIn.requestCode);
        Intent data = new Intent();
        if (id != null) {
            data.putExtra("id", id).putExtra("email", email).putExtra("displayName", name);
        }
        shadowOf(activity).receiveResult(signIn.intent, id != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** The store account (its openId) that the user plays on, as the session gave it. */
    protected static int storeAccount(User user) {
        return new Gson().toJsonTree(user.getStoreAccount()).getAsJsonObject().get("storeUserId").getAsInt();
    }

    /** The app shows this toast (now or once its post runs). */
    protected static void toastShown(String text) {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected int id(String name) {
        return LCMResource.getInstance(app).getId(name);
    }

    protected String string(String name) {
        return LCMResource.getInstance(app).getString(name);
    }

    /** The floating menu bar's window on screen, or null. */
    protected View menuBar() {
        int ball = id("dena_store_menubar_ball");
        for (View root : roots()) {
            List<View> found = new ArrayList<>();
            collect(root, v -> v.getId() == ball, found);
            if (!found.isEmpty()) {
                return root;
            }
        }
        return null;
    }

    /** The player types into a field. */
    protected static void type(View field, String text) {
        field.requestFocus();
        ((EditText) field).setText(text);
    }

    /** The player taps a view: the nearest view around it that takes taps, or a list's item. */
    protected static void tap(View view) {
        View target = view;
        for (View cur = view; ; cur = (View) cur.getParent()) {
            if (cur.hasOnClickListeners()) {
                target = cur;
                break;
            }
            if (cur.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) cur.getParent();
                int position = list.getPositionForView(cur);
                list.performItemClick(cur, position, list.getItemIdAtPosition(position));
                return;
            }
            if (cur.isClickable() || !(cur.getParent() instanceof View)) {
                target = cur.isClickable() ? cur : view;
                break;
            }
        }
        assertTrue(target.isEnabled());
        // a player's taps on the same button are more than half a second apart (the app drops
        // quicker repeats)
        Long last = TAPS.get(target);
        long wait = last == null ? 0 : last + 600 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        TAPS.put(target, System.currentTimeMillis());
        // the screen is drawn (a frame passes) before the player taps it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        target.performClick();
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The view showing this text on screen (activities, dialogs, popups), newest window first. */
    protected static View shownText(String text) {
        return shown(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** The view with this id name on screen, newest window first. */
    protected View shownId(String name) {
        int id = id(name);
        return shown(v -> v.getId() == id);
    }

    /** Whether a view with this text is on screen now. */
    protected static boolean showsText(String text) {
        return shows(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** Whether a view with this id name is on screen now. */
    protected boolean showsId(String name) {
        int id = id(name);
        return shows(v -> v.getId() == id);
    }

    private static boolean shows(Predicate<View> match) {
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            collect(root, match, found);
        }
        return !found.isEmpty();
    }

    private static View shown(Predicate<View> match) {
        List<View> found = new ArrayList<>();
        idleUntil(() -> {
            // frames pass: a window just added shows (popups fade in)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            List<View> roots = roots();
            for (int i = roots.size() - 1; i >= 0 && found.isEmpty(); i--) {
                collect(roots.get(i), match, found);
            }
            return !found.isEmpty();
        });
        assertNotNull(found.get(0));
        return found.get(0);
    }

    /** The windows on screen, oldest first. */
    private static List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null && root.getVisibility() == View.VISIBLE) {
                roots.add(root);
            }
        }
        return roots;
    }

    private static void collect(View view, Predicate<View> match, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (match.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), match, found);
            }
        }
    }
}
