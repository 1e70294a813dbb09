/*
 * Bottom sheet with the details of one file: name, type, size for non-directories, modification
 * time as relative and absolute text, and a thumbnail when the file supports one. The file travels
 * in the arguments bundle built by create(), is read back in onCreate and onCreateDialog, and is
 * written to the saved state. dialog() fills the layout, and the thumbnail callback expands the
 * sheet.
 */
package net.bradalin.android.app.browser.files.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.DateFormat;
import java.util.Date;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.util.Thumbnailer;
import net.bradalin.android.foundation.ui.dialogs.BradalinBottomSheetDialogFragment;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.android.timeago.TimeAgo;
import net.bradalin.app.R;

public class FileInfoDialogFragment extends BradalinBottomSheetDialogFragment<BradalinApp> {
    public static final String TAG = FileInfoDialogFragment.class.getName();

    /**
     * Key for the serialized FFile in both the arguments and the saved state; putSerializable
     * requires FFile to be Serializable.
     */
    private static final String ARG_FILE = TAG + ".ARG_FILE";

    FFile file;

    public static FileInfoDialogFragment create(FFile file) {
        Bundle args = new Bundle();

        args.putSerializable(ARG_FILE, file);

        FileInfoDialogFragment frag = new FileInfoDialogFragment();

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        file = (FFile) getArguments().getSerializable(ARG_FILE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (getArguments().containsKey(ARG_FILE)) {
            file = (FFile) getArguments().getSerializable(ARG_FILE);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_FILE)) {
            file = (FFile) getArguments().getSerializable(ARG_FILE);
        }

        return dialog();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(ARG_FILE, file);
    }

    /**
     * Builds a readable type label from the directory flag, MIME type and name through
     * MimeUtils.printableType, using the fragment's current context.
     */
    public String getFileTypeText(FFile file) {
        return MimeUtils.printableType(
            getContext(),
            file.isDir,
            file.mime,
            file.name
        );
    }

    private Dialog dialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(getContext());

        dialog.setContentView(R.layout.frag_file_info);
        dialog.setTitle(R.string.file_info_title);

        TextView name = dialog.findViewById(R.id.file_info_name);
        TextView type = dialog.findViewById(R.id.file_info_type);
        TextView sizeLabel = dialog.findViewById(R.id.file_info_size_label);
        TextView size = dialog.findViewById(R.id.file_info_size);
        TextView modifiedRelative = dialog.findViewById(R.id.file_info_modified_relative);
        TextView modifiedAbsolute = dialog.findViewById(R.id.file_info_modified_absolute);
        ImageView thumb = dialog.findViewById(R.id.file_info_thumb);

        // With no file, the views keep their layout defaults and no thumbnail is requested.
        if (file != null) {
            name.setText(file.name);
            type.setText(getFileTypeText(file));

            // Directories show no size, so both the label and the value are GONE and free their
            // space.
            if (!file.isDir) {
                size.setText(SizeFormatter.format(file.size));

                sizeLabel.setVisibility(View.VISIBLE);
                size.setVisibility(View.VISIBLE);
            } else {
                sizeLabel.setVisibility(View.GONE);
                size.setVisibility(View.GONE);
            }

            modifiedRelative.setText(new TimeAgo(getContext()).timeAgo(file.mtime));
            // mtime goes to new Date(long), so it is read as milliseconds since the epoch; the
            // format uses the full date style and the short time style of the default locale.
            modifiedAbsolute.setText(java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.FULL, java.text.DateFormat.SHORT).format(new Date(file.mtime)));

            if (Thumbnailer.isThumbnailable(file.path)) {
                // The callback expands the sheet fully, so the thumbnail is visible without the
                // user dragging the sheet up.
                Thumbnailer.set(thumb, app(), this, file, "large", new Runnable() {
                    @Override
                    public void run() {
                        FileInfoDialogFragment.this.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                });

                thumb.setVisibility(View.VISIBLE);
            } else {
                thumb.setVisibility(View.GONE);
            }
        }

        return dialog;
    }
}
