/*
 * Drives the account centre and PlatformTool as a player would, then checks the toast, the row
 * labels and the account the test server holds. Each bind test signs a player in, opens the
 * account centre and taps a row by its label. otherAppAnswers then plays the other app: it waits
 * for the activity the centre started, checks that activity's package and returns an OK result
 * carrying the extras the login plug-in reads. The unity rule records what PlatformTool sends, so
 * a test can wait for a callback by its text.
 */
package com.sydelix.lcm.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ImageView;

import com.facebook.login.LoginManager;
import com.google.gson.JsonObject;
import com.solbenor.plugins.PlatformTool;
import com.solbenor.plugins.UnityMessages;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.TestAccounts;
import backend.UserEndpoints;

/**
 * WeChat and Facebook bound from the account centre through their login plug-ins (the other app
 * answers as Android hands its result back), the official account's QR screen of a bound WeChat,
 * and the game's Facebook login data and friends list through PlatformTool.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTest extends AccountTestCase {

    /**
     * Tests call has() with a message's full text, and search sent() when only the message's
     * prefix is known.
     */
    @Rule
    public UnityMessages unity = new UnityMessages();

    /**
     * Without this package, the centre's bind tap only shows a toast and starts nothing, as the
     * second test checks.
     */
    private void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    /** Android's part: the other app the centre opened answers with the player's choice. */
    private static void otherAppAnswers(Activity centre, String packageName, Intent answer) {
        // The centre starts the other app asynchronously, so this waits until an intent is queued;
        // peek leaves the intent in the queue, and get then takes it out.
        idleUntil(() -> shadowOf(centre).peekNextStartedActivity() != null);
        Intent opened = shadowOf(centre).getNextStartedActivity();
        // Fails if the centre opened an app other than the expected one.
        assertEquals(packageName, opened.getComponent().getPackageName());
        // The answer is delivered as the result of the very intent that was opened, so the centre
        // receives it under the request code it used.
        shadowOf(centre).receiveResult(opened, Activity.RESULT_OK, answer);
    }

    @Test
    public void wechatIsBoundWithTheCodeWechatGives() {
        installWechat();
        // The returned openId is used later to read this account back from the server.
        int openId = signedIn("third01");
        Activity centre = showAccount();
        tapItem(centre, "绑定微信");
        otherAppAnswers(centre, "com.tencent.mm", new Intent().putExtra("code", "wxcode01"));

        toastShown("微信绑定成功");
        assertEquals("已关联", labels(centre).get(3));
        // The server stores the union id as the code with a wx_ prefix, so wxcode01 becomes
        // wx_wxcode01.
        assertEquals("wx_wxcode01", TestAccounts.account(server, openId).get("unionId").getAsString());
    }

    @Test
    public void wechatOfAnotherAccountOrNoWechatAppBindsNothing() {
        signedIn("third02");
        // This other account already holds wx_wxcode02, the union id that the code wxcode02
        // yields, so the later bind collides with it.
        TestAccounts.register(server, "third02-other", "pass1234", "unionId", "wx_wxcode02");
        Activity centre = showAccount();
        tapItem(centre, "绑定微信");
        toastShown("未安装微信，请先安装微信");
        // With WeChat not installed yet, no activity was started.
        assertNull(shadowOf(centre).peekNextStartedActivity());

        // The same centre is used again, and this time the tap reaches WeChat.
        installWechat();
        tapItem(centre, "绑定微信");
        otherAppAnswers(centre, "com.tencent.mm", new Intent().putExtra("code", "wxcode02"));
        toastShown("该微信已绑定其他账号");
        // The row keeps its bind label, so nothing was bound.
        assertEquals("绑定微信", labels(centre).get(3));
    }

    @Test
    public void boundWechatShowsTheQrCodeWhichIsSavedToTheGallery() {
        // The account is created already holding a union id, so the row reads as linked and
        // tapping it opens the QR screen instead of WeChat.
        signedIn("third03", "unionId", "wx_third03");
        Activity centre = showAccount();
        tapItem(centre, "已关联");
        Activity qr = next(centre);
        ImageView image = view(qr, "id_bind_weixin_qrcode");
        // The QR image arrives later, so this waits until the ImageView has a drawable.
        idleUntil(() -> image.getDrawable() != null);
        assertEquals("微信扫码关注官方公众号，领取礼包", text(view(qr, "id_bind_weixin_qrdetail")));

        tap(view(qr, "id_bind_weixin_save_qrcode"));
        // Saving ends with a toast made of this prefix followed by the saved file's path, and that
        // toast can come after the tap.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("二维码已保存至 "));
        // Cutting the prefix off the toast's text leaves the file's path.
        File saved = new File(ShadowToast.getTextOfLatestToast().substring("二维码已保存至 ".length()));
        assertTrue(saved.length() > 0);
        // The file must also have been passed to the media scanner, which is how it reaches the
        // gallery.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
    }

    @Test
    public void facebookIsBoundAndTheGameGetsItsLoginDataAndFriends() {
        // a friend who plays, with this Facebook account bound to their store account
        int friendAccount = TestAccounts.register(server, "third04-friend", "pass1234", "facebookId", "fb-2004");
        // The friend's login supplies the store userId that the friends callback must list.
        JsonObject friend = UserEndpoints.login(server, "GOOGLE", String.valueOf(friendAccount));
        int openId = signedIn("third04");
        // no Facebook login yet: no data
        LoginManager.getInstance().logOut();
        // With Facebook logged out, the callback carries no argument.
        PlatformTool.getInstance().getFacebookLoginData();
        idleUntil(() -> unity.has("PlatformTool.GetFacebookLoginDataCallBack()"));

        Activity centre = showAccount();
        tapItem(centre, "绑定 Facebook");
        otherAppAnswers(centre, "com.facebook.katana",
                new Intent().putExtra("id", "fb-1004").putExtra("name", "Tom").putExtra("friends", "fb-2004"));
        toastShown("Facebook 绑定成功");
        assertEquals("已关联", labels(centre).get(4));
        assertEquals("fb-1004", TestAccounts.account(server, openId).get("facebookId").getAsString());

        PlatformTool.getInstance().getFacebookLoginData();
        // The login data comes as a JSON object argument, so the message is found by its prefix.
        idleUntil(() -> unity.sent().stream().anyMatch(m -> m.startsWith("PlatformTool.GetFacebookLoginDataCallBack({")));
        String data = unity.sent().stream().filter(m -> m.startsWith("PlatformTool.GetFacebookLoginDataCallBack({")).findFirst().get();
        assertTrue(data, data.contains("\"id\":\"fb-1004\"") && data.contains("\"name\":\"Tom\""));

        PlatformTool.getInstance().getFacebookFriendsList();
        String lid = friend.getAsJsonObject("user").get("userId").getAsString();
        // The friend id fb-2004 maps to the friend's store userId, so the callback lists exactly
        // that id.
        idleUntil(() -> unity.has("PlatformTool.GetFacebookFriendsCallBack([" + lid + "])"));
    }
}
