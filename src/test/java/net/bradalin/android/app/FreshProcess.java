package net.bradalin.android.app;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

/** Each test's app in a new process, as the system starts it: WorkManager starts anew for this app. */
public final class FreshProcess {

    private FreshProcess() {
    }

    public static void start(BradalinApp app) {
        // A new WorkManager built from the app's own configuration, so no earlier test's instance
        // serves this app.
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, app.getWorkManagerConfiguration()));
    }
}
