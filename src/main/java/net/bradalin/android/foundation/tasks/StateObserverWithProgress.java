/*
 * Wraps a StateObserver so a WithProgress indicator is shown on RUNNING and hidden on DONE or
 * ERROR. Every state, IDLE included, is then forwarded unchanged.
 */
package net.bradalin.android.foundation.tasks;

import androidx.lifecycle.Observer;

import net.bradalin.android.foundation.ui.traits.WithProgress;

public class StateObserverWithProgress<T> implements Observer<DataWithState<T>> {
    private final StateObserver<T> observer;
    private final WithProgress withProgress;

    private StateObserverWithProgress(StateObserver<T> observer, WithProgress withProgress) {
        this.observer = observer;
        this.withProgress = withProgress;
    }

    public static <T> StateObserverWithProgress<T> from(StateObserver<T> observer, WithProgress withProgress) {
        return new StateObserverWithProgress<>(observer, withProgress);
    }

    @Override
    public void onChanged(DataWithState<T> state) {
        if (state.getState() == DataWithState.State.STATE_RUNNING) {
            withProgress.withProgressShow(true);
        } else if (state.isFinished()) {
            withProgress.withProgressShow(false);
        }

        // Forwarded after the toggle, so the wrapped callbacks run with the indicator already
        // shown or hidden.
        observer.onChanged(state);
    }
}
