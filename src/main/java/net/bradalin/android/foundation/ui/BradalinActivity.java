/*
 * Base activity that ties each screen to the application object and a per-screen TaskManager. The
 * base context passes through LocaleUtils.onAttach before the framework sees it. onCreate stores
 * the application cast to A, and onPause cancels the tasks held in tasks. Back presses go first to
 * an optional BackHandler that callers can set. The dialog helpers send full-screen dialog
 * fragments to their own showFullscreen method and show other dialogs on the support fragment
 * manager.
 */
package net.bradalin.android.foundation.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.ui.dialogs.BradalinFullscreenDialogFragment;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.LocaleUtils;
import net.bradalin.android.foundation.util.TaskManager;

public abstract class BradalinActivity<A extends ABradalinApp> extends AppCompatActivity implements IBradalinActivity {
    private static final String TAG = BradalinActivity.class.getName();

    public interface BackHandler {
        boolean onBackPressed();
    }

    protected BackHandler backHandler;

    protected A app;
    protected TaskManager tasks = new TaskManager();

    public void setBackHandler(BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleUtils.onAttach(base));
    }

    @Override
    public void onBackPressed() {
        // A handler that returns true consumes the press; with no handler, or a false result, the
        // default back behaviour runs.
        if (backHandler != null && backHandler.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that app() already returns the application during the
        // superclass call.
        app = (A)getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        tasks.cancel();
        super.onPause();
    }

    @Override
    public A app() {
        return app;
    }

    @Override
    public TaskManager tasks() {
        return tasks;
    }

    public void clearBackstack() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The count is re-read on each pass, but popBackStack only queues its pop, so with
            // three entries the loop queues three pops; an IllegalStateException, which is raised
            // once state has been saved, is ignored.
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                fragmentManager.popBackStack();
            }
        } catch (IllegalStateException e) {
            // noop
        }
    }

    public void showDialog(DialogFragment dialog, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            dialog.show(fragmentManager, tag);
        }
    }

    public void showDialogFullscreen(DialogFragment dialog, String tag) {
        if (dialog instanceof BradalinFullscreenDialogFragment) {
            ((BradalinFullscreenDialogFragment<?>) dialog).showFullscreen(getSupportFragmentManager(), tag);
        } else {
            showDialog(dialog, tag);
        }
    }
}
