package net.bradalin.android.app.media;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.BradalinDB;
import net.bradalin.android.app.Preferences;
import net.bradalin.android.foundation.services.UploadWorker;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.PathUtils;

/**
 * Uploads at most one queued media entry per run. Every exit path calls startWhenNeeded, so the
 * queue drains one entry per scheduled run.
 */
public class MediaUploadWorker extends Worker {
    private static final String TAG = MediaUploadWorker.class.getName();

    /**
     * Entries whose recorded attempts reach this count are finished without uploading.
     * attemptUploadEntry raises the count before each upload.
     */
    private static final int MAX_UPLOAD_ATTEMPTS = 21;

    public static final String CONSTRAINT_MEDIA_UPLOAD = MediaUploadWorker.class.getName() + ".CONSTRAINT_MEDIA_UPLOAD";

    BradalinApp app;

    /**
     * Keys are "mountId:path". An entry means the folder was found or created during this worker
     * instance, so later calls skip the remote check.
     */
    Map<String, Boolean> ensured = new HashMap<>();

    /**
     * timestamp is absolute epoch milliseconds. For example, 5000 ms in the future gives a 5000 ms
     * initial delay. A time already past is clamped to 0, so the work runs once constraints are
     * met.
     */
    public static void start(BradalinApp app, long timestamp) {
        long t = new Date().getTime();

        long delay = timestamp - t;

        if (delay < 0) {
            delay = 0;
        }

        // The Wi-Fi-only preference maps to UNMETERED. It is read at enqueue time, so a changed
        // preference only affects requests enqueued later.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(
                        app.prefs().isMediaUploadWifiOnly() ?
                                NetworkType.UNMETERED : NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MediaUploadWorker.class)
                .addTag(TAG)
                .setConstraints(constraints)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build();

