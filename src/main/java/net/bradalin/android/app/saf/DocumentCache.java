/*
 * Keeps local copies of remote documents on disk and records each one in the inherited document
 * database, keyed by account, path, size and last-modified time. One shared instance wraps a
 * BradalinCache that gives each downloaded file a random UUID name inside a per-account folder.
 * Callers acquire a file read-write or read-only, which looks up or creates its database entry
 * inside one transaction, and later release it. Releasing a writable file stamps its sync time and
 * requests an offline sync.
 */
package net.bradalin.android.app.saf;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.cache.BradalinCache;
import net.bradalin.android.foundation.tasks.Executors;
import net.bradalin.android.foundation.util.Cancellable;

public class DocumentCache extends DocumentDB {
    private final static String TAG = DocumentCache.class.getName();

    private static DocumentCache instance;

    /**
     * Lazily creates the single shared instance. It is synchronized so that concurrent first calls
     * cannot build two caches, and later calls ignore the app argument.
     */
    public synchronized static DocumentCache getInstance(BradalinApp app) {
        if (instance == null) {
            instance = new DocumentCache(app);
        }

        return instance;
    }

    BradalinApp app;
    BradalinCache cache;

    private DocumentCache(BradalinApp app) {
        super(app);

        this.app = app;

        try {
            cache = new BradalinCache(app, app.getSomeFilesDir(), "documents", Executors.EXECUTOR_SAF) {
                @Override
                protected String getCacheName(String accountId, String path, long size, long lastModified, String sha256) {
                    // A fresh UUID per call means the file name never reflects the path or hash,
                    // so the database row is the only link from a remote document to its local
                    // file.
                    return UUID.randomUUID().toString();
                }

                @Override
                protected String getCacheDir(String accountId) {
                    // Creates the per-account folder on first use. For example, account "a1" maps
                    // to the files dir + "/a1".
                    File dir = new File(app.getFilesDir() + "/" + accountId);

                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    return dir.getAbsolutePath();
                }
            };
        } catch (Exception e) {
            Log.w(TAG, "Failed to create instance.");
        }
    }

    @Override
    public void purgeDocuments() {
        super.purgeDocuments();
        cache.removeAll();
    }

    private File acquireFile(String accountId, String path, long size, long lastModified, String sha256, boolean rw, boolean offline, Cancellable cancellable) throws IOException {
        File file;
        beginTransaction();
        try {
            // A negative ID means no entry matches this exact remote version, so a changed size or
            // modification time leads to a new entry instead of reusing the old one.
            int cacheEntryID = getIDByRemote(accountId, path, size, lastModified);
            if (cacheEntryID >= 0) {
                String localPath = getLocalPathByID(cacheEntryID);
                file = new File(localPath);

                // The row can outlive its file, so a missing file is fetched again and the row is
                // repointed at the new location.
                if (!file.exists()) {
                    file = cache.getFile(accountId, path, size, lastModified, null);
                    setLocalPathByID(cacheEntryID, file.getAbsolutePath());
                }

                setWriteableByID(cacheEntryID, rw);
                setOfflineByID(cacheEntryID, offline);
            } else {
                file = cache.getFile(accountId, path, size, lastModified, null, cancellable);

                // If the row cannot be written, the just-fetched file is deleted so that no
                // untracked file stays on disk. The thrown exception also skips
                // setTransactionSuccessful.
                if (!addCacheEntry(accountId, path, size, lastModified, sha256, file, rw, offline)) {
                    removeCacheFile(file);

                    throw new IOException("Failed to add entry to cache.");
                }
            }

            setTransactionSuccessful();
        } finally {
            endTransaction();
        }

        return file;
    }

    public File acquireFileRW(String accountId, String path, long size, long lastModified, String sha256, Cancellable cancellable) throws IOException {
        return acquireFile(accountId, path, size, lastModified, sha256, true, false, cancellable);
    }

    public File acquireFileRO(String accountId, String path, long size, long lastModified, String sha256, Cancellable cancellable) throws IOException {
        return acquireFile(accountId, path, size, lastModified, sha256, false, false, cancellable);
    }



    public void releaseFile(File file) {
        int cacheEntryID = getIDByLocalPath(file.getAbsolutePath());
        if (cacheEntryID < 0) {
            return;
        }

        CacheEntry cacheEntry = getCacheEntryByID(cacheEntryID);

        // Only writable entries are stamped and queued for sync. Read-only entries and unknown
        // paths need nothing on release.
        if (cacheEntry.rw) {
            setLastSyncByID(cacheEntryID, new Date().getTime());
            OfflineSyncManager.getInstance(app).requestOfflineSync();
        }
    }

    @Override
    void removeCacheFile(File file) {
        if (!file.exists()) {
            return;
        }

        final String baseName = file.getName();
        // Also deletes siblings whose names start with this file's name, so "abc" removes
        // "abc.tmp" as well.
        File[] files = file.getParentFile().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String fileName) {
                return fileName.startsWith(baseName);
            }
        });

        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
