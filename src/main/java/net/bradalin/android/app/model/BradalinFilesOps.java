/*
 * Runs file operations against the remote REST API. Each operation wraps its calls in a DataTask,
 * executes it and returns the task's Result handle. Copy, move and set delete turn FFile objects
 * into Jobs mount-path entries and send the whole set as one jobs request. Rename, bookmarks,
 * version recovery, single delete and folder creation call the per-mount or per-user endpoints
 * instead. markOffline goes to OfflineSyncManager, not the API.
 */
package net.bradalin.android.app.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.DeletedFilesProvider;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.RFiles;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Mounts;

public class BradalinFilesOps extends FilesOps {
    private static final String TAG = BradalinFilesOps.class.getName();

    /**
     * Takes only the mount id and path from the file; copy, move and the set delete all build
     * their source entries this way.
     */
    private static Jobs.JobMountPath file2JobMountPath(FFile file) {
        Jobs.JobMountPath jobMountPath = new Jobs.JobMountPath();
        jobMountPath.mountId = file.mountId;
        jobMountPath.path = file.path;
        return jobMountPath;
    }

    public BradalinFilesOps(BradalinApp app) {
        super(app);
    }

    @Override
    public DataTask.Result<Boolean> markOffline(final Set<FFile> files) {
        return new DataTask<Boolean>() {
            @Override
            protected Boolean work() throws Exception {
                OfflineSyncManager manager = OfflineSyncManager.getInstance(app);
                for (FFile file : files) {
                    // One saveOffline call per file, in the set's iteration order; an exception
                    // from any call leaves work() and skips the files not yet reached.
                    manager.saveOffline(file.mountId, file.path, file.name, file.isDir, false);
                }
                return true;
            }
        }.execute();
    }

    @Override
    public DataTask.Result<Boolean> copy(final Set<FFile> files, final FFile dst, final String conflictResolution) {
        return new DataTask<Boolean>() {
            @Override
            protected Boolean work() throws Exception {
                // Presized to the set size, since each file adds exactly one pair.
                List<Jobs.JobMountPathPair> pairs = new ArrayList<>(files.size());
                for (FFile file : files) {
                    Jobs.JobMountPathPair pair = new Jobs.JobMountPathPair();
                    pair.src = file2JobMountPath(file);
                    pair.dst = new Jobs.JobMountPath();
                    pair.dst.mountId = dst.mountId;
                    // Every destination is in dst's mount, with the file's own name under
                    // dst.path, so files from several mounts all land in one mount and folder.
                    pair.dst.path = PathUtils.join(dst.path, file.name);
                    pairs.add(pair);
                }

                // One request carries all pairs; conflictResolution is passed through unchanged.
                app.api().jobs().files().copy(pairs, conflictResolution);

                // True only means the request returned without throwing; the job's own outcome is
                // not checked here.
                return true;
            }
        }.execute();
    }

    @Override
    public DataTask.Result<Boolean> move(final Set<FFile> files, final FFile dst, final String conflictResolution) {
        return new DataTask<Boolean>() {
            @Override
            protected Boolean work() throws Exception {
                List<Jobs.JobMountPathPair> pairs = new ArrayList<>(files.size());
                for (FFile file : files) {
                    Jobs.JobMountPathPair pair = new Jobs.JobMountPathPair();
                    pair.src = file2JobMountPath(file);
                    pair.dst = new Jobs.JobMountPath();
                    pair.dst.mountId = dst.mountId;
                    // Destination is built the same way as in copy; only the endpoint called below
                    // differs.
                    pair.dst.path = PathUtils.join(dst.path, file.name);
                    pairs.add(pair);
                }

                app.api().jobs().files().move(pairs, conflictResolution);

                return true;
            }
        }.execute();
    }

    @Override
    public DataTask.Result<Boolean> delete(final Set<FFile> files) {
        return new DataTask<Boolean>() {
            @Override
            protected Boolean work() throws Exception {
                // Unlike copy and move, the destination is not needed, so only the source entries
                // are collected.
                List<Jobs.JobMountPath> jobMountPaths = new ArrayList<>();
                for (FFile file : files) {
                    jobMountPaths.add(file2JobMountPath(file));
                }

                // Sends the whole set in one remove request rather than one call per file.
                app.api().jobs().files().remove(jobMountPaths);

                return true;
            }
        }.execute();
    }

