/*
 * Turns a download request into DownloadWorker jobs, first obtaining storage write permission
 * where the Android version needs it. The static download helpers put a set of files and an open
 * flag into an intent and start this activity. onCreate registers the permission launcher. On
 * Android Q and later it downloads at once and finishes; on older versions it checks the
 * permission. If the permission is missing, it shows an explanation dialog when a rationale is
 * advised, or requests the permission directly. In that case the launcher callback downloads when
 * access is granted and finishes the activity either way.
 */
package net.bradalin.android.app.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentResultListener;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.foundation.services.DownloadWorker;
import net.bradalin.android.foundation.ui.BradalinActivity;
import net.bradalin.android.foundation.ui.dialogs.PermissionExplanationDialogFragment;
import net.bradalin.app.R;

public class DownloadProxyActivity extends BradalinActivity<BradalinApp> {
    private final static String ARG_FILES = DownloadProxyActivity.class.getName() + ".ARG_FILES";
    private final static String ARG_OPEN = DownloadProxyActivity.class.getName() + ".ARG_OPEN";

    /**
     * Returns an empty set when there is no intent or no files extra, so download then does
     * nothing.
     */
    private Set<FFile> getFiles() {
        Intent intent = getIntent();

        if (intent == null) {
            return new HashSet<>();
        }

        Serializable files = intent.getSerializableExtra(ARG_FILES);

        if (files == null) {
            return new HashSet<>();
        }

        // Unchecked cast that relies on the static helpers storing a HashSet of FFile under
        // ARG_FILES.
        return (Set<FFile>)files;
    }

    private boolean shouldOpen() {
        Intent intent = getIntent();

        if (intent == null) {
            return false;
        }

        return intent.getBooleanExtra(ARG_OPEN, false);
    }

    /**
     * Assigned in onCreate before any launch, because the Activity Result API requires
     * registration before the activity is started.
     */
    ActivityResultLauncher<String> requestStoragePermissionLauncher;

    /**
     * Returns true only when the permission is already held. false means a request or an
     * explanation is pending, and the launcher callback takes over from there.
     */
    private boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionExplanationDialogFragment permissionExplanationDialog =
                        PermissionExplanationDialogFragment.create(R.string.permission_explanation_storage);

                // The listener is tied to the dialog's lifecycle and launches the request only if
                // the user confirmed the explanation.
                getSupportFragmentManager().setFragmentResultListener(
                        PermissionExplanationDialogFragment.PERMISSION_EXPLANATION_RESULT,
                        permissionExplanationDialog,
                        new FragmentResultListener() {
                            @Override
                            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                                if (result.getBoolean(PermissionExplanationDialogFragment.PERMISSION_EXPLANATION_CONFIRMED)) {
                                    requestStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }
                            }
                        }
                );
                showDialog(permissionExplanationDialog, PermissionExplanationDialogFragment.TAG);            }
            else {
                requestStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestStoragePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean granted) {
                // A denial skips the download, but the activity still finishes.
                if (granted) {
                    download();
                }

                finish();
            }
        });

        boolean proceed = false;

        // From Android Q (API 29) on, the write permission is not requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            proceed = true;
        } else {
            proceed = checkStoragePermission();
        }

        // When proceed is false, the activity stays open until the permission callback runs.
        if (proceed) {
            download();
            finish();
        }
    }

    private void download() {
        for (FFile file : getFiles()) {
            // A directory is downloaded under its name with .zip appended, so a folder named
            // photos is saved as photos.zip.
            if (file.isDir) {
                DownloadWorker.download(app, file.mountId, file.path, file.name + ".zip", shouldOpen());
            } else {
                DownloadWorker.download(app, file.mountId, file.path, file.name, shouldOpen());
            }
        }
    }

    /**
     * Wraps the single file in a HashSet so the receiving side reads the same extra type as with
     * the set variant.
     */
    public static void download(Context context, FFile file, boolean open) {
        Intent intent = new Intent(context, DownloadProxyActivity.class);
        HashSet<FFile> files = new HashSet<>();
        files.add(file);
        intent.putExtra(ARG_FILES, files);
        intent.putExtra(ARG_OPEN, open);

        // Any exception from starting the activity is swallowed, so a failed start yields no
        // download and no error.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // ignore
        }
    }

    public static void download(Context context, Set<FFile> filesList, boolean open) {
        Intent intent = new Intent(context, DownloadProxyActivity.class);
        HashSet<FFile> files = new HashSet<>();
        // Copies into a HashSet, a Serializable type that getFiles casts back; entries that are
        // equal by FFile's equals collapse into one download.
        files.addAll(filesList);
        intent.putExtra(ARG_FILES, files);
        intent.putExtra(ARG_OPEN, open);

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // ignore
        }
    }

}
