/*
 * Tracks running BradalinTasks under one lock so they can be cancelled together. It also offers
 * four shared single-thread executors; work submitted to the same one runs one task at a time, in
 * order.
 */
package net.bradalin.android.foundation.util;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskManager {
    public static Executor EXECUTOR_MEDIA_CACHE = Executors.newSingleThreadExecutor();
    public static Executor EXECUTOR_IMAGE_LOADER = Executors.newSingleThreadExecutor();
    public static Executor EXECUTOR_GALLERY = Executors.newSingleThreadExecutor();
    public static Executor EXECUTOR_SAF = Executors.newSingleThreadExecutor();

    private ArrayList<BradalinTask<?, ?>> tasks;

    public TaskManager() {
        tasks = new ArrayList<>();
    }

    public synchronized <A, C> BradalinTask<A, C> add(BradalinTask<A, C> task) {
        tasks.add(task);
        return task;
    }

    public synchronized <A, B, C> void remove(AsyncTask<A, B, C> task) {
        tasks.remove(task);
    }

    public synchronized void cancel() {
        for (BradalinTask<?, ?> task : tasks) {
            task.cleanup();
            // Uses the AsyncTask cancel rather than the task's own cancel(), which would remove
            // from this list during iteration; the list is cleared afterwards.
            task.cancel(true);
        }
        tasks.clear();
    }

    public void pause() {
    }
}
