/*
 * Runs the file browser's actions (create folder, rename, delete, restore, bookmark, copy, move,
 * keep offline) as background tasks tied to a FileBrowserFragment. Each public override checks
 * that the fragment still has an activity, registers a new task through tasks() and executes it.
 * The task's doWork makes the blocking call on the REST client or the document cache. Its
 * onSuccess or onError then reports back through the fragment with a snack or toast, often
 * followed by listFiles() or a direct list edit. Bulk delete, copy and move only submit
 * server-side jobs, so their success means the job was accepted; a copy or move conflict saves the
 * selection on the app and opens a conflict dialog.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileOps;
import net.bradalin.android.app.browser.files.dialogs.ConflictDialogFragment;
import net.bradalin.android.app.files.DeletedFilesProvider.FFileDeleted;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.saf.DocumentCache;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.RFiles;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class BradalinFileOps extends FileOps {
    private final static String TAG = BradalinFileOps.class.getName();

    /**
     * Builds the job API's source descriptor from a file's mount id and path only; the file name
     * is not carried, so copy and move build their destination paths themselves.
     */
    private static Jobs.JobMountPath file2JobMountPath(FFile f) {
        Jobs.JobMountPath jpath = new Jobs.JobMountPath();
        jpath.mountId = f.mountId;
        jpath.path = f.path;
        return jpath;
    }

    public BradalinFileOps(FileBrowserFragment frag) {
        super(frag);
    }

    @Override
    public void markOffline(Set<FFile> files) {
        // When the fragment is detached (no activity), the request is dropped silently with no
        // message. The same guard is in front of every other action below, because each task's
        // constructor casts the activity to IBradalinActivity.
        if (frag.getActivity() != null) {
            tasks().add(new MarkOfflineTask(frag)).execute(files);
        }
    }

    @Override
    public void copy(Set<FFile> files, FFile dfile, String conflictResolution) {
        if (frag.getActivity() != null) {
            tasks().add(new CopyFilesJobTask(frag, files, dfile, conflictResolution)).execute();
        }
    }

    @Override
    public void move(Set<FFile> files, FFile dfile, String conflictResolution) {
        if (frag.getActivity() != null) {
            tasks().add(new MoveFilesJobTask(frag, files, dfile, conflictResolution)).execute();
        }
    }

    @Override
    public void delete(Set<FFile> files) {
        if (frag.getActivity() != null) {
            tasks().add(new DeleteFilesJobTask(frag)).execute(files);
        }
    }

    @Override
    public void rename(FFile f, String newName) {
        if (frag.getActivity() != null) {
            tasks().add(new RenameTask(frag, f)).execute(newName);
        }
    }

    @Override
    public void toggleBookmark() {
        if (frag.getActivity() != null) {
            tasks().add(new ToggleBookmarkTask(frag)).execute();
        }
    }

    @Override
    public void recoverLastVersion(FFile f) {
        if (frag.getActivity() != null) {
            tasks().add(new RecoverLastVersionTask(frag)).execute(f);
        }
    }

    @Override
    public void recoverTrash(FFileDeleted f) {
        if (frag.getActivity() != null) {
            // Wraps the single entry in a one-element set so the single and batch restore paths
            // share RecoverDeletedTask.
            Set<FFileDeleted> files = new HashSet<>();
            files.add(f);
            tasks().add(new RecoverDeletedTask(frag)).execute(files);
        }
    }

    @Override
    public void recoverTrash(Set<FFileDeleted> files) {
        if (frag.getActivity() != null) {
            tasks().add(new RecoverDeletedTask(frag)).execute(files);
        }
    }

    @Override
    public void delete(FFile file) {
        if (frag.getActivity() != null) {
            tasks().add(new DeleteFileTask(frag)).execute(file);
        }
    }

    @Override
    public void createFolder(FFile parent, String name) {
        if (frag.getActivity() != null) {
            tasks().add(new CreateFolderTask(frag, parent)).execute(name);
        }
    }

    /**
     * The parent folder is fixed when the task is built, and the new folder's name arrives as the
     * first execute parameter.
     */
    protected static class CreateFolderTask extends BradalinContextTask<FileBrowserFragment, String, Boolean> {
        FFile parent;

        CreateFolderTask(FileBrowserFragment frag, FFile parent) {
            super(frag, (IBradalinActivity) frag.getActivity());
            this.parent = parent;
        }

        @Override
        protected Boolean doWork(String... params) throws Exception {
            // The server creates params[0] under parent.path in the parent's mount. A failure
            // surfaces as an exception that reaches onError, so true is the only value returned.
            contextEx().app().api().mounts().mount(parent.mountId).files().createFolder(parent.path, params[0]);
            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();

            frag.snack(frag.app().getResources().getString(R.string.create_folder_done));

            // Reloads the listing rather than inserting a row locally, so the new folder shows
            // with the server's metadata.
            frag.listFiles();
        }

        @Override
        protected void onError(Exception e) {
            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.create_folder_failed);
        }
    }

    /**
     * Carries the deleted file and its mount from the background step to onSuccess, so the undo
     * decision needs no further request on the UI thread.
     */
    private static class DeleteResult {
        FFile f;
        Mounts.Mount m;
    }

    protected static class DeleteFileTask extends BradalinContextTask<FileBrowserFragment, FFile, DeleteResult> {
        public DeleteFileTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity) frag.getActivity());
        }

        @Override
        protected DeleteResult doWork(FFile... params) throws Exception {
            FFile f = params[0];

            // The mount is fetched before deleting because its origin later decides whether undo
            // is offered. If this request fails, the delete is never sent.
            Mounts.Mount m = contextEx().app().api().mounts().mount(f.mountId).get();

            contextEx().app().api().mounts().mount(f.mountId).files().delete(f.path, null);

            DeleteResult r = new DeleteResult();
            r.f = f;
            r.m = m;

            return r;
        }

        @Override
        protected void onSuccess(DeleteResult result) {
            FileBrowserFragment frag = contextEx();

            // The lookup depends on FFile equality. If the file is no longer in the current list
            // (for example it was reloaded meanwhile), the whole listing is fetched again instead
            // of removing one row.
            int index = frag.current().files.indexOf(result.f);

            if (index < 0) {
                frag.listFiles();
            } else {
                // Removing from the backing list and then notifying with the same index keeps the
                // adapter's positions in step with the data.
                frag.current().files.remove(index);
                frag.adapter().notifyItemRemoved(index);
            }

            ABradalinApp.SnackAction action = null;

            // Only mounts whose origin is "hosted" get an undo action. Undo goes through the
            // fragment's ops to recoverLastVersion, which restores the newest stored version of
            // the deleted path.
            if (result.m.origin.equals("hosted")) {
                action = new ABradalinApp.SnackAction() {
                    @Override
                    public String name() {
                        return frag.getResources().getString(R.string.snack_action_undo);
                    }

                    @Override
                    public void onClick(View v) {
                        frag.getOps().recoverLastVersion(result.f);
                    }
                };
            }

            frag.snack(frag.getResources().getString(R.string.delete_single_done), action);
        }

        @Override
        protected void onError(Exception e) {
            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.delete_single_fail);
        }
    }

    /**
     * Restores each deleted entry by its own version id, one request at a time and in set order.
     * The first failure stops the loop, leaving earlier restores in place.
     */
    protected static class RecoverDeletedTask extends BradalinContextTask<FileBrowserFragment, Set<FFileDeleted>, Set<FFileDeleted>> {
        public RecoverDeletedTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity) frag.getActivity());
        }

        @Override
        protected Set<FFileDeleted> doWork(Set<FFileDeleted>... params) throws Exception {
            for (FFileDeleted f : params[0]) {
                // Each call restores one entry by its mount, path and version id. An exception
                // here skips the entries not yet handled.
                contextEx().app().api().mounts().mount(f.mountId).files().versions().recover(f.path, f.versionId);
            }

            return params[0];
        }

        @Override
        protected void onSuccess(Set<FFileDeleted> files) {
            FileBrowserFragment frag = contextEx();

            for (FFileDeleted f : files) {
                // Announces each restored mount/path through ChangeMonitor so other listeners can
                // refresh.
                ChangeMonitor.broadcastChange(frag.getActivity(), f.mountId, f.path);
            }

            frag.snack(frag.getResources().getString(R.string.undelete_done));

            frag.listFiles();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to undelete.", e);

            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.undelete_fail);

            // The listing is reloaded even on failure, because some entries may already have been
            // restored before the error.
            frag.listFiles();
        }
    }

    /**
     * Used as the undo of a single delete. It fetches the path's version history and restores the
     * one with the greatest modified value.
     */
    protected static class RecoverLastVersionTask extends BradalinContextTask<FileBrowserFragment, FFile, String> {
        public RecoverLastVersionTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity) frag.getActivity());
        }

        @Override
        protected String doWork(FFile... params) throws Exception {
            FFile f = params[0];

            RFiles.RFilesVersions rfiles = contextEx().app().api().mounts().mount(f.mountId).files().versions();

            Files.Version lastVersion = null;

            // The strict comparison keeps the first of equal timestamps. For example, with
            // modified values 100, 250 and 250 in that order, the first 250 entry is chosen.
            for (Files.Version v : rfiles.get(f.path).versions) {
                if (lastVersion == null || v.modified > lastVersion.modified) {
                    lastVersion = v;
                }
            }

            if (lastVersion != null) {
                return rfiles.recover(f.path, lastVersion.id);
            }

            // An empty version list leaves lastVersion null, and the exception sends the task to
            // onError, which shows the undo-failed toast.
            throw new Exception("No version to recover: " + f.path);
        }

        @Override
        protected void onSuccess(String result) {
            FileBrowserFragment frag = contextEx();

            frag.snack(frag.getResources().getString(R.string.delete_single_undo_done));

            frag.listFiles();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to undelete.", e);

            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.delete_single_undo_fail);
        }
    }

    /**
     * Chooses between creating and removing by whether the current folder's bookmarkName is null.
     * Its string result tells onSuccess which branch ran.
     */
    protected static class ToggleBookmarkTask extends BradalinContextTask<FileBrowserFragment, Void, String> {
        public ToggleBookmarkTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity) frag.getActivity());
        }

        @Override
        protected String doWork(Void... params) throws Exception {
            FileBrowserFragment frag = contextEx();

            if (frag.current().here.bookmarkName == null) {
                // The new bookmark takes the current folder's mount, path and name, so the folder
                // name becomes the bookmark name.
                Bookmarks.Bookmark bookmark = new Bookmarks.Bookmark();
                bookmark.mountId = frag.current().here.mountId;
                bookmark.name = frag.current().here.name;
                bookmark.path = frag.current().here.path;

                frag.app().api().self().bookmarks().create(bookmark);

                return bookmark.name;
            } else {
                frag.app().api().self().bookmarks().delete(frag.current().here.mountId, frag.current().here.path);

                // The empty string is how onSuccess recognises a removal.
                return "";
            }
        }

        @Override
        protected void onSuccess(String bookmarkName) {
            FileBrowserFragment frag = contextEx();

            // Local state changes only after the server call succeeded. Setting or clearing
            // bookmarkName here makes the next toggle take the opposite branch, and updateTitlebar
            // redraws the title to match.
            if (bookmarkName.length() > 0) {
                frag.current().here.bookmarkName = bookmarkName;

                frag.snack(frag.getResources().getString(R.string.bookmark_create_done));
            } else {
                frag.current().here.bookmarkName = null;

                frag.snack(frag.getResources().getString(R.string.bookmark_remove_done));
            }

            frag.updateTitlebar();
        }

        @Override
        protected void onError(Exception e) {
            // This log line reads "create" for both branches, so a failed removal is logged the
            // same way.
            Log.w(TAG, "Failed to create bookmark.", e);

            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.bookmark_toggle_fail);
        }
    }

    /**
     * The file to rename is fixed at construction, and the new name arrives as params[0].
     */
    protected static class RenameTask extends BradalinContextTask<FileBrowserFragment, String, Boolean> {
        FFile f;

        public RenameTask(FileBrowserFragment frag, FFile f) {
            super(frag, (IBradalinActivity) frag.getActivity());
            this.f = f;
        }

        @Override
        protected Boolean doWork(String... params) throws Exception {
            // The rename call receives the file's current path and the new name; the refreshed
            // listing in onSuccess then shows the result.
            contextEx().app().api().mounts().mount(f.mountId).files().rename(f.path, params[0]);

            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();

            frag.snack(frag.getResources().getString(R.string.files_rename_done));

            frag.listFiles();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to rename file.", e);

            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.files_rename_failed);
        }
    }

    /**
     * Turns every selected file into a mount/path descriptor and submits them all as one
     * server-side removal job.
     */
    protected static class DeleteFilesJobTask extends BradalinContextTask<FileBrowserFragment, Set<FFile>, Boolean> {
        public DeleteFilesJobTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity) frag.getActivity());
        }

        @Override
        protected Boolean doWork(Set<FFile>... params) throws Exception {
            List<Jobs.JobMountPath> paths = new ArrayList<>();

            for (FFile f : params[0]) {
                paths.add(file2JobMountPath(f));
            }

            contextEx().app().api().jobs().files().remove(paths);

            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();

            // The message says the delete has started, and the list is not refreshed here, because
            // the job may still be running when this returns.
            frag.snack(frag.getResources().getString(R.string.files_delete_started));
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to start delete job.", e);

            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.files_delete_failed);
        }
    }

    /**
     * For each selected file, the move target is the destination folder's mount with
     * PathUtils.join of the folder path and the file's own name. For example, a file named a.txt
     * moved to a folder at /docs targets the join of /docs and a.txt.
     */
    protected static class MoveFilesJobTask extends BradalinContextTask<FileBrowserFragment, Void, Boolean> {
        Set<FFile> files;
        FFile dst;
        String conflictResolution;

        public MoveFilesJobTask(FileBrowserFragment frag, Set<FFile> files, FFile dst, String conflictResolution) {
            super(frag, (IBradalinActivity) frag.getActivity());
            this.files = files;
            this.dst = dst;
            this.conflictResolution = conflictResolution;
        }

        @Override
        protected Boolean doWork(Void... params) throws Exception {
            List<Jobs.JobMountPathPair> paths = new ArrayList<>(files.size());

            for (FFile f : files) {
                Jobs.JobMountPathPair p = new Jobs.JobMountPathPair();
                p.src = file2JobMountPath(f);
                p.dst = new Jobs.JobMountPath();
                p.dst.mountId = dst.mountId;
                p.dst.path = PathUtils.join(dst.path, f.name);

                paths.add(p);
            }

            // All pairs go in one job request together with the caller's conflict resolution,
            // which is passed through unchanged.
            contextEx().app().api().jobs().files().move(paths, conflictResolution);

            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();

            frag.snack(frag.getResources().getString(R.string.files_move_started));
        }

        @Override
        protected void onError(Exception e) {
            FileBrowserFragment frag = contextEx();

            // On an HTTP conflict, the selection is stored on the app and the conflict dialog
            // opens with operation code 1 and the same destination. NoContent gets its own
            // "nothing to move" toast. Any other error is logged and shown as a generic failure.
            if (e instanceof HttpException.Conflict) {
                ((BradalinApp)frag.app()).setSelectedFiles(files);

                // operation 1: move
                ConflictDialogFragment.create(frag, 1, dst)
                        .show(frag.getFragmentManager(), ConflictDialogFragment.TAG);
            } else if (e instanceof HttpException.NoContent) {
                frag.app().toast(frag.getActivity(), R.string.files_move_none);
            } else {
                Log.w(TAG, "Failed to start move job.", e);

                frag.app().toast(frag.getActivity(), R.string.files_move_failed);
            }
        }
    }

    /**
     * Builds the same source/target pairs as the move task but submits a copy job. Its conflict
     * dialog uses operation code 0.
     */
    protected static class CopyFilesJobTask extends BradalinContextTask<FileBrowserFragment, Void, Boolean> {
        Set<FFile> files;
        FFile dst;
        String conflictResolution;

        public CopyFilesJobTask(FileBrowserFragment frag, Set<FFile> files, FFile dst, String conflictResolution) {
            super(frag, (IBradalinActivity) frag.getActivity());
            this.files = files;
            this.dst = dst;
            this.conflictResolution = conflictResolution;
        }

        @Override
        protected Boolean doWork(Void... params) throws Exception {
            List<Jobs.JobMountPathPair> paths = new ArrayList<>(files.size());

            for (FFile f : files) {
                Jobs.JobMountPathPair p = new Jobs.JobMountPathPair();
                p.src = file2JobMountPath(f);
                p.dst = new Jobs.JobMountPath();
                p.dst.mountId = dst.mountId;
                p.dst.path = PathUtils.join(dst.path, f.name);

                paths.add(p);
            }

            // Like the move job, all pairs are sent in one request with the given conflict
            // resolution.
            contextEx().app().api().jobs().files().copy(paths, conflictResolution);

            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();

            frag.snack(frag.getResources().getString(R.string.files_copy_started));
        }

        @Override
        protected void onError(Exception e) {
            FileBrowserFragment frag = contextEx();

            if (e instanceof HttpException.Conflict) {
                ((BradalinApp)frag.app()).setSelectedFiles(files);

                // operation 0: copy
                ConflictDialogFragment.create(frag, 0, dst)
                        .show(frag.getFragmentManager(), ConflictDialogFragment.TAG);
            } else if (e instanceof HttpException.NoContent) {
                frag.app().toast(frag.getActivity(), R.string.files_copy_none);
            } else {
                Log.w(TAG, "Failed to start copy job.", e);

                frag.app().toast(frag.getActivity(), R.string.files_copy_failed);
            }
        }
    }

    /**
     * Saves each selected file or folder through the document cache, one after another. The first
     * failure stops the rest and goes to onError.
     */
    protected static class MarkOfflineTask extends BradalinContextTask<FileBrowserFragment, Set<FFile>, Boolean> {
        public MarkOfflineTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity) frag.getActivity());
        }

        /**
         * Per-file step, kept as a separate protected method so a subclass can change how one file
         * is stored. It passes the mount, path, name and directory flag through to DocumentCache.
         */
        protected void markOffline(FileBrowserFragment frag, FFile f) throws Exception {
            DocumentCache.getInstance(frag.app()).saveOffline(f.mountId, f.path, f.name, f.isDir, false);
        }

        @Override
        protected Boolean doWork(Set<FFile>... params) throws Exception {
            FileBrowserFragment frag = contextEx();

            for (FFile f : params[0]) {
                markOffline(frag, f);
            }

            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();

            // The message reports the offline copy as started, so the success path does not claim
            // that the files are already fully available.
            frag.snack(frag.getResources().getString(R.string.files_copy_offline_started));
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to mark files offline.", e);

            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.files_copy_offline_failed);
        }
    }
}
