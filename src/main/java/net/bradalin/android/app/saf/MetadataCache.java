/*
 * Caches server metadata in memory: directory bundles, search results, offline bundles, the trash,
 * recent files, shared items, and a root holding mounts, bookmarks and app config. Each public
 * accessor hands back whatever is cached right away, which is null on first use, and queues a
 * refresh on a four-thread pool. The refresh fetches fresh data, stores it, then reports to the
 * caller's callback on a pool thread. Keyed entries sit in hash maps guarded by locking on the map
 * itself, while single-value entries live in MetadataItem holders. The invalidate methods drop
 * keyed entries, so the next lookup returns null until its refresh finishes.
 */
package net.bradalin.android.app.saf;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.RSearch;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Mounts.Mount;
import net.bradalin.api.rest.v2.data.SearchResult;
import net.bradalin.api.rest.v2.data.Shared;
import net.bradalin.api.rest.v2.data.Trash;
import net.bradalin.api.util.U;

public class MetadataCache {
    private static final String TAG = MetadataCache.class.getName();

    /**
     * Sets the parallelism of the ForkJoinPool built in the constructor, so at most four refreshes
     * run at once.
     */
    private static final int X_CORE_POOL_SIZE = 4;

    /**
     * Age limit in milliseconds, 60 seconds, checked by isStale against an item's timestamp.
     */
    private static final long MAX_AGE = 60000L;

    private static final boolean LOG_UPDATES = false;

    /**
     * Set only inside the synchronized getInstance, so it is created at most once per process.
     */
    private static MetadataCache instance;

    /**
     * Aggregate snapshot built by updateRoot from three separate API calls; it is Serializable, so
     * the fields must stay serializable types.
     */
    public static class Root implements Serializable {
        private static final long serialVersionUID = 1L;

        public Mounts mounts;
        public Bookmarks bookmarks;
        public Map<String, Object> cfg;

        /**
         * Starts with empty lists and an empty map, so findMount on a fresh Root returns null
         * instead of failing on a null list.
         */
        public Root() {
            mounts = new Mounts();
            mounts.mounts = new ArrayList<>();

            bookmarks = new Bookmarks();
            bookmarks.bookmarks = new ArrayList<>();

            cfg = new HashMap<>();
        }

        /**
         * Linear scan by id; returns the first match, or null when no mount has that id.
         */
        public Mount findMount(String mountId) {
            for (Mount m : mounts.mounts) {
                if (m.id.equals(mountId)) {
                    return m;
                }
            }

            return null;
        }
    }

    BradalinApp app;
    ExecutorService xs;
    /**
     * Keyed by bundleKey, "mountId:path"; for example mount "m1" and path "/docs" give "m1:/docs".
     */
    final HashMap<String, MetadataItem<Bundle>> bundleCache = new HashMap<>();
    final HashMap<String, MetadataItem<SearchResult>> searchCache = new HashMap<>();
    /**
     * Uses the same "mountId:path" key format as bundleCache, through offlineKey.
     */
    final HashMap<String, MetadataItem<OfflineSyncManager.OfflineBundle>> offlineCache = new HashMap<>();

    /**
     * The four single-value holders below start empty (timestamp 0, value null) and are replaced
     * in place through update.
     */
    final MetadataItem<Trash> trashCache = new MetadataItem<>();
    final MetadataItem<SearchResult> recentCache = new MetadataItem<>();
    final MetadataItem<Shared> sharedCache = new MetadataItem<>();
    final MetadataItem<Root> rootCache = new MetadataItem<>();

    /**
     * Pairs a value with the wall-clock millisecond time it was stored.
     */
    private static class MetadataItem<V> {
        long ts;
        /**
         * Volatile so a value written by a pool thread is visible to callers that read it without
         * taking the holder's lock.
         */
        volatile V value;

