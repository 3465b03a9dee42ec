/*
 * Robolectric tests that drive PlatformTool's screen-record calls inside a started GameActivity,
 * with ScreenCapture.Recorder installed as a shadow and MediaStoreProvider registered for the
 * media store so gallery inserts can be queried. Each test first calls record, which starts a
 * recording and answers the capture request. It then advances the main looper to simulate elapsed
 * time and checks the Unity messages, whether the output file remains and which videos the gallery
 * lists. record stores the output file in a field that later assertions read, so it has to run
 * before them.
 */
package com.galdavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.provider.MediaStore;

import com.solbenor.plugins.GameTestCase;
import com.solbenor.plugins.PlatformTool;
import com.solbenor.plugins.ui.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import example.MediaStoreProvider;
import example.ScreenCapture;

/**
 * Screen recording as the game runs it: StartScreenRecord asks the system for screen capture
 * (request code 1), the grant starts ScreenRecordService's recording, StopScreenRecord keeps
 * recordings longer than two seconds (copied into the gallery's Movies) and deletes shorter ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenCapture.Recorder.class)
public class ScreenRecordTest extends GameTestCase {

    private final PlatformTool tool = PlatformTool.getInstance();
    private GameActivity game;
    private File output;

    @Before
    public void startGameWithMediaStore() {
        // Registered before the game starts, so MediaStore queries here and in the code under test
        // reach MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        game = startGame();
    }

    /** The game starts recording to name; the system's screen-capture dialog is answered. */
    private void record(String name, boolean allow) {
        output = new File(game.getExternalFilesDir(null), name);
        tool.StartScreenRecord(output.getPath());
        // The capture request must be the next activity started for a result, with request code 1;
        // any other code fails here before an answer is sent.
        ShadowActivity.IntentForResult ask = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(1, ask.requestCode);
        // Allowing returns ScreenCapture.grant() with RESULT_OK; declining returns RESULT_CANCELED
        // with no data.
        shadowOf(game).receiveResult(ask.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                allow ? ScreenCapture.grant() : null);
    }

    /** Display names of the gallery's videos. */
    private List<String> galleryVideos() {
        // Only DISPLAY_NAME is projected, so column 0 is the name; try-with-resources closes the
        // cursor.
        try (Cursor c = game.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DISPLAY_NAME}, null, null, null)) {
            List<String> names = new java.util.ArrayList<>();
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
            return names;
        }
    }

    @Test
    public void recordingIsSavedToTheGallery() throws Exception {
        record("match.mp4", true);
        // Until stop, only the start message is sent; filtering on "ScreenRecord" ignores other
        // Unity traffic.
        assertEquals(List.of("PlatformTool.OnScreenRecordStart()"), unity.sent().stream().filter(m -> m.contains("ScreenRecord")).toList());
        // Three seconds is past the two-second threshold, so the recording is kept.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        tool.StopScreenRecord();

        assertTrue(unity.has("PlatformTool.OnScreenRecordStop(0)"));
        assertTrue(output.exists());
        assertEquals(List.of("match.mp4"), galleryVideos());
        try (InputStream copy = game.getContentResolver().openInputStream(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build())) {
            assertArrayEquals(Files.readAllBytes(output.toPath()), copy.readAllBytes());
        }
    }

    @Test
    public void recordingOfTwoSecondsOrLessIsDropped() {
        record("short.mp4", true);
        // Exactly two seconds is not longer than two, so the file is deleted and nothing reaches
        // the gallery, yet stop still reports 0.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        tool.StopScreenRecord();

        assertTrue(unity.has("PlatformTool.OnScreenRecordStop(0)"));
        assertFalse(output.exists());
        assertEquals(List.of(), galleryVideos());
    }

    @Test
    public void recordingStoppedAtOnceFailsAndReleasesTheCapture() {
        DisplayManager displays = game.getSystemService(DisplayManager.class);
        // Recording adds one display for the capture; the count taken here is compared after the
        // start and after the stop.
        int shown = displays.getDisplays().length;
        record("quick.mp4", true);
        assertEquals(shown + 1, displays.getDisplays().length);
        // Stopped with no looper time passed, which reports code 2 and removes the added display.
        tool.StopScreenRecord();

        assertEquals(List.of("PlatformTool.OnScreenRecordStart()", "PlatformTool.OnScreenRecordStop(2)"),
                unity.sent().stream().filter(m -> m.contains("ScreenRecord")).toList());
        assertEquals(shown, displays.getDisplays().length);
        assertFalse(output.exists());
    }

    @Test
    public void recordingStopsItselfAfterTenMinutes() {
        record("long.mp4", true);
        // At 599 seconds no stop has been sent; one more second reaches the ten-minute limit, and
        // the stop reports 0 and keeps the file.
        ShadowLooper.idleMainLooper(599, TimeUnit.SECONDS);
        assertFalse(unity.sent().toString().contains("OnScreenRecordStop"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(unity.has("PlatformTool.OnScreenRecordStop(0)"));
        assertEquals(List.of("long.mp4"), galleryVideos());
    }

    @Test
    public void declinedCaptureTellsTheGameRecordingStopped() {
        record("no.mp4", false);
        // A declined capture sends no start message, and the stop comes from GameActivity with
        // code 1, not from PlatformTool.
        assertEquals(List.of("GameActivity.OnScreenRecordStop(1)"), unity.sent().stream().filter(m -> m.contains("ScreenRecord")).toList());
        assertFalse(output.exists());
    }
}
