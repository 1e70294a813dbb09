/*
 * File browser screen for server mounts, extending FileBrowserFragment with uploads, folder
 * creation, bookmarks, per-item actions, copy and move, delete with undo and receiver-link
 * sharing. Activity result launchers registered in onCreate handle destination picking and file or
 * folder selection; onStart subscribes to change notifications and opens an event stream for the
 * shown mount, and onStop closes the stream. Most actions go through ops, created in
 * onViewCreated, and report through observers that show snack messages and reload the listing.
 * Copy and move keep the chosen files in fields across the destination picker round trip.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.SelectorActivity;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileViewHolder;
import net.bradalin.android.app.browser.files.dialogs.ConflictDialogFragment;
import net.bradalin.android.app.browser.files.dialogs.CreateFolderDialogFragment;
import net.bradalin.android.app.browser.files.dialogs.RenameDialogFragment;
import net.bradalin.android.app.browser.links.LinkEditDialogFragment;
import net.bradalin.android.app.files.MountPathFilesProvider;
import net.bradalin.android.app.files.SearchFilesProvider;
import net.bradalin.android.app.model.BradalinFilesOps;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.model.FilesOps;
import net.bradalin.android.app.model.RootViewModel;
import net.bradalin.android.app.share.ShareAppsDialogFragment;
import net.bradalin.android.app.share.ShareFromActivity;
import net.bradalin.android.app.util.DownloadProxyActivity;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.services.UploadWorker;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.ui.dialogs.BradalinBottomSheetMenu;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.RMount;
import net.bradalin.api.rest.v2.data.Receivers;
import net.bradalin.app.R;

public class BradalinBrowserFragment extends FileBrowserFragment implements BrowserActivity.SearchContextProvider {
    private static final String TAG = BradalinBrowserFragment.class.getName();

    /**
     * Live only between onStart and onStop; stays null when the stream could not be opened.
     */
    protected BradalinEventStreamHandler eventStreamHandler;

    /**
     * Launchers have to be registered while the fragment is being created, which is why onCreate
     * sets all three up.
     */
    protected ActivityResultLauncher<SelectorActivity.SelectorParams> selectDestination;
    protected ActivityResultLauncher<String> pickFiles;
    protected ActivityResultLauncher<Uri> pickFolder;

    /**
     * Held only in memory while the destination picker is open; a result arriving after the
     * fragment was recreated finds them null and transfers nothing.
     */
    protected Set<FFile> pendingFiles;
    protected boolean pendingMove;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the base class selection with this screen's own selection handling.
        listSelection = new BradalinFileSelection(this);

        selectDestination = SelectorActivity.createLauncher(this, dst -> {
            // dst is null when the picker was cancelled; pendingFiles is cleared either way so a
            // stale set is never reused.
            if (dst != null && pendingFiles != null) {
                transfer(pendingMove, pendingFiles, dst, null);
            }
            pendingFiles = null;
        });

        // A cancelled pick delivers an empty list, so nothing is queued; each chosen URI becomes
        // its own upload into the folder shown when the result arrives.
        pickFiles = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), (List<Uri> uris) -> {
            for (Uri uri : uris) {
                UploadWorker.uploadUri(requireContext(), files.file.mountId, files.file.path, uri);
            }
        });

        // OpenDocumentTree returns null on cancel.
        pickFolder = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), uri -> {
            if (uri != null) {
                UploadWorker.uploadTreeUri(requireContext(), files.file.mountId, files.file.path, uri);
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ops is assigned only here, so any action using it needs the view to have been created.
        ops = new BradalinFilesOps(app);
    }

    @Override
    public void onStart() {
        super.onStart();

        ChangeMonitor.subscribeChanges(this, (mountId, path) -> {
            // Reloads when the shown folder is the parent of the changed path or lies below it,
            // not only on changes inside the shown folder.
            if (mountId.equals(files.file.mountId) && files.file.path.startsWith(PathUtils.parent(path))) {
                reload();
            }
        });

        try {
            // Search and other non-mount listings pass a null mount id to the handler.
            String mountId = model.getProvider() instanceof MountPathFilesProvider ? ((MountPathFilesProvider) model.getProvider()).mountId : null;

            BradalinEventStreamHandler handler = new BradalinEventStreamHandler(app, this, mountId);
            handler.start();
            // Stored only after start succeeds, so a failed open leaves the field null and onStop
            // has nothing to stop.
            eventStreamHandler = handler;
        } catch (IOException e) {
            Log.w(TAG, "Failed to open event stream.", e);
        }

        ((BrowserActivity) requireActivity()).setSearchContextProvider(this);
    }

    @Override
    public void onStop() {
        ((BrowserActivity) requireActivity()).setSearchContextProvider(null);

        // The stream is stopped before the base class stops, while the fragment state it may use
        // still exists.
        if (eventStreamHandler != null) {
            eventStreamHandler.stop();
            eventStreamHandler = null;
        }

        super.onStop();
    }

    @Override
    public Bundle getSearchContext() {
        Bundle context = new Bundle();

        // Outside a mount folder the bundle stays empty, so a search started from here has no
        // mount or path scope.
        if (model != null && model.getProvider() instanceof MountPathFilesProvider) {
            MountPathFilesProvider provider = (MountPathFilesProvider) model.getProvider();

            context.putString(SearchFilesProvider.ARG_MOUNT, provider.mountId);
            context.putString(SearchFilesProvider.ARG_PATH, provider.path);
        }

        return context;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears items added earlier so only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.files_browser_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager = (SearchManager) requireContext().getSystemService(Context.SEARCH_SERVICE);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));

        // While results of a search are shown, the search view is expanded with the query
        // restored; passing false keeps it from submitting again.
        if (model != null && model.getProvider() instanceof SearchFilesProvider) {
            searchItem.expandActionView();
            searchView.setQuery(((SearchFilesProvider) model.getProvider()).query, false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // here stays null unless a mount folder is shown; the upload and create items also need
        // write permission, and the bookmark title follows whether the folder already has a
        // bookmark name.
        FFile here = model != null && model.getProvider() instanceof MountPathFilesProvider ? files.file : null;

        menu.findItem(R.id.menu_upload).setVisible(here != null && here.permWrite);
        menu.findItem(R.id.menu_upload_folder).setVisible(here != null && here.permWrite);
        menu.findItem(R.id.menu_create_folder).setVisible(here != null && here.permWrite);
        menu.findItem(R.id.menu_bookmark).setVisible(here != null)
            .setTitle(here != null && here.bookmarkName != null ? R.string.menu_bookmark_remove : R.string.menu_bookmark_add);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_upload) {
            // Any MIME type can be picked.
            pickFiles.launch("*/*");
            return true;
        } else if (item.getItemId() == R.id.menu_upload_folder) {
            // null starts the tree picker without a preset folder.
            pickFolder.launch(null);
            return true;
        } else if (item.getItemId() == R.id.menu_bookmark) {
            toggleBookmark();
            return true;
        } else if (item.getItemId() == R.id.menu_create_folder) {
            showCreateFolderDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected FileViewHolder createFileViewHolder(FileBrowserFragment fragment, int viewType, @NonNull ViewGroup parent, LayoutInflater inflater) {
        FileViewHolder holder = super.createFileViewHolder(fragment, viewType, parent, inflater);

        // The item is read at click time, so a recycled holder always acts on the row it currently
        // shows.
        holder.itemView.findViewById(R.id.actions).setOnClickListener(v -> showItemMenu(holder.getItem()));

        return holder;
    }

    protected void showItemMenu(FFile file) {
        // A holder without an item gives null, and a detached fragment cannot show dialogs.
        if (file == null || !isAdded()) {
            return;
        }

        BradalinBottomSheetMenu<BradalinApp> menu = BradalinBottomSheetMenu.fromMenu(R.menu.files_item_actions_menu);

        menu.setMenuItemHandler(id -> {
            if (id == R.id.menu_download) {
                download(Collections.singleton(file));
            } else if (id == R.id.menu_share) {
                showShareLinkDialog(file);
            } else if (id == R.id.menu_rename) {
                showRenameDialog(file);
            } else if (id == R.id.menu_delete) {
                delete(file);
            }
        });

        showDialog(menu, TAG + ".ITEM_MENU");
    }

    public void download(Set<FFile> files) {
        DownloadProxyActivity.download(requireContext(), files, false);
    }

    public void copyFiles(Set<FFile> files) {
        selectDestination(files, false, R.string.menu_copy);
    }

    public void moveFiles(Set<FFile> files) {
        selectDestination(files, true, R.string.menu_move);
    }

    protected void selectDestination(Set<FFile> files, boolean move, int okId) {
        pendingFiles = files;
        pendingMove = move;

        selectDestination.launch(new SelectorActivity.SelectorParams(okId, R.string.btn_cancel, getResources().getString(okId), null));
    }

    /**
     * The first call passes no conflict resolution; on a conflict error the dialog's choice reruns
     * the same transfer with "rename" or "skip", and any other choice ends it without a message.
     */
    protected void transfer(boolean move, Set<FFile> files, FFile dst, String conflictResolution) {
        (move ? ops.move(files, dst, conflictResolution) : ops.copy(files, dst, conflictResolution))
            .observeWithProgress(this, this, new StateObserver<Boolean>() {
                @Override
                public void onDone(Boolean data) {
                    // The message says the operation started, chosen by move or copy.
                    snack(getResources().getString(move ? R.string.files_move_started : R.string.files_copy_started));
                }

                @Override
                public void onError(Exception e) {
                    if (e instanceof HttpException.Conflict) {
                        showConflictDialog((requestKey, result) -> {
                            int resolution = result.getInt(ConflictDialogFragment.CONFLICT_RESOLUTION);

                            if (resolution == ConflictDialogFragment.RESOLUTION_RENAME) {
                                transfer(move, files, dst, "rename");
                            } else if (resolution == ConflictDialogFragment.RESOLUTION_SKIP) {
                                transfer(move, files, dst, "skip");
                            }
                        });
                    } else {
                        snack(getResources().getString(move ? R.string.files_move_failed : R.string.files_copy_failed));
                    }
                }
            });
    }

    protected void showCreateFolderDialog() {
        CreateFolderDialogFragment dialog = CreateFolderDialogFragment.create();

        // Tying the listener to the dialog as lifecycle owner removes it once the dialog is
        // destroyed; a null name means nothing was entered and no folder is created.
        getParentFragmentManager().setFragmentResultListener(CreateFolderDialogFragment.CREATE_FOLDER_RESULT, dialog, (requestKey, result) -> {
            String name = result.getString(CreateFolderDialogFragment.CREATE_FOLDER_NAME);

            if (name != null) {
                ops.createFolder(files.file, name);
            }
        });

        showDialog(dialog, CreateFolderDialogFragment.TAG);
    }

    public void showRenameDialog(FFile file) {
        if (!isAdded()) {
            return;
        }

        RenameDialogFragment dialog = RenameDialogFragment.create(file);

        getParentFragmentManager().setFragmentResultListener(RenameDialogFragment.RENAME_RESULT, dialog, (requestKey, result) -> {
            String name = result.getString(RenameDialogFragment.RENAME_NEW_NAME);

            // A cancelled dialog or an unchanged name skips the server call.
            if (name == null || name.equals(file.name)) {
                return;
            }

            ops.rename(file, name).observeWithProgress(this, this, new StateObserver<Boolean>() {
                @Override
                public void onDone(Boolean data) {
                    snack(getResources().getString(R.string.files_rename_done));
                    reload();
                }

                @Override
                public void onError(Exception e) {
                    snack(getResources().getString(R.string.files_rename_failed));
                }
            });
        });

        showDialog(dialog, RenameDialogFragment.TAG);
    }

    protected void delete(FFile file) {
        ops.delete(file).observeWithProgress(this, this, new StateObserver<FilesOps.DeleteUndoData>() {
            @Override
            public void onDone(FilesOps.DeleteUndoData data) {
                // The listing is reloaded before the snack appears, so the deleted file is already
                // gone when undo is offered.
                reload();

                ABradalinApp.SnackAction undo = new ABradalinApp.SnackAction() {
                    @Override
                    public String name() {
                        return getResources().getString(R.string.snack_action_undo);
                    }

                    @Override
                    public void onClick(View v) {
                        // BradalinBrowserFragment.this is needed because inside the anonymous
                        // SnackAction plain this is the action, not the fragment.
                        ops.recoverDeletedVersion(data.f.mountId, data.f.path, data.version).observeWithProgress(BradalinBrowserFragment.this, BradalinBrowserFragment.this, new StateObserver<String>() {
                            @Override
                            public void onDone(String path) {
                                snack(getResources().getString(R.string.undelete_done));
                                reload();
                            }

                            @Override
                            public void onError(Exception e) {
                                snack(getResources().getString(R.string.undelete_fail));
                            }
                        });
                    }
                };

                // Undo is offered only for mounts whose origin is "hosted"; other deletions get
                // the message without an action.
                snack(getResources().getString(R.string.delete_single_done), "hosted".equals(data.m.origin) ? undo : null);
            }

            @Override
            public void onError(Exception e) {
                snack(getResources().getString(R.string.delete_single_fail));
            }
        });
    }

    protected void toggleBookmark() {
        FFile here = files.file;

        ops.toggleBookmark(here).observeWithProgress(this, this, new StateObserver<String>() {
            @Override
            public void onDone(String name) {
                // An empty name from the server means the bookmark was removed, stored as null to
                // match the bookmarkName checks in onPrepareOptionsMenu.
                here.bookmarkName = name.isEmpty() ? null : name;

                snack(getResources().getString(name.isEmpty() ? R.string.bookmark_remove_done : R.string.bookmark_create_done));

                withMenuInvalidate();

                // The activity-scoped root model is refreshed so other views sharing it see the
                // bookmark change.
                new ViewModelProvider(requireActivity()).get(RootViewModel.class).update();
            }

            @Override
            public void onError(Exception e) {
                snack(getResources().getString(R.string.bookmark_toggle_fail));
            }
        });
    }

    public void showShareLinkDialog(FFile file) {
        startActivity(new Intent(requireContext(), ShareFromActivity.class).putExtra(ShareFromActivity.ARG_TARGET, file));
    }

    public void showShareReceiverDialog(FFile file) {
        if (!isAdded()) {
            return;
        }

        // Read before the task starts, so work() uses the captured value.
        boolean localSecurity = getResources().getBoolean(R.bool.net_bradalin_app_config_enablelocalsecurity);

        ShareAppsDialogFragment dialog = ShareAppsDialogFragment.createForReceiver(file);

        getParentFragmentManager().setFragmentResultListener(ShareAppsDialogFragment.SHARE_RESULT, dialog, (requestKey, result) -> {
            int action = result.getInt(ShareAppsDialogFragment.SHARE_ACTION);
            Intent intent = result.getParcelable(ShareAppsDialogFragment.SHARE_TARGET);

            // Cancel returns before any server call, so no receiver is created.
            if (action == ShareAppsDialogFragment.SHARE_ACTION_CANCEL) {
                return;
            }

            new DataTask<Receivers.Receiver>() {
                @Override
                protected Receivers.Receiver work() throws Exception {
                    RMount.RReceivers receivers = app.api().mounts().mount(file.mountId).receivers();
                    // A receiver is created on every confirmed share; only when the file had none
                    // before and local security is on is its password reset or removed, following
                    // the upload password setting.
                    Receivers.Receiver receiver = receivers.create(file.path);

                    if (!file.hasReceiver && localSecurity) {
                        RMount.RLinkPassword<Receivers.Receiver> password = receivers.receiver(receiver.id).password();
                        receiver = app.prefs().isSecurityUlPassword() ? password.reset() : password.delete();
                    }

                    return receiver;
                }
            }.observe(this, new StateObserver<Receivers.Receiver>() {
                @Override
                public void onDone(Receivers.Receiver receiver) {
                    // With a password the shared text becomes the short URL, a bar and the
                    // password.
                    String text = receiver.hasPassword ? receiver.shortUrl + " | " + receiver.password : receiver.shortUrl;

                    // Edit opens the link editor; a chosen app gets the text and receiver name as
                    // subject; with neither the text is copied to the clipboard.
                    if (action == ShareAppsDialogFragment.SHARE_ACTION_EDIT) {
                        showDialogFullscreen(LinkEditDialogFragment.create(requireContext(), receiver), LinkEditDialogFragment.TAG);
                    } else if (intent != null) {
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.putExtra(Intent.EXTRA_SUBJECT, receiver.name);
                        startActivity(intent);
                    } else {
                        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("Bradalin receiver", text));
                    }
                }

                @Override
                public void onError(Exception e) {
                    net.bradalin.api.rest.v2.data.Error err = e instanceof HttpException ? ((HttpException) e).getError() : null;
                    // The limit from the error extras is used only when it arrived as a Double;
                    // otherwise the message shows 10.
                    if (err != null && err.error != null && "ReceiversMaxTotalLimitExceeded".equals(err.error.code)) {
                        Object limit = err.error.extra != null ? err.error.extra.get("limit") : null;
                        snack(getResources().getString(R.string.link_create_max_links_error, limit instanceof Double ? ((Double) limit).longValue() : 10L));
                    } else {
                        snack(getResources().getString(R.string.link_create_error));
                    }
                }
            }).execute();
        });

        showDialog(dialog, ShareAppsDialogFragment.TAG);
    }
}
