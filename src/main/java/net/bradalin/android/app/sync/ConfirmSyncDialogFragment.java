/*
 * Dialog that shows one sync's name and formatted size and records the user's yes or no for its id
 * through DocumentCache.confirmOfflineRoot. The values travel in fragment arguments, so they
 * survive recreation; onCreate copies them into fields before onCreateDialog reads them. On every
 * dismissal, the host activity is notified if it implements SyncDialogCallbacks, so that it can
 * show the next dialog.
 */
package net.bradalin.android.app.sync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.DocumentCache;
import net.bradalin.android.foundation.ui.dialogs.BradalinDialogFragment;
import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.app.R;

public class ConfirmSyncDialogFragment extends BradalinDialogFragment<BradalinApp> {
    final public static String TAG = ConfirmSyncDialogFragment.class.getName();
    private static final String ARG_SYNC_NAME = ConfirmSyncDialogFragment.class.getName() + ".ARG_SYNC_NAME";
    private static final String ARG_SYNC_SIZE = ConfirmSyncDialogFragment.class.getName() + ".ARG_SYNC_SIZE";
    private static final String ARG_SYNC_ID = ConfirmSyncDialogFragment.class.getName() + ".ARG_SYNC_ID";

    String syncName;
    int syncId;
    long syncSize;

    /**
     * Lets the host move on once this dialog is gone, whether it was answered or not.
     */
    public interface SyncDialogCallbacks {
        public void onSyncDialogDismissed();
    }

    public static ConfirmSyncDialogFragment create(Context context, int id, String name, long size) {
        Bundle args = new Bundle();
        args.putString(ARG_SYNC_NAME, name);
        args.putInt(ARG_SYNC_ID, id);
        args.putLong(ARG_SYNC_SIZE, size);

        ConfirmSyncDialogFragment f = new ConfirmSyncDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Dismissal by back or an outside touch records no answer, but the host is still notified
        // and moves on.
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        if (activity instanceof SyncDialogCallbacks) {
            ((SyncDialogCallbacks) activity).onSyncDialogDismissed();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        String size = SizeFormatter.format(this.syncSize);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.sync_confirm_title);
        String message = requireContext().getResources().getString(R.string.sync_confirm_question, this.syncName, size);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.sync_confirm_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clicking either button also dismisses the dialog, which triggers onDismiss and
                // the next confirmation.
                DocumentCache.getInstance(app()).confirmOfflineRoot(syncId, true);
            }
        });
        builder.setNegativeButton(R.string.sync_confirm_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DocumentCache.getInstance(app()).confirmOfflineRoot(syncId, false);
            }
        });

        return builder.create();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only on instances made by create; a missing key would give null, 0 or
        // 0L.
        this.syncName = getArguments().getString(ARG_SYNC_NAME);
        this.syncId = getArguments().getInt(ARG_SYNC_ID);
        this.syncSize = getArguments().getLong(ARG_SYNC_SIZE);
    }
}
