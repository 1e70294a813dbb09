/*
 * An Android activity that hosts the main file browser. A bottom navigation bar switches among the
 * files home, recent, shared and search lists, and a drawer holds the mount list; each list is
 * shown by swapping a fragment into the R.id.frag container. Intents arriving at onCreate or
 * onNewIntent are parsed by processIntent, which records a start location for upload intents, runs
 * searches, or completes an external cloud connection. Connectivity events and the root metadata
 * model toggle navigation items between online and offline. onInitialize seeds the media upload
 * destination and runs a first-time notification and media upload flow, and both media permission
 * launchers end in onMediaPermissionsChanged, which starts or stops workers to match what was
 * granted.
 */
package net.bradalin.android.app.browser;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationBarView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.Preferences;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.BradalinBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.ShareBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.TrashBrowserFragment;
import net.bradalin.android.app.browser.files.offline.OfflineBrowserFragment;
import net.bradalin.android.app.browser.jobs.JobListFragment;
import net.bradalin.android.app.browser.links.LinkListFragment;
import net.bradalin.android.app.browser.mounts.BaseMountListFragment;
import net.bradalin.android.app.browser.mounts.DrawerMountListFragment;
import net.bradalin.android.app.files.DeletedFilesProvider;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.MountPathFilesProvider;
import net.bradalin.android.app.files.OfflineFilesProvider;
import net.bradalin.android.app.files.RecentFilesProvider;
import net.bradalin.android.app.files.SearchFilesProvider;
import net.bradalin.android.app.files.SharedFilesProvider;
import net.bradalin.android.app.gallery.BradalinGalleryActivity;
import net.bradalin.android.app.intro.MediaUploadIntroDialogFragment;
import net.bradalin.android.app.media.MediaBackupWorker;
import net.bradalin.android.app.media.MediaScanRecentWorker;
import net.bradalin.android.app.media.MediaStoreUtils;
import net.bradalin.android.app.media.MediaUploadWorker;
import net.bradalin.android.app.media.MediaWatchWorker;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.saf.BradalinDocumentProvider;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.app.settings.SettingsFragment;
import net.bradalin.android.app.util.ConnectivityReceiver;
import net.bradalin.android.app.util.DownloadProxyActivity;
import net.bradalin.android.app.util.Permissions;
import net.bradalin.android.app.util.VaultIntegration;
import net.bradalin.android.foundation.sdk.Ota;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.ui.dialogs.BradalinDialogFragment;
import net.bradalin.android.foundation.ui.dialogs.PermissionExplanationDialogFragment;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.CustomTabsBrowser;
import net.bradalin.android.foundation.util.EventBus;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class BrowserActivity
        extends
        BaseBrowserActivity
        implements
        FileBrowserFragment.OnFileOpenCallback,
        DrawerMountListFragment.OnExtendedMountListItemClicked,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    /**
     * Values for showBar: BAR_TOOLS shows the regular toolbar and BAR_CONTEXT the contextual bar;
     * any other value hides both bars.
     */
    protected static final int BAR_CONTEXT = 1;
    protected static final int BAR_TOOLS = 0;

    /**
     * Log tag, the fully qualified class name.
     */
    private static final String TAG = BrowserActivity.class.getName();

    private static final boolean HANDLE_COMMON_MEDIA_VIA_HTTPS = true;

    /**
     * Passed as the limit to RecentFilesProvider by both navigateRecent and recent, so both recent
     * lists are built with the same cap of 256.
     */
    private static final int MAX_RECENT_FILES = 256;

    /**
     * Intent actions prefixed with the class name; processIntent treats ACTION_UPLOAD_OK and
     * ACTION_UPLOAD_OPEN alike.
     */
    public static final String ACTION_UPLOAD_OK = BrowserActivity.class.getName() + ".ACTION_UPLOAD_OK";
    public static final String ACTION_UPLOAD_FAIL = BrowserActivity.class.getName() + ".ACTION_UPLOAD_FAIL";
    public static final String ACTION_UPLOAD_OPEN = BrowserActivity.class.getName() + ".ACTION_UPLOAD_OPEN";

    /**
     * Extra keys for upload intents; processIntent copies them into startMountId, startPath and
     * startFile, which showHomeScreen later consumes.
     */
    public static final String ARG_MOUNT = BrowserActivity.class.getName() + ".ARG_MOUNT";
    public static final String ARG_FILE = BrowserActivity.class.getName() + ".ARG_FILE";
    public static final String ARG_PATH = BrowserActivity.class.getName() + ".ARG_PATH";

    /**
     * Toolbar shown in place of the base toolBar while a contextual mode is active; its menu is
     * cleared and refilled by each mode that starts.
     */
    MaterialToolbar contextBar;

    /**
     * Bottom navigation whose items at index 1 to 3 are disabled while offline; the item at index
     * 0 is never disabled.
     */
    NavigationBarView navView;

    /**
     * Registered in onCreate because the ActivityResult API requires registration before the
     * activity is started. The notifications launcher's callback shows the media upload intro
     * whatever the user chose, while both media launchers' callbacks run
     * onMediaPermissionsChanged.
     */
    ActivityResultLauncher<String> notificationsPermissionLauncher;
    ActivityResultLauncher<String[]> autouploadPermissionLauncher;
    ActivityResultLauncher<String[]> backupPermissionLauncher;

    /**
     * Optional source of the search scope bundle, read by onSearchRequested and, as a fallback, by
     * processIntent when a search intent carries no app data; when it is null, search gets a null
     * mount and path.
     */
    SearchContextProvider searchContextProvider;

    public void setSearchContextProvider(SearchContextProvider searchContextProvider) {
        this.searchContextProvider = searchContextProvider;
    }

    /**
     * Routes the title to whichever bar is visible: the contextual bar during a contextual mode,
     * otherwise the base toolbar.
     */
    @Override
    public void withTitleSet(String title) {
        if (isInContextualMode()) {
            contextBar.setTitle(title);
        } else {
            super.withTitleSet(title);
        }
    }

    /**
     * For the two defined values exactly one bar is visible; for example showBar(BAR_CONTEXT) sets
     * toolBar to GONE and contextBar to VISIBLE.
     */
    protected void showBar(int bar) {
        toolBar.setVisibility(bar == BAR_TOOLS ? View.VISIBLE : View.GONE);
        contextBar.setVisibility(bar == BAR_CONTEXT ? View.VISIBLE : View.GONE);
    }

    /**
     * The contextual bar is prepared and shown only when the base class accepts the mode; a
     * refusal leaves the toolbar as it was and returns false.
     */
    @Override
    public boolean startContextualMode(ContextualMode contextMode) {
        if (super.startContextualMode(contextMode)) {
            Menu menu = contextBar.getMenu();
            // Clearing first keeps items inflated by a previous mode from piling up next to the
            // new mode's items.
            menu.clear();

            contextualMode.onStart(getMenuInflater(), menu);

            showBar(BAR_CONTEXT);

            return true;
        }

        return false;
    }

    /**
     * Restores the regular toolbar only when the base class actually ended the mode.
     */
    @Override
    public boolean stopContextualMode(ContextualMode contextMode) {
        if (super.stopContextualMode(contextMode)) {
            showBar(BAR_TOOLS);
            return true;
        }
        return false;
    }

    /**
     * Opens the system search UI through the deprecated startSearch, attaching the current search
     * context as app data so the resulting ACTION_SEARCH intent can be scoped to a mount and path
     * in processIntent. Returns true to mark the request handled.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onSearchRequested() {
        startSearch(null, false, searchContextProvider != null ? searchContextProvider.getSearchContext() : null, false);

        return true;
    }

    /**
     * Resets to the home screen. Nothing happens until the root metadata has loaded; then the back
     * stack is popped entry by entry with popBackStackImmediate, so the home screen starts from an
     * empty stack.
     */
    protected void navigateFiles() {
        MetadataCache.Root root = rootModel.getData().getValue().getData();
        if (root != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            while (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }
            showHomeScreen(root);
        }
    }

    /**
     * Shows the recent list as the new root: the back stack is cleared first and the fragment is
     * committed without addToBackStack, so back does not return to the previous list.
     */
    protected void navigateRecent() {
        FileBrowserFragment fragment = new BradalinBrowserFragment();
        Bundle args = new Bundle();
        args.putSerializable(FileBrowserFragment.ARG_PROVIDER, new RecentFilesProvider(getResources().getString(R.string.list_recent_files), MAX_RECENT_FILES));
        fragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
        fragmentManager.beginTransaction()
                .replace(R.id.frag, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Same clear-and-replace pattern as navigateRecent, but with a ShareBrowserFragment driven by
     * a SharedFilesProvider titled from resources.
     */
    protected void navigateShared() {
        SharedFilesProvider sharesProvider = new SharedFilesProvider(getResources().getString(R.string.list_shared));
        FileBrowserFragment fragment = new ShareBrowserFragment();

        Bundle args = new Bundle();
        args.putSerializable(ShareBrowserFragment.ARG_PROVIDER, sharesProvider);

        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();

        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }

        fragmentManager
                .beginTransaction()
                .replace(R.id.frag, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Clears the back stack, then hands a new SearchFilesProvider to the base browse method.
     */
    protected void navigateSearch() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
        browse(new SearchFilesProvider(""));
    }

    /**
     * Shown only when root metadata is available, because the dialog is built from its mounts and
     * cfg.
     */
    private void showMediaUploadIntroDialog() {
        MetadataCache.Root root = rootModel.getData().getValue().getData();
        if (root != null) {
            showDialogFullscreen(
                    MediaUploadIntroDialogFragment.create(this, root.mounts, root.cfg),
                    MediaUploadIntroDialogFragment.TAG);
        }
    }

    /**
     * Wires the bottom navigation, contextual bar and drawer, registers the three permission
     * launchers, and parses the launching intent last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contextBar = findViewById(R.id.contextbar);

        navView = findViewById(R.id.nav_view);

        navView.setVisibility(View.VISIBLE);
        // Each navigation item id maps to one navigate method; returning true for any id,
        // including ids not listed, marks the item as selected.
        navView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.nav_files) {
                    navigateFiles();
                } else if (id == R.id.nav_recent) {
                    navigateRecent();
                } else if (id == R.id.nav_shared) {
                    navigateShared();
                } else if (id == R.id.nav_search) {
                    navigateSearch();
                }
                return true;
            }
        });

        contextBar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bar_back, getTheme()));
        contextBar.setOverflowIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bar_overflow, getTheme()));
        // While a contextual mode is active every click is consumed, and the mode ends only when
        // its handler returns true for the item. Outside a mode, clicks are left unhandled.
        contextBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (isInContextualMode()) {
                    if (contextualMode.onContextualItemClicked(item)) {
                        stopContextualMode(contextualMode);
                    }

                    return true;
                }

                return false;
            }
        });
        // The back arrow on the contextual bar goes through the back dispatcher, so it is handled
        // exactly like a system back press.
        contextBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        // Puts the drawer mount list in place on every creation, including after recreation; state
        // loss is allowed for this commit.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.drawer_content, new DrawerMountListFragment())
                .commitAllowingStateLoss();

        notificationsPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean result) {
                        showMediaUploadIntroDialog();
                    }
                });

        autouploadPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        onMediaPermissionsChanged();
                    }
                });

        backupPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        onMediaPermissionsChanged();
                    }
                });

        // Only upload intents make processIntent return true, so reinitialize is set only when a
        // start location was recorded.
        reinitialize = processIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent delivered to the running activity is parsed the same way, and its result
        // overwrites reinitialize.
        reinitialize = processIntent(intent);
    }

    /**
     * Returns true only for upload OK or open intents, after storing their mount, path and file
     * extras. Search and view intents are acted on at once and return false, as does a null intent
     * or one without an action.
     */
    protected boolean processIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        String action = intent.getAction();
        if (action != null) {
            if (action.equals(ACTION_UPLOAD_OK) || action.equals(ACTION_UPLOAD_OPEN)) {
                this.startMountId = intent.getStringExtra(ARG_MOUNT);
                this.startPath = intent.getStringExtra(ARG_PATH);
                this.startFile = intent.getStringExtra(ARG_FILE);
                return true;
            } else if (action.equals(Intent.ACTION_SEARCH)) {
                // The search scope comes from the intent's app data first, then from the current
                // searchContextProvider; either source may leave mount and path null.
                String query = intent.getStringExtra(SearchManager.QUERY);
                Bundle searchData = intent.getBundleExtra(SearchManager.APP_DATA);
                if (searchData == null && searchContextProvider != null) {
                    searchData = searchContextProvider.getSearchContext();
                }
                String searchMountId = null;
                String searchPath = null;

                if (searchData != null) {
                    searchMountId = searchData.getString(SearchFilesProvider.ARG_MOUNT, null);
                    searchPath = searchData.getString(SearchFilesProvider.ARG_PATH, null);
                }

                search(query, searchMountId, searchPath);
            } else if (action.equals(Intent.ACTION_VIEW)) {
                // Handles a callback whose query parameters report an external cloud connection. A
                // result of ok in any letter case counts as success; any other value or a missing
                // one counts as failure. The cloud parameter names the service in the toast and
                // defaults to the word cloud.
                Uri uri = intent.getData();
                if (uri == null) {
                    return false;
                }

                final String result = uri.getQueryParameter("result");
                String cloud = uri.getQueryParameter("cloud");
                if (cloud == null) {
                    cloud = "cloud";
                }

                if (result != null && result.equalsIgnoreCase("ok")) {
                    app.toast(this, getResources().getString(R.string.external_cloud_connect_ok, cloud));

                    // On success with a mount parameter, for example mount=m1, mount m1 is fetched
                    // in the background and browsed at its root path; without the parameter only
                    // the toast is shown.
                    String mountId = uri.getQueryParameter("mount");
                    if (mountId != null) {
                        new DataTask<Mounts.Mount>() {
                            @Override
                            protected Mounts.Mount work() throws Exception {
                                return BrowserActivity.this.app().api().mounts().mount(mountId).get();
                            }
                        }.observe(this, new StateObserver<Mounts.Mount>() {
                            @Override
                            public void onDone(Mounts.Mount data) {
                                browse(data, "/", null);
                            }
                        }).execute();
                    }
                } else {
                    app.toast(this, getResources().getString(R.string.external_cloud_connect_fail, cloud));
                }
            }
        }

        return false;
    }

    /**
     * Picks the first screen. A mount matching startMountId wins and is opened at startPath with
     * startFile; otherwise the primary mount opens at its root; with neither, the mount list is
     * shown.
     */
    @Override
    protected void showHomeScreen(MetadataCache.Root root) {
        Mounts.Mount defaultMount = null;

        Mounts.Mount bookmarkedMount = null;
        // The loop stops at the bookmarked mount, so a primary mount after it is never seen; that
        // does not matter, since the bookmark takes precedence. With no match the whole list is
        // scanned, and the last primary mount found is used.
        for (Mounts.Mount mount : root.mounts.mounts) {
            if (mount.isPrimary) {
                defaultMount = mount;
            }
            if (mount.id.equals(startMountId)) {
                bookmarkedMount = mount;
                // Clearing startMountId makes the bookmark apply once; startPath and startFile are
                // left unchanged.
                startMountId = null;
                break;
            }
        }

        if (bookmarkedMount != null) {
            browse(new MountPathFilesProvider(bookmarkedMount, startPath), startFile);
        } else if (defaultMount != null) {
            browse(new MountPathFilesProvider(defaultMount, "/"));
        } else {
            mounts();
        }
    }

    /**
     * Menu indexes 1, 2 and 3 follow the online state, while index 0 stays enabled so the first
     * item remains usable offline.
     */
    private void setNavigationModeOnline(boolean online) {
        navView.getMenu().getItem(1).setEnabled(online);
        navView.getMenu().getItem(2).setEnabled(online);
        navView.getMenu().getItem(3).setEnabled(online);
    }

    /**
     * Reacts to server reachability events. Losing the server switches to the offline file list
     * and disables the online-only items; regaining it re-enables them. After either event every
     * DrawerMountListFragment is reloaded.
     */
    private final EventBus.EventHandler connectivityReceiver = new EventBus.EventHandler() {
        @Override
        public void onEvent(EventBus.Event event) {
            String type = event.getType();

            if (ConnectivityReceiver.EVENT_SERVER_ACCESSIBLE.equals(type)) {
                setNavigationModeOnline(true);
            } else if (ConnectivityReceiver.EVENT_SERVER_INACCESSIBLE.equals(type)) {
                offline();

                setNavigationModeOnline(false);
            }

            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();

            // Drawer fragments are found by type among the manager's current fragments, so every
            // instance present is reloaded.
            for (Fragment fragment : fragments) {
                if (fragment instanceof DrawerMountListFragment) {
                    ((DrawerMountListFragment) fragment).reload();
                }
            }
        }
    };

    /**
     * Runs on every start. It subscribes to the two connectivity events, starts the upload worker
     * when allowed, and observes the root model, whose success enables and whose error disables
     * the online navigation items. It also requests an offline sync each time.
     */
    @Override
    protected void onStart() {
        super.onStart();

        EventBus.getInstance().subscribe(
                this,
                new String[]{
                        ConnectivityReceiver.EVENT_SERVER_ACCESSIBLE,
                        ConnectivityReceiver.EVENT_SERVER_INACCESSIBLE
                },
                connectivityReceiver);

        if (app.isMediaUploadAllowed()) {
            MediaUploadWorker.start(app);
        }

        rootModel.getData().observeWithProgress(this, this, new StateObserver<MetadataCache.Root>() {
            @Override
            public void onDone(MetadataCache.Root data) {
                setNavigationModeOnline(true);
            }

            @Override
            public void onError(Exception error) {
                setNavigationModeOnline(false);
            }
        });

        OfflineSyncManager.getInstance(app()).requestOfflineSync();
    }

    /**
     * Opens settings on the back stack with an open transition, so back returns to the list that
     * was showing.
     */
    @Override
    public void settings() {
        SettingsFragment fragment = new SettingsFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frag, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * The trash list and the recent, jobs, links and offline screens below replace the current
     * fragment without adding to the back stack.
     */
    @Override
    public void deleted() {
        FileBrowserFragment fragment = new TrashBrowserFragment();
        Bundle args = new Bundle();
        args.putSerializable(FileBrowserFragment.ARG_PROVIDER, new DeletedFilesProvider(getResources().getString(R.string.list_deleted_files)));
        fragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frag, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void recent() {
        FileBrowserFragment fragment = new BradalinBrowserFragment();
        Bundle args = new Bundle();
        args.putSerializable(FileBrowserFragment.ARG_PROVIDER, new RecentFilesProvider(getResources().getString(R.string.list_recent_files), MAX_RECENT_FILES));
        fragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frag, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * The mounts object travels to the job list as a serialized fragment argument under
     * JobListFragment.ARG_MOUNTS; links does the same with LinkListFragment.ARG_MOUNTS.
     */
    @Override
    public void jobs(Mounts mounts) {
        JobListFragment fragment = new JobListFragment();
        Bundle args = new Bundle();
        args.putSerializable(JobListFragment.ARG_MOUNTS, mounts);
        fragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frag, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void links(Mounts mounts) {
        LinkListFragment fragment = new LinkListFragment();
        Bundle args = new Bundle();
        args.putSerializable(LinkListFragment.ARG_MOUNTS, mounts);
        fragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frag, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void vault() {
        VaultIntegration.openVaultApp(this);
    }

    /**
     * Fetches a token in the background, then opens a login URL in a custom tab. That URL
     * redirects to the place connect page for origin, which in turn carries a redirect to the
     * app's callback scheme.
     */
    @Override
    public void connect(String cloud, String origin) {
        new DataTask<Ota>() {
            @Override
            protected Ota work() throws Exception {
                return BrowserActivity.this.app().api().xself().ota().get();
            }
        }.observe(this, new StateObserver<Ota>() {
            @Override
            public void onDone(Ota data) {
                try {
                    // The redirects are nested. redirect is encoded once into connectPage, and
                    // connectPage, already holding that encoded value, is encoded again into
                    // connect. With URLEncoder a colon becomes %3A in connectPage and, because the
                    // percent sign is then encoded as %25, %253A in the final URL, so the inner
                    // redirect stays part of the outer one.
                    String redirect = getResources().getString(R.string.net_bradalin_app_config_callback_scheme) + "://connectcloud/callbacks/place-connect";

                    String connectPage = app()
                            .getServer()
                            + "/places/" + origin + "/connect?redirect=" + URLEncoder.encode(redirect, "UTF-8");

                    String connect = app().getServer() + "/login/ota/" + data.token + "?redirect=" + URLEncoder.encode(connectPage, "UTF-8");

                    CustomTabsBrowser.open(BrowserActivity.this, connect);
                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, "Failed to encode connect cloud URL.", e);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No activity to open connect cloud URL (" + app.getServer() + "...) with.", e);
                }
            }

            // A failed token request is logged and reported with the same connect-failed message
            // the view intent handler uses.
            @Override
            public void onError(Exception e) {
                Log.w(TAG, "Failed to get a one-time token to connect " + cloud + ".", e);
                app().toast(BrowserActivity.this, getResources().getString(R.string.external_cloud_connect_fail, cloud));
            }
        }).execute();
    }

    @Override
    public void offline() {
        FileBrowserFragment fragment = new OfflineBrowserFragment();
        Bundle args = new Bundle();
        args.putSerializable(FileBrowserFragment.ARG_PROVIDER, new OfflineFilesProvider(getResources().getString(R.string.list_offline_files)));
        fragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frag, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Names judged to be images go to the gallery along with the directory's provider; everything
     * else goes through openFile.
     */
    @Override
    public void onFileOpen(FilesProvider dirProvider, FFile file) {
        if (MimeUtils.isImage("", file.name)) {
            BradalinGalleryActivity.start(this, dirProvider, file);
        } else {
            openFile(file);
        }
    }

    /**
     * Chooses a URI by where the file lives. Offline copies get a FileProvider content URI; remote
     * video, audio and PDF files get a download URL fetched in the background; other remote files
     * get a document provider URI.
     */
    private void openFile(final FFile file) {
        Uri uri;
        if (file instanceof OfflineFilesProvider.FFileOffline) {
            File localFile = new File(((OfflineFilesProvider.FFileOffline) file).localPath);
            uri = FileProvider.getUriForFile(this, getResources().getString(R.string.net_bradalin_app_config_files_authority), localFile);
        } else {
            // Video, audio and PDF files are handed to viewers as a download URL rather than a
            // content URI, and this path returns early without reaching the shared launch code
            // below.
            if (MimeUtils.isVideo(file.mime, file.name)
                    || MimeUtils.isAudio(file.mime, file.name)
                    || MimeUtils.isPdf(file.mime, file.name)) {
                new DataTask<Intent>() {
                    @Override
                    protected Intent work() throws Exception {
                        String mimeType = MimeUtils.getMimeType(file.name);
                        String url = app.api().mounts().mount(file.mountId).files().getDownloadUrl(file.path);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The type comes from the file name unless that is the generic
                        // application/octet-stream, in which case the server-reported file.mime is
                        // used. For example, with file.mime of video/mp4 and a name-derived
                        // octet-stream type, the intent carries video/mp4.
                        mimeType = mimeType.equals("application/octet-stream") ? file.mime : mimeType;
                        intent.setDataAndType(Uri.parse(url), mimeType);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        return intent;
                    }
                }.observe(this, new StateObserver<Intent>() {
                    @Override
                    public void onDone(Intent intent) {
                        // Any failure to launch a viewer, not only a missing activity, falls back
                        // to downloading the file through DownloadProxyActivity.
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            DownloadProxyActivity.download(BrowserActivity.this, file, true);
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        Log.w(TAG, "Failed to open file.", error);
                        // An unauthorized error shows an authentication toast and starts an
                        // authentication request; other errors show an open-failed message naming
                        // the file.
                        if (ApiErrors.cause(error) == ApiErrors.UNAUTHORIZED) {
                            app().toast(BrowserActivity.this, R.string.error_authentication_failed);
                            app().authRequestAsync(BrowserActivity.this);
                        } else {
                            app().toast(BrowserActivity.this, getResources().getString(R.string.error_open_failed, file.name));
                        }
                    }
                }).execute();

                return;
            }

            uri = BradalinDocumentProvider.getUri(this, file.mountId, file.path);
        }

        // Shared launch for offline and document provider URIs, using the same mime fallback as
        // above. The grant flags give the viewer read, write and persistable access to the content
        // URI.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mimeType = MimeUtils.getMimeType(file.name);
            intent.setDataAndType(uri, mimeType.equals("application/octet-stream") ? file.mime : mimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity for opening " + file.name + " of type " + file.mime + " found.", e);
            app().toast(this, getResources().getString(R.string.error_open_no_application, file.name));

            DownloadProxyActivity.download(this, file, true);
        }
    }

    /**
     * Overrides the base hooks with the concrete file list and mount list fragments used by this
     * activity.
     */
    @Override
    protected FileBrowserFragment getFileListFragment() {
        return new BradalinBrowserFragment();
    }

    @Override
    protected BaseMountListFragment getMountListFragment() {
        return new DrawerMountListFragment();
    }

    /**
     * Opens a nested preference screen as a new SettingsFragment rooted at that screen's key. The
     * key also tags the fragment, and the transaction goes on the back stack so back returns to
     * the parent screen. It uses commit, which must run before the activity's state is saved.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        SettingsFragment fragment = settingsFragment();
        // Arguments already on the fragment are kept and only the root key is added; a fragment
        // without arguments gets a new Bundle.
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        String key = pref.getKey();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, key);
        fragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frag, fragment, key)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
        return true;
    }

    /**
     * Protected factory, so a subclass can supply its own SettingsFragment for nested screens.
     */
    protected SettingsFragment settingsFragment() {
        return new SettingsFragment();
    }

    /**
     * Brings workers and preferences in line with the granted media permissions, checked in order.
     * Full auto-upload access starts whichever of upload and backup are enabled. Backup-only
     * access forces upload off and stops its watch and scan workers, while still starting backup
     * if it is enabled. No access turns both preferences off and stops the watch, scan and backup
     * workers.
     */
    private void onMediaPermissionsChanged() {
        if (MediaStoreUtils.checkPermissions(app, MediaStoreUtils.MEDIA_ACTION_AUTOUPLOAD)) {
            MediaStoreUtils.onMediaAccessGranted(app());

            if (app.prefs().isMediaUploadEnabled()) {
                MediaWatchWorker.start(app);
                MediaScanRecentWorker.start(app);
            }

            if (app.prefs().isMediaBackupEnabled()) {
                MediaBackupWorker.start(app);
            }
        } else if (MediaStoreUtils.checkPermissions(app, MediaStoreUtils.MEDIA_ACTION_BACKUP)) {
            MediaStoreUtils.onMediaAccessGranted(app());

            if (app.prefs().isMediaUploadEnabled()) {
                app.prefs().setMediaUploadEnabled(false);

                MediaWatchWorker.stop(app);
                MediaScanRecentWorker.stop(app);
            }

            if (app.prefs().isMediaBackupEnabled()) {
                MediaBackupWorker.start(app);
            }
        } else {
            app.prefs().setMediaUploadEnabled(false);

            MediaWatchWorker.stop(app);
            MediaScanRecentWorker.stop(app);

            app.prefs().setMediaBackupEnabled(false);
            MediaBackupWorker.stop(app);
        }
    }

    /**
     * When auto-upload permissions are missing, the system request is launched directly only below
     * API 34 and when no rationale is needed. Otherwise an explanation dialog runs first, and the
     * request follows only if the user confirms. When the permissions are already granted, worker
     * state is updated at once.
     */
    public void requestEnableAutoUpload() {
        if (!MediaStoreUtils.checkPermissions(app, MediaStoreUtils.MEDIA_ACTION_AUTOUPLOAD)) {
            if (!Permissions.showRequestExplanation(this, MediaStoreUtils.requiredPermissions()) && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                autouploadPermissionLauncher.launch(MediaStoreUtils.requiredPermissions());
            } else {
                int explanationId;

                // API 34 and up uses its own explanation text; older versions use the generic
                // media upload text.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    explanationId = R.string.permission_explanation_media_upload_api_34_and_up;
                } else {
                    explanationId = R.string.permission_explanation_media_upload;
                }

                final PermissionExplanationDialogFragment dialog = PermissionExplanationDialogFragment.create(
                        explanationId);
                // The listener is tied to the dialog's lifecycle, so it is removed once the dialog
                // is destroyed.
                getSupportFragmentManager().setFragmentResultListener(
                        PermissionExplanationDialogFragment.PERMISSION_EXPLANATION_RESULT,
                        dialog,
                        new FragmentResultListener() {
                            @Override
                            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                                if (result.getBoolean(PermissionExplanationDialogFragment.PERMISSION_EXPLANATION_CONFIRMED)) {
                                    autouploadPermissionLauncher.launch(MediaStoreUtils.requiredPermissions());
                                }
                            }
                        });
                showDialog(dialog, PermissionExplanationDialogFragment.TAG);
            }
        } else {
            onMediaPermissionsChanged();
        }
    }

    /**
     * Same flow as requestEnableAutoUpload, but results go to backupPermissionLauncher and the
     * explanation text is the same on every API level.
     */
    public void requestEnableBackup() {
        if (!MediaStoreUtils.checkPermissions(app, MediaStoreUtils.MEDIA_ACTION_AUTOUPLOAD)) {
            if (!Permissions.showRequestExplanation(this, MediaStoreUtils.requiredPermissions()) && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                backupPermissionLauncher.launch(MediaStoreUtils.requiredPermissions());
            } else {
                final PermissionExplanationDialogFragment dialog = PermissionExplanationDialogFragment.create(
                        R.string.permission_explanation_media_upload);
                getSupportFragmentManager().setFragmentResultListener(
                        PermissionExplanationDialogFragment.PERMISSION_EXPLANATION_RESULT,
                        dialog,
                        new FragmentResultListener() {
                            @Override
                            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                                if (result.getBoolean(PermissionExplanationDialogFragment.PERMISSION_EXPLANATION_CONFIRMED)) {
                                    backupPermissionLauncher.launch(MediaStoreUtils.requiredPermissions());
                                }
                            }
                        });
                showDialog(dialog, PermissionExplanationDialogFragment.TAG);
            }
        } else {
            onMediaPermissionsChanged();
        }
    }

    /**
     * Shows a confirmation dialog; only its positive button enables backup and requests the
     * permissions.
     */
    public void confirmStartBackup() {
        new ConfirmStartBackupDialog().show(getSupportFragmentManager(), null);
    }

    /**
     * Explains the notification permission first and launches the system request only after
     * confirmation. The launcher's callback then shows the media upload intro, so declining the
     * explanation skips the intro.
     */
    private void askForNotificationsPermission() {
        final PermissionExplanationDialogFragment dialog = PermissionExplanationDialogFragment.create(
                R.string.permission_explanation_notifications);
        // Unlike the media requests, this listener is tied to the activity's lifecycle rather than
        // the dialog's.
        getSupportFragmentManager().setFragmentResultListener(
                PermissionExplanationDialogFragment.PERMISSION_EXPLANATION_RESULT,
                this,
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                        if (result.getBoolean(PermissionExplanationDialogFragment.PERMISSION_EXPLANATION_CONFIRMED)) {
                            notificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    }
                });
        showDialog(dialog, PermissionExplanationDialogFragment.TAG);
    }

    /**
     * Runs with the loaded root metadata. It fills in a default media upload destination when
     * either part of the stored one is missing, then runs the first-time flow once.
     */
    @Override
    protected void onInitialize(MetadataCache.Root root) {
        Preferences.MediaUploadDestination mediaUploadDestination = app.prefs().getMediaUploadDestination();

        if (root.cfg != null && root.mounts != null) {
            // Either field being null counts as unset; when no default location is found, the
            // stored destination is left unchanged.
            if (mediaUploadDestination.mountId == null || mediaUploadDestination.path == null) {
                Preferences.MediaUploadDestination defaultDestination = MediaStoreUtils.findDefaultAutoUploadLocation(root.mounts, root.cfg);

                if (defaultDestination != null) {
                    app.prefs().setMediaUploadDestination(defaultDestination);
                }
            }
        }

        // The flag is cleared before any dialog is shown, so the flow runs at most once even if
        // the user leaves the dialogs. Users who already enabled media upload skip the flow and
        // keep the flag set.
        if (app.prefs().isFirstTimer() && !app.prefs().isMediaUploadEnabled()) {
            app().prefs().setFirstTimer(false);

            // From API 33 the notification permission is requested first when notifications are
            // off; on older versions, or when notifications are on, the intro dialog is shown
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (!notificationManager.areNotificationsEnabled()) {
                    askForNotificationsPermission();
                } else {
                    showMediaUploadIntroDialog();
                }
            } else {
                showMediaUploadIntroDialog();
            }
        }
    }

    /**
     * Lets another component supply a Bundle whose SearchFilesProvider.ARG_MOUNT and ARG_PATH
     * strings scope searches.
     */
    public interface SearchContextProvider {
        Bundle getSearchContext();
    }

    /**
     * Asks whether to back up existing media. It must be shown from a BrowserActivity, because the
     * positive button casts its host to one.
     */
    public static class ConfirmStartBackupDialog extends BradalinDialogFragment<BradalinApp> {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(R.string.settings_backup_existing)
                    .setMessage(R.string.settings_backup_existing_question)
                    .setPositiveButton(R.string.settings_backup_existing_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The preference is set before the request so that
                            // onMediaPermissionsChanged, reached at once or after the permission
                            // result, finds backup enabled and starts MediaBackupWorker. If access
                            // is denied, that method turns the preference back off.
                            app().prefs().setMediaBackupEnabled(true);

                            ((BrowserActivity) requireActivity()).requestEnableBackup();

                            dismiss();
                        }
                    })
                    .setNegativeButton(R.string.settings_backup_existing_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    })
                    .create();

        }
    }
}
