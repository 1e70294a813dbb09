/*
 * Lists shared files as a virtual location. get takes the Shared value from the MetadataCache
 * singleton. filesFromShared converts each SharedFile into an FFile and records it in sharedFiles
 * under its mount id. child uses that record to open the shared mount at "/", so it needs an
 * earlier filesFromShared call that saw the same mount. By default the list is sorted newest
 * first.
 */
package net.bradalin.android.app.files;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.api.rest.v2.data.Shared;
import net.bradalin.app.R;

public class SharedFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable {
    private static final String TAG = SharedFilesProvider.class.getName();

    private static final long serialVersionUID = 1L;

    public static final String SHARED_MOUNT_ID = "shared";

    String name;
    /**
     * Keyed by mount id. A later SharedFile with the same id replaces the earlier one, and entries
     * are only ever added, never removed.
     */
    HashMap<String, Shared.SharedFile> sharedFiles;

    public SharedFilesProvider(String name) {
        this.name = name;

        sharedFiles = new HashMap<String, Shared.SharedFile>();
    }

    public FilesData filesFromShared(BradalinApp app, Shared shared) {

        List<FFile> files = new ArrayList<FFile>();

        for (Shared.SharedFile sharedFile : shared.files) {
            // The SharedFile is recorded before conversion so that child can find the mount from
            // an entry's mountId.
            sharedFiles.put(sharedFile.mount.id, sharedFile);

            files.add(FFile.fromSharedFile(sharedFile));
        }

        return new FilesData(this, location(), root(app), files);
    }

    @Override
    public FFile root(BradalinApp app) {
        FFile file = new FFile();

        file.name = app.getResources().getString(R.string.list_shared);
        file.path = "/";
        file.isDir = true;

        return file;
    }

    @Override
    public FilesData get(final BradalinApp app, Sorter sorter, final UpdateCallback cb) {
        Shared shared = MetadataCache.getInstance(app).shared(new MetadataCache.UpdateCallback<Shared>() {
            @Override
            public void onUpdate(Shared shared) {
                // Updated data passes through filesFromShared as well, which also refreshes
                // sharedFiles.
                cb.onUpdate(filesFromShared(app, shared));
            }

            @Override
            public void onError(Exception e) {
                cb.onError(e);
            }
        });

        // A null from the cache yields null here, and data then arrives only through cb.
        if (shared == null) {
            return null;
        }

        return filesFromShared(app, shared);
    }

    @Override
    public FLocation location() {
        FLocation location = new FLocation();

        location.id = SHARED_MOUNT_ID;
        location.name = name;
        location.icon = R.drawable.ic_bar_share;
        location.emptyImageId = R.drawable.empty_shared_files;
        location.emptyTextId = R.string.empty_files_shared;

        return location;
    }

    @Override
    public FilesProvider child(FFile parent) {
        // Opens the mount at "/" rather than at parent.path, so each shared entry acts as the top
        // of its mount.
        return new MountPathFilesProvider(sharedFiles.get(parent.mountId).mount, "/");
    }

    @Override
    public Sorter sorter(Context context, String attribute) {
        if (attribute == null) {
            // With no saved order, the list is sorted newest first by time, with folders mixed
            // among files.
            return Sorter.get(context, Sorter.SORT_ATTRIBUTE_TIME, Sorter.DIR_DESCENDING, true);
        }

        return Sorter.get(context, attribute, true);
    }

    @Override
    public String toString() {
        return SHARED_MOUNT_ID;
    }

    @Override
    public boolean virtual() {
        return true;
    }
}
