/*
 * Drives the contextual action menu while files are selected in the browser fragment. `onStart`
 * inflates the selection menu and caches its items. `onSelectionChanged` then shows or hides each
 * item from the selection size and the selected files' permission flags, so it depends on
 * `onStart` having run first. `onContextualItemClicked` takes one snapshot of the selection and
 * hands the chosen action to the fragment or its ops object, ignoring empty selections.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Set;

import net.bradalin.android.app.browser.files.FileSelection;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.app.R;

public class BradalinFileSelection extends FileSelection<BradalinBrowserFragment> {
    private static final String TAG = BradalinFileSelection.class.getName();

    /**
     * Item references are null until `onStart` inflates the menu.
     */
    MenuItem downloadItem;
    MenuItem deleteItem;
    MenuItem renameItem;
    MenuItem copyItem;
    MenuItem moveItem;
    MenuItem copyOfflineItem;
    MenuItem receiveItem;
    MenuItem shareItem;

    public BradalinFileSelection(BradalinBrowserFragment frag) {
        super(frag);
    }

    @Override
    public void onStart(MenuInflater inflater, Menu menu) {
        super.onStart(inflater, menu);

        inflater.inflate(R.menu.files_selection_menu, menu);

        renameItem = menu.findItem(R.id.menu_rename);
        downloadItem = menu.findItem(R.id.menu_download);
        copyItem = menu.findItem(R.id.menu_copy);
        moveItem = menu.findItem(R.id.menu_move);
        deleteItem = menu.findItem(R.id.menu_delete);
        copyOfflineItem = menu.findItem(R.id.menu_copy_offline);
        receiveItem = menu.findItem(R.id.menu_receive);
        shareItem = menu.findItem(R.id.menu_share);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onContextualItemClicked(MenuItem item) {
        // Without a context the fragment cannot reach resources or show dialogs, so the click is
        // reported as not handled.
        if (frag.getContext() == null) {
            return false;
        }

        // One snapshot is taken so every branch below works on the same set.
        final Set<FFile> selection = getSelection();

        int itemId = item.getItemId();

        if (itemId == R.id.menu_download) {
            if (!selection.isEmpty()) {
                frag.download(selection);
            }
            // An empty selection still returns true: the click is consumed even though nothing
            // runs.
            return true;
        } else if (itemId == R.id.menu_copy) {
            if (!selection.isEmpty()) {
                frag.copyFiles(selection);
            }
            return true;
        } else if (itemId == R.id.menu_move) {
            if (!selection.isEmpty()) {
                frag.moveFiles(selection);
            }
            return true;
        } else if (itemId == R.id.menu_delete) {
            if (!selection.isEmpty()) {
                // The snack on `onDone` reports that deletion started, and `onError` reports
                // failure; both read strings through the fragment's resources.
                frag.getOps().delete(selection).observeWithProgress(frag, frag, new StateObserver<Boolean>() {
                    @Override
                    public void onDone(Boolean state) {
                        frag.snack(frag.getResources().getString(R.string.files_delete_started));
                    }

                    @Override
                    public void onError(Exception e) {
                        frag.snack(frag.getResources().getString(R.string.files_delete_failed));
                    }
                });
            }
            return true;
        } else if (itemId == R.id.menu_rename) {
            if (!selection.isEmpty()) {
                // Rename takes the first element; visibility rules show this item only when
                // exactly one file is selected.
                frag.showRenameDialog(selection.iterator().next());
            }
            return true;
        } else if (itemId == R.id.menu_copy_offline) {
            if (!selection.isEmpty()) {
                frag.getOps().markOffline(selection).observeWithProgress(frag, frag, new StateObserver<Boolean>() {
                    @Override
                    public void onDone(Boolean state) {
                        frag.snack(frag.getResources().getString(R.string.files_copy_offline_started));
                    }

                    @Override
                    public void onError(Exception e) {
                        frag.snack(frag.getResources().getString(R.string.files_copy_offline_failed));
                    }
                });
            }
            return true;
        } else if (itemId == R.id.menu_select_all) {
            // Select all adds every child of the fragment's current listing to the selection.
            select(frag.getFiles().children);
        } else if (itemId == R.id.menu_deselect_all) {
            clear();
        } else if (itemId == R.id.menu_receive) {
            if (!selection.isEmpty()) {
                frag.showShareReceiverDialog(selection.iterator().next());
            }
            return true;
        } else if (itemId == R.id.menu_share) {
            if (!selection.isEmpty()) {
                frag.showShareLinkDialog(selection.iterator().next());
            }
            return true;
        }

        return false;
    }

    @Override
    public void onSelectionChanged() {
        super.onSelectionChanged();

        // `file` is null for an empty selection; the `size() == 1` checks below short-circuit
        // before it is dereferenced.
        final FFile file = selection.isEmpty() ? null : selection.iterator().next();

        // Starts true and turns false for good once any selected file lacks `permWrite`. Example:
        // three files with the second read-only give false, hiding move and delete. An empty set
        // stays true, but those items also require a non-empty selection.
        boolean canWrite = true;
        for (FFile f : selection) {
            if (!canWrite || !f.permWrite) {
                canWrite = false;
            }
        }

        downloadItem.setVisible(!selection.isEmpty());
        copyItem.setVisible(!selection.isEmpty());
        moveItem.setVisible(!selection.isEmpty() && canWrite);
        deleteItem.setVisible(!selection.isEmpty() && canWrite);
        copyOfflineItem.setVisible(!selection.isEmpty());
        // Rename needs exactly one writable file; share needs link or mount permission; receive
        // needs a single directory with receive permission.
        renameItem.setVisible(selection.size() == 1 && file.permWrite);
        shareItem.setVisible(selection.size() == 1 && (file.permLink || file.permMount));
        receiveItem.setVisible(selection.size() == 1 && file.isDir && file.permReceive);
    }
}
