/*
 * Exercises social account linking through LCMUnityProxy and User against the test backend. It
 * covers a one-time code or a Facebook account linked on one login and loaded from another,
 * link-or-load with and without a code, unlink done twice, a Google sign-in left with back, an
 * unsupported platform, and an expired session. Calls that may open a platform sign-in go through
 * link and load, which start the call, answer any sign-in activity with signInAnswer, and wait for
 * the callback. A null callback error is stored as an empty string, so a wait on the error slot
 * ends on success too, and tests compare that slot with "" to assert success.
 */
package com.sydelix.lcm.sdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.LoginTestCase;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.unity.LCMUnityProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * Social accounts as the game handles them through LCMUnityProxy and User: a one-time code or a
 * platform's account linked on one store account and loaded on another, link-or-load, unlink, and
 * the linked list.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAccountTest extends LoginTestCase {

    /** The account the player picks at a platform's sign-in; null goes back from it. */
    private Intent signInAnswer;

    /**
     * Builds the SocialInfo passed to each call; account may be null when the platform or the
     * server supplies it.
     */
    private static SocialInfo social(String type, String account) {
        SocialInfo info = new SocialInfo();
        info.setSocialType(type);
        info.setSocialAccount(account);
        return info;
    }

    /** The account JSON of a link, or the error. */
    private Object[] link(SocialInfo info) {
        // Slots: social type, account JSON, and the error or "" on success.
        Object[] result = new Object[3];
        LCMUnityProxy.linkAccount(activity, LCMSDK.getCurrentUser(), info, (type, accountJson, error) -> {
            result[0] = type;
            result[1] = accountJson;
            result[2] = error == null ? "" : error;
        });
        // The sign-in can only be answered after linkAccount has started it, so this must come
        // between the call and the wait.
        answerSignIn();
        idleUntil(() -> result[2] != null);
        return result;
    }

    private Object[] load(SocialInfo info) {
        // Slots: the loaded user, the user before, the new token, and the error or "".
        Object[] result = new Object[4];
        LCMUnityProxy.loadAccount(activity, LCMSDK.getCurrentUser(), info, (newUser, oldUser, token, error) -> {
            result[0] = newUser;
            result[1] = oldUser;
            result[2] = token;
            result[3] = error == null ? "" : error;
        });
        answerSignIn();
        idleUntil(() -> result[3] != null);
        return result;
    }

    /** Android hands back the sign-in the call opened, and GameActivity hands it on to LCMSDK. */
    private void answerSignIn() {
        // This is null when the call opened no activity for a result, and then nothing is
        // delivered.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        if (signIn != null) {
            // Without a prepared answer, the sign-in comes back as RESULT_CANCELED with a null
            // intent, as when the player presses back.
            LCMSDK.onActivityResult(activity, signIn.requestCode,
                    signInAnswer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, signInAnswer);
        }
    }

    private List<SocialInfo> linked() {
        Object[] result = new Object[2];
        // The error slot must end as "", so any failed fetch fails this helper's assertion rather
        // than returning a list.
        LCMSDK.getCurrentUser().getLinkInfo(activity, (list, error) -> {
            result[0] = list;
            result[1] = error == null ? "" : error;
        });
        idleUntil(() -> result[1] != null);
        assertEquals("", result[1]);
        @SuppressWarnings("unchecked")
        List<SocialInfo> list = (List<SocialInfo>) result[0];
        return list;
    }

    @Test
    public void oneTimeCodeTakesTheUserToAnotherStoreAccount() throws Exception {
        User first = login("player-a");
        // Linking with no account given must succeed, with oneTimeCode as the type.
        Object[] linked = link(social("oneTimeCode", null));
        assertEquals("", linked[2]);
        assertEquals("oneTimeCode", linked[0]);
        // the server's code comes back as the account
        String code = new JSONObject((String) linked[1]).getString("socialAccount");
        // The linked list must now hold that same code as its first entry.
        assertEquals(code, linked().get(0).getSocialAccount());

        // Logging in as another store player makes player-b current; loading the code must switch
        // to player-a and report player-b as the old user.
        User second = login("player-b");
        Object[] loaded = load(social("oneTimeCode", code));
        assertEquals("", loaded[3]);
        assertEquals(first.getUserId(), ((User) loaded[0]).getUserId());
        assertEquals(second.getUserId(), ((User) loaded[1]).getUserId());
        // the loaded user is current, with the new session's token
        assertEquals(first.getUserId(), LCMUnityProxy.getCurrentUser().getUserId());
        assertEquals(loaded[2], LCMUnityProxy.getAccessToken());
        // The code no longer appears among the current user's links once it has been loaded.
        assertTrue(linked().isEmpty());

        // a code works once
        Object[] again = load(social("oneTimeCode", code));
        // The failed second load keeps player-a as the current user.
        assertEquals(LCMError.ErrorType.AUTH_LOAD_ACCOUNT_ERROR, ((LCMError) again[3]).getErrorType());
        assertEquals(first.getUserId(), LCMSDK.getCurrentUser().getUserId());
    }

    @Test
    public void facebookAccountTakesTheUserToAnotherStoreAccount() throws Exception {
        // Any earlier Facebook session is dropped first, so the link starts signed out.
        LoginManager.getInstance().logOut();
        User first = login("player-g");
        // The prepared answer carries id and name extras, which must come back as userId and name
        // under socialInfo in the account JSON.
        signInAnswer = new Intent().putExtra("id", "fb-2001").putExtra("name", "Tom");
        Object[] linked = link(social("facebook", null));
        assertEquals("", linked[2]);
        JSONObject account = new JSONObject((String) linked[1]).getJSONObject("socialInfo");
        assertEquals("fb-2001", account.getString("userId"));
        assertEquals("Tom", account.getString("name"));
        assertEquals("fb-2001", linked().get(0).getSocialAccount());

        User second = login("player-h");
        // Loading with a null account uses the same prepared answer, so the sign-in yields fb-2001
        // again, which is linked to player-g.
        Object[] loaded = load(social("facebook", null));
        assertEquals("", loaded[3]);
        assertEquals(first.getUserId(), ((User) loaded[0]).getUserId());
        assertEquals(second.getUserId(), ((User) loaded[1]).getUserId());
    }

    @Test
    public void signInLeftWithBackIsASocialAccountError() {
        login("player-i");
        // Google is signed out and signInAnswer stays null, so the sign-in is answered as
        // cancelled; that must give AUTH_SOCIAL_ACCOUNT_ERROR and leave no link.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        Object[] linked = link(social("google", null));
        assertEquals(LCMError.ErrorType.AUTH_SOCIAL_ACCOUNT_ERROR, ((LCMError) linked[2]).getErrorType());
        assertTrue(linked().isEmpty());
    }

    @Test
    public void linkOrLoadLinksANewCodeAndLoadsAGivenOne() throws Exception {
        User first = login("player-c");
        // A one-element array holds the whole callback result, so it can be reset to null between
        // the two calls.
        Object[][] result = new Object[1][];
        // No answerSignIn follows, so this path must finish without any sign-in activity.
        LCMUnityProxy.linkOrLoadAccount(activity, first, social("oneTimeCode", null),
                (type, json, newUser, oldUser, token, error) -> result[0] = new Object[]{json, newUser, token, error});
        idleUntil(() -> result[0] != null);
        JSONObject linked = new JSONObject((String) result[0][0]);
        // A new code is linked, not loaded: the JSON carries serverInfo code 200, and the new-user
        // slot stays null.
        assertEquals(200, linked.getJSONObject("serverInfo").getInt("code"));
        assertNull(result[0][1]);
        String code = linked.getString("socialAccount");

        login("player-d");
        // The token from before the load is kept to show that the load replaces the session token.
        String before = LCMSDK.getAccessToken();
        result[0] = null;
        // Given the code, the same call must load player-c instead of linking.
        LCMUnityProxy.linkOrLoadAccount(activity, LCMSDK.getCurrentUser(), social("oneTimeCode", code),
                (type, json, newUser, oldUser, token, error) -> result[0] = new Object[]{json, newUser, token, error});
        idleUntil(() -> result[0] != null);
        assertNull(result[0][3]);
        assertEquals(first.getUserId(), ((User) result[0][1]).getUserId());
        assertEquals(first.getUserId(), LCMSDK.getCurrentUser().getUserId());
        // The session token must differ from player-d's token from before the load.
        assertNotEquals(before, Session.getInstance().getLcmAccessToken());
    }

    @Test
    public void unlinkRemovesTheLinkOnce() {
        login("player-e");
        link(social("oneTimeCode", null));
        Object[][] result = new Object[1][];
        // Unlinking with a null account removes the one-time-code link made above.
        LCMUnityProxy.unlinkAccount(activity, LCMSDK.getCurrentUser(), social("oneTimeCode", null),
                (ok, error) -> result[0] = new Object[]{ok, error});
        idleUntil(() -> result[0] != null);
        assertEquals(true, result[0][0]);
        assertTrue(linked().isEmpty());

        result[0] = null;
        // A second unlink finds nothing to remove and must report false with
        // AUTH_UNLINK_ACCOUNT_ERROR.
        LCMUnityProxy.unlinkAccount(activity, LCMSDK.getCurrentUser(), social("oneTimeCode", null),
                (ok, error) -> result[0] = new Object[]{ok, error});
        idleUntil(() -> result[0] != null);
        assertFalse((Boolean) result[0][0]);
        assertEquals(LCMError.ErrorType.AUTH_UNLINK_ACCOUNT_ERROR, ((LCMError) result[0][1]).getErrorType());
    }

    @Test
    public void platformWithoutProviderAndLostSessionAreErrors() {
        User user = login("player-f");
        // The twitter type has no provider, so the link fails with INIT_SOCIAL_PROVIDER_ERROR.
        Object[] linked = link(social("twitter", "tw-1"));
        assertEquals(LCMError.ErrorType.INIT_SOCIAL_PROVIDER_ERROR, ((LCMError) linked[2]).getErrorType());

        // With the session token replaced, the link-info query must fail; this callback stores the
        // raw error, so the wait relies on that error being non-null.
        Session.getInstance().setLcmAccessToken("expired");
        Object[] result = new Object[2];
        user.getLinkInfo(activity, (list, error) -> {
            result[0] = list;
            result[1] = error;
        });
        idleUntil(() -> result[1] != null);
        assertNull(result[0]);
        assertEquals(LCMError.ErrorType.AUTH_GET_LINK_INFO_ERROR, ((LCMError) result[1]).getErrorType());
    }
}
