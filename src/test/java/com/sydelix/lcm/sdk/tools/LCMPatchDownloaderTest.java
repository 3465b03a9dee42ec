/*
 * Tests the hot-patch downloader against the patch the test backend offers at /rest/tinker/latest.
 * The downloader is observed only through the Robolectric log, so setUp initialises the base API
 * and turns on SDK debug mode, and tearDown turns it off. The helpers read the offer, search a log
 * tag for a message prefix, and build the path where the downloaded file is expected. The cases
 * are a matching MD5 that reaches the load step, a changed MD5 reported as code 2 without loading,
 * and an applied patch whose offer starts no second download.
 */
package com.sydelix.lcm.sdk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sydelix.lcm.BackendTestCase;
import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.sdk.LCMSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Hot-patch download (LCMPatchDownloader) of the patch the server offers: a file whose MD5 matches
 * goes to Tinker, one that does not is reported to /rest/tinker/{tinkerId}/{code}.
 */
@RunWith(RobolectricTestRunner.class)
public class LCMPatchDownloaderTest extends BackendTestCase {

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LCMBaseApi.getInstance().init(app);
        // the downloader tells its steps only through the SDK log
        LCMSDK.setDebugMode(true);
    }

    @After
    public void tearDown() {
        LCMSDK.setDebugMode(false);
    }

    /** The server's patch: {downloadUrl, tinkerId, version, md5}. */
    private static JSONObject patchOnOffer() throws Exception {
        // The offer is read straight from the backend over HTTP, not through the SDK, so each test
        // hands the downloader the server's own JSON.
        try (InputStream in = new URL(BASE + "/rest/tinker/latest").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Matches any message under the LCMPatchDownloader tag that starts with the prefix, including
     * lines logged earlier in the same test.
     */
    private static boolean logged(String start) {
        return ShadowLog.getLogsForTag("LCMPatchDownloader").stream().anyMatch(log -> log.msg.startsWith(start));
    }

    /**
     * The path joins the app root dir's download folder, the package name, the tinkerId and the
     * version; for tinkerId tinker-17.11 and version 3 the name would end in
     * _patch_tinker-17.11_3.apk.
     */
    private File patchFile(JSONObject patch) throws Exception {
        return new File(OsUtils.getAppRootDir(app) + "/download/" + app.getPackageName() + "_patch_"
                + patch.getString("tinkerId") + "_" + patch.getInt("version") + ".apk");
    }

    @Test
    public void patchWithMatchingMd5GoesToTinker() throws Exception {
        JSONObject patch = patchOnOffer();
        new LCMPatchDownloader(app, patch).start();
        idleUntil(() -> logged("begin to load patch"));
        // The file left on disk must hash to the offered MD5, and no failure may have been logged.
        assertEquals(patch.getString("md5"), MD5.fileCheckSum(patchFile(patch).getPath()));
        assertFalse(logged("onPatchFailed"));
    }

    @Test
    public void patchWithOtherMd5IsReportedNotLoaded() throws Exception {
        JSONObject patch = patchOnOffer();
        // Only the offered digest changes, so the download itself still runs but the file no
        // longer matches it.
        patch.put("md5", "0123456789abcdef0123456789abcdef");
        new LCMPatchDownloader(app, patch).start();
        // reported as a file check failure (2)
        idleUntil(() -> logged("onPatchFailed response:"));
        // The whole report is matched, so both the offer's tinkerId and code 2 must appear in the
        // logged response.
        assertTrue(logged("onPatchFailed response:{\"tinkerId\":\"tinker-17.11\",\"code\":2}"));
        assertFalse(logged("begin to load patch"));
    }

    @Test
    public void appliedPatchIsNotDownloadedAgain() throws Exception {
        JSONObject patch = patchOnOffer();
        new LCMPatchDownloader(app, patch).start();
        idleUntil(() -> logged("begin to load patch"));
        // Tinker's result: applied; the version is kept and reported
        LCMPatchDownloader.onPatchSuccess(app, 0);
        idleUntil(() -> logged("onPatchSuccess response:"));

        // downloadsStarted counts destination log lines, so the count before and after a second
        // start must be equal.
        long downloads = downloadsStarted();
        // No idling follows this call, so only a download begun inside start itself would change
        // the count.
        new LCMPatchDownloader(app, patch).start();
        assertEquals(downloads, downloadsStarted());
    }

    /** The downloader logs the destination when it starts a download. */
    private static long downloadsStarted() {
        // Reads the LCMLog tag, not LCMPatchDownloader, and counts every fileDestPath line logged
        // so far in the test.
        return ShadowLog.getLogsForTag("LCMLog").stream().filter(log -> log.msg.startsWith("fileDestPath: ")).count();
    }
}
