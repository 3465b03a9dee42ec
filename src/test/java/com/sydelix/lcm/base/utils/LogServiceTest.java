/*
 * Checks that LogService events end up as JSON lines in the log client's persistent file, with one
 * file per log store under the app root directory. logs reads such a file line by line and keeps
 * the entries whose action field matches. The first test logs a plain event, a restricted event
 * and a request event directly and checks their fields. The second makes a real GET through
 * HttpHelper and checks its request log. Files are read as soon as the call returns or the
 * callback has run, so the records must be written by then.
 */
package com.sydelix.lcm.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sydelix.lcm.BackendTestCase;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.logservice.aliyun.AliyunLogProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LogService as BaseApplication.onCreate starts it: events reach the log producer, which records
 * each log to its client's persistent file.
 */
@RunWith(RobolectricTestRunner.class)
public class LogServiceTest extends BackendTestCase {

    /**
     * The Robolectric application; both the file path and the expected bundleId come from it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The logs recorded for a log store whose field "action" is action. */
    private List<JSONObject> logs(String store, String action) throws Exception {
        // The name is lcm_sls_log_ plus the store plus .dat, e.g. store lcm-sdk-event gives
        // lcm_sls_log_lcm-sdk-event.dat.
        File file = new File(OsUtils.getAppRootDir(app), "lcm_sls_log_" + store + ".dat");
        List<JSONObject> found = new ArrayList<>();
        // A missing file yields an empty list, so a caller's get(0) fails with
        // IndexOutOfBoundsException rather than a file error.
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                // Each line must be one complete JSON object; a malformed line throws and fails
                // the test.
                JSONObject log = new JSONObject(line);
                if (action.equals(log.optString("action"))) {
                    found.add(log);
                }
            }
        }
        return found;
    }

    @Test
    public void eventsReachTheAliyunProducerWithTheProvidersFields() throws Exception {
        assertTrue(LogService.getProvider() instanceof AliyunLogProvider);

        LogService.logEvent(LogEvent.LOGIN_INIT, "from test");
        // The first login_init entry; its fields mix the memo passed in with values from the app
        // configuration and the device.
        JSONObject event = logs("lcm-sdk-event", "login_init").get(0);
        assertEquals("login", event.getString("__topic__"));
        assertEquals("from test", event.getString("memo"));
        assertEquals("63002013", event.getString("productId"));
        assertEquals("GOOGLE", event.getString("storeType"));
        assertEquals(app.getPackageName(), event.getString("bundleId"));
        assertTrue(event.has("deviceId"));

        // A restricted event takes a key and a value, and they become a field of their own.
        LogService.logRestrictedEvent(LogEvent.AGREEMENT_INIT, "agreementId", "a-1");
        JSONObject restricted = logs("lcm-sdk-event", "agreement_init").get(0);
        assertEquals("a-1", restricted.getString("agreementId"));
        assertEquals("GOOGLE", restricted.getString("storeType"));
        // restricted events carry no device fields
        assertFalse(restricted.has("deviceId"));

        // Request events go to the separate store lcm-sdk-request, under the common topic.
        LogService.logRequestEvent("/rest/area/list");
        JSONObject request = logs("lcm-sdk-request", "sdk_request").get(0);
        assertEquals("/rest/area/list", request.getString("requestUri"));
        assertEquals("common", request.getString("__topic__"));
    }

    @Test
    public void requestLogLeavesOutTheQueryString() throws Exception {
        Map<String, Object> query = new HashMap<>();
        query.put("bundleId", app.getPackageName());
        // A one-slot array lets the anonymous callback hand back a result that the waiting lambda
        // reads; success and failure both end the wait.
        String[] done = new String[1];
        // The URL carries a query string and a separate query map is passed as well; only the path
        // part may appear in the log.
        HttpHelper.obtain().get(BASE + "/rest/area/list?token=secret", query, new IHttpCallBack() {
            @Override
            public void onSuccess(String result) {
                done[0] = result;
            }

            @Override
            public void onFailure(HttpError error) {
                done[0] = error.toString();
            }
        });
        idleUntil(() -> done[0] != null);
        List<String> uris = new ArrayList<>();
        for (JSONObject log : logs("lcm-sdk-request", "sdk_request")) {
            uris.add(log.getString("requestUri"));
        }
        // An exact one-element list: the query must be stripped, and the file must hold only one
        // sdk_request entry, so a second, unstripped copy would fail too.
        assertEquals(List.of(BASE + "/rest/area/list"), uris);
    }
}
