/*
 * Runs a one-time full media backup in the background through WorkManager. start enqueues a single
 * unique request and stop cancels it by tag. doWork scans every image and video, hands them to
 * MediaStoreUtils to be queued for upload, and then turns the backup preference off so the backup
 * does not repeat.
 */
package net.bradalin.android.app.media;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;

import net.bradalin.android.app.BradalinApp;

public class MediaBackupWorker extends Worker {
    private static final String TAG = MediaBackupWorker.class.getName();

    public static final String CONSTRAINT_MEDIA_BACKUP = MediaBackupWorker.class.getName() + ".CONSTRAINT_MEDIA_BACKUP";

    public static void start(BradalinApp app) {
        // The request is enqueued under the unique name TAG with KEEP, so calling start while a
        // request is pending or running leaves that request in place and adds no second one.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MediaBackupWorker.class)
                .addTag(TAG)
                .build();
        try {
            WorkManager.getInstance(app)
                    .enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP, request);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Work manager not initialized properly.", e);
        }
    }

    public static void stop(BradalinApp app) {
        try {
            WorkManager.getInstance(app)
                    .cancelAllWorkByTag(TAG);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Work manager not initialized properly.", e);
        }
    }

    BradalinApp app;

    public MediaBackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        // The application context must be a BradalinApp; any other type makes this cast throw.
        app = (BradalinApp) context.getApplicationContext();
    }

    @NonNull
    @Override
    public Result doWork() {
        if (!app.prefs().isMediaBackupEnabled()) {
            // With backup switched off the work reports failure, which WorkManager does not retry.
            return Result.failure();
        }

        // A true result means permissions were missing, and the upload and backup preferences have
        // already been turned off.
        if (MediaStoreUtils.handleMissingPermissions(app, MediaStoreUtils.MEDIA_ACTION_BACKUP)) {
            return Result.failure();
        }

        app.resetMediaUploads();

        ArrayList<MediaStoreUtils.MediaData> media = MediaStoreUtils.scanAllMediaForUploadCandidates(app);

        MediaStoreUtils.enqueueMediaForUpload(app, media);

        app.prefs().setMediaBackupEnabled(false);

        return Result.success();
    }
}