        /**
         * Stamps the entry with the current time; the keyed put methods use this constructor, so
         * each put creates a fresh holder.
         */
        public MetadataItem(V value) {
            ts = (new Date()).getTime();
            this.value = value;
        }

        public MetadataItem() {
            ts = 0;
            value = null;
        }

        /**
         * Sets value and timestamp together under the holder's lock.
         */
        synchronized public void update(V value, long ts){
            this.value = value;
            this.ts = ts;
        }
    }

    /**
     * Both methods run on a pool worker thread, not on the caller's thread.
     */
    public interface UpdateCallback<T> {
        void onUpdate(T result);
        void onError(Exception e);
    }

    private MetadataCache(BradalinApp app) {
        this.app = app;
        xs = new ForkJoinPool(X_CORE_POOL_SIZE);
    }

    /**
     * Builds the cache on first call and starts prefetching; later calls ignore the app argument
     * and return the existing instance.
     */
    synchronized public static MetadataCache getInstance(final BradalinApp app) {
        if (instance == null) {
            instance = new MetadataCache(app);

            // Prefetch the root and the top directory of every mount.
            instance.root(new UpdateCallback<Root>() {
                @Override
                public void onError(Exception e) {
                    Log.w(TAG, "Initial root update failed.");
                }

                @Override
                public void onUpdate(Root result) {
                    // Each mount's "/" bundle is requested only after the root fetch succeeds,
                    // because the mount ids come from that result.
                    if (result != null) {
                        for (Mount mount : result.mounts.mounts) {
                            final String mountId = mount.id;
                          instance.file(mountId, "/", new UpdateCallback<Bundle>() {
                                @Override
                                public void onError(Exception e) {
                                    Log.w(TAG, "Initial fetch for root dir of " + mountId + " failed.");
                                }

                                @Override
                                public void onUpdate(Bundle result) {

                                }
                            });
                        }
                    }
                }
            });
        }

        return instance;
    }

    private void submit(Runnable runnable) {
        xs.submit(runnable);
    }

    /**
     * True when nothing is stored yet or the entry is older than MAX_AGE; an empty holder with
     * timestamp 0 always counts as stale.
     */
    private boolean isStale(MetadataItem<?> item) {
        return item.value == null || ((new Date()).getTime() - item.ts) > MAX_AGE;
    }

    private String bundleKey(String mountId, String path) {
        return mountId + ":" + path;
    }

    /**
     * Only the map lookup runs under the lock; the holder's volatile value is read after the lock
     * is released.
     */
    private Bundle getCachedBundle(String key) {
        MetadataItem<Bundle> item;

        synchronized (bundleCache) {
            item = bundleCache.get(key);
        }

        if (item != null) {
            return item.value;
        }

        return null;
    }

    private void putCachedBundle(String key, Bundle bundle) {
        synchronized (bundleCache) {
            bundleCache.put(key, new MetadataItem<>(bundle));
        }
    }

    private void removeCachedBundle(String key) {
        synchronized (bundleCache) {
            bundleCache.remove(key);
        }
    }

    /**
     * Appends "&" after every parameter in array order, so parameters "a" and "b" give "a&b&", and
     * an empty array gives "". The same parameters in a different order produce a different key.
     */
    private static String searchKey(RSearch.QueryParameters qp) {
        StringBuilder key = new StringBuilder();

        for (String p : qp.toParameterArray()) {
            key.append(p);
            key.append("&");
        }

        return key.toString();
    }

    private SearchResult getCachedSearch(String key) {
        MetadataItem<SearchResult> item;

        synchronized (searchCache) {
            item = searchCache.get(key);
        }

        if (item != null) {
            return item.value;
        }

        return null;
    }

    private void putCachedSearch(String key, SearchResult result) {
        synchronized (searchCache) {
            searchCache.put(key, new MetadataItem<>(result));
        }
    }

    private String offlineKey(String mountId, String path) {
        return mountId + ":" + path;
    }

