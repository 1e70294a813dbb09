/*
 * Hosts a toolbar, a start-side navigation drawer and one fragment container (R.id.frag), and
 * swaps a file browser or mount list fragment into that container. On resume, when the container
 * is empty or reinitialize is set, it reads the root data from RootViewModel. If that data is
 * already loaded it calls showHomeScreen and then onInitialize; otherwise a one-shot observer
 * waits for it and triggers an update. The browse, search and shared methods wrap a mount, path,
 * query or share listing in a files provider and pass it to a new fragment as an argument, pushing
 * the old fragment onto the back stack when stacking is requested. Beyond that, it decides whether
 * the toolbar button goes back or opens the drawer, keeps a reference count for the progress bar,
 * and holds a single contextual mode slot.
 */
package net.bradalin.android.app.browser;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.ShareBrowserFragment;
import net.bradalin.android.app.browser.mounts.BaseMountListFragment;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.MountPathFilesProvider;
import net.bradalin.android.app.files.SearchFilesProvider;
import net.bradalin.android.app.files.SharedFilesProvider;
import net.bradalin.android.app.model.RootViewModel;
import net.bradalin.android.app.saf.MetadataCache.Root;
import net.bradalin.android.foundation.tasks.DataWithState;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.tasks.StateObserverWithProgress;
import net.bradalin.android.foundation.ui.BradalinActivity;
import net.bradalin.android.foundation.ui.traits.WithDrawer;
import net.bradalin.android.foundation.ui.traits.WithMenu;
import net.bradalin.android.foundation.ui.traits.WithNavigation;
import net.bradalin.android.foundation.ui.traits.WithProgress;
import net.bradalin.android.foundation.ui.traits.WithTitle;
import net.bradalin.api.rest.v2.data.Mounts.Mount;
import net.bradalin.app.R;

