package net.bradalin.android.app.model;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.tasks.LiveDataWithState;

/**
 * Lazily creates its LiveDataWithState on first access. Subclasses fill it in update().
 */
public abstract class DataWithStateViewModel<V> extends AndroidViewModel {
    protected BradalinApp app;

    protected LiveDataWithState<V> data;

    public DataWithStateViewModel(@NonNull Application application) {
        super(application);

        app = (BradalinApp) application;

        data = null;
    }

    /**
     * synchronized, so concurrent first calls create one holder and call update() once. data is
     * assigned before update() so update can post into it.
     */
    public synchronized LiveDataWithState<V> getData() {
        if (data == null) {
            data = new LiveDataWithState<>();

            update();
        }

        return data;
    }

    public abstract void update();
}