    private void putCachedOffline(String key, OfflineSyncManager.OfflineBundle result) {
        synchronized (offlineCache) {
            offlineCache.put(key, new MetadataItem<>(result));
        }
    }

    /**
     * Returns null both when no entry exists and when a stored refresh produced null.
     */
    private OfflineSyncManager.OfflineBundle getCachedOffline(String key) {
        MetadataItem<OfflineSyncManager.OfflineBundle> item;
        synchronized (offlineCache) {
            item = offlineCache.get(key);
        }

        if (item != null) {
            return item.value;
        }

        return null;
    }

    private void removeCachedOffline(String key) {
        synchronized (offlineCache) {
            offlineCache.remove(key);
        }
    }

    private <T> T getCachedItem(MetadataItem<T> item) {
        return item.value;
    }

    /**
     * Stamps the holder with the current time in the same locked update as the value.
     */
    private <T> void putCachedItem(MetadataItem<T> item, T result) {
        item.update(result, (new Date()).getTime());
    }

    private Root getCachedRoot() {
        return getCachedItem(rootCache);
    }

    private void putCachedRoot(Root root) {
        putCachedItem(rootCache, root);
    }

    private Trash getCachedTrash() {
        return getCachedItem(trashCache);
    }

    private void putCachedTrash(Trash trash) {
        putCachedItem(trashCache, trash);
    }

    private SearchResult getCachedRecent() {
        return getCachedItem(recentCache);
    }

    private void putCachedRecent(SearchResult recent) {
        putCachedItem(recentCache, recent);
    }

    private Shared getCachedShared() {
        return getCachedItem(sharedCache);
    }

    private void putCachedShared(Shared shared) {
        putCachedItem(sharedCache, shared);
    }

    /**
     * Drops the bundle for the path and for its parent directory, so both listings are fetched
     * again on the next request.
     */
    public void invalidate(String mountId, String path) {
        removeCachedBundle(bundleKey(mountId, path));

        String pp = PathUtils.parent(path);

        // Skips a second removal when the parent of path is path itself.
        if (!pp.equals(path)) {
            removeCachedBundle(bundleKey(mountId, pp));
        }
    }

    /**
     * When the bundle's file has a vaultRepo, its file list is replaced by an empty list before
     * caching. Null passes through unchanged.
     */
    private Bundle filterBundle(Bundle b) {
        if (b == null) {
            return b;
        }

        if (b.file.vaultRepo != null) {
            b.files = new ArrayList<>();
        }

        return b;
    }

    /**
     * The filtered bundle is what gets cached, so cached entries never carry the children cleared
     * by filterBundle. A null API result is also cached.
     */
    private Bundle updateFile(String mountId, String path) throws Exception {
        Bundle bundle = filterBundle(app.api().mounts().mount(mountId).bundle(path));
        putCachedBundle(bundleKey(mountId, path), bundle);
        return bundle;
    }

    private void logUpdate(String kind, String... id) {
    }

    /**
     * Returns the cached bundle, or null, without blocking; the fresh bundle reaches the caller
     * only through the callback.
     */
    public Bundle file(final String mountId, final String path, final UpdateCallback<Bundle> cb) {
        // Captured before the refresh so the callback can compare the old snapshot with the new
        // result.
        final Bundle cached = getCachedBundle(bundleKey(mountId, path));

        submit(new Runnable() {
            @Override
            public void run() {
                logUpdate("file", mountId, path);
                try {
                    Bundle result = updateFile(mountId, path);
                    if (cb != null) {
                        // onUpdate is skipped when U.safeEq(cached, result) is true, so callers
                        // that already used the returned value see no duplicate update.
                        if (!U.safeEq(cached, result)) {
                            cb.onUpdate(result);
                        }
                    }
                } catch (Exception e) {
                    // Fetch failures reach only the callback; with a null callback the exception
                    // is dropped and the cache keeps its previous entry.
                    if (cb != null) {
                        cb.onError(e);
                    }
                }
            }
        });

        return cached;
    }

