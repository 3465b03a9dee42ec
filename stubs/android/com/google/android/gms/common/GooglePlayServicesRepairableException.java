// Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services are
// missing or out of date in a way the user can repair.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg) {
        super(msg);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
