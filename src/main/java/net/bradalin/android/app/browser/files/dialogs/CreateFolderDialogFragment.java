/*
 * Dialog asking for a new folder name. The typed name, or null on cancel, goes to the parent
 * fragment manager under CREATE_FOLDER_RESULT with key CREATE_FOLDER_NAME, and the receiver has to
 * treat null as cancel. OK is enabled only while the field is non-empty; this is checked once when
 * the dialog shows and again on every text change.
 */
package net.bradalin.android.app.browser.files.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.ui.dialogs.BradalinDialogFragment;
import net.bradalin.app.R;

public class CreateFolderDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public static final String TAG = CreateFolderDialogFragment.class.getName();

    public static final String CREATE_FOLDER_RESULT = TAG + ".CREATE_FOLDER_RESULT";
    public static final String CREATE_FOLDER_NAME = TAG + ".CREATE_FOLDER_NAME";

    public static CreateFolderDialogFragment create() {
        return new CreateFolderDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because AlertDialog attaches the view itself through
        // setView.
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.frag_create_folder, null);
        EditText text = layout.findViewById(R.id.folder_name);

        final AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.create_folder_title)
            .setView(layout)
            .setPositiveButton(R.string.create_folder_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sent as typed, untrimmed; isValid checks only the length, so a name made of
                    // spaces passes.
                    String name = text.getText().toString();
                    response(name);
                    dismiss();
                }
            })
            .setNegativeButton(R.string.create_folder_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    response(null);
                    dismiss();
                }
            })
            .create();

        // onTextChanged re-checks after every edit: clearing the field disables OK, and typing one
        // character enables it again.
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                validate();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            private void validate() {
                if (isValid()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            private boolean isValid() {
                return (text.getText().toString().length() > 0);
            }
        });

        // The initial state is set in the show listener because the dialog's buttons exist only
        // once it is shown; an empty field starts with OK disabled.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(text.length() > 0));

        if (dialog.getWindow() != null) {
            // Asks for the soft keyboard to open with the dialog, so the user can type at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    /**
     * Only posts the result; each caller dismisses the dialog itself.
     */
    private void response(String name) {
        Bundle bundle = new Bundle();

        bundle.putString(CREATE_FOLDER_NAME, name);

        getParentFragmentManager().setFragmentResult(CREATE_FOLDER_RESULT, bundle);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Cancelling with back or an outside touch reports null, the same as the cancel button.
        response(null);
        dismiss();
    }
}