    @Override
    public DataTask.Result<Boolean> rename(final FFile file, final String newName) {
        return new DataTask<Boolean>() {
            @Override
            protected Boolean work() throws Exception {
                // The server rename is addressed by the current path; the FFile's own fields are
                // left unchanged here.
                app.api().mounts().mount(file.mountId).files().rename(file.path, newName);
                return true;
            }
        }.execute();
    }

    @Override
    public DataTask.Result<String> toggleBookmark(final FFile file) {
        return new DataTask<String>() {
            @Override
            protected String work() throws Exception {
                // A null bookmarkName is taken as "not bookmarked", so a bookmark is created;
                // otherwise the bookmark is deleted by mount and path. The result is the file's
                // name after creation and an empty string after deletion.
                if (file.bookmarkName == null) {
                    Bookmarks.Bookmark bookmark = new Bookmarks.Bookmark();
                    bookmark.mountId = file.mountId;
                    bookmark.name = file.name;
                    bookmark.path = file.path;
                    app.api().self().bookmarks().create(bookmark);
                    return bookmark.name;
                } else {
                    app.api().self().bookmarks().delete(file.mountId, file.path);
                    return "";
                }
            }
        }.execute();
    }

    @Override
    public DataTask.Result<String> recoverDeletedVersion(final String mountId, final String path, final String versionId) {
        return new DataTask<String>() {
            @Override
            protected String work() throws Exception {
                // The string returned by the recover endpoint is handed back as the task result.
                return app.api().mounts().mount(mountId).files().versions().recover(path, versionId);
            }
        }.execute();
    }

    @Override
    public DataTask.Result<Set<DeletedFilesProvider.FFileDeleted>> recoverTrash(DeletedFilesProvider.FFileDeleted file) {
        // Wraps the single file in a new set and delegates, so both overloads share one task body.
        Set<DeletedFilesProvider.FFileDeleted> files = new HashSet<>();
        files.add(file);
        return recoverTrash(files);
    }

    @Override
    public DataTask.Result<Set<DeletedFilesProvider.FFileDeleted>> recoverTrash(final Set<DeletedFilesProvider.FFileDeleted> files) {
        return new DataTask<Set<DeletedFilesProvider.FFileDeleted>>() {
            @Override
            protected Set<DeletedFilesProvider.FFileDeleted> work() throws Exception {
                // Versions are recovered one call at a time; if one call throws, those already
                // recovered stay recovered and the rest are skipped.
                for (DeletedFilesProvider.FFileDeleted file : files) {
                    app.api().mounts().mount(file.mountId).files().versions().recover(file.path, file.versionId);
                }

                // Returns the same set instance the caller passed in.
                return files;
            }
        }.execute();
    }

    @Override
    public DataTask.Result<DeleteUndoData> delete(final FFile file) {
        return new DataTask<DeleteUndoData>() {
            @Override
            protected DeleteUndoData work() throws Exception {
                // The mount is fetched before the delete, so if that fetch throws, nothing is
                // deleted.
                Mounts.Mount m = app.api().mounts().mount(file.mountId).get();
                RFiles.DeleteResult result = app.api().mounts().mount(file.mountId).files().delete(file.path, null);
                DeleteUndoData undoData = new DeleteUndoData();
                undoData.f = file;
                undoData.m = m;
                // The version from the delete result is kept with the file and mount in
                // DeleteUndoData for the caller.
                undoData.version = result.version;
                return undoData;
            }
        }.execute();
    }

    @Override
    public DataTask.Result<Boolean> createFolder(final FFile parent, final String name) {
        return new DataTask<Boolean>() {
            @Override
            protected Boolean work() throws Exception {
                // The folder is created under parent.path in the parent's mount.
                app.api().mounts().mount(parent.mountId).files().createFolder(parent.path, name);
                return true;
            }
        }.execute();
    }
}
