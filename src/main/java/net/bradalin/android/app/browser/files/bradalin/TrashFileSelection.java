/*
 * Handles the contextual action bar while trash items are selected. Undelete hands the selected
 * items to the fragment's recoverTrash. Select all and deselect all change the selection in place.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashSet;
import java.util.Set;

import net.bradalin.android.app.browser.files.FileSelection;
import net.bradalin.android.app.files.DeletedFilesProvider;
import net.bradalin.android.app.model.FFile;
import net.bradalin.app.R;

public class TrashFileSelection extends FileSelection<TrashBrowserFragment> {
	@SuppressWarnings("unused")
	private static final String TAG = TrashFileSelection.class.getName();

	public TrashFileSelection(TrashBrowserFragment frag) {
		super(frag);
	}

	@Override
	public boolean onContextualItemClicked(MenuItem item) {
		// Only undelete returns true. Select all and deselect all update the selection but still
		// fall through to return false.
		if (item.getItemId() == R.id.menu_undelete) {
			Set<DeletedFilesProvider.FFileDeleted> files = new HashSet<>();
			for (FFile file : getSelection()) {
				// Each selected item is cast to FFileDeleted; a selected item of another type
				// would raise ClassCastException here.
				files.add((DeletedFilesProvider.FFileDeleted)file);
			}
			frag.recoverTrash(files);
			return true;
		}
		else if (item.getItemId() == R.id.menu_select_all) {
			// Selects every child of the listing the fragment currently holds.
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

		// The trash actions are inflated after the base class has set up the menu, so they are
		// added to its items.
		inflater.inflate(R.menu.trash_selection_menu, menu);
	}
}
