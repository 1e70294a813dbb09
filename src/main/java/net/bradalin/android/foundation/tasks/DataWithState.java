/*
 * Immutable snapshot of a task: its state plus the result for DONE or the exception for ERROR, the
 * other one left null by LiveDataWithState.
 */
package net.bradalin.android.foundation.tasks;

public class DataWithState<T> {
    public enum State {
        STATE_IDLE,
        STATE_RUNNING,
        STATE_DONE,
        STATE_ERROR
    }

    private final State state;
    private final T data;
    private final Exception error;

    DataWithState(State state, T data, Exception error) {
        this.state = state;
        this.data = data;
        this.error = error;
    }

    public State getState() {
        return state;
    }

    public T getData() {
        return data;
    }

    public Exception getError() {
        return error;
    }

    /**
     * DONE and ERROR are terminal: DataTask detaches observers on them and
     * StateObserverWithProgress hides its indicator.
     */
    boolean isFinished() {
        return state == State.STATE_DONE || state == State.STATE_ERROR;
    }
}
