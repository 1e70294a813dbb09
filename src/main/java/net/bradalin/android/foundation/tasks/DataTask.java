/*
 * Runs a subclass's work() once on an executor and publishes its progress through a
 * LiveDataWithState, so lifecycle-bound observers see RUNNING, then DONE with the result or ERROR
 * with the exception. execute posts RUNNING on the calling thread before queuing the work and
 * returns a Result for attaching an observer with a progress indicator. cancel only sets a flag:
 * work that has not started is skipped and observers stop hearing states, but work already running
 * is not interrupted.
 */
package net.bradalin.android.foundation.tasks;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.io.Closeable;
import java.util.concurrent.Executor;

import net.bradalin.android.foundation.ui.traits.WithProgress;

public abstract class DataTask<T> {
    private final LiveDataWithState<T> data = new LiveDataWithState<>();
    /**
     * Volatile because cancel is set on the caller's thread but read on the executor thread and
     * the main thread.
     */
    private volatile boolean canceled = false;

    protected abstract T work() throws Exception;

    public DataTask<T> observe(LifecycleOwner owner, final Observer<DataWithState<T>> observer) {
        data.observe(owner, new Observer<DataWithState<T>>() {
            @Override
            public void onChanged(DataWithState<T> state) {
                // Each wrapper detaches itself after a terminal state, or on the first state it
                // sees after cancel.
                if (canceled || state.isFinished()) {
                    data.removeObserver(this);
                }
                if (!canceled) {
                    observer.onChanged(state);
                }
            }
        });

        return this;
    }

    public Result<T> execute() {
        return execute(Executors.getDefaultExecutor());
    }

    public Result<T> execute(Executor executor) {
        data.postRunning();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    T result = canceled ? null : work();
                    // A Closeable result produced by work that ended after cancel is closed,
                    // though it is still posted as DONE; an exception from close becomes ERROR.
                    if (canceled && result instanceof Closeable) {
                        ((Closeable) result).close();
                    }
                    data.postDone(result);
                } catch (Exception e) {
                    data.postError(e);
                }
            }
        });

        return new Result<>(this);
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public static class Result<T> {
        private final DataTask<T> task;

        Result(DataTask<T> task) {
            this.task = task;
        }

        public void observeWithProgress(LifecycleOwner owner, WithProgress withProgress, StateObserver<T> observer) {
            task.observe(owner, StateObserverWithProgress.from(observer, withProgress));
        }
    }
}
