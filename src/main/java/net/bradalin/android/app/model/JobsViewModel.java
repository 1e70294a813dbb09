/*
 * Fetches the job list from the API on the default executor and posts it, or the exception, into
 * the inherited state data.
 */
package net.bradalin.android.app.model;

import android.app.Application;

import java.util.List;

import net.bradalin.android.foundation.tasks.DataWithState;
import net.bradalin.android.foundation.tasks.Executors;
import net.bradalin.api.rest.v2.data.Jobs;

public class JobsViewModel extends DataWithStateViewModel<List<Jobs.Job>> {
    private static final String TAG = JobsViewModel.class.getName();

    public JobsViewModel(Application application) {
        super(application);
    }

    @Override
    public void update() {
        // Running is posted only when no list is done yet, so a shown list stays visible during a
        // refresh.
        if (data.getValue().getState() != DataWithState.State.STATE_DONE) {
            data.postRunning();
        }

        Executors.getDefaultExecutor().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        // one update at a time, so that an older answer never comes after a newer one
                        synchronized (JobsViewModel.this) {
                            try {
                                // The response's jobs list is posted as received, without sorting
                                // or filtering.
                                List<Jobs.Job> jobs = app.api().jobs().get().jobs;
                                data.postDone(jobs);
                            } catch (Exception exception) {
                                data.postError(exception);
                            }
                        }
                    }
                }
        );
    }
}
