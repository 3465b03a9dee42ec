/*
 * Calls HttpHelper.obtain() against the backend at BASE and checks what comes back through the
 * callback interfaces. The requests covered are a GET with a query map, a JSON POST, a file upload
 * whose reply key is used to download the same bytes, and a GET without its required parameter
 * that arrives as an HttpError. Answer stores whichever callback fires, and each test sends its
 * request and then blocks on await before asserting.
 */
package com.sydelix.lcm.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sydelix.lcm.BackendTestCase;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.http.callback.FileCallBack;
import com.sydelix.lcm.http.exception.HttpError;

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

/** HttpHelper with the OkHttpProcessor that BaseApplication.onCreate gives it. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest extends BackendTestCase {

    /**
     * Source of the cache directory for the upload file and the files directory for the download
     * target.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Collects the answer of one request. */
    private static class Answer implements IHttpCallBack {
        /**
         * A request is expected to set only one of these two fields; await stops at whichever is
         * set first.
         */
        String result;
        HttpError error;

        @Override
        public void onSuccess(String result) {
            this.result = result;
        }

        @Override
        public void onFailure(HttpError error) {
            this.error = error;
        }

        /**
         * Returns this so a test can read await().result or await().error in one expression.
         */
        Answer await() {
            idleUntil(() -> result != null || error != null);
            return this;
        }
    }

    @Test
    public void getWithQueryAndPostJson() throws Exception {
        Map<String, Object> query = new HashMap<>();
        query.put("bundleId", app.getPackageName());
        Answer list = new Answer();
        HttpHelper.obtain().get(BASE + "/rest/area/list", query, list);
        // With the package name as bundleId, the reply lists four country codes.
        assertEquals(4, new JSONObject(list.await().result).getJSONArray("countryCodeList").length());

        JSONObject body = new JSONObject().put("originalContent", "坏词").put("resultContent", "**");
        Answer record = new Answer();
        HttpHelper.obtain().post(BASE + "/green/log/record", body, record);
        // The reply's code field must be 1000.
        assertEquals(1000, new JSONObject(record.await().result).getInt("code"));
    }

    @Test
    public void uploadedFileComesBackByDownload() throws Exception {
        // Eight arbitrary bytes, including 0 and 0xff, compared byte for byte after the round
        // trip.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        File file = new File(app.getCacheDir(), "shot.png");
        Files.write(file.toPath(), picture);
        Answer upload = new Answer();
        HttpHelper.obtain().upload(BASE + "/cs/picUpload", "file", file.getPath(), upload);
        // The upload reply carries the stored file's key as the content of the first chatList
        // entry.
        String key = new JSONObject(upload.await().result).getJSONArray("chatList")
                .getJSONObject(0).getString("content");

        Map<String, Object> query = new HashMap<>();
        query.put("imageKey", key);
        File dest = new File(app.getFilesDir(), "copy.png");
        List<Object> events = new ArrayList<>();
        // events records every callback in arrival order, so the final assertion checks both the
        // sequence and the count.
        HttpHelper.obtain().download(BASE + "/cs/picDownload", null, query, dest.getPath(), new FileCallBack() {
            @Override
            public void onStart(long totalSize) {
                events.add(totalSize);
            }

            @Override
            public void onProgress(int progress) {
                events.add(progress + "%");
            }

            @Override
            public void onSuccess(File file) {
                events.add(file);
            }

            @Override
            public void onFailure(HttpError error) {
                events.add(error);
            }
        });
        // The wait also ends on any HttpError, so a failed download ends the wait instead of
        // letting it run on.
        idleUntil(() -> events.contains(dest) || events.stream().anyMatch(e -> e instanceof HttpError));
        // Expects exactly one onStart with the size as a long (8), exactly one progress callback
        // reporting 100%, then the target file.
        assertEquals(List.of((long) picture.length, "100%", dest), events);
        assertArrayEquals(picture, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void serverErrorArrivesAsHttpErrorWithCodeAndBody() throws Exception {
        Answer answer = new Answer();
        // An empty query leaves out bundleId, which the server answers with 400 and a JSON
        // message.
        HttpHelper.obtain().get(BASE + "/rest/area/list", new HashMap<>(), answer);
        HttpError error = answer.await().error;
        assertEquals(400, error.networkCode());
        assertEquals("bundleId missing", new JSONObject(error.networkResponse()).getString("message"));
        // On failure the success field stays null.
        assertNull(answer.result);
    }
}
