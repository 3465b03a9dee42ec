/*
 * Runs the SDK's init chain against the backend at BASE. The chain starts with init and
 * initContinueProcess, then shows the announcement dialog, the update dialog and the agreement
 * dialog, each reached through its getInstance. initAndCloseAnnouncement drives the chain up to
 * the update offer, after which one test skips the update and checks that no service starts.
 * Another accepts the update, runs DownloadService by hand and finds the install intent. With
 * activation switched on in the server, a third test uses the Game handler to show that init never
 * completes while every code is refused.
 */
package com.sydelix.lcm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.sdk.activation.LCMActivationDialog;
import com.sydelix.lcm.sdk.agreement.LCMAgreementWebDialog;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncementDialog;
import com.sydelix.lcm.sdk.unity.LCMUnityProxy;
import com.sydelix.lcm.sdk.update.DownloadService;
import com.sydelix.lcm.sdk.update.LCMUpdateDialog;
import com.sydelix.lcm.sdk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The init chain as the game runs it: LCMUnityProxy.init, the EventHandler's onInitComplete, then
 * initContinueProcess → the server's pre-login announcement → its update offer (skippable, file
 * downloaded by DownloadService) → the agreement.
 */
@RunWith(RobolectricTestRunner.class)
public class InitChainTest extends LoginTestCase {

    /**
     * The handler given straight to LCMUnityProxy.init in the activation test; only onInitComplete
     * records anything.
     */
    private final Game game = new Game();

    /** The game's EventHandler. */
    private static class Game implements LCMSDK.EventHandler {
        LCMInitializer initializer;

        @Override
        public void onInitComplete(LCMInitializer initializer) {
            this.initializer = initializer;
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
    }

    /**
     * Resolves a view id by resource name through LCMResource, using the activity from
     * LoginTestCase.
     */
    private int id(String name) {
        return LCMResource.getInstance(activity).getId(name);
    }

    private String text(Dialog dialog, String name) {
        return ((TextView) dialog.findViewById(id(name))).getText().toString();
    }

    private void click(Dialog dialog, String name) {
        dialog.findViewById(id(name)).performClick();
    }

    /** Init, then the game goes on; the pre-login announcement shows and is closed. */
    private LCMUpdateDialog initAndCloseAnnouncement() {
        // init waits for an error-free initializer; passing it to initContinueProcess starts the
        // rest of the chain.
        LCMUnityProxy.initContinueProcess(init());
        // The announcement arrives asynchronously, so getInstance may be null or not yet showing
        // at first.
        idleUntil(() -> LCMAnnouncementDialog.getInstance() != null && LCMAnnouncementDialog.getInstance().isShowing());
        LCMAnnouncementDialog announcement = LCMAnnouncementDialog.getInstance();
        assertEquals("维护公告", text(announcement, "announcement_dialog_title"));
        // Right after the announcement closes, the update dialog is expected to be showing
        // already, with no idling in between.
        click(announcement, "announcement_button_positive");
        assertFalse(announcement.isShowing());
        // next: the update the server offers (18.0 over 17.11)
        LCMUpdateDialog update = LCMUpdateDialog.getInstance(activity);
        assertTrue(update.isShowing());
        assertEquals("新版本 18.0：新增剧情章节，修复已知问题。", text(update, "update_dialog_msg"));
        return update;
    }

    private static void agreementShown() {
        idleUntil(() -> LCMAgreementWebDialog.getInstance() != null && LCMAgreementWebDialog.getInstance().isShowing());
    }

    @Test
    public void skippedUpdateGoesOnToTheAgreement() {
        LCMUpdateDialog update = initAndCloseAnnouncement();
        // The negative button skips the update, and the chain then goes on to the agreement.
        click(update, "update_button_negative");
        assertFalse(update.isShowing());
        agreementShown();
        // No service has been started, so no download began.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void updateIsDownloadedByDownloadServiceAndInstalled() {
        LCMUpdateDialog update = initAndCloseAnnouncement();
        click(update, "update_button_positive");
        // skippable: the game goes on while the file downloads
        assertFalse(update.isShowing());
        agreementShown();

        // The service start comes after the click asynchronously, so the test waits for it before
        // taking it from the queue.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // The URL is passed as the KeyDownloadURL extra.
        assertEquals(BASE + "/download/game-18.0.apk", download.getStringExtra("KeyDownloadURL"));
        // Android runs the service
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);

        // downloaded, MD5 checked, handed to the package installer
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Drains every started activity and keeps the last ACTION_VIEW one, since other activities
        // may be started in between.
        Intent install = null;
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                install = started;
            }
        }
        // The install intent must carry the Android package MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void activationIsAskedAndEveryCodeRefused() {
        // Switches activation on in the server; the finally block switches it off whether or not
        // the test passes.
        server.activation = true;
        try {
            // Calls init directly with Game instead of init(), because init() would wait for an
            // initializer that never arrives here.
            LCMUnityProxy.init(activity, game);
            idleUntil(() -> ShadowDialog.getLatestDialog() instanceof LCMActivationDialog);
            LCMActivationDialog dialog = (LCMActivationDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("本游戏正在限量测试中，请输入激活码后进入游戏。", text(dialog, "activate_dialog_msg"));

            ((EditText) dialog.findViewById(id("activate_code_input"))).setText("TEST-0001");
            click(dialog, "activate_button_positive");
            // The dialog closes when the code is sent, then reopens once the server refuses it,
            // which the next wait detects.
            assertFalse(dialog.isShowing());
            // the session asked again with the code: refused, asked again
            idleUntil(dialog::isShowing);
            // onInitComplete was never called, so init did not finish.
            assertNull(game.initializer);
        } finally {
            server.activation = false;
        }
    }
}
