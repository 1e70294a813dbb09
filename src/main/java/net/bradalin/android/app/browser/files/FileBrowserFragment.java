/*
 * Shows the children of one folder, supplied by a FilesProvider, in a RecyclerView laid out as a
 * list or as a grid, with back navigation through earlier folders. onCreate sets up the history
 * stack, view mode, grid decoration and back-press callback. onCreateView builds the adapter and
 * list. onViewCreated picks the starting provider and creates the FilesViewModel whose LiveData
 * drives handleFilesUpdate, so most other methods assume that model, adapter and listView already
 * exist. Opening a folder pushes a BrowserState holding the current provider and scroll position
 * and hands the child provider to the model. A back press ends selection mode or pops that state,
 * and each completed load passes through updateFiles, which refreshes the rows, title,
 * notification pane, view mode and scroll position.
 */
package net.bradalin.android.app.browser.files;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.util.Stack;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.files.dialogs.ConflictDialogFragment;
import net.bradalin.android.app.browser.files.dialogs.FileInfoDialogFragment;
import net.bradalin.android.app.browser.files.dialogs.SortDialogFragment;
import net.bradalin.android.app.files.FilesAware;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.model.FBundle;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.model.FilesOps;
import net.bradalin.android.app.model.FilesViewModel;
import net.bradalin.android.app.util.NotificationPane;
import net.bradalin.android.app.util.VaultIntegration;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.tasks.DataWithState;
import net.bradalin.android.foundation.ui.FrameItemDecoration;
import net.bradalin.android.foundation.ui.BradalinFragment;
import net.bradalin.android.foundation.ui.traits.WithMenu;
import net.bradalin.android.foundation.ui.traits.WithNavigation;
import net.bradalin.android.foundation.ui.traits.WithProgress;
import net.bradalin.android.foundation.ui.traits.WithTitle;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.timeago.TimeAgo;
import net.bradalin.app.R;

public abstract class FileBrowserFragment extends BradalinFragment<BradalinApp> implements ChangeMonitor.MountRemovedCallback, WithTitle, WithProgress, WithMenu, WithNavigation {
    /**
     * Log tag used when a load fails in updateFilesError.
     */
    private static final String TAG = FileBrowserFragment.class.getCanonicalName();

    private static final boolean CLEAR_THEN_RELOAD = true;

    /**
     * One history entry: the provider that was shown and the position of its first fully visible
     * item. It is Serializable so the whole history stack and the current state can be put in the
     * saved-instance Bundle.
     */
    protected static class BrowserState implements Serializable {
        FilesProvider provider;
        int scrollPos;

        public BrowserState(FilesProvider provider, int scrollPos) {
            this.provider = provider;
            this.scrollPos = scrollPos;
        }
    }

    /**
     * View types returned by getItemViewType; createFileViewHolder builds a grid holder only for
     * TYPE_GRID and a list holder for any other value.
     */
    protected final static int TYPE_LIST = 0;
    protected final static int TYPE_GRID = 1;

    /**
     * Reads straight from the fragment's files field, so every assignment to files must be
     * followed by a notify call, as list() and updateFiles do.
     */
    public class FileListAdapter extends RecyclerView.Adapter<FileViewHolder> {
        public FileListAdapter() {
            super();
            // Stable ids come from getItemId below, which lets RecyclerView match existing rows to
            // items when notifyDataSetChanged is called.
            setHasStableIds(true);
        }

        @NonNull
        @Override
        public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            return createFileViewHolder(
                    FileBrowserFragment.this,
                    viewType,
                    parent,
                    inflater
            );
        }

