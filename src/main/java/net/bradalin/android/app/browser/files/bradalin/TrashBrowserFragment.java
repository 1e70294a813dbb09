/*
 * Shows trashed files in the shared file browser and lets the user restore them. A tap only
 * toggles an item's selection while selection mode is active. The TrashFileSelection installed in
 * onCreate gathers the chosen items and calls recoverTrash, which runs the restore through the ops
 * object created in onViewCreated. On success each restored path is broadcast through
 * ChangeMonitor, so subscribers such as the offline browser can refresh, and this list reloads.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Set;

import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileGridViewHolder;
import net.bradalin.android.app.browser.files.FileListViewHolder;
import net.bradalin.android.app.browser.files.FileViewHolder;
import net.bradalin.android.app.files.DeletedFilesProvider;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.model.BradalinFilesOps;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.app.R;

public class TrashBrowserFragment extends FileBrowserFragment {
	@SuppressWarnings("unused")
	private static final String TAG = TrashBrowserFragment.class.getName();

	@Override
	protected FileViewHolder createListItemHolder(FileBrowserFragment self, ViewGroup parent, LayoutInflater inflater) {
		return new TrashListViewHolder(inflater.inflate(R.layout.item_file_list, parent, false));
	}

	@Override
	protected FileViewHolder createGridItemHolder(FileBrowserFragment self, ViewGroup parent, LayoutInflater inflater) {
		return new TrashGridViewHolder(inflater.inflate(R.layout.item_file_grid, parent, false));
	}

	@Override
	public void onFileClick(FFile file) {
		// Null clicks are ignored, and outside selection mode a click does nothing, so trashed
		// files are never opened from here.
		if (file == null) {
			return;
		}

		if (isInSelectionMode()) {
			if (listSelection.isSelected(file)) {
				listSelection.deselect(file);
			}
			else {
				listSelection.select(file);
			}
		}
	}

	/**
	 * Needs ops, which is set in onViewCreated, so it must not run before the view exists. Both
	 * outcomes reload the list, so after a failure the list shows whatever the trash now holds.
	 */
	public void recoverTrash(Set<DeletedFilesProvider.FFileDeleted> files) {
		ops.recoverTrash(files).observeWithProgress(this, this, new StateObserver<Set<DeletedFilesProvider.FFileDeleted>>() {
			@Override
			public void onDone(Set<DeletedFilesProvider.FFileDeleted> data) {
				// Iterates the set handed to onDone by the operation, not the set passed in, and
				// broadcasts each entry's mount id and path.
				for (DeletedFilesProvider.FFileDeleted file : data) {
					ChangeMonitor.broadcastChange(getContext(), file.mountId, file.path);
				}

				snack(getResources().getString(R.string.undelete_done));

				reload();
			}

			@Override
			public void onError(Exception e) {
				snack(getResources().getString(R.string.undelete_fail));

				reload();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Installs the trash-specific selection, whose contextual menu offers undelete, select all
		// and deselect all.
		listSelection = new TrashFileSelection(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// This instance serves every later recoverTrash call.
		ops = new BradalinFilesOps(app);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items already present so that only the trash browser menu is shown.
		menu.clear();
		inflater.inflate(R.menu.trash_browser_menu, menu);
	}

	protected class TrashListViewHolder extends FileListViewHolder {
		public TrashListViewHolder(View itemView) {
			super(TrashBrowserFragment.this, itemView);
		}

		@Override
		protected void fixActions() {
			super.fixActions();

			// Runs after the base adjustment, so outside selection mode the control stays hidden;
			// INVISIBLE keeps its space, so the row layout does not shift.
			if (!isInSelectionMode()) {
				actions.setVisibility(View.INVISIBLE);
			}
		}
	}

	protected class TrashGridViewHolder extends FileGridViewHolder {
		public TrashGridViewHolder(View itemView) {
			super(TrashBrowserFragment.this, itemView);
		}

		@Override
		protected void fixActions() {
			super.fixActions();

			// Same rule as the list holder: the control is shown only while selecting.
			if (!isInSelectionMode()) {
				actions.setVisibility(View.INVISIBLE);
			}
		}
	}
}
