/*
 * Turns deletion into removal of offline roots through OfflineSyncManager, for both the
 * single-file and set forms; every other operation comes from FilesOps.
 */
package net.bradalin.android.app.model;

import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.foundation.tasks.DataTask;

public class OfflineFilesOps extends FilesOps {
    public OfflineFilesOps(BradalinApp app) {
        super(app);
    }

    @Override
    public DataTask.Result<DeleteUndoData> delete(final FFile file) {
        return new DataTask<DeleteUndoData>() {
            @Override
            protected DeleteUndoData work() throws Exception {
                // Removing the offline root is the whole delete here; no server call is made.
                OfflineSyncManager manager = OfflineSyncManager.getInstance(app);
                manager.removeOfflineRoot(file.mountId, file.path);
                // Produces no undo data, so the task result is null.
                return null;
            }
        }.execute();
    }

    @Override
    public DataTask.Result<Boolean> delete(final Set<FFile> files) {
        return new DataTask<Boolean>() {
            @Override
            protected Boolean work() throws Exception {
                OfflineSyncManager manager = OfflineSyncManager.getInstance(app);
                for (FFile file : files) {
                    // Roots are removed one by one; an exception stops the loop and skips the
                    // files not yet reached.
                    manager.removeOfflineRoot(file.mountId, file.path);
                }
                return true;
            }
        }.execute();
    }
}
