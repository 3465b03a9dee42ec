/*
 * Exercises PlatformTool methods that talk to Android: battery broadcasts forwarded to Unity as
 * "level|status", an install intent built from a file path, and settings screens opened for a
 * result. Results come from Robolectric's shadow activity, with results fed back through
 * receiveResult, and from the messages the unity rule records.
 */
package com.solbenor.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import com.solbenor.plugins.ui.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

/**
 * PlatformTool's calls into the system: the battery receiver, installing a downloaded APK, and the
 * settings pages the game opens (answered with OnReturnFromSetting when the player comes back).
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformToolSystemTest extends GameTestCase {

    private final PlatformTool tool = PlatformTool.getInstance();

    /**
     * Builds the ACTION_BATTERY_CHANGED intent the system would send, always on a scale of 100, so
     * the level is also the percentage.
     */
    private static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    /**
     * Keeps only battery messages, so other messages recorded during the test do not affect the
     * counts.
     */
    private List<String> batteryMessages() {
        return unity.sent().stream().filter(m -> m.startsWith("PlatformTool.OnBatteryChanged")).toList();
    }

    @Test
    public void batteryChangesReachTheGameOnlyWhileRegistered() {
        GameActivity game = startGame();
        tool.regBatteryReceiver(true);
        // Registering twice must still give one message per broadcast, which the single-element
        // list below checks.
        tool.regBatteryReceiver(true);
        game.sendBroadcast(battery(85, BatteryManager.BATTERY_STATUS_CHARGING));
        idleUntil(() -> !batteryMessages().isEmpty());
        // Level 85 of 100 while charging arrives as "85|1".
        assertEquals(List.of("PlatformTool.OnBatteryChanged(85|1)"), batteryMessages());

        tool.regBatteryReceiver(false);
        game.sendBroadcast(battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Lets pending work run, so a broadcast that still reached the receiver would be counted;
        // the count staying at 1 shows that unregistering took effect.
        idleUntil(() -> true);
        assertEquals(1, batteryMessages().size());
    }

    @Test
    public void installOpensTheInstallerForAnExistingApkOnly() throws Exception {
        GameActivity game = startGame();
        File apk = new File(game.getExternalFilesDir(null), "update.apk");
        // The file does not exist yet, so the call returns false and starts nothing.
        assertFalse(tool.installApkAtPath(apk.getPath()));
        assertNull(shadowOf(game).getNextStartedActivity());

        assertTrue(apk.createNewFile());
        assertTrue(tool.installApkAtPath(apk.getPath()));
        Intent installer = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The intent's data URI path equals the file's path.
        assertEquals(apk.getPath(), installer.getData().getPath());
    }

    @Test
    public void settingsPagesAnswerWhenThePlayerReturns() {
        GameActivity game = startGame();
        // Each row pairs the name echoed in OnReturnFromSetting with the settings action that its
        // method must open.
        String[][] pages = {
                {"permission", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
                {"notification", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
                {"install", Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES},
        };
        for (String[] page : pages) {
            switch (page[0]) {
                case "permission" -> tool.openPermissionSetting();
                case "notification" -> tool.openNotificationSetting();
                default -> tool.openInstallAppSetting();
            }
            ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
            assertEquals(page[1], opened.intent.getAction());
            unity.clear();
            // Even a cancelled result answers Unity, as one OnReturnFromSetting message naming the
            // page.
            shadowOf(game).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
            assertEquals(List.of("PlatformTool.OnReturnFromSetting(" + page[0] + ")"), unity.sent());
        }

        // OpenSettingPanel uses a plain start rather than a start for a result, so its intent is
        // read with getNextStartedActivity, and its data names this package as a package: URI.
        tool.OpenSettingPanel();
        Intent details = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + game.getPackageName(), details.getDataString());
    }
}
