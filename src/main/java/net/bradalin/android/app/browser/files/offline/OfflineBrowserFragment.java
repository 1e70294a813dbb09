/*
 * Lists files held for offline use, each with a popup offering delete and info, plus an
 * OfflineFileSelection for bulk delete. Each item holder binds its action control to a popup built
 * by setupActionsMenu. Both the popups and the selection act through the ops object created in
 * onViewCreated. While started, the fragment listens for ChangeMonitor broadcasts, refreshes its
 * model when a change falls within the shown folder's scope, and requests an offline sync. A long
 * press starts selection only on writable files.
 */
package net.bradalin.android.app.browser.files.offline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileGridViewHolder;
import net.bradalin.android.app.browser.files.FileListViewHolder;
import net.bradalin.android.app.browser.files.FileViewHolder;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.model.FilesOps;
import net.bradalin.android.app.model.OfflineFilesOps;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.app.R;

public class OfflineBrowserFragment extends FileBrowserFragment {
	@SuppressWarnings("unused")
	private static final String TAG = OfflineBrowserFragment.class.getName();

	/**
	 * Builds a popup anchored on the holder's action view and makes a tap on that view show it.
	 * The holder is captured rather than its item, so getItem is read at click time and acts on
	 * whatever file the recycled holder is bound to then.
	 */
	protected PopupMenu setupActionsMenu(View anchorView, final FileViewHolder holder) {
		final PopupMenu actionsMenu = new PopupMenu(getActivity(), anchorView);

		actionsMenu.inflate(R.menu.offline_item_actions_menu);

		actionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				if (item.getItemId() == R.id.menu_delete) {
					// A successful delete refreshes the model in place. A failure only shows a
					// message and leaves the list unchanged.
					ops.delete(holder.getItem()).observeWithProgress(OfflineBrowserFragment.this, OfflineBrowserFragment.this, new StateObserver<FilesOps.DeleteUndoData>() {
						@Override
						public void onDone(FilesOps.DeleteUndoData data) {
							model.update();
						}

						@Override
						public void onError(Exception e) {
							snack(getResources().getString(R.string.delete_single_fail));
						}
					});
				}
				else if (item.getItemId() == R.id.menu_info) {
					showFileInfoDialog(holder.getItem());
				}
				else {
					// Unhandled ids report false so the click is not consumed.
					return false;
				}

				return true;
			}
		});

		anchorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionsMenu.show();
			}
		});

		return actionsMenu;
	}

	protected class OfflineFileListViewHolder extends FileListViewHolder {
		protected PopupMenu actionsMenu;

		public OfflineFileListViewHolder(View itemView) {
			super(OfflineBrowserFragment.this, itemView);

			actionsMenu = setupActionsMenu(actions, this);
		}

		/**
		 * Does not call the base version: the control is shown whenever no selection is started
		 * and hidden while one is. A null listSelection counts as not selecting.
		 */
		@Override
		public void fixActions() {
			if (listSelection != null && listSelection.isStarted()) {
				actions.setVisibility(View.INVISIBLE);
			}
			else {
				actions.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Keeps the base fixActions, so only list rows use the selection-based visibility rule above.
	 */
	protected class OfflineFileGridViewHolder extends FileGridViewHolder {
		protected PopupMenu actionsMenu;

		public OfflineFileGridViewHolder(View itemView) {
			super(OfflineBrowserFragment.this, itemView);

			actionsMenu = setupActionsMenu(actions, this);
		}

	}

	@Override
	protected FileViewHolder createListItemHolder(FileBrowserFragment self, ViewGroup parent, LayoutInflater inflater) {
		return new OfflineFileListViewHolder(inflater.inflate(R.layout.item_file_list, parent, false));
	}

	@Override
	protected FileViewHolder createGridItemHolder(FileBrowserFragment self, ViewGroup parent, LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.item_file_grid, parent, false);
		// Forces the cell width to frameItemWidth before the holder is built, overriding the width
		// from the inflated layout.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = frameItemWidth;
		view.setLayoutParams(params);
		return new OfflineFileGridViewHolder(view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listSelection = new OfflineFileSelection(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ops = new OfflineFilesOps(app);
	}

	@Override
	public void onStart() {
		super.onStart();

		ChangeMonitor.subscribeChanges(this, new ChangeMonitor.ChangeCallback() {
			@Override
			public void onChange(String mountId, String path) {
				// The check compares the shown folder against the parent of the changed path. If
				// /a/b/c.txt yields /a/b, then viewing /a/b or /a/b/sub on the same mount triggers
				// an update, while viewing /a does not.
				String parentPath = PathUtils.parent(path);

				if (mountId.equals(files.file.mountId) && files.file.path.startsWith(parentPath)) {
					model.update();
				}
			}
		});

		// A sync is requested on every start, not only the first.
		OfflineSyncManager.getInstance(app).requestOfflineSync();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.offline_browser_menu, menu);
	}

	@Override
	public boolean onFileLongClick(FFile file) {
		// For files without write permission, returning false keeps a long press from starting a
		// selection.
		if (file.permWrite) {
			return super.onFileLongClick(file);
		}

		return false;
	}
}