public abstract class BaseBrowserActivity extends BradalinActivity<BradalinApp> implements BaseMountListFragment.OnMountListItemClicked,
        WithTitle, WithProgress, WithMenu, WithNavigation, WithDrawer {

    private static final String TAG = BaseBrowserActivity.class.getName();
    /**
     * Copied into every SearchFilesProvider's limit in search, capping how many hits a search
     * lists.
     */
    private static final int MAX_SEARCH_HITS = 666;

    /**
     * Called on every browse; arguments are set on the returned fragment before it replaces the
     * container, so each call should return a fresh instance.
     */
    protected abstract FileBrowserFragment getFileListFragment();

    protected abstract BaseMountListFragment getMountListFragment();

    MaterialToolbar toolBar;
    ProgressBar progressBar;
    DrawerLayout drawer;
    RootViewModel rootModel;
    StateObserverWithProgress<Root> initializationObserver;
    /**
     * When true, the next onResume rebuilds the home screen even if a fragment is already showing;
     * onResume clears it.
     */
    protected boolean reinitialize = false;

    /**
     * Default for whether browse and shared push the replaced fragment onto the back stack.
     */
    protected boolean stackBrowser = false;

    /**
     * When true, withBackNavigationEnabled always chooses the back arrow, so the toolbar button
     * never opens the drawer.
     */
    protected boolean forceNoDrawer = false;

    String startMountId;
    String startPath;

    String startFile;
    /**
     * The single active contextual mode, or null when there is none.
     */
    ContextualMode contextualMode;

    private final Object progressMonitor = new Object();
    /**
     * Number of outstanding withProgressShow(true) calls, read and changed only while holding
     * progressMonitor.
     */
    private int progressors = 0;

    /**
     * backNavigation is the effective state read by the toolbar click; setBackNavigation is the
     * flag last requested by a caller, kept so the back stack listener can recompute the state.
     */
    boolean backNavigation = false;
    boolean setBackNavigation = false;

    /**
     * Resets to the drawer state first; the click listener reads backNavigation at click time, so
     * later calls to withBackNavigationEnabled change what a click does.
     */
    protected void setupActionBar(MaterialToolbar toolBar) {
        setSupportActionBar(toolBar);
        withBackNavigationEnabled(false);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backNavigation) {
                    // Routes through the dispatcher so registered OnBackPressedCallbacks run
                    // before the default pop or finish.
                    getOnBackPressedDispatcher().onBackPressed();
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);

        toolBar = findViewById(R.id.toolbar);
        toolBar.setOverflowIcon(
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bar_overflow, getTheme())
        );

        setupActionBar(toolBar);

        progressBar = findViewById(R.id.progress);
        drawer = findViewById(R.id.drawer);

        // The toggle is only registered as a drawer listener and synced; the toolbar's own click
        // listener above still handles the button.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(BaseBrowserActivity.this, drawer, R.string.drawer_open,
                R.string.drawer_close);

        drawer.addDrawerListener(drawerToggle);

        drawerToggle.syncState();

        // Scoped to this activity, so the loaded root data survives configuration changes.
        rootModel = new ViewModelProvider(this).get(RootViewModel.class);

        // One-shot observer: it detaches itself before rendering, so later updates to the root
        // data do not rebuild the home screen.
        initializationObserver = StateObserverWithProgress.from(new StateObserver<Root>() {
            @Override
            public void onDone(Root data) {
                rootModel.getData().removeObserver(initializationObserver);

                showHomeScreen(data);

                onInitialize(data);
            }
        }, this);

        // reset back navigation view on stack change
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        withBackNavigationEnabled(setBackNavigation);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fragment that already exists (for example, restored after recreation) is kept unless a
        // rebuild was requested.
        if (getSupportFragmentManager().findFragmentById(R.id.frag) != null && !reinitialize) {
            return;
        }

        reinitialize = false;

        DataWithState<Root> root = rootModel.getData().getValue();

        // Loaded data is rendered at once; otherwise the observer is attached before update() so
        // it sees the completion.
        if (root.getState() == DataWithState.State.STATE_DONE) {
            showHomeScreen(root.getData());

            onInitialize(root.getData());
        } else {
            rootModel.getData().observe(this, initializationObserver);

            rootModel.update();
        }
    }

    /**
     * Hook that runs after showHomeScreen each time the home screen is built; the default does
     * nothing.
     */
    protected void onInitialize(Root root) {

    }

    protected abstract void showHomeScreen(Root root);

    @Override
    public void browse(FilesProvider filesProvider) {
        browse(filesProvider, null, stackBrowser);
    }

    public void browse(FilesProvider filesProvider, String statFile) {
        browse(filesProvider, statFile, stackBrowser);
    }

    @Override
    public void browse(FilesProvider filesProvider, String statFile, boolean stack) {
        FileBrowserFragment browser = getFileListFragment();

        Bundle args = new Bundle();
        args.putSerializable(FileBrowserFragment.ARG_PROVIDER, filesProvider);
        // ARG_FILE is set only when a file is given; a null statFile leaves it absent.
        if (statFile != null) {
            args.putSerializable(FileBrowserFragment.ARG_FILE, statFile);
        }
        browser.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frag, browser);

        if (stack && fm.findFragmentById(R.id.frag) != null) {
            ft = ft.addToBackStack(null);
        }

        // Allows the commit after onSaveInstanceState (for example, from asynchronous callbacks)
        // without throwing, at the cost that the change may be lost on state restore.
        ft.commitAllowingStateLoss();
    }

    /**
     * The mount list is never added to the back stack, whatever stackBrowser says.
     */
    public void mounts() {
        getSupportFragmentManager().beginTransaction().replace(R.id.frag, getMountListFragment()).commitAllowingStateLoss();
    }

    @Override
    public void browse(Mount mount) {
        browse(new MountPathFilesProvider(mount, "/"));
    }

    @Override
    public void browse(Mount mount, String path) {
        browse(new MountPathFilesProvider(mount, path));
    }

    public void browse(Mount mount, String path, String statFile) {
        browse(new MountPathFilesProvider(mount, path), statFile);
    }

    /**
     * The query is handed to the constructor and also assigned to the field, alongside an optional
     * mount and path scope.
     */
    public void search(String query, String mountId, String path) {
        SearchFilesProvider searchFilesProvider = new SearchFilesProvider(query);

        searchFilesProvider.limit = MAX_SEARCH_HITS;
        searchFilesProvider.query = query;
        searchFilesProvider.mountId = mountId;
        searchFilesProvider.path = path;

        browse(searchFilesProvider);
    }

    @Override
    public void shared() {
        shared(stackBrowser);
    }

    /**
     * Same stacking rule as browse, but it always uses a ShareBrowserFragment titled from
     * R.string.list_shared instead of getFileListFragment.
     */
    public void shared(boolean stack) {
        SharedFilesProvider sharedFilesProvider = new SharedFilesProvider(getResources().getString(R.string.list_shared));
        FileBrowserFragment browser = new ShareBrowserFragment();

        Bundle args = new Bundle();
        args.putSerializable(ShareBrowserFragment.ARG_PROVIDER, sharedFilesProvider);
        browser.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.frag, browser);

        if (stack && fm.findFragmentById(R.id.frag) != null) {
            ft = ft.addToBackStack(null);
        }

        ft.commitAllowingStateLoss();
    }

    public interface ContextualMode {
        boolean onContextualItemClicked(MenuItem menuItem);

        void onStart(MenuInflater menuInflater, Menu menu);

        void onStop();
    }

    /**
     * Only one mode may be active; a second request returns false and leaves the current mode in
     * place. onStart is not called here.
     */
    public boolean startContextualMode(ContextualMode cm) {
        if (isInContextualMode()) {
            return false;
        }

        contextualMode = cm;

        return true;
    }

    /**
     * Only the active mode can stop itself; its onStop runs before the slot is cleared, and any
     * other instance gets false.
     */
    public boolean stopContextualMode(ContextualMode cm) {
        if (isInContextualMode() && cm == contextualMode) {
            cm.onStop();
            contextualMode = null;

            return true;
        }

        return false;
    }

    protected boolean isInContextualMode() {
        return contextualMode != null;
    }

    @Override
    public void withTitleSet(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void withProgressShow(boolean flag) {
        synchronized (progressMonitor) {
            if (flag) {
                if (progressors == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                progressors++;
            } else {
                if (progressors > 0) {
                    progressors--;

                    if (progressors == 0) {
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    Log.w(TAG,
                            "Unbalanced progress visibility. The world won't end just quite yet since we sanity check for " +
                                    "you, but you should do better.");
                }
            }
        }
    }

    @Override
    public void withMenuInvalidate() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean withBackNavigationEnabled(boolean flag) {
        setBackNavigation = flag;
        backNavigation = flag || forceNoDrawer || getSupportFragmentManager().getBackStackEntryCount() > 0;

        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            return backNavigation;
        }

        if (backNavigation) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_bar_back);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_bar_menu);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        return backNavigation;
    }

    @Override
    public void withDrawerOpen() {
        drawer.openDrawer(GravityCompat.START);
    }

    @Override
    public void withDrawerClose() {
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    public void withDrawerLock(int lockMode) {
        drawer.setDrawerLockMode(lockMode);
    }
}
