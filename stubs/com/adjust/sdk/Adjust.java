// Plain stand-in for the Adjust attribution SDK (not rebuilt here): records the deep links it is
// handed; the enabled flag is settable so that a caller's retry path can be run.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Adjust {

    private static volatile boolean enabled = true;
    private static final List<Uri> openedUrls = new ArrayList<>();

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Only records the URI; Adjust itself reports the deep link.
     */
    public static void appWillOpenUrl(Uri url, Context context) {
        Log.i("Adjust", "appWillOpenUrl " + url);
        synchronized (openedUrls) {
            openedUrls.add(url);
        }
    }

    /** A copy of the URIs handed to appWillOpenUrl so far. */
    public static List<Uri> getOpenedUrls() {
        synchronized (openedUrls) {
            return new ArrayList<>(openedUrls);
        }
    }

    public static void clearOpenedUrls() {
        synchronized (openedUrls) {
            openedUrls.clear();
        }
    }
}
