/*
 * Asks the user, one dialog at a time, to confirm each sync passed to start, then requests an
 * offline sync when the activity is destroyed. next() takes the head of the queue and shows its
 * dialog, and the dialog's dismissal calls next() again, so the queue drains one item per
 * dismissal and the activity finishes when it is empty. The remaining queue is saved in instance
 * state, so a recreated activity does not ask again about syncs already taken.
 */
package net.bradalin.android.app.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.foundation.ui.BradalinActivity;

public class ConfirmSyncActivity extends BradalinActivity<BradalinApp> implements ConfirmSyncDialogFragment.SyncDialogCallbacks {
    private static final String TAG = ConfirmSyncActivity.class.getName();
    /**
     * Serves as both the intent extra key and the saved-state key for the queue.
     */
    private static final String ARG_SYNCS = ConfirmSyncActivity.class.getName() + ".ARG_SYNCS";

    /**
     * Serializable so that a list of these can go into an intent extra and the saved-state bundle.
     */
    public static class Sync implements Serializable {
        public int id;
        public String name;
        public long size;

        public Sync(int id, String name, long size) {
            this.id = id;
            this.name = name;
            this.size = size;
        }
    }

    private ArrayList<Sync> syncs = new ArrayList<>();

    private void next() {
        if (syncs.size() > 0) {
            // The sync is removed before its dialog appears, so the saved queue leaves it out
            // while the restored dialog fragment still asks about it.
            Sync sync = syncs.remove(0);

            showDialog(ConfirmSyncDialogFragment.create(this, sync.id, sync.name, sync.size), ConfirmSyncDialogFragment.TAG);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        syncs = (ArrayList<Sync>) getIntent().getSerializableExtra(ARG_SYNCS);
        // Saved state takes precedence over the intent extra, so after recreation only the syncs
        // still pending are kept.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_SYNCS)) {
            this.syncs = (ArrayList<Sync>) savedInstanceState.getSerializable(ARG_SYNCS);
        }
        // With no extra the queue is empty, so the first next() simply finishes.
        if (this.syncs == null) {
            this.syncs = new ArrayList<>();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_SYNCS)) {
            this.syncs = (ArrayList<Sync>) savedInstanceState.getSerializable(ARG_SYNCS);
        }
        if (this.syncs == null) {
            this.syncs = new ArrayList<>();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(ARG_SYNCS, this.syncs);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // a dialog still showing (after a return or a rotation) asks on; the next comes when it is dismissed
        if (getSupportFragmentManager().findFragmentByTag(ConfirmSyncDialogFragment.TAG) == null) {
            next();
        }
    }

    @Override
    public void onSyncDialogDismissed() {
        next();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // isFinishing is not checked, so this request is made on every destruction, including
        // recreation.
        OfflineSyncManager.getInstance(app()).requestOfflineSync();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
     */
    public static void start(Context context, ArrayList<Sync> syncs) {
        Intent intent = new Intent(context, ConfirmSyncActivity.class);
        intent.putExtra(ARG_SYNCS, syncs);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
