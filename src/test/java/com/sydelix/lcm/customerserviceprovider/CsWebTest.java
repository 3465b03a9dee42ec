/*
 * Opens the web customer service through LCMUnityProxy.showCS while a server route rewrites the
 * store info. It then checks the loaded URL, its Authorization header and the encrypted player
 * info, and fetches that URL from the server with the same header. webCustomerService has to be
 * called before showCs, because the route only affects later requests. The second test leaves out
 * the address and expects no activity to be started.
 */
package com.sydelix.lcm.customerserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.sydelix.lcm.base.utils.AESOperator;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.customerserviceprovider.views.CsWebViewActivity;
import com.sydelix.lcm.http.session.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;

/**
 * The web customer service: when the store info names cs type 1, LCMUnityProxy.showCS opens
 * CsWebViewActivity on the store's csUrl with the player's info encrypted in "content".
 */
@RunWith(RobolectricTestRunner.class)
public class CsWebTest extends CsTestCase {

    /** The server's store info for this app names the web customer service at csPath (none: null). */
    private static void webCustomerService(String csPath) {
        // Overrides the store-type route for the current server run.
        server.route("GET", "/auth/store_type", req -> {
            // deepCopy keeps the edits below from changing the server's own session data.
            JsonObject info = server.data().getAsJsonObject("session").getAsJsonObject("storeInfo").deepCopy();
            info.addProperty("csType", 1);
            // csUrl is removed first, so a null csPath leaves the info with no address at all,
            // whatever the data held.
            info.remove("csUrl");
            if (csPath != null) {
                // Built from the request's Host header, so the address points back at the host and
                // port the client reached, followed by csPath.
                info.addProperty("csUrl", "http://" + req.header("Host") + csPath);
            }
            return BackendServer.Reply.json(200, info);
        });
    }

    /** As the WebView loads it: the page at url with the headers it was given. */
    private static String page(String url, String authorization) throws Exception {
        // Loads url as the WebView would, with the given Authorization header; an error status
        // makes getInputStream throw.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", authorization);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void webPageOpensWithTheStoreTokenAndThePlayersInfoEncrypted() throws Exception {
        webCustomerService("/cs/web");
        // as the store's login leaves it
        Session.getInstance().setStoreAccessToken("store-token-web");
        Intent intent = showCs();
        // The intent action showCS uses for cs type 1.
        assertEquals("com.obtarel.lcm.customer_service_web", intent.getAction());
        Activity web = start(intent);
        assertTrue(web instanceof CsWebViewActivity);

        WebView view = web.findViewById(LCMResource.getInstance(web).getId("custom_web_view"));
        // Robolectric's WebView shadow records the last URL and headers passed to it; nothing is
        // actually fetched.
        String url = shadowOf(view).getLastLoadedUrl();
        String authorization = shadowOf(view).getLastAdditionalHttpHeaders().get("Authorization");
        assertEquals("Bearer store-token-web", authorization);
        Uri uri = Uri.parse(url);
        // Everything before the query must be the server base plus the csPath given above.
        assertEquals(BASE + "/cs/web", url.substring(0, url.indexOf('?')));
        assertEquals("0", uri.getQueryParameter("type"));
        assertEquals("RC9.8.0", uri.getQueryParameter("sdkVersion"));
        // what the server reads from content
        String content = AESOperator.getInstance(web).decrypt(uri.getQueryParameter("content"));
        // The package, product id, store and deviceId keys must come in this order, and the text
        // must end with the same lang the URL carries separately.
        assertTrue(content, content.startsWith("packageName=" + web.getPackageName()
                + "&productId=" + LCMAppInfoUtils.getProductId(web) + "&storeType=GOOGLE&deviceId="));
        assertTrue(content, content.endsWith("&lang=" + uri.getQueryParameter("lang")));

        // Fetches the page with the WebView's header, so the server sees what the WebView would
        // send.
        String page = page(url, authorization);
        assertTrue(page, page.contains("账号状态：已登录"));
        assertTrue(page, page.contains("页面类型：0"));
    }

    @Test
    public void webCustomerServiceWithoutAnAddressOpensNothing() {
        webCustomerService(null);
        // With cs type 1 but no csUrl, showCS must start nothing, so the returned intent is null.
        assertNull(showCs());
    }
}