        // getInstance throws IllegalStateException when WorkManager is not initialized. The
        // request is then logged and dropped.
        try {
            WorkManager.getInstance(app).enqueue(request);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Work manager not initialized properly.", e);
        }
    }

    public static void start(BradalinApp app) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(
                        app.prefs().isMediaUploadWifiOnly() ?
                                NetworkType.UNMETERED : NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MediaUploadWorker.class)
                .addTag(TAG)
                .setConstraints(constraints)
                .build();

        try {
            WorkManager.getInstance(app).enqueue(request);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Work manager not initialized properly.", e);
        }
    }

    /**
     * A negative earliest timestamp schedules nothing.
     */
    public static void startWhenNeeded(BradalinApp app) {
        long earliest = app.getEarliestMediaUploadTimestamp();

        if (earliest >= 0) {
            start(app, earliest);
        }
    }

    public static void stop(BradalinApp app) {
        try {
            WorkManager.getInstance(app).cancelAllWorkByTag(TAG);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Work manager not initialized properly.", e);
        }
    }

    public MediaUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        app = (BradalinApp) context.getApplicationContext();
    }

    /**
     * Returns true when the folder exists or was created. Returns false on an auth failure (the
     * user is notified), on any lookup error other than NOTFOUND, or when creation fails. Only the
     * last path segment is created, so the parent must already exist.
     */
    private boolean ensureFolder(String mountId, String path) {
        if (ensured.containsKey(mountId + ":" + path)) {
            return true;
        }

        try {
            app.api().mounts().mount(mountId).files().info(path);
        } catch (Exception e) {
            if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                app.authFailNotifyAsync();

                return false;
            } else if (ApiErrors.cause(e) != ApiErrors.NOTFOUND) {
                Log.w(TAG, "Failed to check remote destination presence.", e);

                return false;
            }

            String parentPath = PathUtils.parent(path);
            String name = PathUtils.last(path);

            try {
                app.api().mounts().mount(mountId).files().createFolder(parentPath, name);
            } catch (Exception ce) {
                Log.w(TAG, "Failed to create remote destination folder.", ce);

                return false;
            }
        }

        ensured.put(mountId + ":" + path, true);

        return true;
    }

    @NonNull
    @Override
    public Result doWork() {
        // Each run handles one entry at most.
        BradalinDB.UploadEntry entry = app.getNextMediaUpload();

        if (entry != null) {
            // A constrained entry that is not currently allowed stays queued and is rescheduled.
            if (entry.constraint != null && !app.isConstrainedUploadAllowed(entry.constraint)) {
                startWhenNeeded(app);

                return Result.failure();
            }

            // The entry is finished without an upload so it stops being retried.
            if (entry.attempts >= MAX_UPLOAD_ATTEMPTS) {
                Log.w(TAG, "Media upload " + entry.srcPath + " failed " + entry.attempts + " times. Giving up.");
                app.finishMediaUpload(entry.srcPath);

                startWhenNeeded(app);

                return Result.failure();
            }

            String srcPath = entry.srcPath;
            File file = new File(srcPath);

            // A missing source, or one that is a directory, is finished without an upload.
            if (!file.exists() || !file.isFile()) {
                Log.w(TAG, "Can't access " + srcPath);
                app.finishMediaUpload(srcPath);

                startWhenNeeded(app);

                return Result.failure();
            }

            Preferences.MediaUploadDestination destination = app.prefs().getMediaUploadDestination();
            Preferences.MediaUploadOrganization organization = app.prefs().getMediaUploadOrganization();

            String destinationPath = destination.path;

            // Folders are ensured top-down: base, then year, then bucket, because each
            // createFolder needs its parent.
            if (!ensureFolder(destination.mountId, destinationPath)) {
                startWhenNeeded(app);

                return Result.failure();
            }

            if (organization.byYear) {
                // The year comes from entry.taken in the device's default time zone.
                Calendar calendar = Calendar.getInstance();

                calendar.setTimeInMillis(entry.taken);

                int year = calendar.get(Calendar.YEAR);

                destinationPath = PathUtils.join(destinationPath, Integer.toString(year));

                if (!ensureFolder(destination.mountId, destinationPath)) {
                    startWhenNeeded(app);

                    return Result.failure();
                }
            }

            if (organization.byApp) {
                // Slashes become underscores so the bucket stays one folder level, e.g. "a/b"
                // becomes "a_b".
                destinationPath = PathUtils.join(destinationPath, entry.bucket.replaceAll("/", "_"));

                if (!ensureFolder(destination.mountId, destinationPath)) {
                    startWhenNeeded(app);

                    return Result.failure();
                }
            }

            // A file with the same name already at the destination finishes the entry without an
            // upload. NOTFOUND means the upload proceeds. An auth failure notifies the user and
            // also falls through to the upload.
            try {
                String destinationFilePath = PathUtils.join(destinationPath, PathUtils.last(srcPath));

                if (app.api().mounts().mount(destination.mountId).files().info(destinationFilePath) != null) {
                    app.finishMediaUpload(srcPath);

                    startWhenNeeded(app);

                    return Result.failure();
                }
            } catch (Exception e) {
                if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                    app.authFailNotifyAsync();
                } else if (ApiErrors.cause(e) != ApiErrors.NOTFOUND) {
                    Log.w(TAG, "Failed to check remote media presence.", e);

                    startWhenNeeded(app);

                    return Result.failure();
                }
            }

            // Recorded before the upload, so a failing upload still counts toward
            // MAX_UPLOAD_ATTEMPTS.
            app.attemptUploadEntry(entry.id);

            Uri uri = Uri.parse(entry.srcUri);

            // Success for this run means the upload was handed to UploadWorker with the entry's
            // constraint.
            UploadWorker.uploadUri(app, destination.mountId, destinationPath, uri, entry.constraint);
        } else {
            // An empty queue still calls startWhenNeeded in case entries become due later.
            startWhenNeeded(app);
        }

        return Result.success();
    }
}
