/*
 * Exposes the mounts, bookmarks, folders and files reached through the app's API as a documents
 * provider with a single root. Each document id has the form package:mountId:path, and
 * DocumentLocation splits it back apart so every query and file operation can address a mount and
 * a path. Listings and metadata come from MetadataCache, which may answer null at first; the
 * cursor is then flagged as loading, and the cache's update callback sends a change on the
 * cursor's notification URI so the client queries again. Reads stream over a pipe, other open
 * modes go through a local DocumentCache file that is released when its descriptor closes, and
 * create, rename and delete run on the executor xs while the calling thread waits for the Future.
 */
package net.bradalin.android.app.saf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.util.BradalinFileIconCache;
import net.bradalin.android.app.util.Thumbnailer;
import net.bradalin.android.foundation.util.Cancellable;
import net.bradalin.android.foundation.util.IO;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Bookmarks.Bookmark;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Bundle.BundleFile;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Mounts.Mount;
import net.bradalin.api.rest.v2.data.SearchResult;
import net.bradalin.api.rest.v2.data.SearchResult.SearchHit;
import net.bradalin.app.R;

public class BradalinDocumentProvider extends DocumentsProvider {
    /**
     * Kept false, so logMethodCall returns without building or logging anything; set it to true to
     * log every provider entry point at debug level.
     */
    private static final boolean LOG_PROVIDER_METHOD_CALLS = false;
    private static final String TAG = BradalinDocumentProvider.class.getName();

    /**
     * The three COLUMN_MS_OFFICE_* names are extra columns appended to both default projections;
     * addMsOfficeColumns fills them on the root row and on every document row.
     */
    private static final String COLUMN_MS_OFFICE_DOCTYPE = "com_microsoft_office_doctype";
    private static final String VALUE_MS_OFFICE_DOCTYPE = "<consumer>";

    private static final String COLUMN_MS_OFFICE_TERMSOFUSE = "com_microsoft_office_termsofuse";
    private static final String VALUE_MS_OFFICE_TERMSOFUSE = "<I agree to the terms located at http://go.microsoft.com/fwlink/p/?LinkId=528381>";

    private static final String COLUMN_MS_OFFICE_SERVICENAME = "com_microsoft_office_servicename";

    /**
     * Used by queryRoots only when the caller passes a null projection.
     */
    private static final String[] BRADALIN_ROOT_PROJECTION = new String[] {
        Root.COLUMN_ROOT_ID,
        Root.COLUMN_FLAGS,
        Root.COLUMN_ICON,
        Root.COLUMN_TITLE,
        Root.COLUMN_SUMMARY,
        Root.COLUMN_DOCUMENT_ID,
        COLUMN_MS_OFFICE_DOCTYPE,
        COLUMN_MS_OFFICE_TERMSOFUSE,
        COLUMN_MS_OFFICE_SERVICENAME
    };

    /**
     * Default columns for document queries with a null projection; COLUMN_ICON is not in it, so
     * icons that the row helpers add only appear when a caller's projection names that column.
     */
    private static final String[] BRADALIN_DOCUMENT_PROJECTION = new String[] {
        Document.COLUMN_DOCUMENT_ID,
        Document.COLUMN_MIME_TYPE,
        Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_LAST_MODIFIED,
        Document.COLUMN_FLAGS,
        Document.COLUMN_SIZE,
        COLUMN_MS_OFFICE_DOCTYPE,
        COLUMN_MS_OFFICE_TERMSOFUSE,
        COLUMN_MS_OFFICE_SERVICENAME
    };

    /**
     * The cast throws ClassCastException unless the application object is a BradalinApp, which
     * supplies api(), icons() and cache() to the rest of the provider.
     */
    private BradalinApp app() {
        return (BradalinApp) getContext().getApplicationContext();
    }

    /**
     * Runs the blocking work: the cache fetch in openDocument and the create, rename and delete
     * API calls; each caller blocks on the returned Future.
     */
    ExecutorService xs;
    /**
     * Delivers ParcelFileDescriptor close callbacks for cache-file opens; it is created in
     * onCreate with no arguments, so it is bound to that thread's looper.
     */
    Handler closeHandler;

    /**
     * Local copies of document content, consulted by pipe reads and acquired and released around
     * cache-file opens.
     */
    DocumentCache documentCache;
    /**
     * Source of root, folder and search listings; its getters may return null and report a later
     * result through an UpdateCallback.
     */
    MetadataCache metadataCache;

    /**
     * Parallelism of the ForkJoinPool created in onCreate, so at most this many blocking calls run
     * at once in the pool's normal operation.
     */
    private static int X_CORE_POOL_SIZE = 16;

