/*
 * Explains why a permission is needed using a message whose string resource id comes from the
 * arguments. The confirm button publishes a fragment result on the parent manager and then
 * dismisses.
 */
package net.bradalin.android.foundation.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;

public class PermissionExplanationDialogFragment extends BradalinDialogFragment<ABradalinApp> {
    public static final String TAG = PermissionExplanationDialogFragment.class.getName();

    /**
     * Arguments key for the message's string resource id; create sets it and onCreateDialog
     * requires it.
     */
    public static final String ARG_EXPLANATION_ID = PermissionExplanationDialogFragment.class.getName() + ".PERMISSION_EXPLANATION_ID";
    /**
     * Bundle key whose value is true when the user confirmed.
     */
    public static final String PERMISSION_EXPLANATION_CONFIRMED = PermissionExplanationDialogFragment.class.getName() + ".PERMISSION_EXPLANATION_CONFIRMED";
    /**
     * Result key: a listener registered under it on the parent fragment manager receives the
     * confirmation bundle.
     */
    public static final String PERMISSION_EXPLANATION_RESULT = PermissionExplanationDialogFragment.class.getName() + ".PERMISSION_EXPLANATION_RESULT";

    /**
     * A factory is used so the id lives in the arguments and is still there after recreation.
     */
    public static PermissionExplanationDialogFragment create(int explanationId) {
        Bundle args = new Bundle();
        args.putInt(ARG_EXPLANATION_ID, explanationId);

        PermissionExplanationDialogFragment dlg = new PermissionExplanationDialogFragment();
        dlg.setArguments(args);

        return dlg;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // There is only a positive button, so closing any other way posts no fragment result and
        // goes only through onCancel to the action handler.
        return new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.permission_explain_title).setMessage(getArguments().getInt(ARG_EXPLANATION_ID)).setPositiveButton(R.string.permission_explain_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle result = new Bundle();
                result.putBoolean(PERMISSION_EXPLANATION_CONFIRMED, true);

                // Sent only from the confirm button, so the listener hears of confirmations alone.
                getParentFragmentManager().setFragmentResult(PERMISSION_EXPLANATION_RESULT, result);

                dismiss();
            }
        }).create();
    }
}
