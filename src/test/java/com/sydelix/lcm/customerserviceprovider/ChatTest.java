/*
 * Exercises the native customer service chat against the test server: openChat logs in, opens
 * customer service, finds the chat fragment and waits until history has loaded. The row helpers
 * scroll the ListView to a position and idle until that row is laid out. The picture helper waits
 * until the row's ImageView holds a bitmap 64 pixels wide. The tests cover older pages, sending
 * text and receiving replies by polling, gallery pictures that upload or fail to read, enlarging a
 * picture, resending a failed question, blank text and a refused storage permission. The server is
 * restarted after each test.
 */
package com.sydelix.lcm.customerserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.customerserviceprovider.beans.ChatBean;
import com.sydelix.lcm.customerserviceprovider.ui.ImageScaleDialog;
import com.sydelix.lcm.customerserviceprovider.views.LcmChatFragment;
import com.sydelix.lcm.permission.ui.PermissionDefaultDialog;
import com.sydelix.lcm.permission.utils.PermissionResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import backend.BackendServer;

/**
 * The chat tab of the native customer service (LCMUnityProxy.showCS): history and older pages,
 * questions and customer service's replies, pictures sent from the gallery and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends CsTestCase {

    /**
     * Set by openChat from the activity's support fragments; if there were several, the last
     * LcmChatFragment found would be kept.
     */
    private LcmChatFragment chat;
    private ListView list;

    /**
     * Stops Robolectric's BitmapFactory shadow from producing bitmaps out of data that is not an
     * image.
     */
    @Before
    public void android() {
        // Android: decoding a file that is not there gives null (ImageLoader's disk cache misses)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /**
     * Runs after each test, so neither questions a test sent nor a route it replaced carry over
     * into the next.
     */
    @After
    public void historyAgain() {
        // each test starts from the server's own history
        freshServer();
    }

    /** The player opens customer service; the chat tab has loaded its history. */
    private void openChat() throws Exception {
        login("cs-chat");
        Activity main = openCs();
        // The chat fragment is picked out by its type, not by tag or position.
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LcmChatFragment) {
                chat = (LcmChatFragment) fragment;
            }
        }
        list = (ListView) view("chat_listview");
        // History arrives in the background; waiting for any row means the first page is in, not
        // that every request has finished.
        idleUntil(() -> list.getAdapter().getCount() > 0);
    }

    private View view(String id) {
        // Ids are resolved by name through LCMResource, against the fragment's activity.
        return chat.getView().findViewById(LCMResource.getInstance(chat.getActivity()).getId(id));
    }

    private ChatBean.ChatListBean item(int position) {
        return (ChatBean.ChatListBean) list.getAdapter().getItem(position);
    }

    /** The row the list shows for position, once laid out. */
    private View row(int position) {
        idleUntil(() -> {
            // the list also scrolls itself to the bottom a moment after new messages
            list.setSelection(position);
            // idleFor moves the paused looper's clock on by 20 ms, so delayed layout and scroll
            // messages run, which idle() alone would leave waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The child index is the adapter position minus the first visible one, e.g. position 8
            // with rows 5 to 9 on screen gives child 3; it must fall among the children laid out.
            int child = position - list.getFirstVisiblePosition();
            return child >= 0 && child < list.getChildCount();
        });
        // The same subtraction as in the wait, taken from the list's state after the last pass.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private View rowView(int position, String id) {
        return row(position).findViewById(LCMResource.getInstance(chat.getActivity()).getId(id));
    }

    private static Bitmap shown(ImageView view) {
        // Null when there is no drawable or it is not a BitmapDrawable.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** The bitmap the picture row at position shows once its picture has loaded. */
    private Bitmap loadedPicture(int position) {
        // A one-slot array carries the bitmap out of the lambda.
        Bitmap[] loaded = new Bitmap[1];
        idleUntil(() -> {
            Bitmap bitmap = shown((ImageView) rowView(position, "chat_iv_image"));
            loaded[0] = bitmap;
            // Only a bitmap 64 pixels wide counts as loaded; a null or different one keeps the
            // wait going until the 15 s limit.
            return bitmap != null && bitmap.getWidth() == 64;
        });
        return loaded[0];
    }

    private void send(String text) {
        ((EditText) view("content")).setText(text);
        // No idling follows the click, so callers see only what the click did synchronously, which
        // is what the blank-text test relies on.
        view("send").performClick();
    }

    /** A question the player asked earlier, straight to the server. */
    private static void askedEarlier(String text) throws Exception {
        // Posts JSON to /cs/ask over plain HttpURLConnection, bypassing the SDK, so the question
        // is in the server's history before the chat opens.
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "/cs/ask").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            // text is put into the JSON body without escaping, so it must not contain quotes or
            // backslashes.
            out.write(("{\"content\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the answer; any status but 200 fails.
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void historyShowsTheLatestAndPullLoadsOlder() throws Exception {
        // server: welcome text, sample picture, then 5 questions with their replies
        for (int i = 1; i <= 5; i++) {
            askedEarlier("问题" + i);
        }
        openChat();
        // Ten rows: the five questions with their five replies form the latest page, and the
        // welcome text and sample picture are left for the older page.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("问题1", item(0).getContent());
        // Rows alternate question and reply, so question n sits at 2(n-1); the fifth is at 2×4 =
        // 8.
        assertEquals("问题5", ((TextView) rowView(8, "chat_tv_content")).getText().toString());

        // the pull gesture ends in the layout's refresh listener
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view("chat_swipe_layout"))).onRefresh();
        // Twelve rows: the two older entries go in front, shifting the earlier rows down by two.
        idleUntil(() -> list.getAdapter().getCount() == 12);
        assertEquals("您好，欢迎来到客服中心，请问有什么可以帮您？",
                ((TextView) rowView(0, "chat_tv_content")).getText().toString());
        // Content type 1 marks a picture, whose content is a file name rather than text.
        assertEquals(1, item(1).getContentType());
        assertEquals("sample.png", item(1).getContent());
        // The refresh spinner must have stopped once the older page is in.
        assertFalse(((SwipeRefreshLayout) view("chat_swipe_layout")).isRefreshing());
    }

    @Test
    public void questionIsSentAndTheReplyArrivesByPolling() throws Exception {
        openChat();
        send("充值没到账");
        // The field is emptied by the send itself, before any answer comes.
        assertEquals("", ((EditText) view("content")).getText().toString());
        // The question is appended at once as row 2, after the two history entries.
        assertEquals(3, list.getAdapter().getCount());
        // drawn as sending, then sent
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list)
                .findViewById(LCMResource.getInstance(chat.getActivity()).getId("chat_progressbar")).getVisibility());
        // Status 0 means sent; the failure tests wait for 2 instead.
        idleUntil(() -> item(2).getStatus() == 0);
        assertEquals(View.GONE, rowView(2, "chat_progressbar").getVisibility());
        assertEquals(View.GONE, rowView(2, "chat_iv_error").getVisibility());

        // the next poll (every 10 s) brings customer service's reply
        idleUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("已收到您的问题：“充值没到账”。客服人员会尽快回复您。",
                ((TextView) rowView(3, "chat_tv_content")).getText().toString());
    }

    @Test
    public void pictureFromTheGalleryIsUploadedAndShown() throws Exception {
        openChat();
        // The permission is granted beforehand, so the tap goes straight to the gallery instead of
        // the permission dialog that the last test covers.
        shadowOf(chat.getActivity().getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        view("send_image").performClick();

        // The pick intent the tap started; Robolectric only records it and runs no gallery.
        Intent pick = shadowOf(chat.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Android: the gallery hands back the picture the player chose
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] png;
        // The server's real sample picture, so compression and upload work on valid image data.
        try (InputStream in = new URL(BASE + "/files/sample.png").openStream()) {
            png = in.readAllBytes();
        }
        // Robolectric's content resolver shadow serves these bytes for the picked URI.
        shadowOf(chat.getActivity().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
        // Delivers the gallery's result to the activity as if the pick had finished.
        shadowOf(chat.getActivity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // copied, compressed, uploaded: the row then holds the server's picture key
        idleUntil(() -> list.getAdapter().getCount() == 3 && item(2).getStatus() == 0);
        assertEquals(1, item(2).getContentType());
        // The row ends up holding the server's key, which starts with pic-; on failure the message
        // shows the actual value.
        assertTrue(item(2).getContent(), item(2).getContent().startsWith("pic-"));
        // shown as downloaded from the server
        assertEquals(64, loadedPicture(2).getHeight());
    }

    @Test
    public void pictureThatCannotBeReadIsShownAsNotSent() throws Exception {
        openChat();
        shadowOf(chat.getActivity().getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        view("send_image").performClick();
        Intent pick = shadowOf(chat.getActivity()).getNextStartedActivity();
        // Android: the chosen picture's provider fails to read it
        Uri picked = Uri.parse("content://media/external/images/media/8");
        // A stream whose first read throws, as a provider that cannot serve the file would.
        shadowOf(chat.getActivity().getContentResolver()).registerInputStream(picked, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        });
        shadowOf(chat.getActivity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // The row is still added, with status 2 for not sent.
        idleUntil(() -> list.getAdapter().getCount() == 3 && item(2).getStatus() == 2);
        assertEquals(View.VISIBLE, rowView(2, "chat_iv_error").getVisibility());
    }

    @Test
    public void tappedPictureIsEnlargedAndATapClosesIt() throws Exception {
        openChat();
        // Row 1 is the sample picture from history; its loaded bitmap is kept for the identity
        // check below.
        Bitmap picture = loadedPicture(1);
        rowView(1, "chat_iv_image").performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ImageScaleDialog);
        assertTrue(dialog.isShowing());
        ImageView large = dialog.findViewById(LCMResource.getInstance(chat.getActivity()).getId("chat_iv_dialog_image_scale"));
        // assertSame: the enlarged view must show the very same Bitmap object, not a new decode.
        assertSame(picture, shown(large));
        // A tap on the large picture closes the dialog synchronously.
        large.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedQuestionShowsAnErrorAndATapSendsItAgain() throws Exception {
        openChat();
        // Replaces the /cs/ask route with a 500 error for the current server run.
        server.route("POST", "/cs/ask", req -> BackendServer.Reply.error(500, "server error"));
        send("在吗");
        idleUntil(() -> item(2).getStatus() == 2);
        View error = rowView(2, "chat_iv_error");
        assertEquals(View.VISIBLE, error.getVisibility());

        // Restarting the server drops the error route before the resend.
        freshServer();
        // The error icon found earlier is tapped; the resend keeps the same row and its text.
        error.performClick();
        idleUntil(() -> item(2).getStatus() == 0);
        assertEquals(View.GONE, rowView(2, "chat_iv_error").getVisibility());
        assertEquals("在吗", item(2).getContent());
    }

    @Test
    public void blankQuestionIsNotSent() throws Exception {
        openChat();
        // Only spaces and a newline: the text is refused with a toast, and no row is added.
        send("  \n ");
        assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void refusedStoragePermissionOpensNoGallery() throws Exception {
        openChat();
        view("send_image").performClick();
        // Runs the tap's posted work so that the permission dialog is showing.
        shadowOf(Looper.getMainLooper()).idle();
        PermissionDefaultDialog dialog = (PermissionDefaultDialog) ShadowDialog.getLatestDialog();
        // The cancel button is found inside the dialog's contentView, by name through
        // PermissionResource.
        dialog.contentView.findViewById(PermissionResource.getInstance(chat.getActivity()).getId("permission_dialog_btn_cancel")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null means no activity was started, so the gallery never opened.
        assertNull(shadowOf(chat.getActivity()).getNextStartedActivity());
    }
}
