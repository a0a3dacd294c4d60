// Plain stand-in for Play services' GooglePlayServicesUtil (not served by the registries here):
// the stand-in Play services are always available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    /**
     * Always SUCCESS here, unlike Play services, which checks the device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