    @Override
    public boolean onCreate() {
        xs = new ForkJoinPool(X_CORE_POOL_SIZE);
        closeHandler = new Handler();

        // Both caches are obtained from getInstance with the BradalinApp object rather than
        // constructed here; onCreate then returns true unconditionally.
        documentCache = DocumentCache.getInstance(app());
        metadataCache = MetadataCache.getInstance(app());

        return true;
    }

    /**
     * The root document id is just the prefix, e.g. "pkg:" for package pkg; DocumentLocation
     * parses it with a null mountId, which routes queries to the top-level listing.
     */
    private String getRootDocumentId() {
        return getDocumentIdPrefix();
    }

    /**
     * Static form of the id scheme for code outside the provider: mount "m1" with path "/a/b.txt"
     * gives "pkg:m1:/a/b.txt", and a null path gives "pkg:m1:". It must stay in step with the
     * private getDocumentId and with DocumentLocation's parsing.
     */
    public static String getDocumentId(Context context, String mountId, String path) {
        return context.getPackageName() + ":" + mountId + ":" + (path != null ? path : "");
    }

    /**
     * The authority comes from the net_bradalin_app_config_saf_authority string resource, so the
     * URI only reaches this provider if that resource matches the authority it is registered
     * under.
     */
    public static Uri getUri(Context context, String mountId, String path) {
        return DocumentsContract.buildDocumentUri(context.getString(R.string.net_bradalin_app_config_saf_authority), getDocumentId(context, mountId, path));
    }

    private String getDocumentIdPrefix() {
        return getContext().getPackageName() + ":";
    }

    /**
     * Instance counterpart of the static getDocumentId and yields the same ids; a null path leaves
     * the id ending in the separator, e.g. "pkg:m1:".
     */
    private String getDocumentId(String mountId, String path) {
        if (path != null) {
            return getDocumentIdPrefix() + mountId + ":" + path;
        } else {
            return getDocumentIdPrefix() + mountId + ":";
        }
    }

    /**
     * Id of an entry listed inside a folder: the folder's rootPath joined with file.name through
     * PathUtils.join, on the given mount.
     */
    public String getDocumentId(BundleFile file, String mountId, String rootPath) {
        return getDocumentId(mountId, PathUtils.join(rootPath, file.name));
    }

    /**
     * Assumes all different roots are on different mounts
     *
     * @param parentDocumentId The parent (directory) to translate into children.
     * @param childDocumentId  The child to check if it is a descendant.
     */
    @Override
    public boolean isChildDocument(String parentDocumentId, String childDocumentId) {
        // a folder's id ends before its separator; the mount root's ("/") and the top's (":") end with it
        boolean separated = parentDocumentId.endsWith("/") || parentDocumentId.endsWith(":");
        // Example: parent "pkg:m1:/docs" gets "/" appended, so "pkg:m1:/docs/a.txt" is a child but
        // "pkg:m1:/docs2" is not. The root id "pkg:" matches every id this provider issues, and
        // since the test is a prefix match, grandchildren count as children too.
        return childDocumentId.startsWith(separated ? parentDocumentId : parentDocumentId + "/");
    }

    /**
     * Parsed form of a document id; mountId and path are both null for the root id, and the raw id
     * is kept for building URIs and for messages.
     */
    private class DocumentLocation {
        String id;
        String mountId;
        String path;

        public DocumentLocation(String documentId) {
            this.id = documentId;

            // The limit of 3 keeps later colons inside the path: "pkg:m1:/a:b" gives mountId "m1"
            // and path "/a:b". The root id "pkg:" splits into only two parts, the trailing empty
            // string being kept under a positive limit, so it takes the null branch.
            String[] parts = documentId.split(":", 3);
            if (parts.length < 3) {
                this.mountId = null;
                this.path = null;
            } else {
                // A mount-level id such as "pkg:m1:" gives path "" here, not null.
                this.mountId = parts[1];
                this.path = parts[2];
            }
        }

        @Override
        public String toString() {
            // Returns the raw id, which is what the exception message in queryDocument shows.
            return id;
        }
    }

    private DocumentLocation idToLocation(String documentId) {
        return new DocumentLocation(documentId);
    }

    /**
     * These helpers build child-listing and single-document URIs under the same authority as
     * getUri; cursors register them as notification URIs and notifyChildChange signals them.
     */
    private Uri getChildDocumentsUri(DocumentLocation location) {
        return getChildDocumentsUri(location.id);
    }

