/*
 * Base fragment that caches the application object as A when attached and keeps a TaskManager
 * whose tasks are cancelled on each pause. Both onAttach overloads set app and then call the
 * onAttachDo hook, the Activity overload only below API 23, so subclasses put attach-time setup in
 * onAttachDo. The dialog helpers show a dialog on this fragment's manager, full-screen when it is
 * a BradalinFullscreenDialogFragment, or hand it to a hosting BradalinActivity.
 */
package net.bradalin.android.foundation.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.ui.dialogs.BradalinFullscreenDialogFragment;
import net.bradalin.android.foundation.util.TaskManager;

public abstract class BradalinFragment<A extends ABradalinApp> extends Fragment {
    private static final String TAG = BradalinFragment.class.getName();

    protected A app;
    protected TaskManager tasks = new TaskManager();

    @Override
    public void onPause() {
        tasks.cancel();

        super.onPause();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        app = (A)context.getApplicationContext();

        onAttachDo(context);
    }

    @SuppressWarnings("unchecked")
    @TargetApi(23)
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // From API 23 only the Context overload sets app and runs onAttachDo; this guard keeps the
        // Activity overload doing that work just on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            app = (A)activity.getApplicationContext();

            onAttachDo(activity);
        }
    }

    protected void onAttachDo(Context context) {
    }

    protected void showDialog(DialogFragment dialog, String tag) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            dialog.show(fragmentManager, tag);
        }
    }

    protected void showDialogFullscreen(DialogFragment dialog, String tag) {
        // getParentFragmentManager throws when the fragment has no manager, unlike the
        // null-checked path in showDialog.
        if (dialog instanceof BradalinFullscreenDialogFragment) {
            ((BradalinFullscreenDialogFragment<?>) dialog).showFullscreen(getParentFragmentManager(), tag);
        } else {
            dialog.show(getParentFragmentManager(), tag);
        }
    }

    protected void showActivityDialog(DialogFragment dialog, String tag) {
        FragmentActivity activity = getActivity();
        // Any other host, or none, only gets a warning in the log and the dialog is not shown.
        if (activity != null && activity instanceof BradalinActivity) {
            ((BradalinActivity)activity).showDialog(dialog, tag);
        } else {
            Log.w(TAG, "Activity " + activity + " not an instance of BradalinActivity.");
        }
    }

    public A app() {
        return app;
    }

    public TaskManager tasks() {
        return tasks;
    }

    protected boolean isSafe() {
        return getActivity() != null && isAdded();
    }
}
