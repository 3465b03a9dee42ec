package com.solbenor.plugins;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import example.MediaStoreProvider;

/**
 * Screenshot listening: after StartScreenShotListen, a screenshot the system adds to the media
 * store reaches the game as ScreenShotCallback(["path","width","height"]); other new images, old
 * ones and ones larger than the screen do not, nor anything after StopScreenShotListen.
 * (The observer looks for "screenshot" anywhere in the path, and Robolectric's storage lies under
 * a directory named after the test, hence names without that word.)
 */
@RunWith(RobolectricTestRunner.class)
public class ShotListenerTest extends GameTestCase {

    private final PlatformTool tool = PlatformTool.getInstance();

    @Before
    public void startGameWithMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        startGame();
    }

    @After
    public void stopListening() {
        tool.StopScreenShotListen();
    }

    /** The system saving an image: the file under dir, and its row in the media store. */
    private static String saveImage(String dir, String name, int width, int height, long addedSec) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        row.put(MediaStore.MediaColumns.WIDTH, width);
        row.put(MediaStore.MediaColumns.HEIGHT, height);
        row.put(MediaStore.MediaColumns.DATE_ADDED, addedSec);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        idleUntil(() -> true);
        return file.getPath();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private List<String> callbacks() {
        return unity.sent().stream().filter(m -> m.startsWith("PlatformTool.ScreenShotCallback")).toList();
    }

    @Test
    public void newShotReachesTheGameWithItsSize() throws Exception {
        tool.StartScreenShotListen();
        String path = saveImage("Pictures/Screenshots", "Screenshot_20240101-120000.png", 320, 470, now());
        assertEquals(List.of("PlatformTool.ScreenShotCallback([\"" + path + "\",\"320\",\"470\"])"), callbacks());
    }

    @Test
    public void otherImagesOldOnesAndStoppedListeningAreIgnored() throws Exception {
        tool.StartScreenShotListen();
        saveImage("DCIM/Camera", "IMG_20240101_120000.png", 320, 470, now());
        saveImage("Pictures/Screenshots", "Screenshot_old.png", 320, 470, now() - 60);
        saveImage("Pictures/Screenshots", "Screenshot_big.png", 640, 940, now());
        tool.StopScreenShotListen();
        saveImage("Pictures/Screenshots", "Screenshot_after.png", 320, 470, now());
        assertEquals(List.of(), callbacks());
    }
}
