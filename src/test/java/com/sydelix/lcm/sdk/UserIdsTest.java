/*
 * Drives LCMUnityProxy's user-id calls against the test backend and checks the SDK's current user,
 * access token and user list after each call. Each asynchronous call writes its callback values
 * into an array, and the test idles until the error slot is filled. A null error is stored as an
 * empty string, so that slot marks success as well as failure. The user list is compared as
 * "id:status" strings, and the current user is expected first with status 1.
 */
package com.sydelix.lcm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sydelix.lcm.sdk.unity.LCMUnityProxy;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The store account's users through LCMUnityProxy: listed, a new one by reset, and back by switch.
 */
@RunWith(RobolectricTestRunner.class)
public class UserIdsTest extends LoginTestCase {

    /** "lid:status" of each user id. */
    private List<String> ids() {
        // A local array is used because the lambda cannot assign locals. Slot 0 takes the list,
        // and slot 1 takes the error, or "" when there was none.
        Object[] result = new Object[2];
        LCMUnityProxy.getAllUserIds(activity, (list, error) -> {
            result[0] = list;
            result[1] = error == null ? "" : error;
        });
        idleUntil(() -> result[1] != null);
        // Any error object fails here, so callers only get ids from a successful call.
        assertEquals("", result[1]);
        List<String> ids = new ArrayList<>();
        for (Object id : (List<?>) result[0]) {
            ids.add(((IdBean) id).getLid() + ":" + ((IdBean) id).getStatus());
        }
        return ids;
    }

    /** {newUser, oldUser, accessToken, error} */
    private Object[] await(Object[] result) {
        // Only slot 3 is waited on, so every callback passed here must set it; a slot left null
        // would never satisfy the wait.
        idleUntil(() -> result[3] != null);
        return result;
    }

    @Test
    public void resetStartsANewUserAndSwitchGoesBack() {
        User first = login("ids-a");
        assertEquals(List.of(first.getUserId() + ":1"), ids());

        Object[] reset = new Object[4];
        LCMUnityProxy.resetUser(activity, (newUser, oldUser, token, error) -> {
            reset[0] = newUser;
            reset[1] = oldUser;
            reset[2] = token;
            reset[3] = error == null ? "" : error;
        });
        await(reset);
        long second = ((User) reset[0]).getUserId();
        assertEquals(first.getUserId(), ((User) reset[1]).getUserId());
        assertEquals(second, LCMUnityProxy.getCurrentUser().getUserId());
        assertEquals(reset[2], LCMUnityProxy.getAccessToken());
        // After the reset, the new user is listed first and active and the old one inactive: with
        // ids 7 and 5, the list reads "7:1", "5:0".
        assertEquals(List.of(second + ":1", first.getUserId() + ":0"), ids());

        Object[] back = new Object[4];
        LCMUnityProxy.switchUser(activity, String.valueOf(first.getUserId()), (newUser, oldUser, token, error) -> {
            back[0] = newUser;
            back[3] = error == null ? "" : error;
        });
        await(back);
        assertEquals(first.getUserId(), ((User) back[0]).getUserId());
        assertEquals(first.getUserId(), LCMSDK.getCurrentUser().getUserId());
        // The switch swaps both the statuses and the order back.
        assertEquals(List.of(first.getUserId() + ":1", second + ":0"), ids());
    }

    @Test
    public void anotherAccountsUserCannotBeSwitchedTo() {
        // ids-b and ids-c are registered separately, so other belongs to a different account from
        // the one logged in last.
        long other = login("ids-b").getUserId();
        User mine = login("ids-c");
        // Kept from before the switch, so the test can show that the failed switch leaves the
        // token unchanged.
        String token = LCMSDK.getAccessToken();

        Object[] result = new Object[4];
        LCMUnityProxy.switchUser(activity, String.valueOf(other), (newUser, oldUser, accessToken, error) -> {
            result[0] = newUser;
            result[3] = error == null ? "" : error;
        });
        await(result);
        assertNull(result[0]);
        // Here the error slot holds the LCMError object instead of "". Its type marks the refused
        // switch, and the current user stays the ids-c user.
        assertEquals(LCMError.ErrorType.AUTH_SWITCH_USER_ERROR, ((LCMError) result[3]).getErrorType());
        assertEquals(mine.getUserId(), LCMSDK.getCurrentUser().getUserId());
        assertEquals(token, LCMSDK.getAccessToken());
    }
}
