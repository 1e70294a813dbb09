/*
 * Gives a bottom sheet dialog fragment a typed handle to the application object and a way to find
 * the task manager it should use. On attach, the application context is cast to A and then the
 * onAttachDo hook runs. tasks() prefers the target fragment's manager, then the hosting
 * activity's, then the application's.
 */
package net.bradalin.android.foundation.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.ui.BradalinActivity;
import net.bradalin.android.foundation.ui.BradalinFragment;

public class BradalinBottomSheetDialogFragment<A extends ABradalinApp> extends BottomSheetDialogFragment {
    A app;

    protected TaskManager tasks() {
        Fragment target = getTargetFragment();

        if (target != null && target instanceof BradalinFragment) {
            return ((BradalinFragment)target).tasks();
        }

        FragmentActivity activity = getActivity();

        if (activity != null && activity instanceof BradalinActivity) {
            return ((BradalinActivity)activity).tasks();
        }

        return app.getTasks();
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

        // On API 23 and later this overload only calls super, so the cast and the hook run just
        // once, from the Context overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            app = (A)activity.getApplicationContext();

            onAttachDo(activity);
        }
    }

    public A app() {
        return app;
    }

    protected void onAttachDo(Context context) {
    }
}
