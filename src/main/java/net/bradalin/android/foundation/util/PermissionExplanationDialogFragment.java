/*
 * Shows a permission explanation string and, when the user confirms, reports a request id chosen
 * by the caller back to a listener. create() stores both ids as fragment arguments, onCreate reads
 * them back, and onCreateDialog builds the alert from them. The listener is the target fragment if
 * it implements PermissionDialogCallbacks, otherwise the host context if that does; with neither,
 * confirming only dismisses the dialog.
 */
package net.bradalin.android.foundation.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.ui.dialogs.BradalinDialogFragment;

public class PermissionExplanationDialogFragment extends BradalinDialogFragment<ABradalinApp> {
    public static final String TAG = PermissionExplanationDialogFragment.class.getName();
    /**
     * Keys are prefixed with the class name so they are unlikely to clash with other argument
     * keys.
     */
    public static final String ARG_EXPLANATION_ID = TAG + ".ARG_EXPLANATION_ID";
    public static final String ARG_REQUEST_ID = TAG + ".ARG_REQUEST_ID";

    int explanationId;
    int requestId;
    PermissionDialogCallbacks callbacks;

    public interface PermissionDialogCallbacks {
        void onPermissionExplanationConfirmed(int requestId);
    }

    public static PermissionExplanationDialogFragment create(int explanationId, int requestId) {
        Bundle args = new Bundle();

        args.putInt(ARG_EXPLANATION_ID, explanationId);
        args.putInt(ARG_REQUEST_ID, requestId);

        PermissionExplanationDialogFragment fragment =
            new PermissionExplanationDialogFragment();

        // Arguments are kept when the fragment is recreated, so the ids survive configuration
        // changes.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateDialog, so both ids are set before dialog() reads them.
        explanationId = getArguments().getInt(ARG_EXPLANATION_ID);
        requestId = getArguments().getInt(ARG_REQUEST_ID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checked on each attach, so the callback follows a recreated target fragment or activity.
        if (getTargetFragment() != null && getTargetFragment() instanceof PermissionDialogCallbacks) {
            callbacks = (PermissionDialogCallbacks)getTargetFragment();
        } else if (context instanceof PermissionDialogCallbacks) {
            callbacks = (PermissionDialogCallbacks)context;
        }
    }

    private Dialog dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setTitle(R.string.permission_explain_title)
            .setMessage(explanationId)
            .setNeutralButton(R.string.permission_explain_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbacks != null) {
                        callbacks.onPermissionExplanationConfirmed(requestId);
                    }
                    dialog.dismiss();
                }
            });
        return builder.create();
    }
}
