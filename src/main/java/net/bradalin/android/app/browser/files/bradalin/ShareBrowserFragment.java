/*
 * Browser for shared mounts. It disables list selection and file operations and hands directory
 * clicks to the hosting activity as a child provider instead of navigating in place. List and grid
 * rows get a share settings button. The two view holder classes behave the same apart from their
 * base class: the button opens `ShareInternalDialogFragment` for the row's mount and is shown only
 * on mount root rows, and the icon comes from the app's small icon set.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileGridViewHolder;
import net.bradalin.android.app.browser.files.FileListViewHolder;
import net.bradalin.android.app.browser.files.FileViewHolder;
import net.bradalin.android.app.browser.mounts.BaseMountListFragment;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.share.ShareInternalDialogFragment;
import net.bradalin.app.R;

public class ShareBrowserFragment extends FileBrowserFragment {
    private static final String TAG = ShareBrowserFragment.class.getName();

    /**
     * Set in `onCreate` only when the hosting activity implements the callback.
     */
    protected BaseMountListFragment.OnMountListItemClicked onMountListItemClicked;

    protected class ShareListViewHolder extends FileListViewHolder {
        public ShareListViewHolder(View itemView) {
            super(ShareBrowserFragment.this, itemView);

            // `item` is read at click time, so the dialog opens for whichever file the holder is
            // bound to when tapped.
            actions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareInternalDialogFragment.create(requireContext(), item.mountId)
                        .showFullscreen(getParentFragmentManager(), ShareInternalDialogFragment.TAG);
                }
            });

            actions.setImageResource(R.drawable.ic_share_editlink);

            // Hidden until `fixActions` runs for a bound item; INVISIBLE keeps the button's space
            // so rows stay aligned.
            actions.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void fixActions() {
            super.fixActions();

            // Only mount roots get the share button; other rows keep its space but hide it.
            if (item.isMountRoot) {
                actions.setVisibility(View.VISIBLE);
            } else {
                actions.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void fixIcon() {
            // Replaces the base icon logic with the app's small icon for the item.
            icon.setImageBitmap(frag.app().icons().getSmall(item));
        }
    }

    protected class ShareGridViewHolder extends FileGridViewHolder {
        public ShareGridViewHolder(View itemView) {
            super(ShareBrowserFragment.this, itemView);

            actions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareInternalDialogFragment.create(requireContext(), item.mountId)
                        .showFullscreen(getParentFragmentManager(), ShareInternalDialogFragment.TAG);
                }
            });

            actions.setImageResource(R.drawable.ic_share_editlink);

            actions.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void fixActions() {
            super.fixActions();

            if (item.isMountRoot) {
                actions.setVisibility(View.VISIBLE);
            } else {
                actions.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void fixIcon() {
            icon.setImageBitmap(frag.app().icons().getSmall(item));
        }
    }

    @Override
    public void onFileClick(FFile file) {
        if (file.isDir) {
            // The child provider may be null, in which case the click does nothing.
            FilesProvider provider = model.getProvider().child(file);

            if (provider != null) {
                onMountListItemClicked.browse(provider, null, true);
            }
        } else {
            // Files other than directories fall back to the base click handling.
            super.onFileClick(file);
        }

    }

    @Override
    protected FileViewHolder createListItemHolder(FileBrowserFragment frag, ViewGroup parent, LayoutInflater inflater) {
        return new ShareListViewHolder(inflater.inflate(R.layout.item_file_list, parent, false));
    }

    @Override
    protected FileViewHolder createGridItemHolder(FileBrowserFragment frag, ViewGroup parent, LayoutInflater inflater) {
        return new ShareGridViewHolder(inflater.inflate(R.layout.item_file_grid, parent, false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared after `super.onCreate`, so anything the base set in these fields there is
        // dropped and selection and operations are off.
        listSelection = null;
        ops = null;

        if (getActivity() instanceof BaseMountListFragment.OnMountListItemClicked) {
            onMountListItemClicked = (BaseMountListFragment.OnMountListItemClicked) getActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Sort is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.menu_sort) {
            showSortDialog();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears inherited items so only the share browser menu is shown.
        menu.clear();
        inflater.inflate(R.menu.share_browser_menu, menu);
    }
}
