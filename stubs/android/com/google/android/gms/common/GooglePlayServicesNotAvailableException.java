// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services are
// missing for good (declared by calls that need them).
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
