package net.bradalin.android.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.media.MediaStoreUtils;
import net.bradalin.android.foundation.ui.BradalinActivity;
import net.bradalin.android.foundation.util.PermissionExplanationDialogFragment;
import net.bradalin.app.R;

public class MediaUploadProxyActivity extends BradalinActivity<BradalinApp> implements
        PermissionExplanationDialogFragment.PermissionDialogCallbacks {
    private static final String TAG = MediaUploadProxyActivity.class
            .getName();

    private static final int REQ_AUTOUPLOAD = 1;

    private static final int REQ_BACKUP = 2;

    private static final String ARG_REQ = MediaUploadProxyActivity.class.getName()
            + ".ARG_REQ";

    private static final String ARG_REQ_MEDIA_LOCATION = MediaUploadProxyActivity.class.getName()
            + ".ARG_REQ_MEDIA_LOCATION";

    /**
     * Returns the requested media upload type
     *
     * @return Returns REQ_AUTOUPLOAD if the request type was not provided
     */
    private int getRequestType() {
        Intent intent = getIntent();
        if (intent != null) {
            return intent.getIntExtra(ARG_REQ, REQ_AUTOUPLOAD);
        }
        // We should never reach this, but who knows
        return REQ_AUTOUPLOAD;
    }

    /**
     * Specifies whether to request the Location for photos in addition to
     * ordinary storage access.
     *
     * @return True, if this activity should request Permission to access Photo
     *         Locations
     */
    private boolean getForceRequestLocation() {
        Intent intent = getIntent();
        if (intent != null) {
            return intent.getBooleanExtra(ARG_REQ_MEDIA_LOCATION, false);
        }
        // Default value, only request permission to External Storage
        return false;
    }

    private void requestMediaPermissions(int reqCode) {
        ActivityCompat.requestPermissions(this, MediaStoreUtils.requiredPermissions(), reqCode);
    }

    @Override
    public void onPermissionExplanationConfirmed(int dialogRequestCode) {
        requestMediaPermissions(getRequestType());
    }

    private boolean requestEnableMediaUploadPermissions(int reqCode) {
        boolean hasRights = MediaStoreUtils.checkPermissions(app(), reqCode)
                && (!getForceRequestLocation() || (ContextCompat
                        .checkSelfPermission(this,
                                Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED));

        if (hasRights) {
            return true;
        }

        boolean shouldShowExplanation = ActivityCompat
                .shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);

        if (shouldShowExplanation) {
            PermissionExplanationDialogFragment
                    .create(R.string.permission_explanation_media_upload,
                            REQ_AUTOUPLOAD)
                    .show(getSupportFragmentManager(),
                            PermissionExplanationDialogFragment.TAG);
        } else {
            requestMediaPermissions(reqCode);
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        if (requestCode == REQ_AUTOUPLOAD) {
            // NOTE: If request is cancelled, the result arrays are
            // empty.
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                MediaStoreUtils.onMediaAccessGranted(app());

                if (app().prefs().isMediaBackupEnabled()) {
                    app().startMediaBackupTask();
                }
            } else {
                app().prefs().setMediaBackupEnabled(false);
                app().prefs().setMediaUploadEnabled(false);
            }
        } else if (requestCode == REQ_BACKUP) {
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                MediaStoreUtils.onMediaAccessGranted(app());

                app().prefs().setMediaBackupEnabled(true);
                app().startMediaBackupTask();
            } else {
                app().prefs().setMediaBackupEnabled(false);
                app().prefs().setMediaUploadEnabled(false);
            }
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int reqType = getRequestType();

        if (reqType == REQ_AUTOUPLOAD) {
            if (requestEnableMediaUploadPermissions(reqType)) {
                MediaStoreUtils.onMediaAccessGranted(app());

                if (app().prefs().isMediaBackupEnabled()) {
                    app().startMediaBackupTask();
                }

                finish();
            }
        } else if (reqType == REQ_BACKUP) {
            if (requestEnableMediaUploadPermissions(reqType)) {
                app.prefs().setMediaBackupEnabled(true);
                app.startMediaBackupTask();

                finish();
            }
        } else {
            Log.w(TAG, "Unknown media upload request: " + reqType);
            finish();
        }
    }

    /**
     * Launches an activity that asks the user for permission to access media
     * for upload
     */
    public static void requestPermissionsForMediaUpload(Context context) {
        Intent intent = new Intent(context, MediaUploadProxyActivity.class);

        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra(ARG_REQ, REQ_AUTOUPLOAD);

        context.startActivity(intent);
    }

    /**
     * Launches an activity that asks the user for permission to access media
     * for upload, including the Android Q access to photo locations
     */
    public static void requestPermissionsForMediaUploadWithLocation(
            Context context) {
        Intent intent = new Intent(context, MediaUploadProxyActivity.class);

        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra(ARG_REQ, REQ_AUTOUPLOAD);
        intent.putExtra(ARG_REQ_MEDIA_LOCATION, true);

        context.startActivity(intent);
    }

    public static void requestPermissionForMediaBackup(Context context) {
        Intent intent = new Intent(context, MediaUploadProxyActivity.class);

        intent.putExtra(ARG_REQ, REQ_BACKUP);

        context.startActivity(intent);
    }
}
