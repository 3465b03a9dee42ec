package com.sydelix.lcm.store.dena.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.store.dena.share.ShareTestCase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import backend.TestShare;

/**
 * In a region-cn build with the manifest's shareEnable, the store watches for screenshots: a new
 * screenshot in the media store → share info from the server → a small popup with the picture at
 * the screen edge → a tap opens the share card (ScreenShotShareDialog). (The names of this class
 * and its tests avoid the words that mark a screenshot's path: Robolectric puts them into the
 * storage path.)
 */
@RunWith(RobolectricTestRunner.class)
public class SharePopupTest extends ShareTestCase {

    private AtomicInteger shareInfoRequests;

    @Before
    public void serverCounts() throws Exception {
        shareInfoRequests = TestShare.shareInfo(server, new JsonObject());
    }

    /** The player logged in: the SDK session, and the store's access token as its login leaves it. */
    private static void loggedIn(String name) {
        login(name);
        Session.getInstance().setStoreAccessToken("store-token-" + name);
    }

    /** Android's part: a picture of the screen's size saved under that directory and added to the media store. */
    private File saved(String dir, String name) throws Exception {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        row.put(MediaStore.MediaColumns.WIDTH, size.x);
        row.put(MediaStore.MediaColumns.HEIGHT, size.y);
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /** The player takes a screenshot. */
    private File screenshot() throws Exception {
        return saved(Environment.DIRECTORY_PICTURES + "/Screenshots", "Screenshot_20240501-120000.png");
    }

    private PopupWindow popup() {
        idleUntil(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        return shadowOf(app).getLatestPopupWindow();
    }

    /** Nothing more comes of it: the share info was asked that often, and no popup showed. */
    private void noPopup(int shareInfoAsked) throws Exception {
        idleFor(500);
        assertEquals(shareInfoAsked, shareInfoRequests.get());
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void newScreenshotShowsThePopupAndItsTapOpensTheCard() throws Exception {
        startGame("cn");
        loggedIn("shot-player");

        screenshot();

        PopupWindow popup = popup();
        ImageView picture = popup.getContentView().findViewById(LCMResource.getInstance(activity).getId("dena_store_iv_share_image"));
        assertNotNull(picture.getDrawable());
        popup.getContentView().performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ScreenShotShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(popup.isShowing());
    }

    @Test
    public void popupHidesItselfAfterFiveSeconds() throws Exception {
        startGame("cn");
        loggedIn("wait-player");
        screenshot();
        PopupWindow popup = popup();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(popup.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(popup.isShowing());
    }

    @Test
    public void noPopupOutsideCn() throws Exception {
        startGame("tw");
        loggedIn("tw-player");

        screenshot();

        noPopup(0);
    }

    @Test
    public void noPopupWhenTheBuildDisablesShare() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("shareEnable", false);
        startGame("cn");
        loggedIn("off-player");

        screenshot();

        noPopup(0);
    }

    @Test
    public void noPopupWithoutTheStoresLogin() throws Exception {
        startGame("cn");
        login("sdk-only-player");

        screenshot();

        idleUntil(() -> shareInfoRequests.get() == 1);
        noPopup(1);
    }

    @Test
    public void aNewCameraPhotoIsIgnored() throws Exception {
        startGame("cn");
        loggedIn("camera-player");

        saved(Environment.DIRECTORY_DCIM + "/Camera", "IMG_20240501_120000.png");

        noPopup(0);
    }
}
