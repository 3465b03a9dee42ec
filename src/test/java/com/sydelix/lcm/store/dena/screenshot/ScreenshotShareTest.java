/*
 * Opens the share card through LCMSDK.screenshotShare in a region-tw game and checks its QR code,
 * its description text, and each share target's intent or the gallery save. Before each test,
 * startTheGame registers a share-info handler on the test server and keeps its request counter. A
 * test may register another handler with its own info; the no-share test also replaces the
 * counter. openCard calls screenshotShare with the shared callback and waits until the latest
 * dialog is a ScreenShotShareDialog. view and tap look up card views by resource name through
 * LCMResource. scan decodes the card's QR bitmap with ZXing. The shared callback's ok, code and
 * message fields are what the outcome assertions read.
 */
package com.sydelix.lcm.store.dena.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.store.dena.share.ShareTestCase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import backend.TestShare;

/**
 * The screenshot share card as the game opens it: LCMSDK.screenshotShare → the store asks the
 * server for the share info → ScreenShotShareDialog with the game's QR code (made from the
 * function address, or loaded from the server's QR image) → WeChat chat or Moments, QQ, or the
 * gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotShareTest extends ShareTestCase {

    /**
     * With the default share info, this address is what the QR code encodes and what the QQ text
     * contains.
     */
    private static final String DOWNLOAD_PAGE = BASE + "/menubar/page/download";

    /**
     * Number of share-info requests the server has answered. The no-card tests wait on it to know
     * the request was made before they check that no dialog appeared.
     */
    private AtomicInteger shareInfoRequests;
    /**
     * Callback handed to screenshotShare. Its ok field is true after a share starts and false when
     * the WeChat tap fails.
     */
    private final Shared shared = new Shared();

    @Before
    public void startTheGame() throws Exception {
        // An empty info object leaves the card showing the download-page QR and its default
        // description, as the first test checks.
        shareInfoRequests = TestShare.shareInfo(server, new JsonObject());
        startGame("tw");
    }

    /** The card, once the share info came. */
    private Dialog openCard() {
        LCMSDK.screenshotShare(activity, shared);
        // Waits only for the dialog's type; the isShowing check below then asserts the dialog is
        // on screen.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ScreenShotShareDialog);
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        return card;
    }

    @SuppressWarnings("unchecked")
    private <T> T view(Dialog card, String name) {
        // LCMResource turns the view's name into its resource id. Because the cast is unchecked, a
        // wrong T fails only where the caller uses the view.
        return (T) card.findViewById(LCMResource.getInstance(activity).getId(name));
    }

    private void tap(Dialog card, String name) {
        this.<View>view(card, name).performClick();
    }

    private Bitmap qrCode(Dialog card) {
        // The image must hold a BitmapDrawable; a drawable of any other type throws
        // ClassCastException here.
        return ((BitmapDrawable) this.<ImageView>view(card, "dena_share_qrcode_image").getDrawable()).getBitmap();
    }

    /** As a phone camera reads it: the text of the QR code (given a quiet zone around it). */
    private static String scan(Bitmap qr) throws Exception {
        // An 8-pixel white border on each side gives the reader a quiet zone around the code. For
        // example, a 200-pixel code becomes a 216-pixel square.
        int border = 8;
        int size = qr.getWidth() + 2 * border;
        int[] pixels = new int[size * size];
        // 0xFFFFFFFF is opaque white, which fills the border.
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                // Each source pixel lands offset by border in both directions, stored row-major
                // with a row stride of size.
                pixels[(y + border) * size + x + border] = qr.getPixel(x, y);
            }
        }
        // HybridBinarizer turns the ARGB pixels into black and white for QRCodeReader. decode
        // throws when it finds no code, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)))).getText();
    }

    @Test
    public void cardShowsTheGamesQrCodeAndSharesToWechat() throws Exception {
        login("card-player");
        // Installing the package makes the WeChat target available. Without it, the tap only shows
        // a toast, as the last test checks.
        install("com.tencent.mm");

        Dialog card = openCard();
        assertEquals(DOWNLOAD_PAGE, scan(qrCode(card)));
        assertEquals("扫码下载游戏，和我一起冒险", this.<TextView>view(card, "dena_share_tv_desc").getText().toString());

        tap(card, "dena_share_share_wechat");
        Intent wechat = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());
        // Scene 0 is the chat target; scene 1, checked below, is Moments.
        assertEquals(0, wechat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertTrue(shared.ok);
        tap(card, "dena_share_share_wxcircle");
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
    }

    @Test
    public void cardSharesToQqWithTheGamesLink() throws Exception {
        login("qq-player");
        install("com.tencent.mobileqq");

        tap(openCard(), "dena_share_share_qq");

        Intent qq = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, qq.getAction());
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        // The shared text contains the download page, and the image travels as a content URI.
        // Decoding that URI proves the stream holds a picture.
        assertTrue(qq.getStringExtra(Intent.EXTRA_TEXT).contains(DOWNLOAD_PAGE));
        try (InputStream image = app.getContentResolver().openInputStream(qq.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
            assertNotNull(BitmapFactory.decodeStream(image));
        }
        assertTrue(shared.ok);
    }

    @Test
    public void cardSavesTheShareImageToTheGallery() throws Exception {
        login("save-player");

        tap(openCard(), "dena_share_save_local");

        // The text after the prefix is the saved file's path. That file must be non-empty on disk
        // and must have been handed to the media scanner.
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("图片保存至:"));
        String saved = toast.substring("图片保存至:".length());
        assertTrue(new File(saved).length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved));
    }

    @Test
    public void qrImageFromTheServerIsShownAndThenSharingWorks() throws Exception {
        JsonObject info = new JsonObject();
        // Registered after the default handler from startTheGame, and the server now answers with
        // this info.
        info.addProperty("QRcodeUrl", BASE + "/files/sample.png");
        info.addProperty("QRcodeContext", "扫码加入公会");
        TestShare.shareInfo(server, info);
        login("image-player");
        install("com.tencent.mm");

        Dialog card = openCard();
        assertEquals("扫码加入公会", this.<TextView>view(card, "dena_share_tv_desc").getText().toString());
        // The QR image loads asynchronously from the server, so this wait comes after the
        // description check, which passes at once.
        idleUntil(() -> this.<ImageView>view(card, "dena_share_qrcode_image").getDrawable() != null);
        tap(card, "dena_share_share_wechat");
        // If no intent started, the failure message shows the callback's code and message.
        assertNotNull(shared.code + " " + shared.message, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noCardWhenTheServerOffersNoShare() throws Exception {
        JsonObject info = new JsonObject();
        // ShareAvailable 0 turns the card off, and the new counter replaces the default one.
        info.addProperty("ShareAvailable", 0);
        shareInfoRequests = TestShare.shareInfo(server, info);
        login("no-share-player");

        LCMSDK.screenshotShare(activity, shared);
        // The test waits for exactly one request, then another 500 ms, so a late dialog would have
        // time to appear before asserting that none did.
        idleUntil(() -> shareInfoRequests.get() == 1);
        idleFor(500);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noCardWithoutLogin() throws Exception {
        // Without a login the request is still made once, but no card follows.
        LCMSDK.screenshotShare(activity, shared);
        idleUntil(() -> shareInfoRequests.get() == 1);
        idleFor(500);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wechatMissingTellsThePlayer() throws Exception {
        login("no-wechat-player");

        tap(openCard(), "dena_share_share_wechat");
        // Idling gives any asynchronous activity start or toast time to happen before the checks.
        idleFor(100);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("请安装微信后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(shared.ok);
    }
}
