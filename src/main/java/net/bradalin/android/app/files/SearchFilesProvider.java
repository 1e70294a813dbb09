/*
 * Runs a text search as a virtual location. get maps the chosen Sorter to a server sort field and
 * direction, then passes the query, mount, path, limit and MIME type to MetadataCache.search. Each
 * SearchResult goes through filesFromSearch, which keeps hits whose mount is in the result's mount
 * map and stores that map for child. A null or empty query makes no request and yields an empty
 * listing. Ordering comes from the server side, since the default sorter treats all entries as
 * equal.
 */
package net.bradalin.android.app.files;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.api.rest.v2.RSearch;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.SearchResult;
import net.bradalin.app.R;

public class SearchFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable {
    private static final String TAG = SearchFilesProvider.class.getName();

    private static final long serialVersionUID = 1L;

    public static final String SEARCH_MOUNT_ID = "search";

    /**
     * Both keys are built in the static block from the fully qualified class name plus a suffix,
     * so they are distinct from keys built the same way by other classes.
     */
    public static final String ARG_MOUNT;
    public static final String ARG_PATH;

    static {
        String cls = SearchFilesProvider.class.getName();
        ARG_MOUNT = cls + ".ARG_MOUNT";
        ARG_PATH = cls + ".ARG_PATH";
    }

    String name;
    /**
     * These are the search parameters that get reads; callers set them before calling get, and a
     * null or empty query means no search is sent.
     */
    public String query;
    public String mountId;
    public String path;
    public int limit;
    public String mimeType;
    public Map<String, Mounts.Mount> mounts;

    public SearchFilesProvider(String name) {
        this.name = name;
    }

    public FilesData filesFromSearch(BradalinApp app, SearchResult searchResult) {
        List<FFile> files = FFile.fromSearch(searchResult);

        mounts = searchResult.mounts;

        final List<FFile> filteredFiles = new ArrayList<FFile>();

        for (FFile file : files) {
            // Entries with empty names are kept here; the only hits dropped are those whose mount
            // is absent from this result.
            if (mounts.get(file.mountId) == null) continue;

            filteredFiles.add(file);
        }

        return new FilesData(this, location(), root(app), filteredFiles);
    }

    @Override
    public FFile root(BradalinApp app) {
        FFile file = new FFile();

        file.name = name;
        // Without a path the root is "/". The root also carries mountId, so it describes the scope
        // that was searched.
        file.path = path == null ? "/" : path;
        file.isDir = true;
        file.mountId = mountId;

        return file;
    }

    @Override
    public FilesData get(final BradalinApp app, Sorter sorter, final UpdateCallback cb) {
        // Both values stay null when there is no sorter or its attribute is none, so the request
        // then carries no sort at all.
        String sortField = null;
        String sortDir = null;

        if (sorter != null) {
            if (sorter.attribute().equals(Sorter.SORT_ATTRIBUTE_NAME)) {
                // Name maps to "name.raw", size to "size", and time to "mtime".
                sortField = "name.raw";
            } else if (sorter.attribute().equals(Sorter.SORT_ATTRIBUTE_SIZE)) {
                sortField = "size";
            } else if (sorter.attribute().equals(Sorter.SORT_ATTRIBUTE_TIME)) {
                sortField = "mtime";
            }

            if (sortField != null) {
                // A direction is sent only together with a field: DIR_ASCENDING becomes "asc", and
                // any other value becomes "desc".
                sortDir = sorter.dir() == Sorter.DIR_ASCENDING ? "asc" : "desc";
            }
        }

        SearchResult searchResult;

        // Only a non-empty query reaches the cache; an empty query "" falls through to the empty
        // result below.
        if (query != null && query.length() != 0) {
            RSearch.QueryParameters parameters = new RSearch.QueryParameters();
            parameters.query = query;
            parameters.mountId = mountId;
            parameters.path = path;
            parameters.limit = limit;
            parameters.sortField = sortField;
            parameters.sortDir = sortDir;
            parameters.mimeType = mimeType;

            searchResult = MetadataCache.getInstance(app).search(parameters, new MetadataCache.UpdateCallback<SearchResult>() {
                @Override
                public void onUpdate(SearchResult searchResult) {
                    cb.onUpdate(filesFromSearch(app, searchResult));
                }

                @Override
                public void onError(Exception e) {
                    cb.onError(e);
                }
            });

            // A null from the cache yields null here, and data then reaches the caller only
            // through cb.
            if (searchResult == null) {
                return null;
            }
        } else {
            // This empty result has an empty mount map, so filesFromSearch returns no files and
            // also clears mounts for child.
            searchResult = new SearchResult();

            searchResult.mounts = new HashMap<String, Mounts.Mount>();
            searchResult.hits = new ArrayList<>();
        }


        return filesFromSearch(app, searchResult);
    }

    @Override
    public FLocation location() {
        FLocation location = new FLocation();

        location.id = SEARCH_MOUNT_ID;
        location.name = name;
        location.icon = R.drawable.ic_bar_search;
        location.emptyImageId = R.drawable.search_bradalin;
        location.emptyTextId = R.string.empty_files_search;

        return location;
    }

    @Override
    public FilesProvider child(FFile parent) {
        final Mounts.Mount mount = mounts.get(parent.mountId);

        return new MountPathFilesProvider(mount, parent.path);
    }

    @Override
    public Sorter sorter(Context context, String attribute) {
        if (attribute == null) {
            // The default is SortByNone with mix true, so every pair compares as 0. Because
            // Collections.sort is stable, the order received from the server is kept.
            return Sorter.get(context, Sorter.SORT_ATTRIBUTE_NONE, Sorter.DIR_DESCENDING, true);
        }

        return Sorter.get(context, attribute, true);
    }

    @Override
    public String toString() {
        return SEARCH_MOUNT_ID;
    }

    @Override
    public boolean virtual() {
        return true;
    }

    /**
     * Returns false, marking sort choices for this location as not to be remembered.
     */
    @Override
    public boolean rememberSort() {
        return false;
    }

    /**
     * Returns true, which matches get sending the sorter's field and direction to the server.
     */
    @Override
    public boolean nativeSort() {
        return true;
    }
}
