/*
 * Base for the list of mounts and related entries, whose subclasses decide which rows appear by
 * building them with list() from a MetadataCache.Root. The Root comes from a RootViewModel scoped
 * to the activity. Model changes flow through handleRootUpdate into setRootContents or
 * setRootError, which replace the items list and refresh the adapter; the item's getType picks the
 * row layout. Row clicks are delegated to the bound item. Navigation goes through the host
 * activity, which must implement OnMountListItemClicked, and an item that returns true from
 * onClick triggers postItemClickBehaviour. Expandable rows insert and remove their children
 * directly in the shown items list.
 */
package net.bradalin.android.app.browser.mounts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.model.RootViewModel;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.app.util.BradalinFileIconCache;
import net.bradalin.android.foundation.tasks.DataWithState;
import net.bradalin.android.foundation.ui.BradalinFragment;
import net.bradalin.android.foundation.ui.traits.WithProgress;
import net.bradalin.android.foundation.ui.traits.WithTitle;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * Title and progress calls are forwarded to the hosting activity when it implements the matching
 * trait; otherwise they are silently ignored.
 */
public abstract class BaseMountListFragment extends BradalinFragment<BradalinApp> implements WithTitle, WithProgress {
    private static final String TAG = BaseMountListFragment.class.getName();

    private static final String STATE_MOUNTS_DATA = BaseMountListFragment.class.getName() + ".STATE_MOUNTS_DATA";

    /**
     * Navigation callbacks implemented by the host activity; onCreate casts the activity to this
     * type, so a host without it fails with ClassCastException.
     */
    public interface OnMountListItemClicked {
        void shared();
        void browse(Mounts.Mount mount);
        void browse(Mounts.Mount mount, String path);
        void browse(FilesProvider files);
        void browse(FilesProvider files, String path, boolean createAtRoot);
    }

    /**
     * View types returned by MountListItem.getType; onCreateViewHolder maps each to a layout and
     * throws for any other value.
     */
    protected static final int TYPE_TOPLEVEL = 0;
    protected static final int TYPE_EXPANDABLE = 1;
    protected static final int TYPE_CHILD = 2;
    protected static final int TYPE_PROFILE = 3;

    protected OnMountListItemClicked onMountListItemClicked;

    protected RootViewModel model;

    /**
     * Rows currently shown. The list is replaced on each root update and mutated in place by
     * expandable items, and the adapter reads it on every call.
     */
    protected List<MountListItem> items;

    protected MountListAdapter adapter;

    protected MetadataCache.Root root;

    @Override
    public void withTitleSet(String title) {
        FragmentActivity activity = getActivity();

        if (!(activity instanceof WithTitle)) {
            return;
        }

        ((WithTitle)activity).withTitleSet(title);
    }

    @Override
    public void withProgressShow(boolean show) {
        FragmentActivity activity = getActivity();

        if (!(activity instanceof WithProgress)) {
            return;
        }

        ((WithProgress)activity).withProgressShow(show);
    }

    /**
     * Refreshes the root each time the fragment becomes visible and resets the toolbar title to
     * the app name.
     */
    @Override
    public void onResume() {
        super.onResume();

        model.update();

        withTitleSet(getResources().getString(R.string.app_name));
    }

    /**
     * Builds the flat row list for a root. setRootError passes null after an IO failure, so
     * implementations must handle a null root.
     */
    protected abstract List<MountListItem> list(MetadataCache.Root root);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onMountListItemClicked = (OnMountListItemClicked) getActivity();

        items = new ArrayList<>();

        root = new MetadataCache.Root();

        // Scoped to the activity, so other fragments in the same activity that ask for
        // RootViewModel get the same instance and data.
        model = new ViewModelProvider(requireActivity()).get(RootViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.frag_mount_list, container, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        view.setLayoutManager(layoutManager);

        adapter = new MountListAdapter();
        view.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        model.getData().observe(getViewLifecycleOwner(), new Observer<DataWithState<MetadataCache.Root>>() {
            @Override
            public void onChanged(DataWithState<MetadataCache.Root> r) {
                handleRootUpdate(r);
            }
        });

        // Applies the current value immediately so the list is filled as soon as the view exists;
        // this expects the model to already hold a value.
        handleRootUpdate(model.getData().getValue());
    }

    /**
     * States other than error and done, such as loading, leave the current rows untouched.
     */
    protected void handleRootUpdate(DataWithState<MetadataCache.Root> r) {
        if (r.getState() == DataWithState.State.STATE_ERROR) {
            setRootError(r.getError());
        } else if (r.getState() == DataWithState.State.STATE_DONE) {
            setRootContents(r.getData());
        }
    }