    /**
     * The three requests run one after another; if any of them throws, nothing is stored and the
     * previous root stays cached.
     */
    private Root updateRoot() throws Exception {
        Root root = new Root();
        root.mounts = app.api().mounts().get();
        root.bookmarks = app.api().self().bookmarks().get();
        root.cfg = app.api().self().appConfig().get();

        putCachedRoot(root);

        return root;
    }

    public Root root(final UpdateCallback<Root> cb) {
        // Reads the volatile field directly, which gives the same result as getCachedRoot.
        final Root cached = rootCache.value;

        submit(new Runnable() {
            @Override
            public void run() {
                logUpdate("root");
                try {
                    Root result = updateRoot();
                    if (cb != null) {
                        if (!U.safeEq(cached, result)) {
                            cb.onUpdate(result);
                        }
                    }
                } catch (Exception e) {
                    if (cb != null) {
                        cb.onError(e);
                    }
                }
            }
        });

        return cached;
    }

    /**
     * Tolerates a null root, which is the state before the first root fetch completes.
     */
    private Mount findMount(Root root, String mountId) {
        if (root == null) {
            return null;
        }

        Mounts mounts = root.mounts;

        for (Mount m : mounts.mounts) {
            if (m.id.equals(mountId)) {
                return m;
            }
        }

        return null;
    }

    private Mount findMount(String mountId) {
        return findMount(getCachedRoot(), mountId);
    }

