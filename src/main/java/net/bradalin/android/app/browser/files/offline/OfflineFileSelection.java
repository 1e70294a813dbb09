/*
 * Handles the contextual action bar for the offline browser. Delete removes the whole selection in
 * one call through the fragment's ops, reloading on success and showing a message on failure.
 * Select all and deselect all change the selection in place.
 */
package net.bradalin.android.app.browser.files.offline;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import net.bradalin.android.app.browser.files.FileSelection;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.app.R;

public class OfflineFileSelection extends FileSelection<OfflineBrowserFragment> {
	@SuppressWarnings("unused")
	private static final String TAG = OfflineFileSelection.class.getName();

	public OfflineFileSelection(OfflineBrowserFragment frag) {
		super(frag);
	}

	@Override
	public boolean onContextualItemClicked(MenuItem item) {
		if (item.getItemId() == R.id.menu_delete) {
			// The entire current selection goes in a single delete call; on failure no reload
			// happens, so the list keeps its old contents.
			frag.getOps().delete(getSelection()).observeWithProgress(frag, frag, new StateObserver<Boolean>() {
				@Override
				public void onDone(Boolean data) {
					frag.reload();
				}

				@Override
				public void onError(Exception e) {
					frag.snack(frag.getResources().getString(R.string.files_delete_failed));
				}
			});

			// Only delete returns true; the other handled items still fall through to return
			// false.
			return true;
		}
		else if (item.getItemId() == R.id.menu_select_all) {
			// Selects every child of the listing currently loaded in the fragment.
			select(frag.getFiles().children);
		}
		else if (item.getItemId() == R.id.menu_deselect_all) {
			clear();
		}

		return false;
	}

	@Override
	public void onStart(MenuInflater inflater, Menu menu) {
		super.onStart(inflater, menu);

		// The offline actions are added after the base class has set up the menu.
		inflater.inflate(R.menu.offline_selection_menu, menu);
	}
}
