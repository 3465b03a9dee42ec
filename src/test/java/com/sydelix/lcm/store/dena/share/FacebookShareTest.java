/*
 * Calls PlatformTool.FBshare with an image path (last argument 0) or a link (last argument 1),
 * then checks the activity started for result. It feeds a result back into the activity and checks
 * what reached Unity. facebook pops the next activity started for result, or returns null when
 * none was started; open decodes an image from a content URI. Each test starts the region-tw game
 * first. Only the image tests and the error test install the Facebook app.
 */
package com.sydelix.lcm.store.dena.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.solbenor.plugins.PlatformTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Facebook share as the game makes it: PlatformTool.FBshare → LCMSDK.share → the store →
 * DenaShareProvider → FacebookShareProvider → Facebook's share dialog. Facebook's answer comes back
 * through GameActivity.onActivityResult; errors reach Unity as PlatformTool.onFBshareError.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest extends ShareTestCase {

    @Before
    public void startTheGame() {
        startGame("tw");
    }

    /** The Facebook screen the share opened. */
    private ShadowActivity.IntentForResult facebook() {
        // Each call removes the intent it returns, so the next call sees the following start; null
        // means nothing was started.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Reads through the content resolver, because the share hands over a content URI rather than a
     * file path.
     */
    private Bitmap open(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void imageFileIsPostedThroughTheFacebookApp() throws Exception {
        install("com.facebook.katana");
        File file = picture("shot.png");

        PlatformTool.getInstance().FBshare("标题", file.getPath(), "描述", 0, 0);

        ShadowActivity.IntentForResult facebook = facebook();
        // With the app installed, the share intent is addressed to its package.
        assertEquals("com.facebook.katana", facebook.intent.getPackage());
        // the game's picture, put into the gallery
        Uri photo = Uri.parse(facebook.intent.getStringArrayListExtra("photos").get(0));
        // The copy in the gallery decodes to an image 120 pixels wide.
        assertEquals(120, open(photo).getWidth());
        // RESULT_OK with a postId extra counts as success: Unity's log shows onSuccess and no
        // error call.
        shadowOf(activity).receiveResult(facebook.intent, Activity.RESULT_OK, new Intent().putExtra("postId", "post-1"));
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.contains("FBshare onSuccess")));
        assertFalse(unityGot("PlatformTool.onFBshareError("));
    }

    @Test
    public void linkGoesThroughTheWebDialogAndACancelReachesUnity() {
        // no Facebook app on the device
        PlatformTool.getInstance().FBshare("活动", "https://game.example/event?id=7", "一起来玩", 0, 1);

        ShadowActivity.IntentForResult web = facebook();
        // Without the app, the link opens as a VIEW intent whose URI carries the link as href and
        // the description as quote.
        assertEquals(Intent.ACTION_VIEW, web.intent.getAction());
        assertEquals("https://game.example/event?id=7", web.intent.getData().getQueryParameter("href"));
        assertEquals("一起来玩", web.intent.getData().getQueryParameter("quote"));
        // A cancel result with no data reaches Unity as the canceled error message.
        shadowOf(activity).receiveResult(web.intent, Activity.RESULT_CANCELED, null);
        assertTrue(unityGot("PlatformTool.onFBshareError(Facebook share canceled.)"));
    }

    @Test
    public void missingImageFileSharesTheNewestGalleryPicture() throws Exception {
        install("com.facebook.katana");
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_0001.png");
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        // A gallery row with the newest DATE_ADDED; its image is then written through the content
        // resolver.
        Uri newest = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream stream = app.getContentResolver().openOutputStream(newest)) {
            BitmapFactory.decodeFile(picture("gallery.png").getPath()).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }

        // The path names a file that does not exist, so the share uses the newest gallery image's
        // URI instead.
        PlatformTool.getInstance().FBshare("标题", new File(activity.getFilesDir(), "gone.png").getPath(), "描述", 0, 0);

        assertEquals(newest.toString(), facebook().intent.getStringArrayListExtra("photos").get(0));
    }

    @Test
    public void photoWithoutFacebookAppOrLoginCannotBeShown() throws Exception {
        PlatformTool.getInstance().FBshare("标题", picture("shot.png").getPath(), "描述", 0, 0);

        // A photo share with no app installed starts nothing, and Unity gets the cannot-show
        // error.
        assertNull(facebook());
        assertTrue(unityGot("PlatformTool.onFBshareError(Cannot show facebook share dialog.)"));
    }

    @Test
    public void facebooksErrorReachesUnity() {
        install("com.facebook.katana");
        PlatformTool.getInstance().FBshare("活动", "https://game.example/event", "一起来玩", 0, 1);

        ShadowActivity.IntentForResult facebook = facebook();
        // An error extra inside an OK result reaches Unity as a FacebookException whose message is
        // the extra's text.
        shadowOf(activity).receiveResult(facebook.intent, Activity.RESULT_OK, new Intent().putExtra("error", "网络不可用"));
        assertTrue(unityGot("PlatformTool.onFBshareError(com.facebook.FacebookException: 网络不可用)"));
    }
}