    /**
     * Refreshes the whole root to get one mount, so a call also updates the cached mounts,
     * bookmarks and config.
     */
    public Mount mount(final String mountId, final UpdateCallback<Mount> cb) {
        final Mount cached = findMount(mountId);

        submit(new Runnable() {
            @Override
            public void run() {
                logUpdate("mount", mountId);
                try {
                    Root root = updateRoot();
                    Mount result = findMount(root, mountId);
                    if (cb != null) {
                        if (!U.safeEq(cached, result)) {
                            // If the mount no longer exists in the fresh root, no callback fires,
                            // neither onUpdate nor onError.
                            if (result != null) {
                                cb.onUpdate(result);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (cb != null) {
                        cb.onError(e);
                    }
                }
            }
        });

        return cached;
    }

    private SearchResult updateSearch(RSearch.QueryParameters qp) throws Exception {
        SearchResult result = null;

        result = app.api().search().query(qp);

        putCachedSearch(searchKey(qp), result);

        return result;
    }

    /**
     * Results are cached per distinct parameter list, so each new query adds an entry to
     * searchCache.
     */
    public SearchResult search(final RSearch.QueryParameters qp, final UpdateCallback<SearchResult> cb) {
        final SearchResult cached = getCachedSearch(searchKey(qp));

        submit(new Runnable() {
            @Override
            public void run() {
                logUpdate("search", qp.toParameterArray());
                try {
                    SearchResult result = updateSearch(qp);
                    if (cb != null) {
                        if (!U.safeEq(cached, result)) {
                            cb.onUpdate(result);
                        }
                    }
                } catch (Exception e) {
                    if (cb != null) {
                        cb.onError(e);
                    }
                }
            }
        });

        return cached;
    }

    /**
     * Convenience form that leaves every parameter except the query text at the QueryParameters
     * defaults.
     */
    public SearchResult search(String query, final UpdateCallback<SearchResult> cb) {
        final RSearch.QueryParameters qp = new RSearch.QueryParameters();
        qp.query = query;
        return search(qp, cb);
    }

    /**
     * Throws before storing if the API call fails, so a failed refresh leaves the old trash in
     * place.
     */
    private Trash updateTrash() throws Exception {
        Trash result = null;

        result = app.api().trash().get();

        putCachedTrash(result);

        return result;
    }

    public Trash trash(final UpdateCallback<Trash> cb) {
        final Trash cached = getCachedTrash();

        submit(new Runnable() {
            @Override
            public void run() {
                logUpdate("trash");
                try {
                    Trash result = updateTrash();
                    if (cb != null) {
                        if (!U.safeEq(cached, result)) {
                            cb.onUpdate(result);
                        }
                    }
                } catch (Exception e) {
                    if (cb != null) {
                        cb.onError(e);
                    }
                }
            }
        });

        return cached;
    }

    /**
     * Recent files are a search sorted by mtime in descending order, newest first, capped at 1000
     * results.
     */
    private SearchResult updateRecent() throws Exception {
        SearchResult result = null;

        RSearch.QueryParameters qp = new RSearch.QueryParameters();

        qp.sortField = "mtime";
        qp.sortDir = "desc";
        qp.limit = 1000;

        result = app.api().search().query(qp);

        putCachedRecent(result);

        return result;
    }

    public SearchResult recent(final UpdateCallback<SearchResult> cb) {
        final SearchResult cached = getCachedRecent();

        submit(new Runnable() {
            @Override
            public void run() {
                logUpdate("recent");
                try {
                    SearchResult result = updateRecent();
                    if (cb != null) {
                        if (!U.safeEq(cached, result)) {
                            cb.onUpdate(result);
                        }
                    }
                } catch (Exception e) {
                    if (cb != null) {
                        cb.onError(e);
                    }
                }
            }
        });

        return cached;
    }

    /**
     * Stores the result with a fresh timestamp in sharedCache, even when the result is null.
     */
    private Shared updateShared() throws Exception {
        Shared result = null;

        result = app.api().shared().get();

        putCachedShared(result);

        return result;
    }

    public Shared shared(final UpdateCallback<Shared> cb) {
        final Shared cached = getCachedShared();

        submit(new Runnable() {
            @Override
            public void run() {
                logUpdate("shared");
                try {
                    Shared result = updateShared();
                    if (cb != null) {
                        if (!U.safeEq(cached, result)) {
                            cb.onUpdate(result);
                        }
                    }
                } catch (Exception e) {
                    if (cb != null) {
                        cb.onError(e);
                    }
                }
            }
        });

        return cached;
    }

    private OfflineSyncManager.OfflineBundle updateOffline(String mountId, String path, String id) throws Exception {
        OfflineSyncManager.OfflineBundle result;

        // Offline data comes from OfflineSyncManager rather than the REST API; the id argument is
        // passed through but is not part of the cache key.
        result = OfflineSyncManager.getInstance(app).getOfflineBundle(mountId, path, id);

        putCachedOffline(offlineKey(mountId, path), result);

        return result;
    }

    /**
     * Same non-blocking pattern as file: returns the cached offline bundle or null, then refreshes
     * on the pool.
     */
    public OfflineSyncManager.OfflineBundle offline(final String mountId, final String path, final String id,  final UpdateCallback<OfflineSyncManager.OfflineBundle> cb) {
        final OfflineSyncManager.OfflineBundle cached = getCachedOffline(offlineKey(mountId, path));

        submit(new Runnable() {
            @Override
            public void run() {
                logUpdate("offline");
                try {
                    OfflineSyncManager.OfflineBundle result = updateOffline(mountId, path, id);
                    if (cb != null) {
                        if (!U.safeEq(cached, result)) {
                            cb.onUpdate(result);
                        }
                    }
                } catch (Exception e) {
                    if (cb != null) {
                        cb.onError(e);
                    }
                }
            }
        });

        return cached;
    }

    /**
     * Mirrors invalidate for offline entries, clearing the path and its parent.
     */
    public void invalidateOffline(String mountId, String path) {
        removeCachedOffline(offlineKey(mountId, path));

        String pp = PathUtils.parent(path);

        if (!pp.equals(path)) {
            // bundleKey yields the same "mountId:path" string as offlineKey, so this removes the
            // parent's offline entry.
            removeCachedOffline(bundleKey(mountId, pp));
        }
    }
}
