// Stand-in for Google Play services' GoogleApiAvailability: Play services are present and up to
// date on the device this app runs on (SUCCESS); the error dialog says what a status means.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        String message;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                message = "此设备未安装 Google Play 服务。";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "请更新 Google Play 服务。";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "请启用 Google Play 服务。";
                break;
            default:
                message = "Google Play 服务不可用（" + errorCode + "）。";
                break;
        }
        return new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
