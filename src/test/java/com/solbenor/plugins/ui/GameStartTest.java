/*
 * Walks app start through DiyActivity and GameActivity: accepting the agreement through its web
 * page's JavaScript interface starts GameActivity, then removeLodingView runs a chain of a notice
 * dialog and Android permission requests. Each step is answered by hand, the notice through its
 * positive button and each permission request through answerPermission. The test then reads the
 * loading text and the Unity messages.
 */
package com.solbenor.plugins.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solbenor.plugins.DiyActivity;
import com.solbenor.plugins.GameTestCase;
import com.solbenor.plugins.PlatformTool;
import com.solbenor.unity_android_plugin.R;
import com.sydelix.lcm.base.ui.LCMWebDialog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.sdk.agreement.LCMAgreementWebDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/**
 * App start: DiyActivity's agreement gate opens GameActivity with the loading view that packRegion
 * and the saved language pick; the game's removeLodingView runs the permission chain, which
 * removes the loading view and asks Unity to replay the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest extends GameTestCase {

    @After
    public void restoreRegion() {
        // China is the packRegion the other tests expect, so a test that changes it must not leave
        // its value behind.
        setPackRegion("China");
    }

    private static void setPackRegion(String region) {
        // Edits the meta-data that Robolectric's package manager returns for this app, which is
        // where packRegion is read from.
        Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
        meta.putString("packRegion", region);
    }

    /** The text of the loading view shown over the Unity player, or null once it is gone. */
    private static String loadingText(GameActivity game) {
        // Searches the Unity player's view tree, where the loading view is shown; the result is
        // null only when no TextView remains under it.
        TextView text = find(game.unityPlayer);
        return text == null ? null : text.getText().toString();
    }

    /**
     * A depth-first search that returns the first TextView it meets, checking the view itself
     * before its children and the children in index order; it returns null when there is none.
     */
    private static TextView find(View v) {
        if (v instanceof TextView) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The permission chain's first-start notice, confirmed. */
    private static void confirmNotice() {
        // The notice appears some time after removeLodingView, so wait for it.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("权限使用说明", shadowOf(notice).getTitle().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
    }

    /**
     * The last request answered, kept so that each answerPermission call can prove the chain asked
     * again.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** Android's permission dialog: the permission it asks for, answered as the player chooses. */
    private String answerPermission(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        // Robolectric keeps returning the last request, so without this check a chain that stopped
        // asking would still pass.
        assertNotSame(answered, request);
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granting at app level makes later permission checks see the choice, as a real grant
            // would; a denial leaves the permission ungranted.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivers the answer the way Activity routes permission results, through Robolectric's
        // internal dispatch keyed by the request-permissions tag and the request's code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        idleUntil(() -> true);
        // Returns the names asked for, joined by commas, so a single request reads as one
        // permission name.
        return String.join(",", request.requestedPermissions);
    }

    @Test
    public void launchPassesTheGateShowsLoadingAndTheChainEndsInTheSplash() {
        DiyActivity gate = Robolectric.buildActivity(DiyActivity.class).setup().get();
        // The gate shows the agreement dialog only some time after setup, so wait until it exists
        // and is showing.
        idleUntil(() -> LCMAgreementWebDialog.getInstance() != null && LCMAgreementWebDialog.getInstance().isShowing());
        WebView page = LCMAgreementWebDialog.getInstance().findViewById(LCMResource.getInstance(gate).getId("web_view"));
        ((LCMWebDialog) shadowOf(page).getJavascriptInterface("jsInterface")).callNativeAPI("acceptAgreement", "");
        // Accepting makes the gate finish after it starts GameActivity, so once it is finishing
        // the next intent is ready.
        idleUntil(gate::isFinishing);

        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        // The intent the gate sent is the one used to start the game, so any extras it carries
        // reach GameActivity.
        GameActivity game = startGame(next);
        assertEquals("正在加载…", ((TextView) game.findViewById(R.id.tv_start_loading)).getText().toString());

        unity.clear();
        PlatformTool.getInstance().removeLodingView("");
        confirmNotice();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, answerPermission(game, true));
        // After the first permission the loading view is still up; it goes only at the chain's
        // end.
        assertEquals("正在加载…", loadingText(game));
        // A China pack asks for phone state next; the Global test below sees only one request.
        assertEquals(Manifest.permission.READ_PHONE_STATE, answerPermission(game, true));

        assertNull(game.findViewById(R.id.tv_start_loading));
        // The splash replay is the only message Unity gets from the whole chain.
        assertEquals(List.of("PlatformTool.ReplaySplashAni()"), unity.sent());
    }

    @Test
    public void loadingViewFollowsPackRegionAndSavedLanguage() {
        startGame();
        // Each startGame below builds a new GameActivity, which picks its loading text from the
        // saved language and the current packRegion.
        PlatformTool.getInstance().SetLang(6);
        setPackRegion("Global");
        // Language 6 with a Global pack gives the French text, and language 1 gives the English
        // one.
        assertEquals("Chargement…", loadingText(startGame()));

        PlatformTool.getInstance().SetLang(1);
        assertEquals("Loading…", loadingText(startGame()));

        // A Taiwan pack shows its own text while language 1 is still saved, so here the region
        // wins over the language.
        setPackRegion("Taiwan");
        assertEquals("載入中…", loadingText(startGame()));
    }

    @Test
    public void globalPackSkipsTheRegionStepAndADeniedPermissionDoesNotStopTheGame() {
        setPackRegion("Global");
        GameActivity game = startGame();
        unity.clear();
        PlatformTool.getInstance().removeLodingView("");
        confirmNotice();
        // The single request of a Global pack is denied, yet the chain still removes the loading
        // view and replays the splash.
        answerPermission(game, false);

        assertNull(loadingText(game));
        assertEquals(List.of("PlatformTool.ReplaySplashAni()"), unity.sent());
    }

    @Test
    public void laterStartsSkipTheNoticeAndPermissionsAlreadyGranted() {
        // Both permissions are granted before any start, so the chain has nothing to ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE);
        GameActivity first = startGame();
        PlatformTool.getInstance().removeLodingView("");
        // The first start still shows the notice even though no permission is missing.
        confirmNotice();
        assertNull(loadingText(first));

        GameActivity second = startGame();
        unity.clear();
        PlatformTool.getInstance().removeLodingView("");
        // No notice is confirmed here: the second start finishes the chain without one.
        idleUntil(() -> true);
        assertNull(loadingText(second));
        // getLastRequestedPermission is null, so not even an already granted permission was asked
        // for again.
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertEquals(List.of("PlatformTool.ReplaySplashAni()"), unity.sent());
    }
}
