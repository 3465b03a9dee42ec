/*
 * Covers real-name verification in two cases. In the first, a cancelable dialog is opened
 * directly; the test fetches its page, fills in and sends the form, and closes it through the
 * SDK's close address, after which the server-side check reports the user as verified. In the
 * second, the dialog shown after login to an unverified user cannot be cancelled, and its back
 * button logs the user out. The helpers find a regex capture in a page, wait for the dialog's
 * static instance to be showing, and look up a dialog view by resource name.
 */
package com.sydelix.lcm.sdk.realname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.LoginTestCase;
import com.sydelix.lcm.sdk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The real-name page in RealNameAuthWebDialog (its page is played here as the WebView would:
 * fetched, its form sent, its navigation handed to the dialog), and the real-name check after
 * login.
 */
@RunWith(RobolectricTestRunner.class)
public class RealNameAuthTest extends LoginTestCase {

    /**
     * Returns the last capture group, or the whole match when the pattern has none (groupCount 0
     * gives group 0); a pattern that does not match fails the test with the pattern as the
     * message.
     */
    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(regex, matcher.find());
        return matcher.group(matcher.groupCount());
    }

    private RealNameAuthWebDialog shownDialog() {
        // The dialog is reached through its static instance, so the wait covers both its creation
        // and its showing.
        idleUntil(() -> RealNameAuthWebDialog.getInstance() != null && RealNameAuthWebDialog.getInstance().isShowing());
        return RealNameAuthWebDialog.getInstance();
    }

    private View view(RealNameAuthWebDialog dialog, String id) {
        return dialog.findViewById(LCMResource.getInstance(activity).getId(id));
    }

    @Test
    public void passedPageClosesTheDialogAndTheLoginCheckPasses() throws Exception {
        User user = login("rn-a");
        Boolean[] succeed = new Boolean[1];
        RealNameAuth.showRealNameAuthDialog(activity, true, false, RealNameAuth.GOV_CODE_NEED_REAL_NAME_AUTH_CANCELABLE,
                ok -> succeed[0] = ok);
        RealNameAuthWebDialog dialog = shownDialog();
        WebView web = (WebView) view(dialog, "id_realname_web_view");
        String url = shadowOf(web).getLastLoadedUrl();
        // The loaded page URL must end with the SDK's current access token as its token parameter.
        assertTrue(url, url.endsWith("token=" + LCMSDK.getAccessToken()));

        // the page: its form sent with the player's name and ID number
        String page = fetch(url, null);
        // The form action may be relative, so it is resolved against the page URL before it is
        // sent.
        String action = new URL(new URL(url), find("action=\"([^\"]+)\"", page)).toString();
        // The page's hidden token field is sent back along with a UTF-8 URL-encoded name and an ID
        // number.
        String form = "token=" + find("name=\"token\" value=\"([^\"]*)\"", page)
                + "&name=" + URLEncoder.encode("张三", "UTF-8") + "&idNumber=11010519491231002X";
        String done = fetch(action, form);
        // it then goes to the SDK's close address
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, find("(https://lcmsdk/realname/close[^\"]*)", done));
        assertFalse(dialog.isShowing());
        assertEquals(true, succeed[0]);

        Object[] check = new Object[2];
        // The check takes the product id, a channel, a version string and the user id as text; a
        // null message is stored as an empty string so the wait ends either way.
        RealNameAuth.checkRealNameAuth(LCMAppInfoUtils.getProductId(activity), "GOOGLE", "17.11",
                String.valueOf(user.getUserId()), (ok, message) -> {
                    check[0] = ok;
                    check[1] = message == null ? "" : message;
                });
        idleUntil(() -> check[1] != null);
        assertEquals(true, check[0]);
    }

    @Test
    public void unverifiedUserIsAskedAfterLoginAndBackLogsOut() throws Exception {
        User user = login("rn-b");
        afterLogin(user, true);
        RealNameAuthWebDialog dialog = shownDialog();
        // not to be closed, only left by logging out
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, view(dialog, "id_real_name_web_close").getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "id_real_name_web_back").getVisibility());

        // Back must dismiss the dialog and clear both the current user and the access token.
        view(dialog, "id_real_name_web_back").performClick();
        assertFalse(dialog.isShowing());
        assertNull(LCMSDK.getCurrentUser());
        assertNull(LCMSDK.getAccessToken());
    }
}
