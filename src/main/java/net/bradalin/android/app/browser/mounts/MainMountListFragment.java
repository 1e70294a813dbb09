/*
 * Builds the main list of places. It holds a bookmarks group, the device mounts sorted, a
 * connect-more group of third-party connectors filtered by the app config, fixed top-level
 * entries, and an invite entry that appears only for some builds and servers. Besides building
 * rows, list() stores the config for the settings menu, may set a default auto-upload location,
 * starts a subscription expiration check until one succeeds, may show the media upload intro, and
 * clears the first-timer flag. Row clicks are forwarded to the hosting activity, which must
 * implement OnExtendedMountListItemClicked. The connect-more expansion state survives recreation
 * through the saved instance state.
 */
package net.bradalin.android.app.browser.mounts;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.account.InviteFriendsActivity;
import net.bradalin.android.app.intro.MediaUploadIntroDialogFragment;
import net.bradalin.android.app.settings.SettingsActivity;
import net.bradalin.android.app.util.AutouploadUtils;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class MainMountListFragment extends BaseMountListFragment {
    private static final String TAG = MainMountListFragment.class.getName();
    /**
     * Bundle key under which connectMoreExpanded is saved and restored.
     */
    private static final String STATE_CONNECT_MORE_EXPANDED = MainMountListFragment.class.getName() + ".STATE_CONNECT_MORE_EXPANDED";
    /**
     * A warning is shown only when 0, 1 or 2 whole days of the subscription remain.
     */
    private static final long EXPIRATION_THRESHOLD_DAYS = 3;

    /**
     * Mirrors the connect-more group's expansion: it is updated on click, forced true on first
     * run, saved in onSaveInstanceState and restored in onCreate.
     */
    protected boolean connectMoreExpanded = false;
    /**
     * Assigned in onCreate by casting the activity, so an activity that does not implement the
     * interface fails there with a ClassCastException.
     */
    OnExtendedMountListItemClicked onExtendedMountListItemClicked;
    /**
     * Set only when the expiration check succeeds, so a failed check is retried on the next list()
     * call.
     */
    boolean expirationChecked = false;
    /**
     * Config from the most recent list() call; the settings menu does nothing until it is
     * non-null.
     */
    Map<String, Object> appConfig;

    /**
     * A connector is enabled when there is no config or no "external" section. If the section
     * exists but has no entry for the key, the connector is off; otherwise the entry's "enabled"
     * flag decides. For example, {"external": {"dropbox": {"enabled": false}}} hides Dropbox and
     * also hides Google Drive, whose entry is missing. A bad cast or a missing flag lands in the
     * catch, which enables the connector only when ApiErrors.cause reports NOTFOUND.
     */
    private boolean is3rdPartyPlaceEnabled(Map<String, Object> appConfig, String placeKey) {
        if (appConfig != null) {
            try {
                HashMap<String, Object> appConfigExternal = ((HashMap<String, Object>) appConfig.get("external"));
                if (appConfigExternal != null) {
                    HashMap<String, Object> external = ((HashMap<String, Object>) appConfigExternal.get(placeKey));
                    if (external != null) {
                        // A missing "enabled" value makes this unboxing throw, which the catch
                        // below handles.
                        return ((Boolean) external.get("enabled")).booleanValue();
                    }
                    return false;
                }
            } catch (Exception e) {
                Log.w(TAG, "Exception while parsing app config.", e);

                if (ApiErrors.cause(e) == ApiErrors.NOTFOUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected List<MountListItem> list(MountsData mountsData) {
        List<MountListItem> items = new ArrayList<>();

        // Without an activity there are no resources or prefs to build rows from, so an empty list
        // is returned.
        if (getActivity() == null) {
            return items;
        }

        // With no mount data, only the offline entry is shown, so cached files stay reachable.
        if (mountsData == null) {
            items.add(new OfflineItem());
            return items;
        }

        List<MountListItem> bis = new ArrayList<>();
        // Bookmarks whose mount id does not resolve to a known mount are dropped.
        for (Bookmarks.Bookmark b : mountsData.bookmarks.bookmarks) {
            Mounts.Mount m = mountsData.findMount(b.mountId);
            if (m != null) {
                bis.add(new BookmarkItem(b, m));
            }
        }
        if (!bis.isEmpty()) {
            BookmarksItem bmi = new BookmarksItem(bis, items);
            items.add(bmi);
            bmi.setExpanded(app().prefs().isBookmarksOpen());
        }

        List<DeviceItem> dis = new ArrayList<>();
        // Only mounts of type "device" become rows here; they are sorted before being appended
        // after the bookmarks group.
        for (Mounts.Mount m : mountsData.mounts.mounts) {
            if (m.type.equals("device")) {
                dis.add(new DeviceItem(m));
            }
        }
        Collections.sort(dis, new DeviceItemComparator());
        items.addAll(dis);

        List<MountListItem> cis = new ArrayList<>();
        // Config keys are camel-cased, while the origin passed to connect() is the lower-case
        // form.
        if (is3rdPartyPlaceEnabled(mountsData.cfg, "dropbox")) {
            cis.add(new ConnectorItem(R.string.list_connect_dropbox, R.drawable.ic_list_dropbox, getResources().getString(R.string.list_connect_dropbox), "dropbox"));
        }
        if (is3rdPartyPlaceEnabled(mountsData.cfg, "googleDrive")) {
            cis.add(new ConnectorItem(R.string.list_connect_google_drive, R.drawable.ic_list_google_drive, getResources().getString(R.string.list_connect_google_drive), "googledrive"));
        }
        if (is3rdPartyPlaceEnabled(mountsData.cfg, "cloudDrive")) {
            cis.add(new ConnectorItem(R.string.list_connect_amazon, R.drawable.ic_list_amazon, getResources().getString(R.string.list_connect_amazon), "clouddrive"));
        }
        if (is3rdPartyPlaceEnabled(mountsData.cfg, "oneDrive")) {
            cis.add(new ConnectorItem(R.string.list_connect_onedrive, R.drawable.ic_list_onedrive, getResources().getString(R.string.list_connect_onedrive), "onedrive"));
        }
        if (cis.size() > 0) {
            ConnectMoreItem cmi = new ConnectMoreItem(cis, items);
            items.add(cmi);
            // On first run the group is forced open. Because the field keeps that value, it stays
            // open on later lists until the user collapses it.
            if (app().prefs().isFirstTimer()) {
                connectMoreExpanded = true;
            }
            cmi.setExpanded(connectMoreExpanded);
        }

        items.add(new SharedItem());
        items.add(new OfflineItem());
        items.add(new DeletedItem());
        items.add(new RecentItem());
        items.add(new LinksItem());
        items.add(new JobsItem());

        // Shown only when the resource flag is on and the configured base URL contains one of two
        // specific host names.
        if (getResources().getBoolean(R.bool.net_bradalin_app_config_invitefriends) &&
            (app().getPrefs().getBaseUrl().contains("app.bradalin.net") || app().getPrefs().getBaseUrl().contains("stage.bradalin.net"))) {
            items.add(new InviteFriendsItem());
        }

        appConfig = mountsData.cfg;

        // Runs when there is a config but no media upload mount, or when there is no media upload
        // path at all; in that second case appConfig may be null.
        if ((appConfig != null && app.prefs().getMediaUploadMount() == null) || app.prefs().getMediaUploadPath() == null) {
            new AutouploadUtils(app, mountsData.mounts, appConfig).setDefaultAutoUploadLocation();
        }

        // The check is started again on every list() until one attempt succeeds.
        if (!expirationChecked) {
            tasks.add(new ExpirationCheckTask(this)).execute();
        }

        if (app.prefs().isFirstTimer() && !app.prefs().isMediaUploadEnabled()) {
            MediaUploadIntroDialogFragment.create(mountsData.mounts, mountsData.cfg).show(getActivity().getSupportFragmentManager(), MediaUploadIntroDialogFragment.TAG);
        }

        // Cleared last, so the first-timer checks above still see true during this call.
        app().prefs().setFirstTimer(false);

        return items;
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
            connectMoreExpanded = savedInstanceState.getBoolean(STATE_CONNECT_MORE_EXPANDED, false);
        }

        // The hosting activity is the click target for every forwarding row below.
        onExtendedMountListItemClicked = (OnExtendedMountListItemClicked) getActivity();

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first avoids duplicate items from menus that were already inflated.
        menu.clear();

        inflater.inflate(R.menu.mount_browser_menu, menu);

        SearchManager searchManager =
           (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Connects the search action to the activity's searchable configuration, so submitted
        // queries go through the platform search service.
        SearchView searchView =
            (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(
            searchManager.getSearchableInfo(getActivity().getComponentName()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            // Needs both the config and the mounts; the item is still reported as handled when
            // neither is available yet.
            if (appConfig != null && mountsData != null) {
                SettingsActivity.start(getActivity(), appConfig, mountsData.mounts);
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public interface OnExtendedMountListItemClicked {
        void connect(String name, String origin);

        void offline(ImageView ivIcon, TextView tvTitle);

        void deleted(ImageView ivIcon, TextView tvTitle);

        void recent(ImageView ivIcon, TextView tvTitle);

        void links(Mounts mounts, ImageView ivIcon, TextView tvTitle);

        void jobs(Mounts mounts, ImageView ivIcon, TextView tvTitle);
    }

    /**
     * Child row under the connect-more group, with view type 2. A click passes the display name
     * and the lower-case origin to the activity.
     */
    protected class ConnectorItem extends ResourceMountListItem {
        String origin;
        String name;

        public ConnectorItem(int titleId, int iconId, String name, String origin) {
            super(titleId, iconId, R.layout.item_mount_list_child);
            this.origin = origin;
            this.name = name;
        }

        @Override
        public void onClick() {
            onExtendedMountListItemClicked.connect(name, origin);
        }

        @Override
        public int getType() {
            return 2;
        }
    }

    /**
     * Top-level row with view type 0. bind() keeps the icon and title views so a click can hand
     * them to the activity; before the first bind they are null.
     */
    protected class DeletedItem extends ResourceMountListItem {
        ImageView iv;
        TextView tv;

        public DeletedItem() {
            super(R.string.list_deleted_files, R.drawable.ic_list_delete, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            onExtendedMountListItemClicked.deleted(iv, tv);
        }

        @Override
        public void bind(MountListViewHolder holder) {
            super.bind(holder);

            View v = holder.itemView;

            iv = (ImageView) v.findViewById(R.id.icon);
            tv = (TextView) v.findViewById(R.id.title);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected class RecentItem extends ResourceMountListItem {
        ImageView iv;
        TextView tv;

        public RecentItem() {
            super(R.string.list_recent_files, R.drawable.ic_list_schedule, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            onExtendedMountListItemClicked.recent(iv, tv);
        }

        @Override
        public void bind(MountListViewHolder holder) {
            super.bind(holder);

            View v = holder.itemView;

            iv = (ImageView) v.findViewById(R.id.icon);
            tv = (TextView) v.findViewById(R.id.title);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected class LinksItem extends ResourceMountListItem {
        ImageView iv;
        TextView tv;

        public LinksItem() {
            super(R.string.list_links, R.drawable.ic_list_links, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            // Reads the fragment's current mountsData at click time, not the data from when the
            // row was created.
            onExtendedMountListItemClicked.links(mountsData.mounts, iv, tv);
        }

        @Override
        public void bind(MountListViewHolder holder) {
            super.bind(holder);

            View v = holder.itemView;

            iv = (ImageView) v.findViewById(R.id.icon);
            tv = (TextView) v.findViewById(R.id.title);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected class JobsItem extends ResourceMountListItem {
        ImageView iv;
        TextView tv;

        public JobsItem() {
            super(R.string.list_jobs, R.drawable.ic_list_jobs, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            // Like LinksItem, this passes the mounts as they are at click time.
            onExtendedMountListItemClicked.jobs(mountsData.mounts, iv, tv);
        }

        @Override
        public void bind(MountListViewHolder holder) {
            super.bind(holder);

            View v = holder.itemView;

            iv = (ImageView) v.findViewById(R.id.icon);
            tv = (TextView) v.findViewById(R.id.title);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected class OfflineItem extends ResourceMountListItem {
        ImageView iv;
        TextView tv;

        public OfflineItem() {
            super(R.string.list_offline_files, R.drawable.ic_list_offline_files, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            onExtendedMountListItemClicked.offline(iv, tv);
        }

        @Override
        public void bind(MountListViewHolder holder) {
            super.bind(holder);

            View v = holder.itemView;

            iv = (ImageView) v.findViewById(R.id.icon);
            tv = (TextView) v.findViewById(R.id.title);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /**
     * Unlike the other top-level rows, a click opens the invite screen directly instead of going
     * through the activity callback.
     */
    protected class InviteFriendsItem extends ResourceMountListItem {
        ImageView iv;
        TextView tv;

        public InviteFriendsItem() {
            super(R.string.list_invite_friends, R.drawable.ic_list_invite_friends, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
            startActivity(intent);
        }

        @Override
        public void bind(MountListViewHolder holder) {
            super.bind(holder);

            View v = holder.itemView;

            iv = (ImageView) v.findViewById(R.id.icon);
            tv = (TextView) v.findViewById(R.id.title);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected class ConnectMoreItem extends ExpandableItem {
        public ConnectMoreItem(List<MountListItem> children, List<MountListItem> allItems) {
            super(R.string.list_connect_more, R.drawable.ic_list_wifi, children, allItems);
        }

        /**
         * super.onClick() toggles the group first; the new state is then copied into the field so
         * it is saved and reused by the next list().
         */
        @Override
        public void onClick() {
            super.onClick();
            connectMoreExpanded = expanded;
        }
    }

    /**
     * Static so it does not hold the fragment implicitly; the fragment is reached through the task
     * context and is registered with its task list.
     */
    protected static class ExpirationCheckTask extends BradalinContextTask<MainMountListFragment, Void, Long> {
        public ExpirationCheckTask(MainMountListFragment ctx) {
            super(ctx, ctx.tasks());
        }

        @Override
        protected Long doWork(Void... params) throws Exception {
            Map<String, Object> plan = contextEx().app().api().subscription().current();

            if (plan == null) {
                return -1L;
            }

            Object validUntil = plan.get("validUntil");
            if (validUntil != null && validUntil instanceof Long) {
                long daysValid = (((Long) validUntil) - new Date().getTime()) / 1000 / 60 / 60 / 24;
                return daysValid;
            } else {
                return -1L;
            }
        }

        @Override
        protected void onSuccess(Long days) {
            MainMountListFragment ctx = contextEx();

            if (days >= 0 && days < EXPIRATION_THRESHOLD_DAYS) {
                ctx.app().snack(ctx.getView(), ctx.getResources().getQuantityString(R.plurals.warning_expiration_days, days.intValue(), days), 0);
            }

            ctx.expirationChecked = true;
        }

        @Override
        protected void onError(Exception e) {
        }
    }
}
