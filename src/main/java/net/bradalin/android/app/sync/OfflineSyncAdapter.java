/*
 * Sync adapter that the system runs on its own background thread. Each run wraps
 * OfflineSyncManager.syncOffline in start and stop on one shared SyncController, which is given
 * the SyncResult. Cancellation, whether from the system or from cancel(), goes to that controller,
 * and getProgress reads its progress.
 */
package net.bradalin.android.app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.OfflineSyncManager;

public class OfflineSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = OfflineSyncAdapter.class.getName();
    BradalinApp app;
    /**
     * A single controller serves every run for the lifetime of the adapter.
     */
    private OfflineSyncManager.SyncController ctrl = new OfflineSyncManager.SyncController();

    public OfflineSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        // The application object must be a BradalinApp, or this cast throws.
        this.app = (BradalinApp)context.getApplicationContext();
    }

    public OfflineSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);

        this.app = (BradalinApp)context.getApplicationContext();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        OfflineSyncManager manager = OfflineSyncManager.getInstance(this.app);
        this.ctrl.start(syncResult);
        // syncOffline runs within this call, and the controller is stopped only after it returns.
        manager.syncOffline(ctrl);
        this.ctrl.stop();
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        this.ctrl.cancel();
    }

    public int getProgress() {
        return this.ctrl.getProgress();
    }

    public void cancel() {
        if (this.ctrl != null) {
            this.ctrl.cancel();
        }
    }
}
