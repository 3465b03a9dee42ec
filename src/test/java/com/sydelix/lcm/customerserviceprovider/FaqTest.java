/*
 * Drives the customer-service screen that openCs opens and checks its FAQ fragment against the
 * backend at BASE. The `main` field holds that activity, and every view helper reads it, so
 * openFaq or openCs must run first. page finds a fragment by type, faqView resolves view names
 * through LCMResource, tapTag clicks a tag by its text, and rows waits briefly before reading the
 * laid-out list rows. The tests check three things: the tags and their questions, a link inside an
 * answer that opens LcmWebViewActivity with the store token, and a failing FAQ request that leaves
 * the tab empty while the chat still loads.
 */
package com.sydelix.lcm.customerserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.customerserviceprovider.views.LcmChatFragment;
import com.sydelix.lcm.customerserviceprovider.views.LcmCustomFaqFragment;
import com.sydelix.lcm.customerserviceprovider.views.LcmWebViewActivity;
import com.sydelix.lcm.customerserviceprovider.views.TagGroup;
import com.sydelix.lcm.http.session.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import backend.BackendServer;

/**
 * The FAQ tab of the native customer service (LCMUnityProxy.showCS): categories as tags, the
 * questions and answers of the chosen one, links in answers opened in LcmWebViewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FaqTest extends CsTestCase {

    /**
     * Set by openFaq or straight from openCs; page, faqView, tags and text all read it, so calling
     * them before it is set fails.
     */
    private FragmentActivity main;

    /**
     * Returns the first attached fragment of the given type, searching main's support fragment
     * manager; when none matches, the test fails with an AssertionError that names the type
     * instead of getting null.
     */
    private Fragment page(Class<? extends Fragment> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * IDs are looked up by resource name at runtime through LCMResource, so a renamed layout id
     * shows up here as a failed lookup.
     */
    private View faqView(String id) {
        return page(LcmCustomFaqFragment.class).getView().findViewById(LCMResource.getInstance(main).getId(id));
    }

    private TagGroup tags() {
        return (TagGroup) faqView("lcm_faq_tagGroup");
    }

    /** Opens customer service; the FAQ has come with its three categories. */
    private void openFaq() throws Exception {
        main = (FragmentActivity) openCs();
        // Three tag children is the sign that the FAQ answer has arrived and its categories have
        // been built into the group.
        idleUntil(() -> tags().getChildCount() == 3);
    }

    private void tapTag(String name) {
        // The tag group is looked up again on each access, the text must match exactly, and only
        // the first match is clicked.
        for (int i = 0; i < tags().getChildCount(); i++) {
            if (tags().getTagAt(i).getText().toString().equals(name)) {
                tags().getTagAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no tag " + name);
    }

    /** The rows the FAQ list shows, laid out. */
    private List<View> rows() {
        ListView list = (ListView) faqView("faq_lv_content");
        // Lets the main looper run for 50 ms so the list lays out after an adapter change;
        // ListView.getChildCount counts laid-out row views, not adapter items.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private String text(View row, String id) {
        return ((TextView) row.findViewById(LCMResource.getInstance(main).getId(id))).getText().toString();
    }

    @Test
    public void tagsComeFromTheServerAndATagShowsItsQuestionsAndAnswers() throws Exception {
        openFaq();
        List<String> names = new ArrayList<>();
        // Exactly one tag must be selected after loading, but which one is not asserted;
        // containsAll accepts the three names in any order.
        int checked = 0;
        for (int i = 0; i < 3; i++) {
            names.add(tags().getTagAt(i).getText().toString());
            checked += tags().getTagAt(i).isSelected() ? 1 : 0;
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("账号", "充值", "游戏")));
        assertEquals(1, checked);

        tapTag("账号");
        List<View> rows = rows();
        assertEquals(2, rows.size());
        assertEquals("Q: 忘记密码怎么办？", text(rows.get(0), "faq_question"));
        assertEquals("A: 请在登录页点击“忘记密码”，按提示通过绑定的手机或邮箱重设密码。", text(rows.get(0), "faq_answer"));
        assertEquals("Q: 如何切换账号？", text(rows.get(1), "faq_question"));
        // After the tap, selection follows it: each tag is selected exactly when its text is the
        // tapped name.
        for (int i = 0; i < 3; i++) {
            assertEquals(tags().getTagAt(i).getText().toString().equals("账号"), tags().getTagAt(i).isSelected());
        }
    }

    @Test
    public void linkInAnAnswerOpensInTheInAppBrowserWithTheStoreToken() throws Exception {
        // as the store's login leaves it
        Session.getInstance().setStoreAccessToken("store-token-faq");
        // The store token is set before the screen opens, so it is already in the session when the
        // link is clicked.
        openFaq();
        tapTag("充值");
        TextView answer = (TextView) rows().get(0).findViewById(LCMResource.getInstance(main).getId("faq_answer"));
        Spanned text = (Spanned) answer.getText();
        // The answer must carry exactly one ClickableSpan, and the text the span covers is the
        // link's label, which the browser later shows as its title.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("充值说明", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // the player's tap on the link
        links[0].onClick(answer);

        // Robolectric records the activity start instead of running it; start then builds the
        // recorded intent into a real activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LcmWebViewActivity.class.getName(), intent.getComponent().getClassName());
        Activity browser = start(intent);
        assertEquals("充值说明", ((TextView) browser.findViewById(LCMResource.getInstance(main).getId("custom_tv_title"))).getText().toString());
        WebView web = browser.findViewById(LCMResource.getInstance(main).getId("custom_web_view"));
        String url = shadowOf(web).getLastLoadedUrl();
        // The link resolves to a page on the same server, and the store token travels as a Bearer
        // Authorization header passed alongside the URL.
        assertEquals(BASE + "/cs/page/recharge", url);
        assertEquals("Bearer store-token-faq", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        // Fetches the page outside the WebView to confirm the server really serves the recharge
        // text at that URL.
        assertTrue(fetch(url, null).contains("充值成功后，钻石一般在 5 分钟内到账。"));
    }

    @Test
    public void serverErrorLeavesTheFaqEmptyAndTheChatWorks() throws Exception {
        // Set by the overriding route, so the wait can tell the FAQ request was made rather than
        // not yet sent.
        AtomicBoolean asked = new AtomicBoolean();
        server.route("GET", "/rest/faq/info", req -> {
            asked.set(true);
            return BackendServer.Reply.error(500, "server error");
        });
        try {
            main = (FragmentActivity) openCs();
            ListView chat = page(LcmChatFragment.class).getView().findViewById(LCMResource.getInstance(main).getId("chat_listview"));
            // Waits for both the refused FAQ request and at least one chat message; the extra 500
            // ms then gives any late FAQ handling time to run before emptiness is asserted.
            idleUntil(() -> asked.get() && chat.getAdapter().getCount() > 0);
            idleFor(500);
            assertEquals(0, tags().getChildCount());
            assertEquals(0, ((ListView) faqView("faq_lv_content")).getChildCount());
        } finally {
            // Runs whether or not the assertions pass, so a failure here cannot skip freshServer.
            freshServer();
        }
    }
}