    protected void setRootContents(MetadataCache.Root root) {
        this.root = root;
        this.items = list(root);

        adapter.notifyDataSetChanged();
    }

    /**
     * An IO failure shows an offline notice and rebuilds the rows from list(null), an unauthorized
     * error starts the auth flow, and any other error shows a message while keeping the old rows.
     */
    protected void setRootError(Exception error) {
        if (ApiErrors.cause(error) == ApiErrors.IO) {
            app.snack(getActivity(), R.string.files_list_error_offline_only);

            this.items = list(null);

            adapter.notifyDataSetChanged();
        } else if (ApiErrors.cause(error) == ApiErrors.UNAUTHORIZED) {
            app().authRequest(getActivity());
        } else {
            app().snack(getActivity(), R.string.list_mounts_error);
        }
    }

    public void reload() {
        model.update();
    }

    /**
     * Reads the outer items field on each call, so replacing that field and notifying is enough to
     * show a new list.
     */
    protected class MountListAdapter extends RecyclerView.Adapter<MountListViewHolder> {
        @Override
        public MountListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layoutId;

            switch (viewType) {
                case TYPE_TOPLEVEL:
                    layoutId = R.layout.item_mount_list_toplevel;
                    break;

                case TYPE_EXPANDABLE:
                    layoutId = R.layout.item_mount_list_expandable;
                    break;

                case TYPE_CHILD:
                    layoutId = R.layout.item_mount_list_child;
                    break;

                case TYPE_PROFILE:
                    layoutId = R.layout.item_mount_list_profile;
                    break;

                default:
                    throw new IllegalArgumentException("Unknown view type: " + viewType);
            }

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View view = inflater.inflate(layoutId, parent, false);

