/*
 * Drives LCMSDK.share from a game started with the tw region and checks both what the share
 * launched and what it reported. Each test installs WeChat or not and writes its picture under the
 * game's external files directory. It then reads the next started Intent's package, action, data
 * or extras along with the Shared callback. Error cases expect no Intent at all and a code: 1000
 * for a type with no share way, 1001 when WeChat is not installed and 1002 when the image file
 * does not exist.
 */
package com.sydelix.lcm.store.dena.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sydelix.lcm.base.interfaces.ShareInterface;
import com.sydelix.lcm.sdk.LCMSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * WeChat and LINE share as the game asks for them: LCMSDK.share with a ShareObject of type
 * "wechat" or "line" → the store → DenaShareProvider → ShareManager → the share way it loads by
 * name → the WeChat app (OpenSDK) or LINE's share address.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialShareTest extends ShareTestCase {

    /**
     * These are extras of the Intent sent to com.tencent.mm. The tests expect scene 0 or 1, and
     * object type 2 for an image or 5 for a web page.
     */
    private static final String SCENE = "_wxapi_sendmessagetowx_req_scene";
    private static final String OBJECT_TYPE = "_wxobject_type";

    @Before
    public void startTheGame() {
        startGame("tw");
    }

    /**
     * Returns the callback right after LCMSDK.share without running the main looper. Its fields
     * therefore hold only what the share reported before the call returned.
     */
    private Shared share(ShareInterface.ShareObject object) {
        Shared shared = new Shared();
        LCMSDK.share(activity, object, shared);
        return shared;
    }

    private static ShareInterface.ShareObject wechatImage(String imagePath, int scene) {
        ShareInterface.ShareObject object = new ShareInterface.ShareObject();
        object.type = "wechat";
        object.imagePath = imagePath;
        object.scene = scene;
        return object;
    }

    /** The app the share opened. */
    private Intent opened() {
        // Pops the next Intent the activity started from Robolectric's queue, or null if it
        // started none, so a second call sees the later launch.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void wechatSharesTheImageToAChatAndToMoments() throws Exception {
        install("com.tencent.mm");
        String image = picture("shot.png").getPath();

        Shared chat = share(wechatImage(image, 0));
        Intent wechat = opened();
        assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());
        assertEquals(0, wechat.getIntExtra(SCENE, -1));
        assertEquals(2, wechat.getIntExtra(OBJECT_TYPE, -1));
        assertTrue(chat.ok);

        Shared moments = share(wechatImage(image, 1));
        assertEquals(1, opened().getIntExtra(SCENE, -1));
        assertTrue(moments.ok);
    }

    @Test
    public void lineOpensItsShareAddressWithTheImageAddress() {
        ShareInterface.ShareObject object = new ShareInterface.ShareObject();
        object.type = "line";
        // The image address has its own query with & and =. Reading it back whole through
        // getQueryParameter("text") shows the share encoded it as one value inside LINE's address.
        object.imageUri = Uri.parse("https://game.example/shots/1.png?size=large&id=7");

        share(object);

        Intent line = opened();
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals("line.me", line.getData().getHost());
        assertEquals("https://game.example/shots/1.png?size=large&id=7", line.getData().getQueryParameter("text"));
    }

    @Test
    public void wechatWebPageCarriesItsTitleAndDescription() throws Exception {
        install("com.tencent.mm");
        ShareInterface.ShareObject object = wechatImage(picture("thumb.png").getPath(), 1);
        // shareType 1 with webUrl set makes a web page share. The assertions expect it as object
        // type 5, with title and description as string extras.
        object.shareType = 1;
        object.webUrl = "https://game.example/event";
        object.title = "新活动";
        object.description = "一起来玩";

        Shared shared = share(object);

        Intent wechat = opened();
        assertEquals(5, wechat.getIntExtra(OBJECT_TYPE, -1));
        assertEquals("新活动", wechat.getStringExtra("_wxobject_title"));
        assertEquals("一起来玩", wechat.getStringExtra("_wxobject_description"));
        assertTrue(shared.ok);
    }

    @Test
    public void wechatNotInstalledIsAnError() throws Exception {
        Shared shared = share(wechatImage(picture("shot.png").getPath(), 0));

        assertNull(opened());
        assertFalse(shared.ok);
        assertEquals(1001, shared.code);
    }

    @Test
    public void missingImageIsAnError() {
        install("com.tencent.mm");

        // The path points into the real files directory, but nothing is written there. The share
        // reports 1002 and starts nothing.
        Shared shared = share(wechatImage(new File(activity.getExternalFilesDir(null), "gone.png").getPath(), 0));

        assertNull(opened());
        assertEquals(1002, shared.code);
    }

    @Test
    public void aShareWayTheStoreDoesNotHaveIsAnError() {
        ShareInterface.ShareObject object = new ShareInterface.ShareObject();
        object.type = "twitter";
        object.webUrl = "https://game.example/event";

        Shared shared = share(object);

        assertNull(opened());
        assertEquals(1000, shared.code);
    }
}
