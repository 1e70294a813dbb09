/*
 * Keeps offline copies of remote files in step with the server and uploads locally changed cached
 * files, and builds the file listings shown for the offline area. A sync run enters through
 * syncOffline with a started SyncController: it refreshes server-pushed roots, stops early if any
 * root awaits user confirmation, then plans uploads and downloads into the controller's syncPlan
 * before executing them in order. Planning and execution share the controller's byte counters and
 * SyncResult stats, and canSync is checked between steps so cancellation or a disallowed network
 * stops the run. Listing methods read offline roots and cache entries from the DocumentCache and
 * turn them into FFileOffline descriptors.
 */
package net.bradalin.android.app.saf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.OfflineFilesProvider;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.sync.ConfirmSyncActivity;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.EventBus;
import net.bradalin.android.foundation.util.Hasher;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class OfflineSyncManager {
    /**
     * Root state values stored in the cache: SYNC roots are planned and listed, IGNORE roots are
     * kept but skipped, ASK roots wait for confirmation in ConfirmSyncActivity before they are
     * synced.
     */
    public static final int OFFLINE_ROOT_STATE_SYNC = 0;
    public static final int OFFLINE_ROOT_STATE_IGNORE = 1;
    public static final int OFFLINE_ROOT_STATE_ASK = 2;
    /**
     * Event names are prefixed with the class name; START is published only when a run has a
     * non-empty plan, UPDATE after each executed item and at run end, STOP once per run.
     */
    public static final String EVENT_OFFLINE_SYNC_START = OfflineSyncManager.class.getName() + ".EVENT_OFFLINE_SYNC_START";
    public static final String EVENT_OFFLINE_SYNC_UPDATE = OfflineSyncManager.class.getName() + ".EVENT_OFFLINE_SYNC_UPDATE";
    public static final String EVENT_OFFLINE_SYNC_STOP = OfflineSyncManager.class.getName() + ".EVENT_OFFLINE_SYNC_STOP";
    /**
     * In seconds, as ContentResolver.addPeriodicSync expects: 60 * 60 * 24 = 86400, one day.
     */
    private static final long SYNC_PERIOD = 60 * 60 * 24;
    private static final String TAG = OfflineSyncManager.class.getName();
    private static OfflineSyncManager instance = null;
    BradalinApp app;
    DocumentCache cache;
    MetadataCache metadataCache;
    Handler notificationHandler;

    /**
     * The first call creates the singleton from the given app; the app passed to any later call is
     * ignored.
     */
    synchronized public static OfflineSyncManager getInstance(BradalinApp app) {
        if (instance == null) {
            instance = new OfflineSyncManager(app);
        }
        return instance;
    }

    private OfflineSyncManager(BradalinApp app) {
        this.app = app;
        this.cache = DocumentCache.getInstance(app);
        this.metadataCache = MetadataCache.getInstance(app);
        // Bound to the main looper so toasts posted from a sync worker thread are shown on the UI
        // thread.
        this.notificationHandler = new Handler(Looper.getMainLooper());
    }

    private void postNotification(final String msg) {
        this.notificationHandler.post(new Runnable() {
            @Override
            public void run() {
                app.toast(app, msg);
            }
        });
    }

    /**
     * Builds a plain-file descriptor from a cache entry, naming it after the last element of its
     * remote path; every link, receive, write and mount-root flag is false.
     */
    public static OfflineFilesProvider.FFileOffline cacheEntry2FFileOffline(DocumentDB.CacheEntry entry) {
        OfflineFilesProvider.FFileOffline file = new OfflineFilesProvider.FFileOffline();
        file.name = PathUtils.last(entry.remotePath);
        file.path = entry.remotePath;
        file.mountId = entry.mountId;
        file.mime = entry.mime;
        file.isDir = false;
        file.size = entry.size;
        file.mtime = entry.mtime;
        file.hasReceiver = false;
        file.hasLink = false;
        file.isMountRoot = false;
        file.bookmarkName = null;
        file.localPath = entry.localPath;
        file.permReceive = false;
        file.permLink = false;
        file.permWrite = false;
        return file;
    }

    /**
     * Builds a synthetic directory descriptor with zero size and mtime and an empty local path,
     * since directories have no cached file of their own.
     */
    private OfflineFilesProvider.FFileOffline createOfflineDir(String mountId, String path, String name) {
        OfflineFilesProvider.FFileOffline file = new OfflineFilesProvider.FFileOffline();
        file.name = name;
        file.path = path;
        file.mountId = mountId;
        file.mime = "application/directory";
        file.isDir = true;
        file.mtime = file.size = 0L;
        file.hasReceiver = false;
        file.hasLink = false;
        file.isMountRoot = false;
        file.bookmarkName = null;
        file.localPath = "";
        file.permReceive = false;
        file.permLink = false;
        file.permWrite = false;
        return file;
    }

    /**
     * Same as a plain offline directory except that it is writable, which marks the entries that
     * stand for offline roots.
     */
    private OfflineFilesProvider.FFileOffline createOfflineRootDir(String mountId, String path, String name) {
        OfflineFilesProvider.FFileOffline file = createOfflineDir(mountId, path, name);
        file.permWrite = true;
        return file;
    }

    /**
     * Returns null for roots that are not in SYNC state and for file roots with no cache entry
     * yet; getOfflineFilesTop drops these nulls. A file root keeps its stored root name instead of
     * the last path element.
     */
    private OfflineFilesProvider.FFileOffline offlineRoot2FFileOffline(Cursor cursor) {
        DocumentDB.OfflineRoot root = this.cache.cursor2OfflineRoot(cursor);
        if (root.state != OFFLINE_ROOT_STATE_SYNC) {
            return null;
        }

        if (root.isDir) {
            return createOfflineRootDir(root.mountId, root.remotePath, root.name);
        }

        DocumentDB.CacheEntry cacheEntry = this.cache.getCacheEntryByRemote(root.mountId, root.remotePath);
        if (cacheEntry == null) {
            // entry has not been synced yet
            return null;
        }
        OfflineFilesProvider.FFileOffline file = cacheEntry2FFileOffline(cacheEntry);
        file.name = root.name;
        file.permWrite = true;
        return file;
    }

    public void onConnectivityEstablished() {
        if (this.app.isOfflineSyncAllowed()) {
            requestOfflineSync();
        }
    }

    /**
     * Keeps asking the cache for the next entry to upload, planning one R_UPDATE per entry, until
     * the cache returns null. Sync permission is checked only when there is something to plan, so
     * an empty queue never throws.
     */
    synchronized public void planUpstreamPush(SyncController controller) throws SyncDisallowedException {
        for (;;) {
            DocumentDB.CacheEntry cacheEntry = this.cache.getCacheEntryToUpload();
            if (cacheEntry == null) {
                break;
            }
            if (!canSync(controller)) {
                throw new SyncDisallowedException();
            }
            planRemoteUpdate(controller, cacheEntry);
        }
    }

    /**
     * Skips the request only when the pushed-roots config flag is off and there are neither
     * offline roots nor pending writes; otherwise asks the system for an immediate manual,
     * expedited sync on the app account.
     */
    public void requestOfflineSync() {
        if (!this.app.getResources().getBoolean(R.bool.net_bradalin_app_config_offlinepush) &&
                !this.cache.hasOfflineRoots() &&
                !this.cache.hasWritesToSync()) {
            // nothing to sync
            return;
        }
        String authority = this.app.getResources().getString(R.string.net_bradalin_app_config_saf_authority);
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(this.app.getAccount(), authority, extras);
    }

    /**
     * Returns true when a new root was added (or the add reported success) or an ignored root was
     * reactivated; an existing root in SYNC or ASK state leaves everything untouched and returns
     * false. Pushed roots start in ASK, user-chosen ones in SYNC.
     */
    public boolean saveOffline(String mountId, String path, String name, boolean isDir, boolean pushed) {
        boolean ret = false;

        this.cache.beginTransaction();
        try {
            DocumentDB.OfflineRoot root = this.cache.getOfflineRoot(mountId, path);
            if (root == null) {
                // Automatic and daily periodic sync are switched on only when a new root is
                // created, not when an ignored one is reactivated.
                ret = this.cache.addOfflineRoot(mountId, path, name, isDir, pushed, pushed ? OFFLINE_ROOT_STATE_ASK : OFFLINE_ROOT_STATE_SYNC);

                // Enable automatic periodic sync
                Account account = this.app.getAccount();
                String authority = this.app.getResources().getString(R.string.net_bradalin_app_config_saf_authority);
                ContentResolver.setSyncAutomatically(account, authority, true);
                ContentResolver.addPeriodicSync(this.app.getAccount(), authority, new Bundle(), SYNC_PERIOD);
            } else if (root.state == OFFLINE_ROOT_STATE_IGNORE) {
                this.cache.updateOfflineRoot(root.id, name, isDir, pushed, pushed ? OFFLINE_ROOT_STATE_ASK : OFFLINE_ROOT_STATE_SYNC);
                ret = true;
            }
            // Lookup and insert or update run in one transaction so a concurrent call cannot add
            // the same root twice between the check and the write.
            this.cache.setTransactionSuccessful();
        } finally {
            this.cache.endTransaction();
        }

        // The sync request and the change broadcast for the offline top level happen after the
        // transaction ends, and only when something changed.
        if (ret) {
            requestOfflineSync();
            ChangeMonitor.broadcastChange(this.app, "offline", "/");
        }
        return ret;
    }

    /**
     * Lists the top level of the offline area, one entry per synced root, in cursor order.
     */
    private List<FFile> getOfflineFilesTop() {
        Cursor cursor = this.cache.getOfflineRootsCursor();
        List<FFile> files = new ArrayList<FFile>();
        try {
            while (cursor.moveToNext()) {
                OfflineFilesProvider.FFileOffline file = offlineRoot2FFileOffline(cursor);
                if (file != null) {
                    files.add(file);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return files;
    }

    /**
     * Groups cache entries below path by their first path element: an entry one level down becomes
     * a file, a deeper one becomes a synthetic directory. For path "/docs", entries "/docs/a.txt"
     * and "/docs/sub/b.txt" yield file "a.txt" and directory "sub". The map is keyed by name, so
     * several deep entries under "sub" collapse into one directory; result order follows the
     * HashMap.
     */
    private List<FFile> getOfflineFilesAt(String mountId, String path) {
        Cursor cursor = this.cache.getOfflineCursor(mountId, path);
        Map<String, FFile> files = new HashMap<String, FFile>();
        try {
            while (cursor.moveToNext()) {
                DocumentDB.CacheEntry cacheEntry = this.cache.cursor2CacheEntry(cursor);
                // Relies on every entry returned for this path having a remotePath that starts
                // with path, so cutting off path.length() characters leaves the part below it.
                String remoteSubPath = cacheEntry.remotePath.substring(path.length());
                ArrayList<String> remoteSubPathElements = PathUtils.split(remoteSubPath);
                String name = remoteSubPathElements.get(0);
                if (remoteSubPathElements.size() == 1) {
                    files.put(name, cacheEntry2FFileOffline(cacheEntry));
                } else {
                    files.put(name, createOfflineDir(mountId, PathUtils.join(path, name), name));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<FFile>(files.values());
    }

    /**
     * The mount ID "offline" stands for the top level listing all roots; any other ID lists cached
     * entries under that mount and path.
     */
    public List<FFile> getOfflineFiles(String mountId, String path) {
        if (mountId.equals("offline")) {
            return getOfflineFilesTop();
        } else {
            return getOfflineFilesAt(mountId, path);
        }
    }

    /**
     * Builds the descriptor of the folder being listed; below the top level its mount ID is
     * prefixed with "offline:" so it stays within the offline area.
     */
    public FFile getOfflineFile(String mountId, String path, String name) {
        FFile offlineFile = new OfflineFilesProvider.FFileOffline();
        if (mountId.equals("offline")) {
            offlineFile.mountId = "offline";
            offlineFile.name = this.app.getResources().getString(R.string.list_offline_files);
            offlineFile.path = "/";
        } else {
            offlineFile.mountId = "offline:" + mountId;
            offlineFile.name = name;
            offlineFile.path = path;
        }
        offlineFile.isDir = true;
        return offlineFile;
    }

    public OfflineBundle getOfflineBundle(String mountId, String path, String name) {
        List<FFile> files = getOfflineFiles(mountId, path);
        FFile file = getOfflineFile(mountId, path, name);
        return new OfflineBundle(file, files);
    }

    /**
     * Broadcasts a change to the offline top level even when no root matched, so listeners refresh
     * either way.
     */
    public void removeOfflineRoot(String mountId, String path) {
        DocumentDB.OfflineRoot root = this.cache.getOfflineRoot(mountId, path);
        if (root != null) {
            removeOfflineRoot(root);
        }

        ChangeMonitor.broadcastChange(this.app, "offline", "/");
    }

    /**
     * Pushed roots are kept in IGNORE state rather than deleted; updatePushedOfflineRoots keeps an
     * existing root's state, so the server cannot bring a root the user removed back as ASK.
     */
    private void removeOfflineRoot(DocumentDB.OfflineRoot root) {
        if (root.pushed) {
            this.cache.updateOfflineRoot(root.id, root.name, root.isDir, true, OFFLINE_ROOT_STATE_IGNORE);
        } else {
            this.cache.removeOfflineRootById(root.id);
        }
    }

    /**
     * Used during sync execution: deletes the root's cached files first, counting them as deletes,
     * then drops or ignores the root itself.
     */
    private void removeOfflineRoot(SyncController controller, DocumentDB.OfflineRoot root) {
        removeOfflineTree(controller, root.mountId, root.remotePath);
        removeOfflineRoot(root);
    }

    /**
     * Deletes every IGNORE root outright, including pushed ones that removeOfflineRoot kept only
     * to remember the user's choice.
     */
    public void purgeIgnoredOfflineRoots() {
        Cursor cursor = this.cache.getOfflineRootsCursor();
        try {
            while (cursor.moveToNext()) {
                DocumentDB.OfflineRoot root = this.cache.cursor2OfflineRoot(cursor);
                if (root.state == OFFLINE_ROOT_STATE_IGNORE) {
                    this.cache.removeOfflineRootById(root.id);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the list "offlineMountIds" from the "extra" map of the server app config. Each listed
     * mount gets a root at "/", refreshed with the mount's current name and type and keeping its
     * state, or newly added in ASK state. Pushed roots whose mount is no longer listed are then
     * deleted. Any failure, including a config of unexpected shape, is logged and ends the update
     * without the UPDATE event.
     */
    private void updatePushedOfflineRoots() {
        try {
            Map<String, Object> config = this.app.api().self().appConfig().get();
            if (config.containsKey("extra")) {
                Map<String, Object> extra = (Map)config.get("extra");
                if (extra.containsKey("offlineMountIds")) {
                    ArrayList<String> offlineMountIds = (ArrayList)extra.get("offlineMountIds");
                    for (String mountId : offlineMountIds) {
                        // One transaction per mount, so a failure on one mount ID does not undo
                        // the roots already written for earlier ones.
                        this.cache.beginTransaction();
                        try {
                            DocumentDB.OfflineRoot existingRoot = this.cache.getOfflineRoot(mountId, "/");
                            Mounts.Mount mount = null;
                            mount = this.app.api().mounts().mount(mountId).get();
                            if (existingRoot != null && mount != null) {
                                this.cache.updateOfflineRoot(existingRoot.id, mount.name, mount.isDir, true, existingRoot.state);
                            } else if (mount != null) {
                                this.cache.addOfflineRoot(mountId, "/", mount.name, mount.isDir, true, OFFLINE_ROOT_STATE_ASK);
                            } else {
                                Log.w(TAG, "Unknown server-side offline root mount ID " + mountId);
                            }
                            this.cache.setTransactionSuccessful();
                        } finally {
                            this.cache.endTransaction();
                        }
                    }

                    this.cache.beginTransaction();
                    Cursor cursor = null;
                    try {
                        cursor = this.cache.getOfflineRootsCursor();
                        while (cursor.moveToNext()) {
                            DocumentDB.OfflineRoot root = this.cache.cursor2OfflineRoot(cursor);
                            // Only pushed roots are removed here; roots the user chose remain
                            // whatever the server list says.
                            if (!root.pushed) {
                                continue;
                            }
                            if (!offlineMountIds.contains(root.mountId)) {
                                this.cache.removeOfflineRootById(root.id);
                            }
                        }
                        this.cache.setTransactionSuccessful();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        this.cache.endTransaction();
                    }
                }
            }

            EventBus.getInstance().publish(EVENT_OFFLINE_SYNC_UPDATE);
        } catch (Exception e) {
            Log.w(TAG, "Failed to update pushed offline items.", e);
        }
    }

    /**
     * Deletes each cache entry the cache reports as synced before the given date, together with
     * its file, and notifies listeners of each removed path.
     */
    private void removeOfflineSyncedBefore(SyncController controller, Date before) {
        long beforeTS = before.getTime();
        Cursor cursor = null;
        try {
            cursor = this.cache.getOfflineSyncedBeforeCursor(before);
            while (cursor.moveToNext()) {
                DocumentDB.CacheEntry cacheEntry = this.cache.cursor2CacheEntry(cursor);
                this.cache.removeCacheEntryAndFile(cacheEntry.id, new File(cacheEntry.localPath));
                this.metadataCache.invalidateOffline(cacheEntry.mountId, cacheEntry.remotePath);
                ChangeMonitor.broadcastChange(this.app, "offline:" + cacheEntry.mountId, cacheEntry.remotePath);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every cached entry at or below the path, with its local file and cached metadata,
     * and counts each one as a delete in the sync stats.
     */
    private void removeOfflineTree(SyncController controller, String mountId, String path) {
        Cursor cursor = null;
        try {
            cursor = this.cache.getOfflineCursor(mountId, path);
            while (cursor.moveToNext()) {
                DocumentDB.CacheEntry cacheEntry = this.cache.cursor2CacheEntry(cursor);
                this.cache.removeCacheEntryAndFile(cacheEntry.id, new File(cacheEntry.localPath));
                this.metadataCache.invalidateOffline(cacheEntry.mountId, cacheEntry.remotePath);
                controller.result.stats.numDeletes++;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sums file sizes over the whole remote tree, one info call per node plus one list call per
     * directory. For a directory holding files of 10 and 20 bytes the result is 30; a file root
     * returns its own size.
     */
    private long getOfflineRootSize(String mountId, String path) throws IOException, JsonException {
        Files.File file = this.app.api().mounts().mount(mountId).files().info(path);
        if (file.type.equals("dir")) {
            long size = 0;
            Files.FileList fileList = this.app.api().mounts().mount(mountId).files().list(path);
            for (Files.File childFile : fileList.files) {
                size += getOfflineRootSize(mountId, PathUtils.join(path, childFile.name));
            }
            return size;
        } else {
            return file.size;
        }
    }

    private long getOfflineRootSize(DocumentDB.OfflineRoot root) throws IOException, JsonException {
        return getOfflineRootSize(root.mountId, root.remotePath);
    }

    /**
     * Collects every ASK root with its remote size and, if there is at least one, opens the
     * confirmation screen and returns true so syncOffline stops before planning. A root whose size
     * cannot be computed is logged and left out of the list.
     */
    private boolean checkForRootsToAsk(SyncController controller) {
        ArrayList<ConfirmSyncActivity.Sync> syncs = new ArrayList<ConfirmSyncActivity.Sync>();
        Cursor cursor = this.cache.getOfflineRootsCursor();
        try {
            while (cursor.moveToNext()) {
                DocumentDB.OfflineRoot root = this.cache.cursor2OfflineRoot(cursor);
                if (root.state != OFFLINE_ROOT_STATE_ASK) {
                    continue;
                }
                try {
                    long size = getOfflineRootSize(root);
                    syncs.add(new ConfirmSyncActivity.Sync(root.id, root.name, size));
                } catch (Exception e) {
                    Log.w(TAG, "Failed to compute size for offline root " + root);
                }
            }

            if (syncs.size() > 0) {
                ConfirmSyncActivity.start(this.app, syncs);
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.w(TAG, "Offline sync failed.", e);
            int cause = ApiErrors.cause(e);
            if (cause == ApiErrors.UNAUTHORIZED) {
                this.app.authFailNotify();
                controller.result.stats.numAuthExceptions++;
            } else {
                controller.result.stats.numIoExceptions++;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Performs one planned command and updates the stats, the synced byte count and listeners.
     * Exceptions other than those handled for uploads propagate and end the whole plan.
     */
    private void executeSyncItem(SyncController controller, SyncItem syncItem) throws IOException {
        if (syncItem.cmd == SyncItem.SyncCmd.L_REMOVE) {
            removeOfflineTree(controller, syncItem.mountId, syncItem.path);
            ChangeMonitor.broadcastChange(this.app, "offline:" + syncItem.mountId, syncItem.path);
            EventBus.getInstance().publish(EVENT_OFFLINE_SYNC_UPDATE);
        } else if (syncItem.cmd == SyncItem.SyncCmd.L_UPDATE) {
            DocumentDB.CacheEntry cacheEntry = syncItem.cacheEntry;
            Files.File remoteFile = syncItem.file;
            File localFileOld = new File(cacheEntry.localPath);
            // Fetches the file for the remote size and modification time; when that yields a
            // different local path the old file is deleted after the entry points at the new one.
            File localFile = this.cache.cache.getFile(cacheEntry.mountId, cacheEntry.remotePath, remoteFile.size, remoteFile.modified, null);
            this.cache.updateCacheEntry(cacheEntry.id, remoteFile.size, remoteFile.modified, remoteFile.contentType, localFile);
            if (!localFile.getAbsolutePath().equals(localFileOld.getAbsolutePath())) {
                this.cache.removeCacheFile(localFileOld);
            }
            controller.syncedBytes += syncItem.file.size;
            controller.result.stats.numUpdates++;
            ChangeMonitor.broadcastChange(this.app, "offline:" + cacheEntry.mountId, cacheEntry.remotePath);
            EventBus.getInstance().publish(EVENT_OFFLINE_SYNC_UPDATE);
        } else if (syncItem.cmd == SyncItem.SyncCmd.L_ADD) {
            Files.File remoteFile = syncItem.file;
            File localFile = this.cache.cache.getFile(syncItem.mountId, syncItem.path, remoteFile.size, remoteFile.modified, null);
            // Bytes are counted before the entry is stored, so progress advances even when the add
            // then fails.
            controller.syncedBytes += syncItem.file.size;
            // If the entry cannot be stored, the fetched file is deleted so it is not left without
            // an entry, and the IOException aborts the rest of the plan.
            if (!this.cache.addCacheEntry(syncItem.mountId, syncItem.path, remoteFile.size, remoteFile.modified, remoteFile.contentType, localFile, false, true)) {
                this.cache.removeCacheFile(localFile);
                throw new IOException("Failed to add entry to cache.");
            }
            controller.result.stats.numInserts++;
            ChangeMonitor.broadcastChange(this.app, "offline:" + syncItem.mountId, syncItem.path);
            EventBus.getInstance().publish(EVENT_OFFLINE_SYNC_UPDATE);
        } else if (syncItem.cmd == SyncItem.SyncCmd.L_ROOT_REMOVE) {
            removeOfflineRoot(controller, syncItem.root);
            ChangeMonitor.broadcastChange(this.app, "offline", "/");
            EventBus.getInstance().publish(EVENT_OFFLINE_SYNC_UPDATE);
        } else if (syncItem.cmd == SyncItem.SyncCmd.R_UPDATE) {
            DocumentDB.CacheEntry cacheEntry = syncItem.cacheEntry;
            String parent = PathUtils.parent(cacheEntry.remotePath);
            String name = PathUtils.last(cacheEntry.remotePath);
            File localFile = new File(cacheEntry.localPath);
            // A changed file that no longer exists locally has nothing to upload, so its entry and
            // metadata are dropped.
            if (!localFile.exists()) {
                this.cache.removeCacheEntryAndFile(cacheEntry.id, localFile);
                this.metadataCache.invalidateOffline(cacheEntry.mountId, cacheEntry.remotePath);
            } else {
                try {
                    String localFileHash = Hasher.hashFile(localFile);
                    if (localFileHash.equals(cacheEntry.hash)) {
                        this.cache.setLastSyncByID(cacheEntry.id, 0);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Hashing local file failed. Schedule upload just in case.", e);
                }

                // Uploads with forced overwrite of the remote file; the stream is closed by
                // try-with-resources whatever the outcome.
                try (FileInputStream in = new FileInputStream(localFile)) {
                    Files.UploadOptions options = new Files.UploadOptions();
                    options.forceOverwrite = true;
                    this.app.api().mounts().mount(cacheEntry.mountId).files().upload(parent, name, cacheEntry.mime, localFile.length(), in, options);
                    postNotification(this.app.getResources().getString(R.string.document_cache_upload_ok, name));
                    this.cache.setLastSyncByID(cacheEntry.id, 0);
                    controller.result.stats.numInserts++;
                } catch (Exception e) {
                    Log.w(TAG, "Failed to upload file to " + cacheEntry.mountId + ":" + cacheEntry.remotePath, e);
                    int cause = ApiErrors.cause(e);
                    if (cause == ApiErrors.UNAUTHORIZED) {
                        this.app.authFailNotify();
                        controller.result.stats.numAuthExceptions++;
                    } else if ((cause == ApiErrors.CONFLICT || cause == ApiErrors.BADREQUEST) && !cacheEntry.offline) {
                        postNotification(this.app.getResources().getString(R.string.document_cache_upload_failed_permanent, name));
                        this.cache.removeCacheEntryAndFile(cacheEntry.id, localFile);
                        this.metadataCache.invalidateOffline(cacheEntry.mountId, cacheEntry.remotePath);
                        controller.result.stats.numIoExceptions++;
                    } else {
                        postNotification(this.app.getResources().getString(R.string.document_cache_upload_failed_transient, name));
                        this.cache.setLastSyncByID(cacheEntry.id, 0);
                        controller.result.stats.numIoExceptions++;
                    }
                }
            }
            // Counted whatever the upload outcome, matching the bytes added in planRemoteUpdate so
            // progress can reach its maximum.
            controller.syncedBytes += syncItem.cacheEntry.size;
        }
    }

    /**
     * Each item is taken off the front of the plan before it runs, so an item that throws is not
     * executed again in this run; permission is checked before every item.
     */
    private void executeSyncPlan(SyncController controller) throws IOException, SyncDisallowedException {
        while (!controller.syncPlan.isEmpty()) {
            if (!canSync(controller)) {
                throw new SyncDisallowedException();
            }
            executeSyncItem(controller, controller.syncPlan.remove(0));
        }
    }

    /**
     * Adds the remote size to the planned bytes; the remove commands add nothing because they
     * transfer no data.
     */
    private void planLocalAdd(SyncController controller, String mountId, String path, Files.File remoteFile) {
        SyncItem item = new SyncItem();
        item.cmd = SyncItem.SyncCmd.L_ADD;
        item.mountId = mountId;
        item.path = path;
        item.file = remoteFile;
        controller.plannedBytes += remoteFile.size;
        controller.syncPlan.add(item);
    }

    private void planLocalUpdate(SyncController controller, DocumentDB.CacheEntry cacheEntry, Files.File remoteFile) throws IOException {
        File localFile = new File(cacheEntry.localPath);
        // The local copy is current only if the file exists with the entry's size and the entry
        // matches the remote size and modification time; then the entry is just touched and
        // nothing is downloaded.
        if (localFile.exists() && localFile.isFile() && localFile.length() == cacheEntry.size && cacheEntry.size == remoteFile.size && cacheEntry.mtime == remoteFile.modified) {
            this.cache.touchOfflineCacheEntry(cacheEntry.id);
        } else {
            SyncItem item = new SyncItem();
            item.cmd = SyncItem.SyncCmd.L_UPDATE;
            item.cacheEntry = cacheEntry;
            item.file = remoteFile;
            controller.plannedBytes += remoteFile.size;
            controller.syncPlan.add(item);
        }
    }

    private void planLocalRemove(SyncController controller, String mountId, String path) {
        SyncItem item = new SyncItem();
        item.cmd = SyncItem.SyncCmd.L_REMOVE;
        item.mountId = mountId;
        item.path = path;
        controller.syncPlan.add(item);
    }

    private void planLocalRootRemove(SyncController controller, DocumentDB.OfflineRoot root) {
        SyncItem item = new SyncItem();
        item.cmd = SyncItem.SyncCmd.L_ROOT_REMOVE;
        item.root = root;
        controller.syncPlan.add(item);
    }

    private void planRemoteUpdate(SyncController controller, DocumentDB.CacheEntry cacheEntry) {
        SyncItem item = new SyncItem();
        item.cmd = SyncItem.SyncCmd.R_UPDATE;
        item.cacheEntry = cacheEntry;
        controller.plannedBytes += cacheEntry.size;
        controller.syncPlan.add(item);
    }

    /**
     * Walks the remote tree below path, recursing into directories and comparing each remote file
     * with the local entries found at its path.
     */
    private void planOfflineTreeSync(SyncController controller, String mountId, String path, Files.File remoteFile) throws Exception {
        if (!canSync(controller)) {
            throw new SyncDisallowedException();
        }

        if (remoteFile.type.equals("dir")) {
            Files.FileList remoteFileList = this.app.api().mounts().mount(mountId).files().list(path);
            for (Files.File remoteChildFile : remoteFileList.files) {
                String remoteChildFilePath = PathUtils.join(path, remoteChildFile.name);
                try {
                    planOfflineTreeSync(controller, mountId, remoteChildFilePath, remoteChildFile);
                } catch (Exception e) {
                    // A child that has vanished since its parent was listed has its local copies
                    // removed instead of failing the whole root; any other error is passed to the
                    // caller.
                    if (ApiErrors.cause(e) == ApiErrors.NOTFOUND) {
                        planLocalRemove(controller, mountId, remoteChildFilePath);
                    } else {
                        throw e;
                    }
                }
            }
        } else {
            // Lists local entries at or below this path: none means the file is new here; an entry
            // exactly at the path is compared for update, and any entry below it, left from when
            // the path was a directory, is removed.
            Cursor cursor = this.cache.getOfflineCursor(mountId, path);
            try {
                if (!cursor.moveToNext()) {
                    // no local entry corresponding to remote entry
                    planLocalAdd(controller, mountId, path, remoteFile);
                } else {
                    if (!canSync(controller)) {
                        throw new SyncDisallowedException();
                    }
                    do {
                        DocumentDB.CacheEntry cacheEntry = this.cache.cursor2CacheEntry(cursor);
                        if (cacheEntry.remotePath.equals(path)) {
                            planLocalUpdate(controller, cacheEntry, remoteFile);
                        } else {
                            planLocalRemove(controller, cacheEntry.mountId, cacheEntry.remotePath);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Plans each SYNC root in cursor order; per-root errors are counted and the loop goes on,
     * while a disallowed sync aborts all planning.
     */
    private void planOfflineRootSync(SyncController controller) throws SyncDisallowedException {
        Cursor cursor = this.cache.getOfflineRootsCursor();
        try {
            while (cursor.moveToNext()) {
                if (!canSync(controller)) {
                    throw new SyncDisallowedException();
                }
                DocumentDB.OfflineRoot root = this.cache.cursor2OfflineRoot(cursor);
                if (root.state != OFFLINE_ROOT_STATE_SYNC) {
                    continue;
                }
                try {
                    Files.File remoteRootFile = this.app.api().mounts().mount(root.mountId).files().info(root.remotePath);
                    // The XOR is true when exactly one side is a directory, for example a file
                    // root whose remote path is now a folder; such a root is removed rather than
                    // synced with the wrong type.
                    if (remoteRootFile.type.equals("dir") ^ root.isDir) {
                        Log.w(TAG, "Directory/file mismatch between offline and remote. Removing.");
                        planLocalRootRemove(controller, root);
                        continue;
                    }
                    planOfflineTreeSync(controller, root.mountId, root.remotePath, remoteRootFile);
                } catch (SyncDisallowedException e) {
                    throw e;
                } catch (Exception e) {
                    int cause = ApiErrors.cause(e);
                    // A root missing on the server is removed locally with all its cached entries.
                    if (cause == ApiErrors.NOTFOUND) {
                        planLocalRootRemove(controller, root);
                    } else if (cause == ApiErrors.UNAUTHORIZED) {
                        this.app.authFailNotify();
                        controller.result.stats.numAuthExceptions++;
                    } else {
                        Log.w(TAG, "Failed to sync root " + root, e);
                        controller.result.stats.numIoExceptions++;
                    }
                }
            }
            EventBus.getInstance().publish(EVENT_OFFLINE_SYNC_UPDATE);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns false on cancellation or when offline sync is not allowed; only the second case sets
     * a retry time in the result, so it must have been set by start.
     */
    private boolean canSync(SyncController controller) {
        if (controller.isCancelled()) {
            return false;
        }
        if (!this.app.isOfflineSyncAllowed()) {
            // Ask the system to retry in five minutes (delayUntil is in seconds).
            controller.result.delayUntil = (new Date().getTime() + 300000L) / 1000;
            return false;
        }
        return true;
    }

    /**
     * Runs one complete offline sync with a controller already started; the order is pushed-root
     * refresh, confirmation check, upload planning, download planning, execution, stale cleanup
     * and cache purge. UPDATE and STOP are published at the end on every path except the early
     * returns.
     */
    public void syncOffline(SyncController controller) {
        if (!canSync(controller)) {
            return;
        }

        if (this.app.getResources().getBoolean(R.bool.net_bradalin_app_config_offlinepush)) {
            updatePushedOfflineRoots();
        }
        // Captured before planning, so entries refreshed during this run are not treated as stale
        // by removeOfflineSyncedBefore.
        Date beforeDate = new Date();

        if (checkForRootsToAsk(controller)) {
            return;
        }

        try {
            // Failure counts are sampled before planning and compared afterwards to tell whether
            // every root was planned without error.
            long failures = controller.result.stats.numIoExceptions + controller.result.stats.numAuthExceptions;
            // Uploads are planned first, so pending local changes reach the server before any
            // download can replace the cached files.
            planUpstreamPush(controller);
            planOfflineRootSync(controller);
            // a root that failed to plan has not touched its entries: they are not stale
            boolean planned = failures == controller.result.stats.numIoExceptions + controller.result.stats.numAuthExceptions;
            if (!controller.syncPlan.isEmpty()) {
                EventBus.getInstance().publish(EVENT_OFFLINE_SYNC_START);
                executeSyncPlan(controller);
                controller.syncPlan.clear();
            }
            // Depends only on planning failures; errors during execution still allow the
            // stale-entry cleanup.
            if (planned) {
                removeOfflineSyncedBefore(controller, beforeDate);
            }
            this.cache.purgeCache();
        } catch (SyncDisallowedException e) {
            // Pass
        } catch (Exception e) {
            Log.w(TAG, "Offline sync failed.", e);
            int cause = ApiErrors.cause(e);
            if (cause == ApiErrors.UNAUTHORIZED) {
                this.app.authFailNotify();
                controller.result.stats.numAuthExceptions++;
            } else {
                controller.result.stats.numIoExceptions++;
            }
        }

        EventBus.getInstance().publish(EVENT_OFFLINE_SYNC_UPDATE);
        EventBus.getInstance().publish(EVENT_OFFLINE_SYNC_STOP);
    }

    /**
     * Holds the state of one sync run: the plan, the SyncResult that collects stats, and byte
     * counters for progress. start must be called before each run, since the plan and result are
     * unset before it and stop clears them.
     */
    public static final class SyncController {
        public final static int PROGRESS_MAX = 1000000;
        ArrayList<SyncItem> syncPlan;
        SyncResult result;
        long plannedBytes;
        long syncedBytes;

        /**
         * Set by cancel and polled by canSync between steps; a running step finishes before the
         * run stops.
         */
        boolean cancel;

        public void start(SyncResult result) {
            this.cancel = false;
            this.result = result;
            this.syncPlan = new ArrayList<SyncItem>();
            this.syncedBytes = 0;
            this.plannedBytes = 0;
        }

        public void stop() {
            this.syncPlan.clear();
            this.result = null;
        }

        public void cancel() {
            this.cancel = true;
        }

        public boolean isCancelled() {
            return this.cancel;
        }

        /**
         * Multiplies before dividing so integer division keeps precision: 500 of 2000 planned
         * bytes gives 1000000 * 500 / 2000 = 250000. Zero planned bytes returns 0 instead of
         * dividing by zero.
         */
        public int getProgress() {
            if (this.plannedBytes == 0) {
                return 0;
            }
            return (int)(PROGRESS_MAX * this.syncedBytes / this.plannedBytes);
        }
    }

    /**
     * Thrown to leave planning or execution at once when canSync fails; syncOffline catches it
     * without counting an error.
     */
    private final static class SyncDisallowedException extends Exception {
    }

    /**
     * One planned command; only some fields are set per command: L_REMOVE uses mountId and path,
     * L_ADD also file, L_UPDATE cacheEntry and file, L_ROOT_REMOVE root, R_UPDATE cacheEntry.
     */
    private static class SyncItem {
        public enum SyncCmd {
            L_REMOVE, L_UPDATE, L_ADD, L_ROOT_REMOVE, R_UPDATE
        }

        SyncCmd cmd;
        DocumentDB.OfflineRoot root;
        String mountId;
        String path;
        Files.File file;
        DocumentDB.CacheEntry cacheEntry;

        @Override
        public String toString() {
            return "SyncItem[" + this.cmd + "," + this.root + "," + this.mountId + "," + this.path + "," + this.file + "," + this.cacheEntry + "]";
        }
    }

    /**
     * Pairs the folder descriptor with its listing; the listing is copied into a new list, so
     * later changes to the passed collection do not reach it.
     */
    public static class OfflineBundle {
        public FFile file;
        public List<FFile> files;

        public OfflineBundle(FFile file, Collection<FFile> files) {
            this.file = file;
            this.files = new ArrayList<FFile>(files);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof OfflineBundle)) return false;
            OfflineBundle that = (OfflineBundle) o;
            return Objects.equals(this.file, that.file) && Objects.equals(this.files, that.files);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.file, this.files);
        }
    }
}
