/*
 * MutableLiveData of DataWithState values that starts as IDLE and can publish RUNNING, DONE or
 * ERROR from any thread.
 */
package net.bradalin.android.foundation.tasks;

import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import net.bradalin.android.foundation.ui.traits.WithProgress;

public class LiveDataWithState<T> extends MutableLiveData<DataWithState<T>> {
    public LiveDataWithState() {
        super(new DataWithState<T>(DataWithState.State.STATE_IDLE, null, null));
    }

    private void post(DataWithState<T> state) {
        // On the main thread setValue delivers at once. Elsewhere postValue hands the value to the
        // main thread, and values posted before that dispatch replace one another, so observers
        // see only the last.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setValue(state);
        } else {
            postValue(state);
        }
    }

    public void postRunning() {
        post(new DataWithState<T>(DataWithState.State.STATE_RUNNING, null, null));
    }

    public void postDone(T data) {
        post(new DataWithState<T>(DataWithState.State.STATE_DONE, data, null));
    }

    public void postError(Exception error) {
        post(new DataWithState<T>(DataWithState.State.STATE_ERROR, null, error));
    }

    /**
     * Same wrapping as DataTask.Result, but the observer stays attached after a terminal state.
     */
    public void observeWithProgress(LifecycleOwner owner, WithProgress withProgress, StateObserver<T> observer) {
        observe(owner, StateObserverWithProgress.from(observer, withProgress));
    }
}
