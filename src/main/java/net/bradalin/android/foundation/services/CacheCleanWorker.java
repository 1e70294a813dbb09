/*
 * Schedules a periodic WorkManager job that asks the app to trim its download cache and temporary
 * directory to a size limit.
 */
package net.bradalin.android.foundation.services;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import net.bradalin.android.foundation.app.ABradalinApp;

public class CacheCleanWorker extends Worker {
    private static final String TAG = CacheCleanWorker.class.getName();

    /**
     * 32 MiB, which is 33,554,432 bytes; this fits in int arithmetic before widening to long.
     */
    private static final long CACHE_MAX_SIZE = 32 * 1024 * 1024;

    public static void schedule(ABradalinApp app) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CacheCleanWorker.class,
                ABradalinApp.CACHE_CLEANER_PERIOD, TimeUnit.MILLISECONDS)
                .build();
        try {
            // KEEP leaves an already queued job under TAG unchanged, so calling schedule on every
            // start does not restart its period.
            WorkManager.getInstance(app)
                    .enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, request);
        } catch (IllegalStateException e) {
            // getInstance throws this when WorkManager is not initialized; scheduling is then
            // skipped with a warning.
            Log.w(TAG, "Work manager not initialized properly.", e);
        }
    }

    public CacheCleanWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The application object must be an ABradalinApp, otherwise this cast throws.
        ABradalinApp app = (ABradalinApp) getApplicationContext();

        app.cleanCachedFiles(new String[] { app.cache().getRoot(), app.getTmpDir() }, CACHE_MAX_SIZE);

        return Result.success();
    }
}
