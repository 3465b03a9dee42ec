/*
 * Drives PlatformTool.CheckDownloadObb against the isObbSplits meta-data flag and a file under
 * external storage's Android/obb directory. Results are read from Robolectric's latest alert
 * dialog, the activity's next started intent and needDownloadObb. The blocking case runs the check
 * on a separate looper thread and must end by quitting that thread.
 */
package com.solbenor.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.HandlerThread;

import com.solbenor.plugins.ui.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The OBB check: with split expansion files (isObbSplits) a missing main OBB blocks the game behind
 * a dialog that sends the player to the store; a present one, or a build without splits, passes.
 */
@RunWith(RobolectricTestRunner.class)
public class ObbCheckTest extends GameTestCase {

    private final PlatformTool tool = PlatformTool.getInstance();

    /**
     * Writes isObbSplits straight into the meta-data of the package info that Robolectric's
     * package manager holds, so the flag must be set before CheckDownloadObb reads it.
     */
    private static void setObbSplits(boolean splits) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.putBoolean("isObbSplits", splits);
    }

    @Test
    public void missingObbBlocksWithTheStoreDialog() throws Exception {
        GameActivity game = startGame();
        setObbSplits(true);
        // the check keeps its thread in the dialog's loop, so it runs on one of its own here
        HandlerThread checker = new HandlerThread("obb-check");
        checker.start();
        // Posting to the checker's Handler runs CheckDownloadObb on that thread's looper, which
        // leaves the test thread free to idle the main looper and press the dialog's button.
        new android.os.Handler(checker.getLooper()).post(tool::CheckDownloadObb);
        // The dialog comes from the checker thread at a later point, so wait for it rather than
        // asserting at once.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("缺少游戏资源", shadowOf(dialog).getTitle().toString());
        assertEquals("未找到游戏资源包，请前往应用商店下载完整的游戏。", shadowOf(dialog).getMessage().toString());
        assertTrue(tool.needDownloadObb());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] store = new Intent[1];
        idleUntil(() -> (store[0] = shadowOf(game).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, store[0].getAction());
        assertEquals("market://details?id=" + game.getPackageName(), store[0].getDataString());
        // Quitting the looper lets the checker thread finish; the join, bounded at 5000 ms, and
        // the isAlive check prove the thread ends instead of staying blocked.
        checker.quitSafely();
        checker.join(5000);
        assertFalse(checker.isAlive());
    }

    @Test
    public void presentObbOrNoSplitsShowNoDialog() throws Exception {
        startGame();
        // isObbSplits has not been set true yet, so this call covers a build without splits.
        tool.CheckDownloadObb();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        setObbSplits(true);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.9017." + pkg + ".obb");
        // Both mkdirs and createNewFile must return true, so the obb directory must not exist yet
        // when this test begins.
        assertTrue(obb.getParentFile().mkdirs() && obb.createNewFile());
        tool.CheckDownloadObb();
        assertFalse(tool.needDownloadObb());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
