/*
 * Drives the rating reminder from login to logout. After afterLogin, the latest popup window must
 * be a showing RatingReminder with the 12-plus icon, and a click on it opens
 * RatingReminderWebDialog. The shadow WebView only records the last loaded URL, so the test
 * fetches that page itself and feeds its close link to the WebView client. Logout must then
 * dismiss the popup.
 */
package com.sydelix.lcm.sdk.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.LoginTestCase;
import com.sydelix.lcm.sdk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The age-rating reminder after login: the server's rating icon in a corner, its content page in
 * RatingReminderWebDialog (played here as the WebView would), gone at logout.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingReminderTest extends LoginTestCase {

    @Test
    public void ratingIconAfterLoginOpensTheContentPageAndLeavesAtLogout() throws Exception {
        LCMResource res = LCMResource.getInstance(activity);
        User user = login("rating-a");
        afterLogin(user, false);
        // The reminder appears asynchronously after login, so the wait is on the application's
        // latest popup window becoming a RatingReminder.
        idleUntil(() -> shadowOf(activity.getApplication()).getLatestPopupWindow() instanceof RatingReminder);
        RatingReminder reminder = (RatingReminder) shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(reminder.isShowing());
        assertTrue(RatingReminderTask.getInstance(activity).canShow());
        ImageView icon = (ImageView) reminder.getContentView().findViewById(res.getId("rating_reminder_image"));
        // Robolectric records which resource id a drawable was created from, which lets the icon
        // be matched to lcm_rating_icon_12 by id.
        assertEquals(res.getDrawableForId("lcm_rating_icon_12"), shadowOf(icon.getDrawable()).getCreatedFromResId());

        reminder.getContentView().performClick();
        RatingReminderWebDialog page = null;
        // The loop keeps the last shown RatingReminderWebDialog among all dialogs shown so far;
        // page stays null if there is none.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof RatingReminderWebDialog) {
                page = (RatingReminderWebDialog) dialog;
            }
        }
        assertTrue(page.isShowing());
        WebView web = (WebView) page.findViewById(res.getId("id_web_view"));
        // The html is also the assertion message, so a page without the 12+ text is printed in the
        // failure.
        String html = fetch(shadowOf(web).getLastLoadedUrl(), null);
        assertTrue(html, html.contains("12+"));
        // the page's close link
        Matcher close = Pattern.compile("https://lcmxsdk/agecontent/close[^\"]*").matcher(html);
        assertTrue(close.find());
        // The close URL handed to the dialog's WebViewClient must be intercepted, returning true,
        // and must dismiss the dialog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, close.group()));
        assertFalse(page.isShowing());

        // Logging out must also take down the corner popup, not just the page dialog.
        LCMSDK.logout();
        assertFalse(reminder.isShowing());
    }
}