    private Uri getChildDocumentsUri(String documentId) {
        return DocumentsContract.buildChildDocumentsUri(getContext().getString(R.string.net_bradalin_app_config_saf_authority), documentId);
    }

    private Uri getDocumentUri(String documentId) {
        return DocumentsContract.buildDocumentUri(getContext().getString(R.string.net_bradalin_app_config_saf_authority), documentId);
    }

    private Uri getDocumentUri(DocumentLocation location) {
        return getDocumentUri(location.id);
    }

    private void notifyChildChange(DocumentLocation location) {
        notifyChildChange(getChildDocumentsUri(location));
    }

    /**
     * A null observer argument notifies every observer of the URI, including cursors that
     * registered it through setNotificationUri, which prompts clients to query again.
     */
    private void notifyChildChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Named RowBuilder.add ignores columns absent from the cursor's projection, so these values
     * only appear when the projection in use contains these columns.
     */
    private void addMsOfficeColumns(MatrixCursor.RowBuilder row) {
        row.add(COLUMN_MS_OFFICE_DOCTYPE, VALUE_MS_OFFICE_DOCTYPE);
        row.add(COLUMN_MS_OFFICE_TERMSOFUSE, VALUE_MS_OFFICE_TERMSOFUSE);
        // The service name column carries the app_name string resource.
        row.add(COLUMN_MS_OFFICE_SERVICENAME, app().getResources().getString(R.string.app_name));
    }

    /**
     * Mount rows use path "/", e.g. id "pkg:m1:/", the same id fileToDocument gives a mount root;
     * callers add the icon afterwards where they want one.
     */
    private void mountToRow(Mount mount, MatrixCursor.RowBuilder row) {
        row.add(Document.COLUMN_DOCUMENT_ID, getDocumentId(mount.id, "/"));
        row.add(Document.COLUMN_DISPLAY_NAME, mount.name);
        row.add(Document.COLUMN_SIZE, 0L);

        // Only writable mounts advertise creation of children; the size of a folder row is always
        // 0.
        if (mount.canWrite) {
            row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
        } else {
            row.add(Document.COLUMN_FLAGS, 0);
        }

        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);

