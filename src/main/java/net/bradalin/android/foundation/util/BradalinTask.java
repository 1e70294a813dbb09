/*
 * Runs a unit of work on a background thread and routes its outcome to onSuccess or onError. Any
 * exception from doWork is held in err rather than escaping the worker thread. The task leaves its
 * TaskManager after handling a result, or when cancel() is called. Built from an activity, it also
 * shows a progress dialog whose back button cancels the task.
 */
package net.bradalin.android.foundation.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.bradalin.android.foundation.ui.MinimalProgressDialog;

public abstract class BradalinTask<P, R> extends AsyncTask<P, Void, R> {
    private static final String TAG = BradalinTask.class.getName();

    protected Exception err;
    protected TaskManager taskManager;
    protected WeakReference<Activity> activityRef;
    protected MinimalProgressDialog progress;
    /**
     * Only the activity constructor sets this to true, so tasks built from a TaskManager show no
     * dialog.
     */
    protected boolean showProgress;

    public BradalinTask(TaskManager taskManager) {
        this.err = null;
        this.taskManager = taskManager;
        activityRef = null;
    }

    public BradalinTask(IBradalinActivity activity) {
        this.err = null;
        this.taskManager = activity.tasks();
        this.activityRef = new WeakReference<Activity>((Activity)activity);
        this.showProgress = true;
    }

    @Override
    protected R doInBackground(P... args) {
        // A task cancelled before its worker starts skips doWork and yields null.
        if (isCancelled()) {
            return null;
        } else {
            try {
                return doWork(args);
            } catch (Exception e) {
                // Kept for onPostExecute, which runs on the main thread and hands it to onError.
                err = e;
                return null;
            }
        }
    }

    @Override
    protected void onPreExecute() {
        if (activityRef != null && showProgress) {
            final Activity activity = activityRef.get();

            if (activity != null) {
                progress = new MinimalProgressDialog(activity) {
                    @Override
                    public void onBackPressed() {
                        // Cancelling removes the task from its manager before the back press
                        // reaches the activity.
                        BradalinTask.this.cancel();

                        activity.onBackPressed();
                    }
                };
                try {
                    progress.show();
                } catch (Exception e) {
                    // noop
                }
            }
        }
    }

    @Override
    protected void onPostExecute(R result) {
        if (progress != null) {
            try {
                progress.dismiss();
            } catch (Exception e) {
                // noop
            }
            progress = null;
        }

        if (isCancelled()) {
            onError(null);
            return;
        } else if (err != null || result == null) {
            try {
                onError(err);
            } catch (Exception e) {
                Log.w(TAG, "Failed to process error handler.", e);
                // noop
            }
        } else {
            try {
                onSuccess(result);
            } catch (Exception e) {
                Log.w(TAG, "Failed to process success handler.", e);
                // noop
            }
        }
        // Reached after both success and error; exceptions from either handler are logged and
        // swallowed, so this removal still happens.
        taskManager.remove(this);
    }

    @Override
    protected void onCancelled() {
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null) {
                // While the activity is finishing, the dialog is left alone and the method returns
                // at once.
                if (activity.isFinishing()) {
                    return;
                }
            }
        }
        if (progress != null && progress.isShowing()) {
            try {
                progress.dismiss();
            } catch (Exception e) {
                // noop
            }
            progress = null;
        }
    }

    public void cancel() {
        taskManager.remove(this);
        // Removal comes first, then the AsyncTask cancel, which may interrupt the worker thread.
        cancel(true);
    }

    public void cleanup() {}

    protected abstract R doWork(P... args) throws Exception;

    protected abstract void onSuccess(R result);

    protected abstract void onError(Exception e);
}
