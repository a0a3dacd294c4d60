// Plain stand-in for Play services' GooglePlayServicesNotAvailableException (not served by the
// registries here).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
