/*
 * Lists recently used files as a virtual location. get asks the MetadataCache singleton for its
 * recent SearchResult, and filesFromSearch turns the hits into FFile entries, keeping only those
 * with a non-empty name whose mount is in the result's mount map. It then wraps them with
 * location() and root(). The mount map from the last converted result is kept in mounts, so child
 * can open an entry as a MountPathFilesProvider; child therefore depends on filesFromSearch having
 * run first.
 */
package net.bradalin.android.app.files;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.SearchResult;
import net.bradalin.app.R;

public class RecentFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable {
    private static final String TAG = RecentFilesProvider.class.getName();

    private static final long serialVersionUID = 1L;

    public static final String RECENT_MOUNT_ID = "recent";

    String name;
    int limit;
    public Map<String, Mounts.Mount> mounts;

    public RecentFilesProvider(String name, int limit) {
        this.name = name;
        this.limit = limit;
    }

    @Override
    public FFile root(BradalinApp app) {
        FFile file = new FFile();

        file.name = app.getResources().getString(R.string.list_recent_files);
        file.path = "/";
        file.isDir = true;

        return file;
    }

    public FilesData filesFromSearch(BradalinApp app, SearchResult searchResult) {
        List<FFile> files = FFile.fromSearch(searchResult);

        // Kept for child(), and each conversion replaces the map from the previous result.
        mounts = searchResult.mounts;

        final List<FFile> filteredFiles = new ArrayList<FFile>();

        for (FFile file : files) {
            // Drops nameless entries and entries whose mount id is missing from this result; for
            // example, a hit on mount "m2" is skipped when the map holds only "m1", so every
            // listed entry has a mount for child to look up.
            if (file.name.length() <= 0 || mounts.get(file.mountId) == null) continue;

            filteredFiles.add(file);
        }

        return new FilesData(this, location(), root(app), filteredFiles);
    }

    @Override
    public FilesData get(final BradalinApp app, Sorter sorter, final UpdateCallback cb) {
        // Results given to the callback go through the same filesFromSearch conversion as the
        // value returned here, so the caller receives both in the same form.
        SearchResult searchResult = MetadataCache.getInstance(app).recent(new MetadataCache.UpdateCallback<SearchResult>() {
            @Override
            public void onUpdate(SearchResult searchResult) {
                cb.onUpdate(filesFromSearch(app, searchResult));
            }

            @Override
            public void onError(Exception e) {
                cb.onError(e);
            }
        });

        // When the cache returns null, this method returns null and data reaches the caller only
        // through cb.
        if (searchResult == null) {
            return null;
        }

        return filesFromSearch(app, searchResult);
    }

    @Override
    public FLocation location() {
        FLocation location = new FLocation();

        location.id = RECENT_MOUNT_ID;
        location.name = name;
        location.icon = R.drawable.ic_bar_schedule;
        location.emptyTextId = R.string.empty_files_recent;

        return location;
    }

    @Override
    public FilesProvider child(FFile parent) {
        // Looks up the mount in the map saved by the latest filesFromSearch call.
        final Mounts.Mount mount = mounts.get(parent.mountId);

        return new MountPathFilesProvider(mount, parent.path);
    }

    @Override
    public Sorter sorter(Context context, String attribute) {
        // With no saved order, the list is sorted newest first by time, with folders mixed among
        // files.
        if (attribute == null) {
            return Sorter.get(context, Sorter.SORT_ATTRIBUTE_TIME, Sorter.DIR_DESCENDING, true);
        }

        // The string is parsed as an order string: its first character gives the direction and the
        // rest gives the attribute, so "-size" means size descending.
        return Sorter.get(context, attribute, true);
    }

    @Override
    public String toString() {
        return RECENT_MOUNT_ID;
    }

    @Override
    public boolean virtual() {
        return true;
    }
}
