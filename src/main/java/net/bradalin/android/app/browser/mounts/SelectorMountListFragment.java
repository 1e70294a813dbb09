/*
 * Builds a reduced place list for picking a location: an expandable bookmarks group, device mounts
 * sorted by DeviceItemComparator, then the shared entry. Unlike the drawer it has no profile,
 * vault, connectors or other fixed entries, and a missing root yields an empty list. It also
 * installs a search menu tied to the activity's searchable configuration.
 */
package net.bradalin.android.app.browser.mounts;

import android.app.SearchManager;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class SelectorMountListFragment extends BaseMountListFragment {
    private static final String TAG = SelectorMountListFragment.class
            .getCanonicalName();

    @Override
    protected List<MountListItem> list(MetadataCache.Root root) {
        List<MountListItem> list = new ArrayList<MountListItem>();

        // No root means nothing to choose from, so the list stays empty rather than offering
        // offline files.
        if (root == null) {
            return list;
        }

        List<MountListItem> bookmarkItems = new ArrayList<>();

        // Bookmarks whose mount is missing from the root are skipped.
        for (Bookmarks.Bookmark bookmark : root.bookmarks.bookmarks) {
            Mounts.Mount m = root.findMount(bookmark.mountId);

            if (m != null) {
                BookmarkItem bookmarkItem = new BookmarkItem(bookmark,
                        m);
                bookmarkItems.add(bookmarkItem);
            }
        }

        if (!bookmarkItems.isEmpty()) {
            BookmarksItem bookmarksItem = new BookmarksItem(bookmarkItems, list);
            list.add(bookmarksItem);
            bookmarksItem.setExpanded(app().prefs().isBookmarksOpen());
        }

        List<DeviceItem> deviceItems = new ArrayList<DeviceItem>();

        for (Mounts.Mount m : root.mounts.mounts) {
            // Only mounts of type "device" are listed.
            if (m.type.equals("device")) {
                deviceItems.add(new DeviceItem(m));
            }
        }

        Collections.sort(deviceItems, new DeviceItemComparator());

        list.addAll(deviceItems);

        list.add(new SharedItem());

        return list;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means only the selector menu's items are shown, whatever was added
        // before.
        menu.clear();

        inflater.inflate(R.menu.selector_browser_menu, menu);

        SearchManager searchManager = (SearchManager) requireContext().getSystemService(
                Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(
                R.id.menu_search).getActionView();
        // The search action view may be absent, so searchable info is attached only when it
        // exists.
        if (null != searchView) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(requireActivity().getComponentName()));
        }
    }
}
