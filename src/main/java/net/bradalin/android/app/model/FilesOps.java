package net.bradalin.android.app.model;

import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.DeletedFilesProvider;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.api.rest.v2.data.Mounts;

/**
 * Every operation here throws IllegalArgumentException("Operation not supported."). A type that
 * supports an operation has to override it.
 */
public class FilesOps {
    private static final String TAG = FilesOps.class.getName();

    BradalinApp app;

    public FilesOps(BradalinApp app) {
        this.app = app;
    }

    public DataTask.Result<Boolean> markOffline(Set<FFile> files) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public DataTask.Result<Boolean> copy(Set<FFile> files, FFile destination, String prefix) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public DataTask.Result<Boolean> move(Set<FFile> files, FFile destination, String prefix) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public DataTask.Result<Boolean> delete(Set<FFile> files) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    /**
     * Returned by a single-file delete. It holds the version string, the deleted file and its
     * mount.
     */
    public static class DeleteUndoData {
        public String version;

        public FFile f;
        public Mounts.Mount m;
    }

    /**
     * The single-file variant returns undo data, unlike the set variant, which returns only a
     * Boolean.
     */
    public DataTask.Result<DeleteUndoData> delete(FFile file) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public DataTask.Result<String> recoverDeletedVersion(String mountId, String path, String version) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public DataTask.Result<Set<DeletedFilesProvider.FFileDeleted>> recoverTrash(Set<DeletedFilesProvider.FFileDeleted> files) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public DataTask.Result<Set<DeletedFilesProvider.FFileDeleted>> recoverTrash(DeletedFilesProvider.FFileDeleted file) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public DataTask.Result<String> toggleBookmark(FFile file) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public DataTask.Result<Boolean> rename(FFile file, String name) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public DataTask.Result<Boolean> createFolder(FFile file, String name) {
        throw new IllegalArgumentException("Operation not supported.");
    }
}
