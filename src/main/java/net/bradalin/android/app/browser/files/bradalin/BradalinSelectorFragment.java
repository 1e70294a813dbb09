/*
 * File browser used as a folder selector. Its menu is replaced with the selector menu, whose only
 * handled item creates a folder in the current directory through a `BradalinFilesOps` built in
 * `onViewCreated`. Between `onStart` and `onStop` it subscribes to change notifications and runs
 * an event stream handler, so remote and local changes reload or update the listing.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.dialogs.CreateFolderDialogFragment;
import net.bradalin.android.app.files.MountPathFilesProvider;
import net.bradalin.android.app.model.BradalinFilesOps;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.app.R;

public class BradalinSelectorFragment extends FileBrowserFragment {
    private static final String TAG = BradalinSelectorFragment.class.getName();

    protected BradalinFilesOps ops;
    protected BradalinEventStreamHandler eventStreamHandler;

    @Override
    public void onStart() {
        super.onStart();

        // Reloads when the change is on the same mount and the shown file's path starts with the
        // changed entry's parent, a plain string prefix test on the path.
        ChangeMonitor.subscribeChanges(this, (mountId, path) -> {
            String parentPath = PathUtils.parent(path);

            if (files.file.mountId.equals(mountId) && files.file.path.startsWith(parentPath)) {
                reload();
            }
        });

        try {
            // Null when the provider is not a mount path provider; the handler then ignores every
            // message because it checks the provider type itself.
            String mountId = model.getProvider() instanceof MountPathFilesProvider ? ((MountPathFilesProvider) model.getProvider()).mountId : null;

            BradalinEventStreamHandler handler = new BradalinEventStreamHandler(app, this, mountId);
            handler.start();
            // Assigned only after `start` succeeds, so if opening fails `onStop` finds null and
            // skips `stop`.
            eventStreamHandler = handler;
        } catch (IOException e) {
            Log.w(TAG, "Failed to open event stream.", e);
        }
    }

    @Override
    public void onStop() {
        if (eventStreamHandler != null) {
            eventStreamHandler.stop();
            eventStreamHandler = null;
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears items added by the superclass so only the selector menu remains.
        menu.clear();
        inflater.inflate(R.menu.selector_menu, menu);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ops = new BradalinFilesOps(app);
    }

    private void showCreateFolderDialog() {
        if (!isAdded()) {
            return;
        }

        CreateFolderDialogFragment create = CreateFolderDialogFragment.create();

        // The listener is registered before the dialog is shown so the result is not missed; a
        // null name leaves the folder uncreated, and the folder goes into the directory shown now.
        getParentFragmentManager()
            .setFragmentResultListener(CreateFolderDialogFragment.CREATE_FOLDER_RESULT, this, (requestKey, result) -> {
                String name = result.getString(CreateFolderDialogFragment.CREATE_FOLDER_NAME);

                if (name != null) {
                    ops.createFolder(files.file, name);
                }
            });

        showDialog(create, CreateFolderDialogFragment.TAG);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_create_folder) {
            showCreateFolderDialog();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public BradalinFilesOps getOps() {
        return ops;
    }
}
