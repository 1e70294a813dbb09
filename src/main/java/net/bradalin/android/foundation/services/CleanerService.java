/*
 * Trims the app's cache root and temporary directory on a periodic background job. schedule
 * registers the job with JobScheduler. When the job runs, onStartJob does the cleanup on a new
 * thread and returns true, so the system keeps the job open until that thread calls jobFinished
 * without asking for a reschedule. onStopJob returns false, so a job stopped early is not retried.
 */
package net.bradalin.android.foundation.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import net.bradalin.android.foundation.app.ABradalinApp;

/**
 * An {@link JobService} subclass for handling cache cleanup requests
 * 
 */
public class CleanerService extends JobService {

    private final static String TAG = CleanerService.class.getName();

    /**
     * Fixed id: scheduling again with the same id replaces the earlier pending job instead of
     * adding a second one.
     */
    private final static int JOB_ID = 1001;
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes, the size limit passed to cleanCachedFiles for both
     * directories.
     */
    private final static int CACHE_MAX_SIZE = 32 * 1024 * 1024;

    public static void schedule(ABradalinApp app) {
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                new ComponentName(app.getPackageName(),
                        CleanerService.class.getName()))
                .setPeriodic(ABradalinApp.CACHE_CLEANER_PERIOD);
        JobInfo jobInfo = builder.build();
        JobScheduler jobScheduler = (JobScheduler) app
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final ABradalinApp app = (ABradalinApp) getApplication();
        new Thread() {
            @Override
            public void run() {
                Log.i(TAG, "CleanerService starting.");
                app.cleanCachedFiles(
                        new String[] { app.cache().getRoot(), app.getTmpDir() },
                        CACHE_MAX_SIZE);
                Log.i(TAG, "CleanerService done.");
                jobFinished(params, false);
            }
        }.start();
        // True tells JobScheduler the work continues on the thread above and ends with
        // jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
