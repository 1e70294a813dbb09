/*
 * Observer that routes each DataWithState to an overridable callback for its state; every callback
 * does nothing by default.
 */
package net.bradalin.android.foundation.tasks;

import androidx.lifecycle.Observer;

public abstract class StateObserver<T> implements Observer<DataWithState<T>> {
    @Override
    public void onChanged(DataWithState<T> state) {
        // IDLE falls through to default, so the initial value of a fresh LiveDataWithState
        // triggers no callback.
        switch (state.getState()) {
            case STATE_RUNNING:
                onRunning();
                break;
            case STATE_DONE:
                onDone(state.getData());
                // Runs after onDone or onError, one hook for both outcomes.
                onFinished(state);
                break;
            case STATE_ERROR:
                onError(state.getError());
                onFinished(state);
                break;
            default:
                break;
        }
    }

    public void onRunning() {
    }

    public void onDone(T data) {
    }

    public void onError(Exception error) {
    }

    public void onFinished(DataWithState<T> state) {
    }
}
