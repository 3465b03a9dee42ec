/*
 * Checks that a purchase's steps reach the server's track list, and that tracks which fail to
 * upload stay in preferences until they are sent. track scans the tracks the server received for a
 * given type and the memo stored in the track's info. keptTracks reads the string set under
 * TrackManager's key. The first test runs an unpaid purchase and finds its create-order and notify
 * tracks sharing the order's transaction id. The second stops the server before buying so the
 * track is kept, brings the backend back and calls TrackManager.storeTrack to send it.
 */
package com.sydelix.lcm.sdk.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.sydelix.lcm.base.utils.PreferencesUtils;
import com.sydelix.lcm.base.utils.TrackManager;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.Set;

import backend.TestBank;

/**
 * The purchase steps tracked through TrackManager to /bank/order/track; tracks that fail to upload
 * are kept and sent again by TrackManager.storeTrack (what the store's storeTrack calls).
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTrackTest extends StoreTestCase {

    /** The track of that type the server received for the purchase with that memo, or null. */
    private static JsonObject track(String trackType, String memo) {
        // The first match is returned; each test uses its own memo, so a match belongs to a single
        // purchase.
        for (JsonObject track : TestBank.tracks(server)) {
            if (trackType.equals(track.get("trackType").getAsString())
                    && memo.equals(track.getAsJsonObject("info").get("memo").getAsString())) {
                return track;
            }
        }
        return null;
    }

    private Set<String> keptTracks() {
        // A null set, not an empty one, means nothing is kept, as both tests assert.
        return PreferencesUtils.getStringSet(activity, TrackManager.getPreferencesKey());
    }

    @Test
    public void purchaseStepsAreTracked() throws Exception {
        User user = login("tracked-player");
        passRealName(LocalDate.of(1988, 3, 9));
        Purchase purchase = new Purchase();
        bundle("g63002013.vc300").purchase(activity, "shop-7", purchase);
        end(startPicker());
        // Tracks upload after the callback, so this waits for both tracks as well as for the
        // callback.
        idleUntil(() -> purchase.done && track("L-createOrder", "shop-7") != null && track("L-notify", "shop-7") != null);
        // the player does not pay: the order ends cancelled
        assertEquals(LCMError.ErrorType.BANK_PURCHASE_CANCEL, purchase.error.getErrorType());

        String transactionId = TestBank.orders(server, user.getUserId()).get(0).get("transactionId").getAsString();
        JsonObject created = track("L-createOrder", "shop-7");
        assertEquals(transactionId, created.get("transactionId").getAsString());
        assertEquals("g63002013.vc300", created.getAsJsonObject("info").get("sku").getAsString());
        JsonObject notified = track("L-notify", "shop-7");
        assertEquals(transactionId, notified.get("transactionId").getAsString());
        // The notify track carries the cancelled order's status, 2202, as a string.
        assertEquals("2202", notified.getAsJsonObject("info").get("orderStatus").getAsString());
        // Every upload succeeded, so nothing is kept.
        assertNull(keptTracks());
    }

    @Test
    public void failedUploadIsKeptAndSentAgain() throws Exception {
        login("offline-player");
        passRealName(LocalDate.of(1988, 3, 9));
        // The bundle is taken while the server is still up, because listing bundles needs it.
        VCBundle vc60 = bundle("g63002013.vc60");
        server.stop();

        Purchase purchase = new Purchase();
        vc60.purchase(activity, "shop-8", purchase);
        idleUntil(() -> purchase.done && keptTracks() != null);
        assertEquals(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR, purchase.error.getErrorType());
        // Only one track is kept, the create-order track found later.
        assertEquals(1, keptTracks().size());

        startBackend();
        // storeTrack sends the kept set, and the set is removed once the upload succeeds.
        TrackManager.storeTrack(activity);
        idleUntil(() -> keptTracks() == null);
        JsonObject created = track("L-createOrder", "shop-8");
        assertEquals("g63002013.vc60", created.getAsJsonObject("info").get("sku").getAsString());
        // The kept track records the failure's message.
        assertFalse(created.get("errorMsg").getAsString().isEmpty());
    }
}
