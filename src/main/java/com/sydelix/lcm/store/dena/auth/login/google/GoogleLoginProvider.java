/*
 * Adapts the shared Google login helper to the store's LoginProvider lifecycle. onCreate stores
 * the activity and initializes the helper, and onResume checks Google Play services. login, logout
 * and onActivityResult forward to the helper, setting the matching callback first. doExtras
 * fetches the advertising ID on a worker thread and reports it in a Bundle, while friend lists and
 * token checks return fixed answers.
 */
package com.sydelix.lcm.store.dena.auth.login.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sydelix.lcm.base.callback.OnGetFriends;
import com.sydelix.lcm.base.store.callback.BindCallBack;
import com.sydelix.lcm.base.store.callback.CheckTokenCallBack;
import com.sydelix.lcm.base.store.callback.LoginCallBack;
import com.sydelix.lcm.base.store.callback.LogoutCallBack;
import com.sydelix.lcm.base.store.callback.OnExtrasCallBack;
import com.sydelix.lcm.base.store.interfaces.LoginProvider;
import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.NetworkUtils;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.base.utils.UnderageHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class GoogleLoginProvider implements LoginProvider {

    /**
     * Set in onCreate and used by every later method, so onCreate must run first.
     */
    private Activity mActivity;

    @Override
    public boolean isInstalledApp() {
        // Always reports true; no installation check is made.
        return true;
    }

    @Override
    public void onCreate(Activity activity) {
        this.mActivity = activity;
        // Initialization reads the client ID and builds the sign-in client, which login and logout
        // both require.
        GoogleLoginHelper.getInstance(activity).init();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {
        // Runs on every resume, so a missing or outdated Play services install prompts the user
        // again each time the activity comes back.
        checkGooglePlayService(mActivity);
    }

    private void checkGooglePlayService(Activity act) {
        int googlePlayServicesCheck = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(act);
        switch (googlePlayServicesCheck) {
            case ConnectionResult.SUCCESS:
                LCMLog.d("Google Play Service APK is available. resultCode: " + googlePlayServicesCheck);
                break;
            // These four statuses get the install or update dialog from GoogleApiAvailability;
            // 1001 is the request code that dialog uses if it launches an activity.
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                LCMLog.d("Google Play Service APK needs to be installed or updated. resultCode: " + googlePlayServicesCheck);
                GoogleApiAvailability.getInstance().getErrorDialog(act, 1001, googlePlayServicesCheck).show();
                break;
            // Any other non-success status is only logged and shows no dialog.
            default:
                LCMLog.d("Google Play Service APK is unavailable. resultCode: " + googlePlayServicesCheck);
                break;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The helper ignores results whose request code is not its own sign-in code.
        GoogleLoginHelper.getInstance(mActivity).onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void login(Activity activity, LoginCallBack callBack) {

        // When offline, a toast is shown and the callback is never invoked.
        if (!NetworkUtils.isOnline(mActivity)) {
            ToastUtils.toast(mActivity.getApplicationContext(),
                    LCMResource.getInstance(mActivity).getString("dena_store_base_common_error_without_net"));
            return;
        }

        // The callback is stored before login because the helper reports through its shared field,
        // including later from the activity result.
        GoogleLoginHelper.getInstance(mActivity).setLoginCallBack(callBack);
        GoogleLoginHelper.getInstance(mActivity).login();
    }

    @Override
    public void logout(LogoutCallBack logoutCallBack) {

        // Same ordering as login: the helper's logout reports through the callback stored here.
        GoogleLoginHelper.getInstance(mActivity).setLogoutCallBack(logoutCallBack);
        GoogleLoginHelper.getInstance(mActivity).logout();
    }

    @Override
    public void bind(Activity activity, BindCallBack bindCallBack) {

    }

    @Override
    public void onLoginSuccess() {

    }

    @Override
    public void onLoginFailure(DStoreError dStoreError) {

        LCMLog.e(dStoreError.toString());

        int errorCode = dStoreError.getErrorCode();

        // Only STORE_AUTH_ERROR produces a toast; other errors are just logged.
        if (errorCode == DStoreError.DErrorType.STORE_AUTH_ERROR.getErrorCode()) {
            ToastUtils.toast(mActivity.getApplicationContext(),
                    LCMResource.getInstance(mActivity).getString("settings_store_auth_login_error"));
        }
    }

    @Override
    public void doExtras(final String id, final OnExtrasCallBack callBack) {
        // Runs off the main thread because getAdvertisingIdInfo blocks and must not be called on
        // the main thread, so the callback is invoked on this worker thread.
        new Thread() {
            public void run() {
                try {
                    String advertisingId;
                    // For underage users the ID is left empty and Play services is never queried.
                    if (UnderageHelper.isUnderage(mActivity)) {
                        advertisingId = "";
                    } else {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
                        advertisingId = adInfo.getId();
                    }
                    LCMLog.i("advertisingId=" + advertisingId);

                    Bundle bundle = new Bundle();
                    // Success bundle: status 0 plus the advertisingId string.
                    bundle.putInt("status", 0);// 0 ok, -1 error
                    bundle.putString("advertisingId", advertisingId);
                    callBack.onCallBack("google", id, bundle);
                } catch (IOException e) {
                    // Unrecoverable error connecting to Google Play services (e.g.,
                    // the old version of the service doesn't support getting AdvertisingId).
                    e.printStackTrace();
                    String err = "signaling connection to Google Play Services failed.";
                    LCMLog.e(err);

                    // Each handled failure sends status -1, errorCode 504 and a message, so
                    // callers can tell the three cases apart only by errorMessage.
                    Bundle bundle = new Bundle();
                    bundle.putInt("status", -1);// 0 ok, -1 error
                    bundle.putInt("errorCode", 504);
                    bundle.putString("errorMessage", err);
                    callBack.onCallBack("google", id, bundle);
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available entirely.
                    e.printStackTrace();
                    String err = "Google Play is not installed on this device.";
                    LCMLog.e(err);

                    Bundle bundle = new Bundle();
                    bundle.putInt("status", -1);// 0 ok, -1 error
                    bundle.putInt("errorCode", 504);
                    bundle.putString("errorMessage", err);
                    callBack.onCallBack("google", id, bundle);
                } catch (GooglePlayServicesRepairableException e) {
                    // Google Play Services is not available and the client installed version of the service
                    // is out of date but it is repairable by GMS Core.
                    e.printStackTrace();
                    String err = "there was a recoverable error connecting to Google Play Services.";
                    LCMLog.e(err);

                    Bundle bundle = new Bundle();
                    bundle.putInt("status", -1);// 0 ok, -1 error
                    bundle.putInt("errorCode", 504);
                    bundle.putString("errorMessage", err);
                    callBack.onCallBack("google", id, bundle);
                }
            }
        }.start();
    }

    @Override
    public void getFriendsList(OnGetFriends callback) {
        // This provider supplies no friend list; the callback always receives null.
        callback.onGetFriends(null);
    }

    @Override
    public void checkToken(CheckTokenCallBack callback) {
        // Always reports the token as valid without checking anything.
        callback.onChecked(true);
    }
}
