/*
 * Runs ShieldSDK as the game calls it against the test backend and checks what its callbacks
 * report. initFilter and filterShieldWords answer through callbacks that can come after the call
 * returns, so the helpers collect answers into lists and wait with idleUntil. Answers read as
 * "code text": code 1 when words were masked, -1 when nothing matched and 0 when the filter is
 * switched off. The word list lives in the static SensitiveWordUtil.sensitiveWordMap, so a
 * non-null map after setUp means this test's list was loaded.
 */
package com.sydelix.shieldsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sydelix.lcm.BackendTestCase;
import com.sydelix.shieldsdk.api.InitApiCallback;
import com.sydelix.shieldsdk.utils.SensitiveWordUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The sensitive-word filter as the game calls it, against the backend stand-in's switch, list
 * version, list file and record endpoints (appinfo's shieldURL).
 */
@RunWith(RobolectricTestRunner.class)
public class ShieldSDKTest extends BackendTestCase {

    private Activity activity;
    private final ShieldSDK shield = ShieldSDK.getInstance();
    /**
     * Every init answer lands here, and tests compare the whole list. A second, unexpected answer
     * would therefore fail them.
     */
    private final List<String> init = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the word list is process-wide; start each test without one
        SensitiveWordUtil.sensitiveWordMap = null;
    }

    private void initFilter(String key, String secret) {
        shield.initFilter(activity, key, secret, new InitApiCallback() {
            @Override
            public void onSuccess(String message) {
                init.add("ok: " + message);
            }

            @Override
            public void onFailure(String message) {
                init.add("failed: " + message);
            }
        });
    }

    private void awaitList() {
        // Waits for both the init answer and a non-null sensitiveWordMap. setUp nulled the map, so
        // non-null can only come from this test's init.
        idleUntil(() -> !init.isEmpty() && SensitiveWordUtil.sensitiveWordMap != null);
    }

    /** filterShieldWords' answer as "code text". */
    private String filter(String text) {
        List<String> answer = new ArrayList<>();
        // Only the first answer is returned, and only once idleUntil has seen one arrive.
        shield.filterShieldWords(text, (code, message) -> answer.add(code + " " + message));
        idleUntil(() -> !answer.isEmpty());
        return answer.get(0);
    }

    private boolean logged(String prefix) {
        return ShadowLog.getLogsForTag("ShieldSDK").stream().anyMatch(log -> log.msg.startsWith(prefix));
    }

    @Test
    public void serverListFiltersTextAndRecordsTheHit() {
        initFilter("shield-test-key", "shield-test-secret");
        awaitList();
        assertEquals(List.of("ok: ShieldSDK serverShield Success"), init);

        shield.setGameUserId("player-7");
        // Each character of a hit becomes one asterisk: 坏词 is two characters, so 这是坏词 comes back
        // as 这是** with code 1.
        assertEquals("1 这是**", filter("这是坏词"));
        // Recording the hit is a separate request. Its log lines under the tag ShieldSDK show the
        // params carry the id from setGameUserId as gameId.
        idleUntil(() -> logged("record_url onSuccess"));
        assertTrue(logged("record_url params：") && ShadowLog.getLogsForTag("ShieldSDK").stream()
                .anyMatch(log -> log.msg.contains("gameId=player-7")));

        assertEquals("-1 你好", filter("你好"));
        // the server's list, not the one in the assets
        assertEquals("1 ***", filter("服务词"));
        assertEquals("-1 本地词", filter("本地词"));
        List<String> now = new ArrayList<>();
        // Asserted with no idling, so filterShieldWords2 answers within the call. The seven
        // letters of badword become seven asterisks and the ! stays.
        shield.filterShieldWords2("badword!", (code, message) -> now.add(code + " " + message));
        assertEquals(List.of("1 *******!"), now);
    }

    @Test
    public void switchedOffFilterAnswersOff() {
        initFilter("shield-off-key", "shield-off-secret");
        idleUntil(() -> !init.isEmpty());
        assertEquals(List.of("failed: 屏蔽词功能关闭，若要开启，请联系LCM组"), init);
        assertEquals("0 这是坏词", filter("这是坏词"));
    }

    @Test
    public void serverGoneAfterTheSwitchFallsBackToTheLocalList() throws Exception {
        // Drains the main looper first, so idleUntilQueued below waits only for work this
        // initFilter queues.
        shadowOf(Looper.getMainLooper()).idle();
        initFilter("shield-test-key", "shield-test-secret");
        // the switch answer is waiting on the main thread; then the server goes away
        idleUntilQueued();
        // With the switch already answered, the later list requests fail. The init answer then
        // reports localShield instead of serverShield.
        server.stop();
        try {
            awaitList();
        } finally {
            // Restarting inside finally keeps the backend up for later tests even if awaitList
            // throws.
            startBackend();
        }
        assertEquals(List.of("ok: ShieldSDK localShield Success"), init);
        assertEquals("1 ***", filter("本地词"));
        assertEquals("-1 服务词", filter("服务词"));
    }

    @Test
    public void forcedUpdateFetchesALostListAgain() {
        initFilter("shield-test-key", "shield-test-secret");
        awaitList();
        File list = new File(activity.getFilesDir(), "maskWord");
        assertTrue(list.delete());
        init.clear();

        // init gets this answer because the only callback writing to init is the one given to
        // initFilter.
        shield.forceUpdateSensiveWords();
        idleUntil(() -> !init.isEmpty());
        assertEquals(List.of("ok: ShieldSDK serverShield Success"), init);
        assertTrue(list.exists());
    }

    /**
     * Polls until the main looper has a task queued, giving up silently after 15 seconds. It
     * sleeps rather than idles, so the queued task stays unrun.
     */
    private static void idleUntilQueued() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void textsFilteredTogetherGetTheirOwnAnswers() {
        initFilter("shield-test-key", "shield-test-secret");
        awaitList();
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        // Both requests are made before any idling, so their answers are pending at once and each
        // must reach its own callback.
        shield.filterShieldWords("这是坏词", (code, message) -> first.add(code + " " + message));
        shield.filterShieldWords("你好", (code, message) -> second.add(code + " " + message));
        idleUntil(() -> !first.isEmpty() && !second.isEmpty());
        assertEquals(List.of("1 这是**"), first);
        assertEquals(List.of("-1 你好"), second);
    }
}
