/*
 * Builds the navigation drawer's list of places from a cached metadata root and routes taps on its
 * entries to the hosting activity. list() assembles items in a fixed order: profile and settings,
 * an expandable bookmarks group, sorted device mounts with an optional vault entry among them, an
 * expandable group of third-party connectors filtered by account config, then fixed top-level
 * entries. With no root it yields only the offline entry. onCreate casts the activity to the click
 * callback interface, so the activity must implement it. The connect-more group's expanded state
 * lives in a field that is saved across recreation, and list() also starts a background
 * subscription check that warns when expiry is close.
 */
package net.bradalin.android.app.browser.mounts;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.app.util.ProfilePicture;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.Executors;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.ui.CircularImageView;
import net.bradalin.android.foundation.ui.traits.WithDrawer;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.DisplayUtils;
import net.bradalin.android.foundation.util.MapWalker;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class DrawerMountListFragment extends BaseMountListFragment implements WithDrawer {
    private static final String TAG = DrawerMountListFragment.class
            .getCanonicalName();

    /**
     * Bundle key under which connectMoreExpanded survives recreation; the class-name prefix keeps
     * it distinct from keys that other classes save in the same bundle.
     */
    private static final String STATE_CONNECT_MORE_EXPANDED = DrawerMountListFragment.class
            .getName() + ".STATE_CONNECT_MORE_EXPANDED";

    /**
     * Whether the connect-more group is shown expanded. ConnectMoreItem clicks write it, list()
     * forces it true for first-time users, onSaveInstanceState saves it and onCreate restores it.
     */
    protected boolean connectMoreExpanded = false;

    /**
     * Callbacks the hosting activity implements; each drawer entry forwards its tap to exactly one
     * of these methods, with connect receiving the connector's display name and origin key.
     */
    public interface OnExtendedMountListItemClicked {
        void links(Mounts mounts);

        void jobs(Mounts mounts);

        void settings();

        void deleted();

        void offline();

        void recent();

        void vault();

        void connect(String name, String origin);
    }

    /**
     * The hosting activity, cast in onCreate; every item click goes through it.
     */
    OnExtendedMountListItemClicked onExtendedMountListItemClicked;

    /**
     * Turns true only when the expiration task's onDone runs, so every list() call before that
     * starts another check.
     */
    boolean expirationChecked = false;

    /**
     * With whole-day truncation, a warning appears when 0, 1 or 2 days remain.
     */
    private static final long EXPIRATION_THRESHOLD_DAYS = 3;

    /**
     * Reads the boolean at path external/<name>/enabled in the account config. A null config
     * counts as enabled, a null result as disabled; an exception disables the place unless
     * ApiErrors reports its cause as NOTFOUND, in which case it stays enabled.
     */
    private boolean is3rdPartyPlaceEnabled(Map<String, Object> account,
            String name) {
        boolean enabled = true;

        if (account != null) {
            try {
                Boolean boolEnabled = MapWalker.get(account, "external/" + name
                        + "/enabled", Boolean.class);

                if (boolEnabled != null) {
                    enabled = Boolean.valueOf(boolEnabled);
                } else {
                    enabled = false;
                }
            } catch (Exception e) {
                Log.w(TAG, "Exception while parsing app config.", e);
                if (ApiErrors.cause(e) != ApiErrors.NOTFOUND) {
                    enabled = false;
                }
            }
        }

        return enabled;
    }

    @Override
    protected List<MountListItem> list(MetadataCache.Root root) {
        List<MountListItem> list = new ArrayList<MountListItem>();

        // Without a root the drawer still offers offline files and nothing else.
        if (root == null) {
            list.add(new OfflineItem());

            return list;
        }

        list.add(new ProfileItem());
        list.add(new SettingsItem());

        // bookmarks
        List<MountListItem> bookmarkItems = new ArrayList<>();

        // A bookmark whose mount id is not found in the root is dropped silently.
        for (Bookmarks.Bookmark bookmark : root.bookmarks.bookmarks) {
            Mounts.Mount m = root.findMount(bookmark.mountId);

            if (m != null) {
                BookmarkItem bookmarkItem = new BookmarkItem(bookmark,
                        m);
                bookmarkItems.add(bookmarkItem);
            }
        }

        if (!bookmarkItems.isEmpty()) {
            // The group gets both its children and the drawer list; its starting expanded state
            // comes from the stored bookmarks preference.
            BookmarksItem bookmarksItem = new BookmarksItem(bookmarkItems, list);
            list.add(bookmarksItem);
            bookmarksItem.setExpanded(app().prefs().isBookmarksOpen());
        }

        List<DeviceItem> deviceItems = new ArrayList<DeviceItem>();

        for (Mounts.Mount m : root.mounts.mounts) {
            // Only mounts of type "device" become rows here; all other types are left out of this
            // section.
            if (m.type.equals("device")) {
                deviceItems.add(new DeviceItem(m));
            }
        }

        Collections.sort(deviceItems, new DeviceItemComparator());

        // Vault placement example: sorted items [hosted A, hosted B, other C] become [A, B, Vault,
        // C]; [other C, D] becomes [Vault, C, D]; if every item is hosted or there are none, the
        // vault goes last.
        if (app.isVaultEnabled()) {
            // insert the vault item above the first non-hosted item

            List<MountListItem> items = new ArrayList<MountListItem>();
            boolean vaultAdded = false;

            for (DeviceItem item : deviceItems) {
                if (!vaultAdded && !item.mount.origin.equals("hosted")) {
                    items.add(new VaultItem());
                    vaultAdded = true;
                }

                items.add(item);
            }

            if (!vaultAdded) {
                items.add(new VaultItem());
            }

            list.addAll(items);
        } else {
            list.addAll(deviceItems);
        }

        List<MountListItem> connectItems = new ArrayList<MountListItem>();

        // Each connector appears only when enabled for the account; the localized title doubles as
        // the name given to connect(), and the lowercase string is the origin key.
        if (is3rdPartyPlaceEnabled(root.cfg, "dropbox")) {
            connectItems.add(new ConnectorItem(R.string.list_connect_dropbox,
                    R.drawable.ic_list_dropbox, getResources().getString(R.string.list_connect_dropbox),
                    "dropbox"));
        }

        if (is3rdPartyPlaceEnabled(root.cfg, "googleDrive")) {
            connectItems.add(new ConnectorItem(
                    R.string.list_connect_google_drive,
                    R.drawable.ic_list_google_drive, getResources().getString(
                            R.string.list_connect_google_drive), "googledrive"));
        }

        if (is3rdPartyPlaceEnabled(root.cfg, "cloudDrive")) {
            connectItems.add(new ConnectorItem(R.string.list_connect_amazon,
                    R.drawable.ic_list_amazon,
                    getResources().getString(R.string.list_connect_amazon),
                    "clouddrive"));
        }

        if (is3rdPartyPlaceEnabled(root.cfg, "oneDrive")) {
            connectItems.add(new ConnectorItem(
                    R.string.list_connect_onedrive, R.drawable.ic_list_onedrive,
                    getResources().getString(R.string.list_connect_onedrive),
                    "onedrive"));
        }

        // The connect-more group is added only when at least one connector survived the filter.
        if (connectItems.size() > 0) {
            ConnectMoreItem connectMoreItem = new ConnectMoreItem(connectItems, list);

            list.add(connectMoreItem);
            // First-time users see the group open; this also overwrites the field, so it is saved
            // as expanded.
            if (app().prefs().isFirstTimer()) {
                connectMoreExpanded = true;
            }
            connectMoreItem.setExpanded(connectMoreExpanded);
        }

        list.add(new SharedItem());
        list.add(new OfflineItem());
        list.add(new DeletedItem());
        list.add(new RecentItem());
        list.add(new LinksItem());
        list.add(new JobsItem());

        // Subscription expiry check runs off the main thread and reports back through onDone.
        if (!expirationChecked) {
            new DataTask<Long>() {
                @Override
                protected Long work() throws Exception {
                    Map<String, Object> subscription = app().api()
                            .subscription().current();

                    if (subscription == null) {
                        // -1 marks "no usable data"; onDone ignores negatives.
                        return -1L;
                    }

                    Object validUntil = subscription.get("validUntil");

                    if (validUntil instanceof Long) {
                        // Milliseconds left are divided down to whole days, truncating toward
                        // zero: 60 hours left gives 2 and triggers the warning, and up to a day
                        // past expiry also gives 0, which still warns.
                        return (((Long) validUntil) - (new Date().getTime())) / 1000 / 60 / 60
                                / 24;
                    } else {
                        return -1L;
                    }
                }
            }.observe(this, new StateObserver<Long>() {
                public void onDone(Long daysUntilExpiration) {
                    // Only 0 to 2 days left shows the snackbar, with the day count choosing the
                    // plural form.
                    if (daysUntilExpiration >= 0
                            && daysUntilExpiration < EXPIRATION_THRESHOLD_DAYS) {
                        app().snack(
                                getActivity(),
                                getResources().getQuantityString(
                                        R.plurals.warning_expiration_days,
                                        daysUntilExpiration.intValue(),
                                        daysUntilExpiration), 0);
                    }

                    // Marked only after a result arrives, so a failed check is retried on the next
                    // list() call.
                    expirationChecked = true;
                }
            }).execute();
        }

        return list;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_CONNECT_MORE_EXPANDED, connectMoreExpanded);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            connectMoreExpanded = savedInstanceState.getBoolean(
                    STATE_CONNECT_MORE_EXPANDED, false);
        }
        // Throws ClassCastException if the activity does not implement the callback interface.
        onExtendedMountListItemClicked = (OnExtendedMountListItemClicked) getActivity();
        this.setHasOptionsMenu(true);
    }

    /**
     * All three drawer methods forward to the activity when it implements WithDrawer and do
     * nothing otherwise, for example when the fragment is not attached.
     */
    @Override
    public void withDrawerOpen() {
        FragmentActivity activity = getActivity();

        if (!(activity instanceof WithDrawer)) {
            return;
        }

        ((WithDrawer) activity).withDrawerOpen();
    }

    @Override
    public void withDrawerClose() {
        FragmentActivity activity = getActivity();

        if (!(activity instanceof WithDrawer)) {
            return;
        }

        ((WithDrawer) activity).withDrawerClose();
    }

    @Override
    public void withDrawerLock(int lockMode) {
        FragmentActivity activity = getActivity();

        if (!(activity instanceof WithDrawer)) {
            return;
        }

        ((WithDrawer) activity).withDrawerLock(lockMode);
    }

    /**
     * Closes the drawer once an item click has been handled, through the same activity forwarding.
     */
    @Override
    protected void postItemClickBehaviour() {
        withDrawerClose();
    }

    /**
     * Entry that opens the vault; list() places it only when the vault feature is enabled.
     */
    protected class VaultItem extends ResourceMountListItem {
        public VaultItem() {
            super(R.string.list_vault, R.drawable.ic_list_vault,
                    R.layout.item_mount_list_toplevel);
        }

        public boolean onClick() {
            onExtendedMountListItemClicked.vault();

            return true;
        }

        @Override
        public int getType() {
            return TYPE_TOPLEVEL;
        }
    }

    /**
     * Recent-files entry; like the other fixed entries it forwards its tap and returns true.
     */
    protected class RecentItem extends ResourceMountListItem {
        public RecentItem() {
            super(R.string.list_recent_files, R.drawable.ic_list_schedule,
                    R.layout.item_mount_list_toplevel);
        }

        @Override
        public boolean onClick() {
            onExtendedMountListItemClicked.recent();

            return true;
        }

        @Override
        public int getType() {
            return TYPE_TOPLEVEL;
        }
    }

    protected class DeletedItem extends ResourceMountListItem {
        public DeletedItem() {
            super(R.string.list_deleted_files, R.drawable.ic_list_delete,
                    R.layout.item_mount_list_toplevel);
        }

        @Override
        public boolean onClick() {
            onExtendedMountListItemClicked.deleted();

            return true;
        }

        @Override
        public int getType() {
            return TYPE_TOPLEVEL;
        }
    }

    /**
     * Header row showing the account's name and email; tapping it opens settings, the same as
     * SettingsItem.
     */
    protected class ProfileItem implements MountListItem {
        private static final int ICON_SIZE = 64;

        public ProfileItem() {
        }

        @Override
        public boolean onClick() {
            onExtendedMountListItemClicked.settings();

            return true;
        }

        @Override
        public int getType() {
            return TYPE_PROFILE;
        }

        @Override
        public void bind(MountListViewHolder holder) {
            View v = holder.itemView;

            final ImageView iv = v.findViewById(R.id.icon);
            TextView name = v.findViewById(R.id.name);
            name.setText(app.getUserName());
            TextView email = v.findViewById(R.id.email);
            email.setText(app.getUserEmail());

            // The picture loads asynchronously on the media-cache executor with a fallback
            // drawable, so bind() returns before the icon is set.
            ProfilePicture
                    .getInstance()
                    .setImageViewBitmapTask(app,
                            app.getAccountUserId(),
                            ICON_SIZE, R.drawable.ic_profile_account)
                    .observe(DrawerMountListFragment.this,
                            new StateObserver<Bitmap>() {
                                public void onDone(Bitmap bm) {
                                    // The loaded bitmap is rescaled to 32 dp in pixels and cut
                                    // into a circle before it replaces the icon.
                                    int captionContainerPx = DisplayUtils.dip2px(requireContext(), 32);
                                    Bitmap circleBitmap = CircularImageView.createCircularBitmap(
                                            Bitmap.createScaledBitmap(bm, captionContainerPx, captionContainerPx, false));
                                    iv.setImageDrawable(new BitmapDrawable(
                                            getResources(), circleBitmap));
                                }
                            }).execute(Executors.EXECUTOR_MEDIA_CACHE);
        }
    }

    protected class SettingsItem extends ResourceMountListItem {
        public SettingsItem() {
            super(R.string.menu_settings, R.drawable.ic_list_settings,
                    R.layout.item_mount_list_toplevel);
        }

        @Override
        public boolean onClick() {
            onExtendedMountListItemClicked.settings();

            return true;
        }

        @Override
        public int getType() {
            return TYPE_TOPLEVEL;
        }
    }

    protected class OfflineItem extends ResourceMountListItem {
        public OfflineItem() {
            super(R.string.list_offline_files, R.drawable.ic_list_offline_files,
                    R.layout.item_mount_list_toplevel);
        }

        @Override
        public boolean onClick() {
            onExtendedMountListItemClicked.offline();

            return true;
        }

        @Override
        public int getType() {
            return TYPE_TOPLEVEL;
        }
    }

    protected class LinksItem extends ResourceMountListItem {
        public LinksItem() {
            super(R.string.list_links, R.drawable.ic_list_links,
                    R.layout.item_mount_list_toplevel);
        }

        @Override
        public boolean onClick() {
            // Passes the mounts of the current root held by the base class.
            onExtendedMountListItemClicked.links(root.mounts);
            return true;
        }

        @Override
        public int getType() {
            return TYPE_TOPLEVEL;
        }
    }

    protected class JobsItem extends ResourceMountListItem {
        public JobsItem() {
            super(R.string.list_jobs, R.drawable.ic_list_jobs,
                    R.layout.item_mount_list_toplevel);
        }

        @Override
        public boolean onClick() {
            onExtendedMountListItemClicked.jobs(root.mounts);

            return true;
        }

        @Override
        public int getType() {
            return TYPE_TOPLEVEL;
        }
    }

    /**
     * Expandable group holding the ConnectorItem children built in list().
     */
    protected class ConnectMoreItem extends ExpandableItem {
        public ConnectMoreItem(List<MountListItem> children,
                List<MountListItem> expandList) {
            super(R.string.list_connect_more, R.drawable.ic_list_wifi,
                    children, expandList);
        }

        @Override
        public boolean onClick() {
            super.onClick();

            // The base click toggles expanded; copying it into the field makes the saved and
            // restored state follow the user's choice.
            connectMoreExpanded = expanded;

            // Unlike the action entries, this returns false.
            return false;
        }
    }

    /**
     * Child row inside the connect-more group that starts connecting a third-party place.
     */
    protected class ConnectorItem extends ResourceMountListItem {
        String origin;
        String name;

        public ConnectorItem(int title, int icon, String name, String origin) {
            super(title, icon, R.layout.item_mount_list_child);

            this.origin = origin;
            this.name = name;
        }

        @Override
        public boolean onClick() {
            onExtendedMountListItemClicked.connect(this.name, this.origin);

            return true;
        }

        @Override
        public int getType() {
            return TYPE_CHILD;
        }
    }
}
