/*
 * Dialog asking how to handle a name conflict: rename, skip or cancel. Each button, and dismissing
 * with back or an outside touch, posts a result to the parent fragment manager under
 * CONFLICT_RESOLUTION_RESULT, with the chosen code stored under CONFLICT_RESOLUTION.
 */
package net.bradalin.android.app.browser.files.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.ui.dialogs.BradalinDialogFragment;
import net.bradalin.app.R;

public class ConflictDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public static final String TAG = ConflictDialogFragment.class.getName();

    public static final String CONFLICT_RESOLUTION_RESULT = TAG + ".CONFLICT_RESOLUTION_RESULT";
    public static final String CONFLICT_RESOLUTION = TAG + ".CONFLICT_RESOLUTION";

    /**
     * These result codes are read from the result bundle; cancel is 0, which is also what
     * Bundle.getInt returns when the key is absent.
     */
    public static final int RESOLUTION_CANCEL = 0;
    public static final int RESOLUTION_RENAME = 1;
    public static final int RESOLUTION_SKIP = 2;

    public static ConflictDialogFragment create() {
        return new ConflictDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.conflict_dialog_title)
            .setMessage(R.string.conflict_dialog_message)
            .setPositiveButton(R.string.conflict_rename, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    response(RESOLUTION_RENAME);
                }
            })
            .setNeutralButton(R.string.conflict_skip, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    response(RESOLUTION_SKIP);
                }
            })
            .setNegativeButton(R.string.conflict_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    response(RESOLUTION_CANCEL);
                }
            })
            .create();
    }

    /**
     * Packs the code into a bundle, posts it to the listener registered on the parent fragment
     * manager, then closes the dialog.
     */
    private void response(int resolution) {
        Bundle bundle = new Bundle();

        bundle.putInt(CONFLICT_RESOLUTION, resolution);

        getParentFragmentManager().setFragmentResult(CONFLICT_RESOLUTION_RESULT, bundle);

        dismiss();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Back press or an outside touch counts as cancel, so the caller still gets an answer.
        response(RESOLUTION_CANCEL);
        dialog.dismiss();
    }
}
