// Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services are
// missing or out of date in a way the user can repair (declared by calls that need them).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
