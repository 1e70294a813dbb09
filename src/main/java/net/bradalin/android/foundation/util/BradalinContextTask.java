/*
 * Extends BradalinTask with a weak reference to a context object, so a pending task does not keep
 * that object from being collected.
 */
package net.bradalin.android.foundation.util;

import java.lang.ref.WeakReference;

public abstract class BradalinContextTask<T, P, V> extends BradalinTask<P, V> {
    private WeakReference<T> contextRef;

    public BradalinContextTask(T context, TaskManager taskManager) {
        super(taskManager);
        this.contextRef = new WeakReference<T>(context);
    }

    public BradalinContextTask(T context, IBradalinActivity activity) {
        super(activity);
        this.contextRef = new WeakReference<T>(context);
    }

    protected T context() {
        return contextRef.get();
    }

    /**
     * Use where the context is required: this throws IllegalStateException once the object has
     * been collected, while context() returns null.
     */
    protected T contextEx() {
        final T context = contextRef.get();
        if (context == null) {
            throw new IllegalStateException("Unreferenced context.");
        }
        return context;
    }
}
