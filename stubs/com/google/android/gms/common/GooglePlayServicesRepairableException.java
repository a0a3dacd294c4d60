// Plain stand-in for Play services' GooglePlayServicesRepairableException (not served by the
// registries here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
