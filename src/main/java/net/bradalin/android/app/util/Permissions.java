/*
 * Static helpers for Android runtime permissions. One checks whether the app holds a single
 * permission. The other returns true if the system recommends showing a rationale for any of the
 * given permissions. An empty array gives false.
 */
package net.bradalin.android.app.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.bradalin.android.app.BradalinApp;

public class Permissions {
    private Permissions() {
        // empty
    }

    public static boolean isGranted(BradalinApp app, String permission) {
        return ContextCompat.checkSelfPermission(app, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean showRequestExplanation(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }
}
