/*
 * Dialog for renaming one file. It opens filled with the current name, with the base name
 * selected, and posts the edited name, or null on cancel, to the parent fragment manager under
 * RENAME_RESULT with key RENAME_NEW_NAME. The file arrives through create() as a serializable
 * argument read in onCreate, and OK is disabled whenever the field becomes empty.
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
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.foundation.ui.dialogs.BradalinDialogFragment;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.app.R;

public class RenameDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public static final String TAG = RenameDialogFragment.class.getName();

    private static final String ARG_FILE = TAG + ".ARG_FILE";

    public static final String RENAME_RESULT = TAG + ".RENAME_RESULT";
    public static final String RENAME_NEW_NAME = TAG + ".RENAME_NEW_NAME";

    FFile file;

    public static RenameDialogFragment create(FFile file) {
        Bundle args = new Bundle();

        args.putSerializable(ARG_FILE, file);

        RenameDialogFragment frag = new RenameDialogFragment();

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate, which runs before onCreateDialog needs file.name.
        file = (FFile) getArguments().getSerializable(ARG_FILE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.frag_files_rename, null);
        EditText text = layout.findViewById(R.id.rename_new_name);

        // Only an empty field is filled, so any text already present is kept.
        if (text.getText().length() == 0) {
            // Only the base name is selected: if getBaseName gives "notes" for "notes.txt", the
            // selection spans 0 to 5, so typing replaces "notes" and keeps ".txt".
            String baseName = PathUtils.getBaseName(file.name);
            text.setText(file.name);
            text.setSelection(0, baseName.length());
        }

        final AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.rename_file_title)
            .setView(layout)
            .setPositiveButton(R.string.rename_file_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sent as typed, even when it equals the current name.
                    String name = text.getText().toString();
                    response(name);
                    dismiss();
                }
            })
            .setNegativeButton(R.string.rename_file_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    response(null);
                    dismiss();
                }
            })
            .create();

        // No show listener sets an initial state here; the prefilled name keeps OK enabled at
        // first, and it turns off only once the text becomes empty.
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
                // Only the length is checked, so a name of spaces, or one equal to the current
                // name, passes.
                return (text.getText().toString().length() > 0);
            }
        });

        if (dialog.getWindow() != null) {
            // Opens the soft keyboard with the dialog, so the selected base name can be typed over
            // straight away.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    /**
     * Posts the result without dismissing; each caller dismisses the dialog.
     */
    private void response(String name) {
        Bundle bundle = new Bundle();

        bundle.putString(RENAME_NEW_NAME, name);

        getParentFragmentManager().setFragmentResult(RENAME_RESULT, bundle);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Back or an outside touch reports null, the same as the cancel button.
        response(null);
        dismiss();
    }
}