        addMsOfficeColumns(row);
    }

    private void bookmarkToRow(Bookmark bookmark, MatrixCursor.RowBuilder row) {
        // Trailing slashes are trimmed so the id matches folder ids built by joining paths, which
        // isChildDocument's prefix test relies on: "/docs/" becomes "/docs", while a bookmark of
        // "/" trims to "" and yields "pkg:m1:".
        row.add(Document.COLUMN_DOCUMENT_ID, getDocumentId(bookmark.mountId, bookmark.path.replaceAll("/+$", "")));
        row.add(Document.COLUMN_DISPLAY_NAME, bookmark.name);
        row.add(Document.COLUMN_SIZE, 0L);

        // No mount object is consulted here, so every bookmark row carries
        // FLAG_DIR_SUPPORTS_CREATE.
        row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);

        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);

        addMsOfficeColumns(row);
    }

    /**
     * Builds a file row from a search hit; hit.mount must be set beforehand, as
     * querySearchDocuments does, because its canWrite decides the write, delete and rename flags.
     */
    private void hitToDocument(SearchHit hit, MatrixCursor.RowBuilder row) {
        row.add(Document.COLUMN_DOCUMENT_ID, getDocumentId(hit.mountId, hit.path));
        row.add(Document.COLUMN_DISPLAY_NAME, hit.name);
        row.add(Document.COLUMN_LAST_MODIFIED, hit.modified);
        row.add(Document.COLUMN_SIZE, hit.size);

        int flags = 0;
        if (hit.mount.canWrite) {
            flags = Document.FLAG_SUPPORTS_WRITE
                    | Document.FLAG_SUPPORTS_DELETE
                    | Document.FLAG_SUPPORTS_RENAME;
        } else {
            flags = 0;
        }

        // Thumbnail support is decided from the file name alone, through
        // Thumbnailer.isThumbnailable.
        if (Thumbnailer.isThumbnailable(hit.name)) {
            flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
        }

        // The icon is resolved through the app's icon cache from an FFile built from the hit and
        // its mount.
        row.add(Document.COLUMN_ICON, app().icons().getSmall(FFile.fromSearchHit(hit, hit.mount)));

        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_MIME_TYPE, hit.contentType);

        addMsOfficeColumns(row);
    }

    /**
     * Builds a row either for an entry inside a listed folder or, when rootPath is null, for the
     * document itself as a mount root; writability comes from the mount on bundle.file, the
     * bundle's own file, not from the entry.
     */
    private void fileToDocument(Bundle bundle, BundleFile file, String mountId, String rootPath, MatrixCursor.RowBuilder row) {
        Mount mount = bundle.file.mount;

        // With rootPath null the id is the mount-root id "pkg:m1:/" whatever file.name holds.
        row.add(Document.COLUMN_DOCUMENT_ID, rootPath != null ? getDocumentId(file, mountId, rootPath) : getDocumentId(mountId, "/"));
        row.add(Document.COLUMN_DISPLAY_NAME, file.name);
        row.add(Document.COLUMN_LAST_MODIFIED, file.modified);
        row.add(Document.COLUMN_SIZE, file.size);

        int flags;
        String mimeType;

        // Type "dir" makes a folder row; every other type becomes a file row whose MIME type is
        // taken from file.contentType.
        if (file.type.equals("dir")) {
            // A null mount gives no flags at all, so the entry appears read-only to clients.
            if (mount != null && mount.canWrite) {
                flags = Document.FLAG_DIR_SUPPORTS_CREATE;
            } else {
                flags = 0;
            }

            row.add(Document.COLUMN_ICON, R.drawable.ic_list_folder);

            mimeType = Document.MIME_TYPE_DIR;
        } else {
            if (mount != null && mount.canWrite) {
                flags = Document.FLAG_SUPPORTS_WRITE
                        | Document.FLAG_SUPPORTS_DELETE
                        | Document.FLAG_SUPPORTS_RENAME;
            } else {
                flags = 0;
            }

            // The same name-based thumbnail rule as for search hits.
            if (Thumbnailer.isThumbnailable(file.name)) {
                flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
            }

            mimeType = file.contentType;

            row.add(Document.COLUMN_ICON, app().icons().getSmall(
                    FFile.fromBundleFile(mountId, PathUtils.join(rootPath, file.name), file, null)));
        }

        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_MIME_TYPE, mimeType);

        addMsOfficeColumns(row);
    }

    /**
     * Lists the top level: one row per mount of type "device", then one per mount of type
     * "import", then one per bookmark; mounts of any other type are left out, and the loop order
     * is the order the client receives.
     */
    protected Cursor queryToplevel(final DocumentLocation location, final KMatrixCursor result) {
        // Registered before the cache call so that the callback's notifyChildChange targets this
        // cursor's URI.
        result.setNotificationUri(getContext().getContentResolver(), getChildDocumentsUri(location));

        // The callback notifies the URI read back from the cursor, the exact one it listens on.
        MetadataCache.Root root = metadataCache.root(new MetadataCache.UpdateCallback<MetadataCache.Root>() {
            @Override
            public void onUpdate(final MetadataCache.Root root) {
                notifyChildChange(result.getNotificationUri());
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "Root update failed.", e);
            }
        });

        // No cached root yet: the empty cursor is flagged EXTRA_LOADING, and the callback's change
        // notification later makes the client query again.
        if (root == null) {
            result.setLoading(true);
            return result;
        }

        Mounts mountsResponse = root.mounts;
        Bookmarks bookmarksResponse = root.bookmarks;

        List<Mount> deviceMounts = new ArrayList<>();
        List<Mount> importMounts = new ArrayList<>();

        for (Mount mount : mountsResponse.mounts) {
            if (mount.type.equals("device")) {
                deviceMounts.add(mount);
            } else if (mount.type.equals("import")) {
                importMounts.add(mount);
            }
        }

        for (Mount mount : deviceMounts) {
            MatrixCursor.RowBuilder row = result.newRow();
            mountToRow(mount, row);
            // Mount icons depend on the mount, so they are added here rather than in mountToRow.
            row.add(Document.COLUMN_ICON, BradalinFileIconCache.getIconForMount(mount));
        }

        for (Mount mount : importMounts) {
            MatrixCursor.RowBuilder row = result.newRow();
            mountToRow(mount, row);
            row.add(Document.COLUMN_ICON, BradalinFileIconCache.getIconForMount(mount));
        }

        for (Bookmark bookmark : bookmarksResponse.bookmarks) {
            MatrixCursor.RowBuilder row = result.newRow();
            bookmarkToRow(bookmark, row);
            // All bookmarks share one drawable.
            row.add(Document.COLUMN_ICON, R.drawable.ic_list_bookmark);
        }

        return result;
    }

    /**
     * Lists a folder: metadataCache.file returns a Bundle whose files are its entries, each turned
     * into a row with location.path as the parent path.
     */
    protected Cursor queryChildren(final DocumentLocation location, final KMatrixCursor result) {
        result.setNotificationUri(getContext().getContentResolver(), getChildDocumentsUri(location));

        Bundle bundle = metadataCache.file(location.mountId, location.path, new MetadataCache.UpdateCallback<Bundle>() {
            @Override
            public void onUpdate(Bundle update) {
                notifyChildChange(result.getNotificationUri());
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "Query children update failed.", e);
            }
        });

        // Same loading protocol as queryToplevel.
        if (bundle == null) {
            result.setLoading(true);
            return result;
        }

        for (BundleFile file : bundle.files) {
            MatrixCursor.RowBuilder row = result.newRow();
            fileToDocument(bundle, file, location.mountId, location.path, row);
        }

        return result;
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        logMethodCall("query root");
        // A single root row whose document id is the root id, so browsing it starts at
        // queryToplevel.
        MatrixCursor result = new MatrixCursor(projection != null ? projection : BRADALIN_ROOT_PROJECTION);
        MatrixCursor.RowBuilder row = result.newRow();
        row.add(Root.COLUMN_ROOT_ID, getContext().getPackageName());
        row.add(Root.COLUMN_ICON, R.drawable.ic_launcher);
        // FLAG_SUPPORTS_IS_CHILD makes the framework consult isChildDocument, and
        // FLAG_SUPPORTS_SEARCH enables querySearchDocuments.
        row.add(Root.COLUMN_FLAGS,
                Root.FLAG_SUPPORTS_CREATE |
                        Root.FLAG_SUPPORTS_SEARCH |
                        Root.FLAG_SUPPORTS_IS_CHILD);
        row.add(Root.COLUMN_DOCUMENT_ID, getRootDocumentId());
        row.add(Root.COLUMN_TITLE, getContext().getResources().getString(R.string.app_name));
        row.add(Root.COLUMN_SUMMARY, getContext().getResources().getString(R.string.app_desc));
        addMsOfficeColumns(row);
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        logMethodCall("query child documents", parentDocumentId);
        // A null mountId means the root id, so the top level is listed; every other id is treated
        // as a folder on a mount.
        DocumentLocation location = idToLocation(parentDocumentId);
        // KMatrixCursor rather than a plain MatrixCursor so the loading flag can travel in the
        // cursor's extras.
        KMatrixCursor result = new KMatrixCursor(projection != null ? projection : BRADALIN_DOCUMENT_PROJECTION);

        if (location.mountId == null) {
            // Both helpers fill result in place, so their return values are not needed here.
            queryToplevel(location, result);
        } else {

            queryChildren(location, result);
        }

        return result;
    }

    /**
     * Searches across the cached search result: parentDocumentId is only logged and does not
     * narrow the query.
     */
    @Override
    public Cursor querySearchDocuments(String parentDocumentId, final String query, String[] projection) throws FileNotFoundException {
        logMethodCall("query search documents", parentDocumentId, query);
        final KMatrixCursor result = new KMatrixCursor(projection != null ? projection : BRADALIN_DOCUMENT_PROJECTION);

        // The notification URI is fixed, built from mount id "search" and path "/", so every
        // search cursor listens on the same URI and each search update notifies them all.
        result.setNotificationUri(getContext().getContentResolver(), getChildDocumentsUri(getDocumentId("search", "/")));

        SearchResult searchResults = metadataCache.search(query, new MetadataCache.UpdateCallback<SearchResult>() {
            @Override
            public void onUpdate(SearchResult searchResults) {
                notifyChildChange(result.getNotificationUri());
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "Search result update failed.", e);
            }
        });

        if (searchResults == null) {
            result.setLoading(true);
            return result;
        }

        for (SearchHit hit : searchResults.hits) {
            // Folder hits are dropped, so results contain only files.
            if (!hit.type.equals("dir")) {
                MatrixCursor.RowBuilder row = result.newRow();
                // The hit's mount is looked up by mountId in the result's mounts map before
                // hitToDocument reads hit.mount.canWrite.
                hit.mount = searchResults.mounts.get(hit.mountId);
                hitToDocument(hit, row);
            }
        }

        return result;
    }

    /**
     * Describes one document: the root, a mount root, or a file or folder inside a mount; the
     * notification URI is the document URI, not a child listing.
     */
    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        logMethodCall("query document", documentId);
        DocumentLocation location = idToLocation(documentId);
        final KMatrixCursor result = new KMatrixCursor(projection != null ? projection : BRADALIN_DOCUMENT_PROJECTION);

        result.setNotificationUri(getContext().getContentResolver(), getDocumentUri(location));

        if (location.mountId != null) {
            // rootPath is the parent folder; fileToDocument joins it with the file name to rebuild
            // this document's id.
            String rootPath = PathUtils.parent(location.path);

            // When PathUtils.parent returns the path unchanged, the path is taken as the mount
            // root, e.g. "/", and the row comes from the matching mount in the cached root.
            if (rootPath.equals(location.path)) {
                MetadataCache.Root root = metadataCache.root(new MetadataCache.UpdateCallback<MetadataCache.Root>() {
                    @Override
                    public void onUpdate(final MetadataCache.Root root) {
                        notifyChildChange(result.getNotificationUri());
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.w(TAG, "Root update failed.", e);
                    }
                });

                if (root == null) {
                    result.setLoading(true);
                    return result;
                }

                // Linear search by mount id; the first match yields the only row.
                for (Mount mount : root.mounts.mounts) {
                    if (mount.id.equals(location.mountId)) {
                        MatrixCursor.RowBuilder row = result.newRow();
                        mountToRow(mount, row);

                        return result;
                    }
                }

                // A mount id missing from the root listing ends in IllegalArgumentException rather
                // than FileNotFoundException.
                throw new IllegalArgumentException("Bad location to query: " + location);
            } else {
                // Metadata is requested for the document's own path, and bundle.file describes the
                // document itself.
                Bundle bundle = metadataCache.file(location.mountId, location.path, new MetadataCache.UpdateCallback<Bundle>() {
                    @Override
                    public void onUpdate(Bundle update) {
                        notifyChildChange(result.getNotificationUri());
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.w(TAG, "Query document update failed.", e);
                    }
                });

                if (bundle == null) {
                    result.setLoading(true);
                    return result;
                }

                MatrixCursor.RowBuilder row = result.newRow();
                // bundle.file is both the row's file and the source of the mount writability used
                // for its flags.
                fileToDocument(bundle, bundle.file, location.mountId, rootPath, row);
            }
        } else {
            // Root document: a fixed folder row named after the app, built without any cache
            // lookup.
            MatrixCursor.RowBuilder row = result.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, getRootDocumentId());
            row.add(Document.COLUMN_DISPLAY_NAME, getContext().getResources().getString(R.string.app_name));
            row.add(Document.COLUMN_LAST_MODIFIED, 0L);
            row.add(Document.COLUMN_SIZE, 0L);

            row.add(Document.COLUMN_ICON, R.drawable.ic_launcher);

            row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);

            addMsOfficeColumns(row);
        }

        return result;
    }

    /**
     * Streams a document's content into the pipe handed to the client; openPipeHelper runs
     * writeDataToPipe on a background thread and closes the write end afterwards, which the reader
     * sees as end of file.
     */
    private class TReadPumpWriter implements ContentProvider.PipeDataWriter<DocumentLocation> {
        @Override
        public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, android.os.Bundle bundle, DocumentLocation location) {
            try {
                // Current metadata is fetched first so the cache lookup is given the file's
                // present size and modification time.
                Bundle fi = app().api().mounts().mount(location.mountId).bundle(location.path);

                InputStream contentStream = documentCache.cache.getIfExists(location.mountId, location.path, fi.file.size, fi.file.modified, null);

                // On a cache miss the content is downloaded with default DownloadOptions and
                // streamed straight into the pipe; nothing is stored in documentCache here.
                if (contentStream == null) {
                    Files.DownloadOptions downloadOptions = new Files.DownloadOptions();
                    contentStream = app().api().mounts().mount(location.mountId).files().download(location.path, downloadOptions).downloadStream;
                }

                try {
                    // The content stream is closed in finally whether or not the copy completes;
                    // the pipe's write end is left to openPipeHelper.
                    IO.copy(new FileOutputStream(output.getFileDescriptor()), contentStream);
                } finally {
                    contentStream.close();
                }
            } catch (Exception e) {
                // Failures are only logged; the client sees the pipe end early, after whatever
                // bytes were already written.
                Log.w(TAG, "Failed to read document.", e);
            }
        }
    }

    /**
     * Streams a thumbnail file produced by Thumbnailer for the requested size, over the same kind
     * of pipe as reads.
     */
    private class TThumbPumpWriter implements ContentProvider.PipeDataWriter<DocumentLocation> {
        Point sizeHint;

        public TThumbPumpWriter(Point sizeHint) {
            this.sizeHint = sizeHint;
        }

        @Override
        public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, android.os.Bundle opts, DocumentLocation location) {
            try {
                Bundle fi = app().api().mounts().mount(location.mountId).bundle(location.path);

                // Only sizeHint.x goes into the size string, so the requested height plays no part
                // in which thumbnail is produced.
                File thumb = Thumbnailer.getFile(location.mountId, location.path, fi.file.size, fi.file.modified, Thumbnailer.getStringSize(sizeHint.x), app().cache());

                InputStream contentStream = new FileInputStream(thumb);

                try {
                    IO.copy(new FileOutputStream(output.getFileDescriptor()), contentStream);
                } finally {
                    contentStream.close();
                }
            } catch (Exception e) {
                // As with reads, an error leaves the client with a closed and possibly empty pipe.
                Log.w(TAG, "Failed to create thumbnail.", e);
            }
        }
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal) throws FileNotFoundException {
        logMethodCall("open document thumbnail", documentId);

        DocumentLocation location = idToLocation(documentId);

        // stream the thumbnail to the caller through a pipe
        ParcelFileDescriptor fd = openPipeHelper(getDocumentUri(documentId), getDocumentType(documentId), null, location, new TThumbPumpWriter(sizeHint));

        // Start 0 and length -1, AssetFileDescriptor's unknown length, cover the whole pipe, whose
        // size is not known in advance.
        return new AssetFileDescriptor(fd, 0, -1);
    }

    /**
     * Joins params after ": ", each with a leading space: ("query document", "id") logs "query
     * document:  id" with two spaces.
     */
    private void logMethodCall(String msg, String... params) {
        if (LOG_PROVIDER_METHOD_CALLS) {
            String ps = params.length > 0 ? ": " : "";
            for (String p : params) {
                ps += " " + p;
            }
            Log.d(TAG, msg + ps);
        }
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        logMethodCall(TAG, "open document", documentId, mode);

        final DocumentLocation location = idToLocation(documentId);

        // Parsed up front, so an invalid mode string throws IllegalArgumentException from
        // parseMode before any work starts.
        final int pfdMode = ParcelFileDescriptor.parseMode(mode);

        // Only the exact string "r" takes the pipe path; "w", "rw", "wt" and other modes use a
        // cache file.
        if (mode.equals("r")) {
            // read mode: open pipe and don't open document cache
            return openPipeHelper(getDocumentUri(documentId), getDocumentType(documentId), null, location, new TReadPumpWriter());
        } else {
            // A "w" anywhere in mode selects a writable cache file; any other non-"r" mode gets a
            // read-only one.
            final boolean writeMode = mode.contains("w");

            // Lets documentCache stop a fetch once the client cancels through signal; a null
            // signal never reports cancellation.
            Cancellable cancellable = new Cancellable() {
                @Override
                public boolean isCancelled() {
                    return signal != null && signal.isCanceled();
                }
            };

            // fetch and open document into the file and keep track of the open call
            // in order to call close and release the file from cache
            Future<File> future = xs.submit(new Callable<File>() {
                @Override
                public File call() throws Exception {
                    File f = null;

                    try {
                        // The metadata supplies the mount's writability plus the size, modified
                        // time and content type that the acquire calls take.
                        Bundle fi = app().api().mounts().mount(location.mountId).bundle(location.path);

                        // Every mode other than "r" needs a writable mount, even one without "w";
                        // the exception reaches the caller as FileNotFoundException through the
                        // ExecutionException handler.
                        if (!fi.file.mount.canWrite) {
                            Log.w(TAG, "Attempting to open read-only file " + location.mountId + ":" + location.path + " for writing.");
                            throw new IllegalArgumentException("Attempting to open read-only file for writing.");
                        }

                        if (writeMode) {
                            // Each acquire here has to be matched by releaseFile, which the close
                            // listener below performs.
                            f = documentCache.acquireFileRW(location.mountId, location.path, fi.file.size, fi.file.modified, fi.file.contentType, cancellable);
                        } else {
                            f = documentCache.acquireFileRO(location.mountId, location.path, fi.file.size, fi.file.modified, fi.file.contentType, cancellable);
                        }

                        return f;
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to open file.", e);
                        // Rethrown so that future.get reports it as an ExecutionException.
                        throw e;
                    }
                }
            });

            try {
                // Blocks the calling thread until the file has been acquired or the task fails.
                File f = future.get();

                // Opens the cache file in the caller's mode; when the client closes the
                // descriptor, onClose runs on closeHandler's thread and releases f whether or not
                // e reports a close error.
                return ParcelFileDescriptor.open(f, pfdMode, closeHandler, new ParcelFileDescriptor.OnCloseListener() {
                    @Override
                    public void onClose(IOException e) {
                        documentCache.releaseFile(f);
                    }
                });
            } catch (ExecutionException e) {
                // Surfaces the worker's own exception message when there is a cause, since
                // FileNotFoundException is the only checked exception this method may throw.
                if (e.getCause() != null) {
                    throw new FileNotFoundException(e.getCause().getMessage());
                } else {
                    throw new FileNotFoundException(e.getMessage());
                }
            } catch (Exception e) {
                // Covers interruption while waiting and failures of ParcelFileDescriptor.open
                // itself.
                throw new FileNotFoundException(e.getMessage());
            }
        }
    }

    /**
     * Creates a folder or an empty file inside the parent document on the executor, waits for it,
     * and returns the new document's id.
     */
    @Override
    public String createDocument(String parentDocumentId, final String mimeType, String displayName)
                                                        throws FileNotFoundException {
        logMethodCall(TAG, "create document", parentDocumentId, mimeType, displayName);
        final DocumentLocation location = new DocumentLocation(parentDocumentId);

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // The directory MIME type makes a folder; any other type uploads a zero-byte
                    // file with that type.
                    if (mimeType.equals(Document.MIME_TYPE_DIR)) {
                        app().api().mounts()
                                .mount(location.mountId)
                                .files()
                                .createFolder(location.path, displayName);
                    } else {
                        Files.UploadOptions uploadOptions = new Files.UploadOptions();
                        uploadOptions.forceOverwrite = true;

                        app().api().mounts()
                                .mount(location.mountId)
                                .files()
                                .upload(location.path, displayName, mimeType, 0L, new ByteArrayInputStream(new byte[0]), uploadOptions);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to created document.", e);
                    // Wrapped in an unchecked exception because Runnable.run cannot throw checked
                    // ones; future.get then rethrows it inside an ExecutionException.
                    throw new IllegalStateException(e);
                }
            }
        };

        Future<?> future = xs.submit(task);

        try {
            future.get();

            // The id is built from the requested name, e.g. parent path "/docs" and name "a.txt"
            // give the id for PathUtils.join of the two, not from anything the API call returns.
            return getDocumentId(location.mountId, PathUtils.join(location.path, displayName));
        } catch (Exception e) {
            // The message is that of the ExecutionException, which carries the cause's
            // description.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String renameDocument(String documentId, final String displayName)
            throws FileNotFoundException {
        logMethodCall("rename document", documentId, displayName);
        final DocumentLocation location = new DocumentLocation(documentId);
        // The parent path is captured before the call so the new id can be built as that parent
        // joined with displayName; the document stays in the same folder.
        String destPath = PathUtils.parent(location.path);

        Future<?> future = xs.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    app().api().mounts().mount(location.mountId).files().rename(location.path, displayName);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to rename document.", e);
                    throw new IllegalStateException(e);
                }
            }
        });

        try {
            future.get();
        } catch (Exception e) {
            throw new FileNotFoundException(e.getMessage());
        }

        // Reached only after the rename succeeded; any failure already became
        // FileNotFoundException above.
        return getDocumentId(location.mountId, PathUtils.join(destPath, displayName));
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        logMethodCall("delete document", documentId);
        final DocumentLocation location = new DocumentLocation(documentId);

        // Same submit-and-wait pattern as renameDocument; no change notification is sent from this
        // method.
        Future<?> future = xs.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    app().api().mounts().mount(location.mountId).files().delete(location.path, null);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to delete document.", e);
                    throw new IllegalStateException(e);
                }
            }
        });

        try {
            future.get();
        } catch (Exception e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }


    /**
     * MatrixCursor with a mutable extras Bundle; getExtras returns it so DocumentsContract flags
     * such as EXTRA_LOADING reach the client.
     */
    private static class KMatrixCursor extends MatrixCursor {
        android.os.Bundle bundle = new android.os.Bundle();

        public KMatrixCursor(String[] columnNames) {
            super(columnNames);
        }

        @Override
        public android.os.Bundle getExtras() {
            return bundle;
        }

        /**
         * Sets EXTRA_LOADING, which tells the client that the cursor is incomplete and more
         * results may follow.
         */
        public void setLoading(boolean load) {
            bundle.putBoolean(DocumentsContract.EXTRA_LOADING, load);
        }

        public void setInfo(String info) {
            bundle.putString(DocumentsContract.EXTRA_INFO, info);
        }

        public void setError(String error) {
            bundle.putString(DocumentsContract.EXTRA_ERROR, error);
        }
    }
}
