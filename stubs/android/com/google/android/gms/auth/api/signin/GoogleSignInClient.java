// Stand-in for Google Sign-In's GoogleSignInClient: hands out the sign-in intent (answered by
// Android with the chosen account, see GoogleSignIn), signs in silently from the last signed-in
// account when it already granted the scopes (with fresh tokens of the kinds asked for), and signs
// out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private static final String TAG = "GoogleSignIn";

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        GoogleSignIn.setPendingOptions(options);
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(activity.getPackageName());
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (GoogleSignIn.hasPermissions(account, options.getScopeArray())) {
            return Tasks.forResult(GoogleSignIn.withTokens(account, options));
        }
        return Tasks.forException(new ApiException(GoogleSignIn.SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED"));
    }

    public Task<Void> signOut() {
        GoogleSignIn.clearAccount();
        Log.i(TAG, "signed out");
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        GoogleSignIn.clearAccount();
        Log.i(TAG, "access revoked");
        return Tasks.forResult(null);
    }
}
