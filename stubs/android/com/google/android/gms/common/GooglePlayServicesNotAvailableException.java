// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services are
// missing for good (thrown by calls that need them).
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
