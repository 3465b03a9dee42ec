// Stand-in for Google Sign-In's GoogleSignIn: builds the signed-in account from the activity
// result that Android hands back for the sign-in intent (the account the player chose, in the
// result Intent's extras "id", "email", "displayName", and optionally "idToken",
// "serverAuthCode"); a result without an account answers SIGN_IN_CANCELLED (12501). The last
// signed-in account is kept for the process, as Play services keeps it for the app. A server auth
// code is "4/" + base64url(account id) + "." + nonce, which the backend stand-in exchanges for the
// account id as Google's token endpoint would.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

public final class GoogleSignIn {

    private static final String TAG = "GoogleSignIn";
    static final int SIGN_IN_REQUIRED = 4;
    static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount lastAccount;
    /** Options of the sign-in intent last handed out; the result grants these. */
    private static GoogleSignInOptions pendingOptions;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.grantedScopes().containsAll(Arrays.asList(scopes));
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null || id.isEmpty()) {
            Log.i(TAG, "sign-in result without an account: cancelled");
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "SIGN_IN_CANCELLED"));
        }
        GoogleSignInOptions options = pendingOptions != null ? pendingOptions : GoogleSignInOptions.DEFAULT_SIGN_IN;
        pendingOptions = null;
        String email = options.requests(GoogleSignInOptions.SCOPE_EMAIL) ? data.getStringExtra("email") : null;
        String displayName = options.requests(GoogleSignInOptions.SCOPE_PROFILE) ? data.getStringExtra("displayName") : null;
        String idToken = null;
        if (options.idTokenClientId != null) {
            idToken = data.getStringExtra("idToken");
            if (idToken == null) {
                idToken = mintIdToken(options.idTokenClientId, id, email);
            }
        }
        String authCode = null;
        if (options.serverAuthClientId != null) {
            authCode = data.getStringExtra("serverAuthCode");
            if (authCode == null) {
                authCode = mintAuthCode(id);
            }
        }
        lastAccount = new GoogleSignInAccount(id, email, displayName, idToken, authCode,
                new LinkedHashSet<>(options.scopes));
        Log.i(TAG, "signed in " + lastAccount);
        return Tasks.forResult(lastAccount);
    }

    /** The account with fresh tokens of the kinds the options ask for, as a silent sign-in gives. */
    static GoogleSignInAccount withTokens(GoogleSignInAccount account, GoogleSignInOptions options) {
        String idToken = options.idTokenClientId != null
                ? mintIdToken(options.idTokenClientId, account.getId(), account.getEmail()) : null;
        String authCode = options.serverAuthClientId != null ? mintAuthCode(account.getId()) : null;
        return new GoogleSignInAccount(account.getId(), account.getEmail(), account.getDisplayName(),
                idToken, authCode, new LinkedHashSet<>(account.grantedScopes()));
    }

    private static String mintAuthCode(String id) {
        return "4/" + b64(id) + "." + UUID.randomUUID().toString().replace("-", "");
    }

    static synchronized void setPendingOptions(GoogleSignInOptions options) {
        pendingOptions = options;
    }

    static synchronized void clearAccount() {
        lastAccount = null;
    }

    /** An unsigned ID token shaped as Google's JWT (issuer, audience, subject, email). */
    private static String mintIdToken(String audience, String subject, String email) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject payload = new JSONObject().put("iss", "https://accounts.google.com")
                    .put("aud", audience).put("sub", subject).put("iat", now).put("exp", now + 3600);
            if (email != null) {
                payload.put("email", email);
            }
            return b64(header.toString()) + "." + b64(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
