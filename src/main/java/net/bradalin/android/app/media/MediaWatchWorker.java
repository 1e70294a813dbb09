package net.bradalin.android.app.media;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.bradalin.android.app.BradalinApp;

/**
 * A one-shot worker fired by MediaStore content changes. It re-enqueues itself after each run so
 * the next change fires it again.
 */
public class MediaWatchWorker extends Worker {
    private static final String TAG = MediaWatchWorker.class.getName();

    private static final boolean ALWAYS_RESCAN = true;

    BradalinApp app;

    public static void start(BradalinApp app) {
        // true also triggers on descendant URIs. Changes are batched for 500 ms, and the run waits
        // at most 1 s after the first change.
        Constraints constraints = new Constraints.Builder()
                .addContentUriTrigger(MediaStoreUtils.getImageRootUri(), true)
                .addContentUriTrigger(MediaStoreUtils.getVideoRootUri(), true)
                .setTriggerContentMaxDelay(1, TimeUnit.SECONDS)
                .setTriggerContentUpdateDelay(500, TimeUnit.MILLISECONDS)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MediaWatchWorker.class)
                .addTag(TAG)
                .setConstraints(constraints)
                .build();

        try {
            // REPLACE keeps a single pending watch request under this unique name.
            WorkManager.getInstance(app).enqueueUniqueWork(
                    TAG, ExistingWorkPolicy.REPLACE, request);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Work manager not initialized properly.", e);
        }
    }

    public static void stop(BradalinApp app) {
        try {
            WorkManager.getInstance(app).cancelAllWorkByTag(TAG);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Work manager not initialized properly.", e);
        }
    }

    public MediaWatchWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        app = (BradalinApp) context.getApplicationContext();
    }

    @NonNull
    @Override
    public Result doWork() {
        getTriggeredContentUris();

        // Media is always rescanned, regardless of which content uris triggered the work.
        ArrayList<MediaStoreUtils.MediaData> data = MediaStoreUtils.scanRecentMediaForUploadCandidates(app);

        MediaStoreUtils.enqueueMediaForUpload(app, data);

        // Re-arms the content trigger for the next change.
        start(app);

        return Result.success();
    }
}