            return new MountListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MountListViewHolder holder, int position) {
            holder.item = items.get(position);
            holder.item.bind(holder);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The id is derived from the row object's hashCode.
         */
        @Override
        public long getItemId(int position) {
            return items.get(position).hashCode();
        }

        /**
         * The returned type selects the layout in onCreateViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }
    }

    /**
     * Keeps the item bound last so the click listener dispatches to whatever row this holder
     * currently shows.
     */
    protected class MountListViewHolder extends RecyclerView.ViewHolder {
        MountListItem item = null;

        public MountListViewHolder(View view) {
            super(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item is still null before the first bind, so early clicks are ignored.
                    if (item != null) {
                        if (item.onClick()) {
                            postItemClickBehaviour();
                        }
                    }
                }
            });
        }
    }

    /**
     * Hook for subclasses, run only after an item reports a handled navigation click; expand
     * toggles return false and skip it.
     */
    protected void postItemClickBehaviour() {}

    protected class DeviceItem implements MountListItem {
        Mounts.Mount mount;

        public DeviceItem(Mounts.Mount mount) {
            this.mount = mount;
        }

        @Override
        public void bind(MountListViewHolder holder) {
            View view = holder.itemView;

            ImageView iv = view.findViewById(R.id.icon);
            iv.setImageResource(BradalinFileIconCache.getIconForMount(mount));

            TextView tv = view.findViewById(R.id.title);
            tv.setText(mount.name);
        }

        @Override
        public boolean onClick() {
            onMountListItemClicked.browse(mount);

            return true;
        }

        @Override
        public int getType() {
            return TYPE_TOPLEVEL;
        }
    }

    /**
     * Orders device rows by their mount origin's index in ORIGIN_RANKS. hosted is 0, dropbox 1 and
     * desktop 5, while an unknown origin gets 6. Comparing hosted with onedrive gives 0 - 3 = -3,
     * so hosted comes first. Rows with the same origin compare equal.
     */
    protected static class DeviceItemComparator implements Comparator<DeviceItem> {
        private static final String[] ORIGIN_RANKS = new String[]{
                "hosted", "dropbox", "googledrive", "onedrive", "clouddrive", "desktop"
        };

        private int toRank(DeviceItem deviceItem) {
            for (int i = 0; i < ORIGIN_RANKS.length; ++i) {
                if (deviceItem.mount.origin.equals(ORIGIN_RANKS[i])) {
                    return i;
                }
            }

            // Unknown origins rank after all known ones
            return ORIGIN_RANKS.length;
        }

        @Override
        public int compare(DeviceItem self, DeviceItem other) {
            return toRank(self) - toRank(other);
        }
    }


    /**
     * Expandable bookmarks group that stores its open state in the app preferences whenever it is
     * toggled.
     */
    protected class BookmarksItem extends ExpandableItem {

        public BookmarksItem(List<MountListItem> children, List<MountListItem> peers) {
            super(R.string.list_bookmarks, R.drawable.ic_list_bookmark, children, peers);
        }

        @Override
        public boolean onClick() {
            super.onClick();

            // super.onClick has already flipped expanded, so this saves the new state.
            app().prefs().setBookmarksOpen(this.expanded);

            // Returning false keeps postItemClickBehaviour from running on a mere toggle.
            return false;
        }
    }

    protected class SharedItem extends ResourceMountListItem {
        public SharedItem() {
            super(R.string.list_shared, R.drawable.ic_list_share, R.layout.item_mount_list_toplevel);
        }

        @Override
        public boolean onClick() {
            onMountListItemClicked.shared();

            return true;
        }

        @Override
        public int getType() {
            return TYPE_TOPLEVEL;
        }
    }

    /**
     * Row that shows or hides its child rows directly below itself within the peers list.
     */
    protected abstract class ExpandableItem extends ResourceMountListItem {
        List<MountListItem> children;
        List<MountListItem> peers;
        boolean expanded;

        public ExpandableItem(int titleId, int iconId, List<MountListItem> children, List<MountListItem> peers) {
            super(titleId, iconId, R.layout.item_mount_list_expandable);

            this.children = children;
            this.peers = peers;
            this.expanded = false;
        }

        /**
         * Finds this item in peers by identity; position counts from 1 so it ends up at the slot
         * right after this item. With this item at index 2, the children are inserted at 3 and the
         * adapter is told about a range starting at 3 with children.size() rows. Collapsing
         * removes the children by equals. The adapter is notified only if peers is the list on
         * screen; if this item is not in peers, only the flag changes.
         */
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;

            int position = 1;

            for (MountListItem item : peers) {
                if (item == this) {
                    if (expanded) {
                        peers.addAll(position, children);
                    } else {
                        peers.removeAll(children);
                    }

                    if (peers == items) {
                        if (expanded) {
                            adapter.notifyItemRangeInserted(position, children.size());
                        } else {
                            adapter.notifyItemRangeRemoved(position, children.size());
                        }
                    }

                    // Leaves the loop right after peers was modified, since continuing to iterate
                    // a changed ArrayList would throw ConcurrentModificationException.
                    return;
                }

                position += 1;
            }
        }

        @Override
        public boolean onClick() {
            setExpanded(!expanded);

            return false;
        }

        /**
         * The arrow reflects the state: drop-down when collapsed, drop-up when expanded.
         */
        @Override
        public void bind(MountListViewHolder holder) {
            super.bind(holder);

            View view = holder.itemView;
            ImageView iv = view.findViewById(R.id.expand);

            if (!expanded) {
                iv.setImageResource(R.drawable.ic_list_arrow_drop_down);
            } else {
                iv.setImageResource(R.drawable.ic_list_arrow_drop_up);
            }
        }

        @Override
        public int getType() {
            return TYPE_EXPANDABLE;
        }
    }

    /**
     * Row whose title and icon come from resource ids fixed at construction.
     */
    protected abstract class ResourceMountListItem implements MountListItem {
        int titleId;
        int iconId;
        int layoutId;

        public ResourceMountListItem(int titleId, int iconId, int layoutId) {
            this.titleId = titleId;
            this.iconId = iconId;
            this.layoutId = layoutId;
        }

        @Override
        public void bind(MountListViewHolder holder) {
            View view = holder.itemView;

            ImageView iv = view.findViewById(R.id.icon);
            iv.setImageResource(iconId);

            TextView tv = view.findViewById(R.id.title);
            tv.setText(titleId);
        }
    }

    /**
     * Bookmark row shown as a child of the bookmarks group; a click browses the bookmark's mount
     * at its saved path.
     */
    protected class BookmarkItem implements MountListItem {

        ImageView iv;
        TextView tv;
        Bookmarks.Bookmark bookmark;
        Mounts.Mount mount;

        public BookmarkItem(Bookmarks.Bookmark bookmark, Mounts.Mount mount) {
            this.bookmark = bookmark;
            this.mount = mount;
        }

        @Override
        public void bind(MountListViewHolder holder) {
            View view = holder.itemView;

            iv = view.findViewById(R.id.icon);
            iv.setImageResource(R.drawable.ic_list_bookmark_dull);

            tv = view.findViewById(R.id.title);
            tv.setText(bookmark.name);
        }

        @Override
        public boolean onClick() {
            onMountListItemClicked.browse(mount, bookmark.path);
            return true;
        }

        @Override
        public int getType() {
            return TYPE_CHILD;
        }
    }

    /**
     * Contract for one row. bind fills the holder's views, onClick returns true when the click
     * navigated so postItemClickBehaviour runs, and getType must return one of the TYPE_
     * constants.
     */
    protected interface MountListItem {
        void bind(MountListViewHolder holder);

        boolean onClick();

        int getType();
    }
}
