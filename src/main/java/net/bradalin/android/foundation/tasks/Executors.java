/*
 * Shared executors: four named single-thread executors, each running its tasks one at a time in
 * submission order, and a default cached pool.
 */
package net.bradalin.android.foundation.tasks;

import java.util.concurrent.Executor;

public class Executors {
    public static final Executor EXECUTOR_MEDIA_CACHE = java.util.concurrent.Executors.newSingleThreadExecutor();
    public static final Executor EXECUTOR_SAF = java.util.concurrent.Executors.newSingleThreadExecutor();
    public static final Executor EXECUTOR_GALLERY_VIEW = java.util.concurrent.Executors.newSingleThreadExecutor();
    public static final Executor EXECUTOR_GALLERY_LOADER = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Creates threads on demand and reuses idle ones, so DataTasks on the default executor run in
     * parallel.
     */
    private static final Executor EXECUTOR_DEFAULT = java.util.concurrent.Executors.newCachedThreadPool();

    public static Executor getDefaultExecutor() {
        return EXECUTOR_DEFAULT;
    }
}