        @Override
        public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
            // The item must be set before bind(), because bind works on the holder's current item.
            holder.item = files.children.get(position);
            holder.bind();
        }

        @Override
        public int getItemCount() {
            return files.children.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the child's hashCode, so an item keeps its id across reloads only as far
            // as FFile.hashCode gives the same value for the same file.
            return files.children.get(position).hashCode();
        }

        @Override
        public void onViewAttachedToWindow(@NonNull FileViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // Rebinding on attach refreshes a holder that comes back on screen without a new
            // onBindViewHolder call.
            holder.bind();
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends only on the current mode, not on the position, so every row shares
            // one type; updateForListViewMode swaps the layout manager to match it.
            return mode.equals("list") ?
                    TYPE_LIST : TYPE_GRID;
        }
    }

    /**
     * Bundle key for the whole history stack, written in onSaveInstanceState and read back in
     * onViewCreated.
     */
    protected final static String STATE_BROWSER_HISTORY = FileBrowserFragment.class.getName() + ".STATE_BROWSER_HISTORY";

    /**
     * Bundle key for the BrowserState of the folder on screen when state was saved.
     */
    protected final static String STATE_BROWSER = FileBrowserFragment.class.getName() + ".STATE_BROWSER";

    /**
     * ARG_PROVIDER is the starting provider, used only when there is no saved state. ARG_FILE is
     * the name of a child to scroll to after the first load.
     */
    public final static String ARG_PROVIDER = FileBrowserFragment.class.getName() + ".ARG_PROVIDER";
    public final static String ARG_FILE = FileBrowserFragment.class.getName() + ".ARG_FILE";

    protected FileListAdapter adapter;

    protected View frame;
    protected RecyclerView listView;

    protected FilesViewModel model;
    /**
     * Replaced by FBundle.empty() in onCreateView and in list(), so once the view exists the
     * adapter never reads a null bundle.
     */
    protected FBundle files;

    /**
     * Providers shown before the current one, most recent on top. The back-press callback pops
     * from it, and its size decides whether back navigation is enabled.
     */
    protected Stack<BrowserState> history;

    protected FilesOps ops;
    protected NotificationPane notificationPane;

    /**
     * Either "list" or "gallery"; setViewMode rejects other values, and the rest of the code
     * treats anything other than "list" as grid.
     */
    protected String mode;

    protected FrameItemDecoration frameItemDecoration;

    /**
     * Pixel width given to each grid item when its holder is created. It is recomputed by
     * getFrameItemWidth and recalculateGridSpans.
     */
    protected int frameItemWidth;

    /**
     * Null disables selection entirely; see isSelectionAllowed.
     */
    protected FileSelection<? extends FileBrowserFragment> listSelection;

    protected TimeAgo timeAgo;

    /**
     * Adapter position of the first fully visible item. It is saved in history entries and
     * instance state and applied by scrollToCurrentPosition.
     */
    protected int scrollPos;

    /**
     * One-shot target taken from ARG_FILE; the next updateFiles consumes it and clears it.
     */
    protected String fileToShow;

    /**
     * Each trait method forwards to the host activity when it implements the same trait and does
     * nothing otherwise.
     */
    @Override
    public void withTitleSet(String title) {
        FragmentActivity activity = getActivity();

        if (!(activity instanceof WithTitle)) return;

        ((WithTitle) activity).withTitleSet(title);
    }

    @Override
    public void withProgressShow(boolean show) {
        FragmentActivity activity = getActivity();

        if (!(activity instanceof WithProgress)) return;

        ((WithProgress) activity).withProgressShow(show);
    }

    @Override
    public void withMenuInvalidate() {
        FragmentActivity activity = getActivity();

        if (!(activity instanceof WithMenu)) return;

        ((WithMenu) activity).withMenuInvalidate();
    }

    /**
     * Created disabled in onCreate; its enabled flag follows withBackNavigationEnabled.
     */
    OnBackPressedCallback backPress;

    @Override
    public boolean withBackNavigationEnabled(boolean enabled) {
        FragmentActivity activity = getActivity();

        if (!(activity instanceof WithNavigation)) return false;

        // The local callback is toggled only when the activity implements WithNavigation;
        // otherwise it keeps its previous enabled state and false is returned.
        backPress.setEnabled(enabled);

        return ((WithNavigation) activity).withBackNavigationEnabled(enabled);
    }

    protected boolean isInSelectionMode() {
        return isSelectionAllowed() && listSelection.isStarted();
    }

    protected boolean isSelectionAllowed() {
        return listSelection != null;
    }

    /**
     * Refreshes title, menu and rows after selection mode starts or stops. Back stays enabled
     * during selection so that a back press can end it.
     */
    public void modeUpdate() {
        updateTitlebar();
        updateMutable();
        itemsChanged();

        if (isInSelectionMode()) {
            withBackNavigationEnabled(true);
        } else {
            withBackNavigationEnabled(!history.isEmpty());
        }
    }

    /**
     * Any push means there is somewhere to go back to, so back navigation is enabled
     * unconditionally.
     */
    protected void pushBrowserState(BrowserState state) {
        history.push(state);
        withBackNavigationEnabled(true);
    }

    /**
     * Stack.pop throws EmptyStackException on an empty stack, so callers must check history first,
     * as the back-press callback does.
     */
    protected BrowserState popBrowserState() {
        BrowserState state = history.pop();
        withBackNavigationEnabled(!history.isEmpty());
        return state;
    }

    /**
     * In selection mode a tap toggles selection, even on folders. Otherwise a folder is opened in
     * place, and a file goes to onFileOpenCallback with the current provider, or is ignored if no
     * callback was registered.
     */
    public void onFileClick(FFile file) {
        if (file == null) return;

        if (isInSelectionMode()) {
            if (listSelection.isSelected(file)) {
                listSelection.deselect(file);
            } else {
                listSelection.select(file);
            }
        } else if (file.isDir) {
            list(file);
        } else {
            if (onFileOpenCallback != null) {
                onFileOpenCallback.onFileOpen(model.getProvider(), file);
            }
        }
    }

    /**
     * Returns true whenever selection is allowed, even if selection has already started and
     * nothing changes. The pressed file is selected only when the host, which must be a
     * BrowserActivity for the cast to succeed, actually starts contextual mode.
     */
    public boolean onFileLongClick(FFile file) {
        if (file == null) return false;

        if (!isSelectionAllowed()) return false;

        if (!listSelection.isStarted()) {
            if (((BrowserActivity) requireActivity()).startContextualMode(listSelection)) {
                listSelection.select(file);
            }
        }
        return true;
    }

    public FilesOps getOps() {
        return ops;
    }

    protected void itemsChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear search by equals; only the first match is refreshed, and nothing happens if the file
     * is not shown.
     */
    protected void itemChanged(FFile file) {
        for (int index = 0; index < files.children.size(); index ++) {
            if (files.children.get(index).equals(file)) {
                adapter.notifyItemChanged(index);
                break;
            }
        }
    }

    /**
     * Results arrive asynchronously through the model's LiveData observer, not as a return value.
     */
    public void reload() {
        model.update();
    }

    /**
     * The current provider and scrollPos are pushed before scrollPos is reset. The list is cleared
     * at once so the old folder's rows don't stay visible while the new provider loads.
     */
    protected void list(FilesProvider provider) {
        FilesProvider currentProvider = model.getProvider();
        pushBrowserState(new BrowserState(currentProvider, scrollPos));
        scrollPos = 0;
        files = FBundle.empty();
        adapter.notifyDataSetChanged();
        model.setProvider(provider);
    }

    /**
     * Every failure, including a missing model or provider, a null child and an exception from
     * child(), goes to updateFilesError instead of being thrown.
     */
    protected void list(FFile file) {
        if (model == null) {
            updateFilesError(new IllegalArgumentException("No model"));
            return;
        }

        FilesProvider provider = model.getProvider();

        if (provider == null) {
            updateFilesError(new IllegalArgumentException("No provider"));
            return;
        }

        try {
            FilesProvider childProvider = provider.child(file);

            if (childProvider != null) {
                list(childProvider);
            } else {
                updateFilesError(new IllegalArgumentException("No child provider"));
            }
        } catch (Exception err) {
            updateFilesError(err);
        }
    }

    /**
     * The gap dimension is doubled by the shift. Example: width 100, gap dimension 8 (so gap 16)
     * and list width 500 give spans (500-16)/116 = 4 and border (500-5*16-4*100)/4 = 5, so the
     * result is 105. With width 0 before layout, spans is forced to 1 and the negative border to
     * 0, giving the base 100.
     */
    private int getFrameItemWidth() {
        final int width = getResources().getDimensionPixelSize(R.dimen.grid_item_width);
        final int gap = getResources().getDimensionPixelSize(R.dimen.grid_item_gap) << 1;

        if (listView == null) {
            return width;
        }

        int spans = (listView.getWidth() - gap) / (width + gap);

        if (spans <= 0) {
            spans = 1;
        }

        int border = (listView.getWidth()
                - ((spans + 1) * gap)
                - (spans * width)) / spans;

        return width + ((border < 0) ? 0 : border);
    }

    /**
     * Also updates frameItemWidth, which later-created grid holders use. Continuing the example,
     * 500/105 gives 4 spans, and the result is never below 1.
     */
    private int recalculateGridSpans() {
        frameItemWidth = getFrameItemWidth();

        final int spans = listView.getWidth() / frameItemWidth;

        return spans <= 0 ? 1 : spans;
    }

    /**
     * Builds a new layout manager each time. The frame decoration is removed in list mode so grid
     * borders are not drawn around list rows.
     */
    private void updateForListViewMode() {
        if (listView == null) return;

        if (mode.equals("list")) {
            listView.setLayoutManager(new LinearLayoutManager(requireActivity()));
            listView.removeItemDecoration(frameItemDecoration);
        } else {
            listView.setLayoutManager(new GridLayoutManager(requireActivity(), recalculateGridSpans(), RecyclerView.VERTICAL, false));
            listView.addItemDecoration(frameItemDecoration);
        }

        // A new layout manager may report no fully visible item yet; updateCurrentScrollPos then
        // keeps the previous scrollPos.
        updateCurrentScrollPos();
    }

    /**
     * Ignores a repeated or unknown mode. The mode is stored per location id, so this needs the
     * model to have a provider, and the options menu is invalidated so its item shows the other
     * mode.
     */
    private void setViewMode(String newMode) {
        if (mode.equals(newMode)) return;
        if (!newMode.equals("list") && !newMode.equals("gallery")) return;

        mode = newMode;

        FilesProvider provider = model.getProvider();

        app().prefs().setViewMode(provider.location().id, mode);

        if (getActivity() != null) getActivity().invalidateOptionsMenu();

        updateForListViewMode();
    }

    /**
     * The item always offers the mode that is not active: tile while in list mode, list while in
     * gallery mode.
     */
    private void updateViewModeMenuItem(Menu menu) {
        MenuItem viewModeItem = menu.findItem(R.id.menu_viewmode);

        if (viewModeItem == null) return;

        if (mode.equals("list")) {
            viewModeItem.setTitle(R.string.menu_viewmode_tile);
            viewModeItem.setIcon(R.drawable.ic_bar_view_tile);
        } else {
            viewModeItem.setTitle(R.string.menu_viewmode_list);
            viewModeItem.setIcon(R.drawable.ic_bar_view_list);
        }
    }

    private void toggleViewMode() {
        if (mode.equals("list")) {
            setViewMode("gallery");
        } else {
            setViewMode("list");
        }
    }

    /**
     * Dispatches on the adapter's view type; subclasses can override either create method to
     * supply their own holders.
     */
    protected FileViewHolder createFileViewHolder(FileBrowserFragment fragment,
    											  int viewType,
                                                  @NonNull ViewGroup parent,
                                                  LayoutInflater inflater) {
        if (viewType == TYPE_GRID) {
            return createGridItemHolder(
            	fragment,
                parent,
                inflater
            );
        } else {
            return createListItemHolder(
            	fragment,
                parent,
                inflater
            );
        }
    }

    protected FileViewHolder createListItemHolder(FileBrowserFragment fragment,
                                                  @NonNull ViewGroup parent,
                                                  LayoutInflater inflater) {
        // Inflating with the parent but without attaching gives the item layout params from the
        // parent, which the grid variant below relies on.
        return new FileListViewHolder(fragment,
            inflater.inflate(R.layout.item_file_list, parent, false));
    }

    protected FileViewHolder createGridItemHolder(FileBrowserFragment fragment,
                                                  @NonNull ViewGroup parent,
                                                  LayoutInflater inflater) {
        View itemView = inflater.inflate(R.layout.item_file_grid, parent, false);
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();

        // Forces the grid cell width to the width computed for the current list width and span
        // count.
        lp.width = frameItemWidth;

        itemView.setLayoutParams(lp);

        return new FileGridViewHolder(fragment, itemView);
    }

    /**
     * Returns without a context because getResources needs an attached fragment. Outside selection
     * mode the title is the provider's parent(), and the root "/" is replaced by the location's
     * display name.
     */
    public void updateTitlebar() {
        if (getContext() == null) return;

        String title;

        if (isInSelectionMode()) {
            title = getResources().getQuantityString(
                    R.plurals.selection_items,
                    listSelection.getSelection().size(),
                    listSelection.getSelection().size());
        } else {
            title = model.getProvider().parent();

            if ("/".equals(title)) {
                title = model.getProvider().location().name;
            }
        }

        withTitleSet(title);
        withMenuInvalidate();
    }

    /**
     * Shows nothing unless the last load finished. When the vault is enabled and the folder has a
     * vault id, the vault warning takes priority over the empty-folder message.
     */
    protected void displayNotificationIfNeeded() {
        if (model.getData().getValue().getState() == DataWithState.State.STATE_DONE) {
            if (app.isVaultEnabled() && files.file.vaultId != null) {
                notificationPane.show(
                        R.drawable.empty_folder_vault,
                        R.string.notification_vault_warning,
                        R.string.notification_vault_action,
                        new NotificationPane.NotificationAction() {
                            @Override
                            public void act() {
                                VaultIntegration.openVaultRepo(FileBrowserFragment.this.requireContext(), files.file.vaultId);
                            }
                        }
                );
            } else if (files.children.isEmpty()) {
                notificationPane.show(model.getProvider().location().emptyImageId,
                        model.getProvider().location().emptyTextId);
            } else {
                notificationPane.hide();
            }
        } else {
            notificationPane.hide();
        }
    }

    /**
     * The progress indicator is shown while running and hidden on error or done; any other state
     * leaves it unchanged.
     */
    protected void handleFilesUpdate(DataWithState<FBundle> data) {
        if (data.getState() == DataWithState.State.STATE_ERROR) {
            updateFilesError(data.getError());
            withProgressShow(false);
        } else if (data.getState() == DataWithState.State.STATE_RUNNING) {
            withProgressShow(true);
        } else if (data.getState() == DataWithState.State.STATE_DONE) {
            updateFiles(data);
            withProgressShow(false);
        }
    }

    public FBundle getFiles() {
        return files;
    }

    /**
     * Drops a result whose providerId differs from the current location id, so a late load for a
     * folder the user already left cannot replace the rows shown.
     */
    protected void updateFiles(DataWithState<FBundle> data) {
        FilesProvider.FLocation location = model.getProvider().location();
        FBundle newFiles = data.getData();

        if (!newFiles.providerId.equals(location.id)) {
            return;
        }

        files = newFiles;

        adapter.notifyDataSetChanged();

        displayNotificationIfNeeded();

        // The stored mode for this location wins, with the current mode as the default.
        // setViewMode ignores it if it is unchanged.
        String newMode = app().prefs().getViewMode(location.id, mode);

        setViewMode(newMode);

        updateTitlebar();
        updateMutable();

        if (location.overQuota) {
            snack(getResources().getString(R.string.warning_over_quota));
        } else if (location.almostOverQuota) {
            snack(getResources().getString(R.string.warning_almost_over_quota));
        }

        // Scrolls to the first child whose name matches, then clears fileToShow whether or not it
        // was found. In both cases the saved scrollPos is not applied on this load.
        if (fileToShow != null) {
            int pos = 0;

            for (FFile file : files.children) {
                if (file.name.equals(fileToShow)) {
                    listView.smoothScrollToPosition(pos);
                    break;
                }
                pos++;
            }

            fileToShow = null;
        } else {
            scrollToCurrentPosition();
        }

        // Lets a FilesAware host react to each accepted load.
        fireOnFilesLoaded(files);
    }

    /**
     * An unauthorized error only starts an auth request, with no pane or updateMutable call. Other
     * causes map to a network, not-synced or generic message, shown only when a provider is known.
     */
    protected void updateFilesError(Exception err) {
        FilesProvider provider = model != null ? model.getProvider() : null;

        Log.w(TAG, "Failed to update files (provider " + provider + ")", err);

        int errCause = ApiErrors.cause(err);

        if (errCause == ApiErrors.UNAUTHORIZED) {
            app().authRequestAsync(getActivity());
        } else {
            int errTextId;

            if (errCause == ApiErrors.IO) {
                errTextId = R.string.error_network_failed;
            } else if (errCause == ApiErrors.NOTSYNCED) {
                errTextId = R.string.files_list_error_not_synced;
            } else {
                errTextId = R.string.files_list_error;
            }

            if (provider != null) {
                notificationPane.show(provider.location().errorImageId, errTextId);
            }
            updateMutable();
        }
    }

    private void fireOnFilesLoaded(FBundle files) {
        FragmentActivity activity = getActivity();

        if (activity instanceof FilesAware) {
            ((FilesAware) activity).onFilesLoaded(files);
        }
    }

    /**
     * No-op hook called whenever contents, mode or errors change, for subclasses that enable or
     * disable editing.
     */
    public void updateMutable() {}

    public interface OnFileOpenCallback {
        void onFileOpen(FilesProvider provider, FFile file);
    }

    /**
     * Assigned in onStart when the activity implements the interface and never cleared; it stays
     * null otherwise.
     */
    OnFileOpenCallback onFileOpenCallback;

    @Override
    public void onStart() {
        super.onStart();

        FragmentActivity activity = getActivity();

        if (activity instanceof OnFileOpenCallback) {
            onFileOpenCallback = (OnFileOpenCallback) activity;
        }

        // Registers this fragment for mount-removal events; onMountRemoved reloads the model.
        ChangeMonitor.subscribeMountRemoved(this, this);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        updateViewModeMenuItem(menu);
    }

    /**
     * Returns without doing anything if the fragment is not added. The dialog is the listener's
     * lifecycle owner, so the listener is bound to the dialog's lifecycle.
     */
    public void showConflictDialog(FragmentResultListener listener) {
        if (!isAdded()) return;

        ConflictDialogFragment dialog = ConflictDialogFragment.create();

        getParentFragmentManager().setFragmentResultListener(
                ConflictDialogFragment.CONFLICT_RESOLUTION_RESULT,
                dialog,
                listener
        );

        showDialog(dialog, ConflictDialogFragment.TAG);
    }

    /**
     * The dialog is preset with the current sorter's attribute and direction. A result without
     * SORT_ATTR leaves the sorter unchanged; otherwise the choice is stored per location, and the
     * returned description is turned into a sorter by the provider.
     */
    protected void showSortDialog() {
        if (!isAdded()) return;

        SortDialogFragment dialog = SortDialogFragment.create(
                model.getSorter().attribute(),
                model.getSorter().dir()
        );

        getParentFragmentManager().setFragmentResultListener(
                SortDialogFragment.SORT_RESULT,
                dialog,
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                        String attr = result.getString(SortDialogFragment.SORT_ATTR);
                        int dir = result.getInt(SortDialogFragment.SORT_DIR);

                        if (attr != null) {
                            FilesProvider.FLocation location = model.getProvider().location();

                            String description = app().prefs().setFileComparatorDescription(
                                    location.id,
                                    attr,
                                    dir
                            );

                            model.setSorter(model.getProvider().sorter(getContext(), description));
                        }
                    }
                }
        );

        showDialog(dialog, SortDialogFragment.TAG);
    }

    /**
     * Select and select-all need selection to be allowed. Select-all selects every shown child
     * only when contextual mode actually starts.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_viewmode) {
            toggleViewMode();
            return true;
        } else if (item.getItemId() == R.id.menu_sort) {
            showSortDialog();
            return true;
        } else if (item.getItemId() == R.id.menu_select && isSelectionAllowed()) {
            ((BrowserActivity) requireActivity()).startContextualMode(listSelection);
            return true;
        } else if (item.getItemId() == R.id.menu_select_all && isSelectionAllowed()) {
            if (((BrowserActivity) requireActivity()).startContextualMode(listSelection)) {
                listSelection.select(files.children);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The back-press callback starts disabled and is registered with this fragment as owner, so it
     * follows the fragment's lifecycle.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        history = new Stack<>();
        mode = "list";
        timeAgo = new TimeAgo(requireActivity());

        frameItemDecoration = new FrameItemDecoration(
                requireActivity(),
                R.drawable.item_grid_border,
                getResources().getDimensionPixelSize(R.dimen.grid_item_gap)
        );

        setHasOptionsMenu(true);

        backPress = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                // Ending selection mode takes priority over going back. scrollPos is restored
                // before setProvider, so the next updateFiles scrolls to where the user left that
                // folder.
                if (isInSelectionMode()) {
                    ((BrowserActivity) requireActivity()).stopContextualMode(listSelection);
                } else if (!history.empty()) {
                    BrowserState state = popBrowserState();

                    scrollPos = state.scrollPos;

                    model.setProvider(state.provider);
                }
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(
                this,
                backPress
        );
    }

    /**
     * The history is saved as is, and the current provider only when one is set; onViewCreated
     * restores both.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(STATE_BROWSER_HISTORY, history);

        if (model != null && model.getProvider() != null) {
            outState.putSerializable(STATE_BROWSER, new BrowserState(model.getProvider(), scrollPos));
        }
    }

    /**
     * The first fully visible item becomes scrollPos; when none exists the result is -1 and
     * scrollPos keeps its old value.
     */
    protected void updateCurrentScrollPos() {
        int topItem = -1;
        RecyclerView.LayoutManager layoutManager = listView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            topItem = ((GridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            topItem = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
        }

        if (topItem >= 0) {
            scrollPos = topItem;
        }
    }

    /**
     * Offset 0 places the saved item flush with the top of the list.
     */
    protected void scrollToCurrentPosition() {
        if (scrollPos >= 0) {
            RecyclerView.LayoutManager layoutManager = listView.getLayoutManager();

            if (layoutManager instanceof GridLayoutManager) {
                ((GridLayoutManager) layoutManager).scrollToPositionWithOffset(scrollPos, 0);
            } else if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(scrollPos, 0);
            }
        }
    }

    /**
     * Reloads on every resume, so changes made elsewhere appear. Back navigation is re-enabled
     * from the history size.
     */
    @Override
    public void onResume() {
        super.onResume();

        model.update();

        withBackNavigationEnabled(history.size() > 0);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disables the callback so this fragment does not handle back presses while paused.
        withBackNavigationEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // files is reset before the adapter is created so the adapter's first count reads an empty
        // bundle, and the layout manager is set before the adapter is attached.
        View view = inflater.inflate(R.layout.frag_file_list, container, false);

        listView = view.findViewById(R.id.filelist);
        frame = view.findViewById(R.id.frame);

        files = FBundle.empty();

        // recycler view
        adapter = new FileListAdapter();

        updateForListViewMode();
        listView.setAdapter(adapter);
        // Records the scroll position each time scrolling comes to rest, so history entries and
        // saved state hold it.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateCurrentScrollPos();
                }
            }
        });
        // Any size change, such as rotation, recomputes item width and span count and rebinds
        // every row.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v,
                                       int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (listView != null) {
                    int spans = recalculateGridSpans();

                    RecyclerView.LayoutManager layoutManager = listView.getLayoutManager();

                    if (layoutManager instanceof GridLayoutManager) {
                        ((GridLayoutManager) layoutManager).setSpanCount(spans);
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Before the first layout the list width is 0, which by getFrameItemWidth yields the base
        // grid dimension.
        frameItemWidth = getFrameItemWidth();

        notificationPane = new NotificationPane(view);

        // Applies a scrollPos retained from an earlier view of this fragment to the new layout
        // manager.
        scrollToCurrentPosition();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The saved provider takes precedence over ARG_PROVIDER, and a restored history replaces
        // the empty stack made in onCreate.
        FilesProvider defaultProvider = null;
        Bundle args = getArguments();

        if (savedInstanceState != null) {
            Object restoredHistory = savedInstanceState.getSerializable(STATE_BROWSER_HISTORY);

            if (restoredHistory instanceof Stack) {
                //noinspection unchecked
                history = (Stack<BrowserState>) restoredHistory;
            }

            Object restoredBrowserState = savedInstanceState.getSerializable(STATE_BROWSER);

            if (restoredBrowserState instanceof BrowserState) {
                BrowserState state = (BrowserState) restoredBrowserState;

                defaultProvider = state.provider;
                scrollPos = state.scrollPos;
            }
        }

        if (defaultProvider == null && args != null) {
            defaultProvider = (FilesProvider) args.getSerializable(ARG_PROVIDER);
        }

        // The model is scoped to the fragment, while the observer is tied to the view lifecycle.
        // setProvider is called after observe so the first load reaches handleFilesUpdate.
        model = new ViewModelProvider(this).get(FilesViewModel.class);
        model.getData().observe(
                getViewLifecycleOwner(),
                new Observer<DataWithState<FBundle>>() {
                    @Override
                    public void onChanged(DataWithState<FBundle> data) {
                        handleFilesUpdate(data);
                    }
                }
        );
        model.setProvider(defaultProvider);

        if (args != null) {
            // Read whenever arguments exist, including after a state restore.
            fileToShow = args.getString(ARG_FILE);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Both overloads show a long snackbar through the app on the current activity; the second adds
     * an action.
     */
    public void snack(String text) {
        app().snack(
                getActivity(),
                text,
                Snackbar.LENGTH_LONG
        );
    }

    public void snack(String text, ABradalinApp.SnackAction action) {
        app().snack(
                getActivity(),
                text,
                Snackbar.LENGTH_LONG,
                action
        );
    }

    /**
     * Reloads on any mount removal, whatever its id.
     */
    @Override
    public void onMountRemoved(String id) {
        model.update();
    }

    /**
     * Opens the info dialog for the given file under the dialog's own tag.
     */
    public void showFileInfoDialog(FFile file) {
        showDialog(
                FileInfoDialogFragment.create(file),
                FileInfoDialogFragment.TAG
        );
    }

    public FilesViewModel getModel() {
        return model;
    }
}
