/*
 * Sends game events through LCMUnityProxy and reads them back from the log files in the app root
 * directory, one file per store named lcm_sls_log_<store>.dat. Each line of a file is one JSON
 * log, and only lines with event_name count as game events. The test checks that events go to
 * "game-event" by default, and that after setGameTrackConfig("sd2") they go to "sd2_client_sdk"
 * while the default store keeps only the first event.
 */
package com.sydelix.lcm.logservice.aliyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.sdk.unity.LCMUnityProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Game events as the game sends them through LCMUnityProxy: recorded by the log producer in the
 * game's log store, which setGameTrackConfig changes to the game's own.
 */
@RunWith(RobolectricTestRunner.class)
public class GameEventTrackTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The game events recorded for a log store. */
    private List<JSONObject> events(String store) throws Exception {
        // The file name is built from the store name; a missing file yields an empty list, so
        // polling before the first write is harmless.
        File file = new File(OsUtils.getAppRootDir(app), "lcm_sls_log_" + store + ".dat");
        List<JSONObject> found = new ArrayList<>();
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                JSONObject log = new JSONObject(line);
                if (log.has("event_name")) {
                    found.add(log);
                }
            }
        }
        return found;
    }

    private void awaitEvents(String store, int count) throws Exception {
        // Gives up after 15000 ms without failing, leaving the assertions that follow to report a
        // shortfall.
        long end = System.currentTimeMillis() + 15000;
        while (events(store).size() < count && System.currentTimeMillis() < end) {
            // Idles the main looper so work posted to it can run, then sleeps 20 ms so work on
            // other threads can reach the file.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void gameEventsGoToTheGameStoreAndTheConfiguredOneAfterwards() throws Exception {
        LCMUnityProxy.trackGameEvent("battle_end", "{\"stage\":3,\"win\":true}");
        awaitEvents("game-event", 1);
        JSONObject event = events("game-event").get(0);
        assertEquals("battle_end", event.getString("event_name"));
        assertEquals("{\"stage\":3,\"win\":true}", event.getString("payload"));
        assertEquals("63002013", event.getString("app_id"));
        assertTrue(event.getString("device_info").contains("android_id"));

        // the game's own log store from now on
        LCMUnityProxy.setGameTrackConfig("sd2");
        LCMUnityProxy.trackGameEvent("level_up", "{\"level\":10}");
        awaitEvents("sd2_client_sdk", 1);
        List<JSONObject> own = events("sd2_client_sdk");
        assertEquals(1, own.size());
        assertEquals("level_up", own.get(0).getString("event_name"));
        // The earlier event is still the only one in the default store, so the new event went only
        // to the configured store.
        assertEquals(1, events("game-event").size());
    }
}
