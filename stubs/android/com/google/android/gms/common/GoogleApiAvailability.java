// Stand-in for Google Play services' GoogleApiAvailability: Play services are present and up to
// date on the device this app runs on (SUCCESS); the error dialog shows the error code it is given.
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
        return new AlertDialog.Builder(activity).setMessage("Google Play 服务不可用（" + errorCode + "）。")
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
