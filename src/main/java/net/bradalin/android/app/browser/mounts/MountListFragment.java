/*
 * Builds a shorter list of places: a bookmarks group for bookmarks whose mount is known, with its
 * expansion taken from prefs, then device mounts sorted by DeviceItemComparator, then the shared
 * entry. mountsData must be non-null here, because its bookmarks and mounts are read without any
 * check.
 */
package net.bradalin.android.app.browser.mounts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;

public class MountListFragment extends BaseMountListFragment {
    private static final String TAG = "net.bradalin.android.app.browser.mounts.MountListFragment";

    @Override
    protected List<MountListItem> list(MountsData mountsData) {
        List<MountListItem> items = new ArrayList<>();

        List<MountListItem> is = new ArrayList<>();
        for (Bookmarks.Bookmark b : mountsData.bookmarks.bookmarks) {
            Mounts.Mount m = mountsData.findMount(b.mountId);
            if (m != null) {
                is.add(new BookmarkItem(b, m));
            }
        }
        if (!is.isEmpty()) {
            BookmarksItem bmi = new BookmarksItem(is, items);
            items.add(bmi);
            bmi.setExpanded(app().prefs().isBookmarksOpen());
        }

        // Only mounts whose type is "device" are listed, and they follow the bookmarks group.
        List<DeviceItem> dis = new ArrayList<>();
        for (Mounts.Mount m : mountsData.mounts.mounts) {
            if (m.type.equals("device")) {
                dis.add(new DeviceItem(m));
            }
        }
        Collections.sort(dis, new DeviceItemComparator());
        items.addAll(dis);

        items.add(new SharedItem());

        return items;
    }
}
