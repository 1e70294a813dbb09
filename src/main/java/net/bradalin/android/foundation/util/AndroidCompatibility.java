package net.bradalin.android.foundation.util;

import android.app.PendingIntent;
import android.os.Build;

// This class is intended to contain all necessary hacks to allow
// the use of modern android app features on out-dated android systems.

public class AndroidCompatibility {
    private AndroidCompatibility() {}

    /**
     * Get flag for PendingIntent to be mutable
     */
    public static int mutablePendingIntent() {
        // FLAG_MUTABLE exists only from API 31; earlier releases have no such flag, so 0 adds
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_MUTABLE;
        } else {
            return 0;
        }
    }
}
