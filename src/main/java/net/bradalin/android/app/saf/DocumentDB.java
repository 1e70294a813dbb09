/*
 * Keeps a SQLite record of local copies of remote documents and of the remote paths chosen for
 * offline use. Subclasses handle the files themselves through removeCacheFile. The cache table
 * maps a mount id and remote path to a local file with its hash, size, modification time, MIME
 * type, writable flag, upload time and last-use time. The offline_root table lists the paths
 * marked for offline sync. The constructor opens the writable database, which creates or migrates
 * the schema through onCreate or onUpgrade, and every later method works through the shared db
 * field. Callers that need several changes to be atomic wrap them in beginTransaction,
 * setTransactionSuccessful and endTransaction.
 */
package net.bradalin.android.app.saf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.Hasher;
import net.bradalin.android.foundation.util.PathUtils;

public abstract class DocumentDB extends SQLiteOpenHelper {
    private static final String TAG = DocumentDB.class.getName();

    private static final String DATABASE_NAME = "bradalin.provider.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so each
     * increase needs a matching case in the switch there.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String TABLE_CACHE = "cache";

    /* cache table columns */
    private static final String COLUMN_CACHE_ID = "id";

    private static final String COLUMN_CACHE_MOUNT_ID = "mount_id";
    private static final String COLUMN_CACHE_LOCAL_PATH = "local_path";
    private static final String COLUMN_CACHE_REMOTE_PATH = "remote_path";
    private static final String COLUMN_CACHE_HASH = "hash";

    private static final String COLUMN_CACHE_SIZE = "size";
    private static final String COLUMN_CACHE_MTIME = "mtime";
    private static final String COLUMN_CACHE_RW = "rw";
    private static final String COLUMN_CACHE_MIME = "mime";
    /**
     * Epoch milliseconds after which a writable entry is due for upload. The value 0 means no
     * upload is pending.
     */
    private static final String COLUMN_CACHE_LAST = "last";
    /**
     * Epoch milliseconds of the last use. purgeCache and getOfflineSyncedBeforeCursor compare it
     * against a cutoff.
     */
    private static final String COLUMN_CACHE_USED = "used";
    private static final String COLUMN_CACHE_OFFLINE = "offline";

    /**
     * Defines local_path as UNIQUE, so two rows can never share a local file. Entries without a
     * file therefore get a random placeholder path from getInexistentLocalPath.
     */
    private static final String TABLE_CACHE_CREATE =
            "CREATE TABLE " + TABLE_CACHE + " ("
                    + COLUMN_CACHE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_CACHE_LOCAL_PATH + " TEXT NOT NULL UNIQUE, "
                    + COLUMN_CACHE_MOUNT_ID + " TEXT NOT NULL, "
                    + COLUMN_CACHE_REMOTE_PATH + " TEXT NOT NULL, "
                    + COLUMN_CACHE_HASH + " TEXT NOT NULL,"
                    + COLUMN_CACHE_SIZE + " INTEGER NOT NULL, "
                    + COLUMN_CACHE_MTIME + " INTEGER NOT NULL, "
                    + COLUMN_CACHE_RW + " INTEGER NOT NULL, "
                    + COLUMN_CACHE_MIME + " TEXT NOT NULL, "
                    + COLUMN_CACHE_LAST + " INTEGER NOT NULL, "
                    + COLUMN_CACHE_USED + " INTEGER NOT NULL,"
                    + COLUMN_CACHE_OFFLINE + " INTEGER NOT NULL DEFAULT 0"
                    + ");";

    /**
     * Brings a version-1 cache table up to the current layout. Fresh databases already get this
     * column from TABLE_CACHE_CREATE.
     */
    private static final String TABLE_CACHE_UPGRADE_1_2 =
            "ALTER TABLE " + TABLE_CACHE +
                    " ADD COLUMN " + COLUMN_CACHE_OFFLINE +
                    " INTEGER NOT NULL DEFAULT 0;";

    /**
     * The order here, not the column order in CREATE TABLE, fixes the cursor indexes that
     * cursor2CacheEntry reads. Reordering this array requires changing that method to match.
     */
    private static final String COLUMNS_CACHE_ALL[] = {
            COLUMN_CACHE_ID,
            COLUMN_CACHE_MOUNT_ID,
            COLUMN_CACHE_REMOTE_PATH,
            COLUMN_CACHE_LOCAL_PATH,
            COLUMN_CACHE_SIZE,
            COLUMN_CACHE_MTIME,
            COLUMN_CACHE_RW,
            COLUMN_CACHE_LAST,
            COLUMN_CACHE_USED,
            COLUMN_CACHE_HASH,
            COLUMN_CACHE_MIME,
            COLUMN_CACHE_OFFLINE
    };

    private static final String INDEX_CACHE_REMOTE_PATH = "idx_" + TABLE_CACHE + "_" + COLUMN_CACHE_REMOTE_PATH;
    private static final String INDEX_CACHE_MOUNT_ID = "idx_" + TABLE_CACHE + "_" + COLUMN_CACHE_MOUNT_ID;

    /**
     * Indexes on remote_path and mount_id, which remoteSelector and offlineSelector filter on.
     * They are created only on the upgrade path from version 2.
     */
    private static final String TABLE_CACHE_UPGRADE_2_3[] = {
            "CREATE INDEX " + INDEX_CACHE_REMOTE_PATH + " ON " + TABLE_CACHE + "(" + COLUMN_CACHE_REMOTE_PATH + ")",
            "CREATE INDEX " + INDEX_CACHE_MOUNT_ID + " ON " + TABLE_CACHE + "(" + COLUMN_CACHE_MOUNT_ID + ")"
    };

    private static final String TABLE_OFFLINE_ROOT = "offline_root";

    /* offline root table columns */
    private static final String COLUMN_OFFLINE_ROOT_ID = "id";
    private static final String COLUMN_OFFLINE_ROOT_MOUNT_ID = "mount_id";
    private static final String COLUMN_OFFLINE_ROOT_PATH = "path";
    private static final String COLUMN_OFFLINE_ROOT_DIR = "dir";
    private static final String COLUMN_OFFLINE_ROOT_PUSHED = "pushed";
    /**
     * The Java name says state, but the SQL column is named ignore. Queries and migrations must
     * use the SQL name.
     */
    private static final String COLUMN_OFFLINE_ROOT_STATE = "ignore";
    private static final String COLUMN_OFFLINE_ROOT_NAME = "name";

    /**
     * Has no name column. That column is added afterwards by TABLE_OFFLINE_ROOT_UPGRADE_3_4, both
     * in onCreate and during an upgrade.
     */
    private static final String TABLE_OFFLINE_ROOT_CREATE =
            "CREATE TABLE " + TABLE_OFFLINE_ROOT + " ("
                    + COLUMN_OFFLINE_ROOT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_OFFLINE_ROOT_MOUNT_ID + " TEXT NOT NULL, "
                    + COLUMN_OFFLINE_ROOT_PATH + " TEXT NOT NULL, "
                    + COLUMN_OFFLINE_ROOT_DIR + " INTEGER NOT NULL, "
                    + COLUMN_OFFLINE_ROOT_PUSHED + " INTEGER NOT NULL, "
                    + COLUMN_OFFLINE_ROOT_STATE + " INTEGER NOT NULL"
                    + ");";

    private static final String COLUMNS_OFFLINE_ROOT_ALL[] = {
            COLUMN_OFFLINE_ROOT_ID,
            COLUMN_OFFLINE_ROOT_MOUNT_ID,
            COLUMN_OFFLINE_ROOT_PATH,
            COLUMN_OFFLINE_ROOT_DIR,
            COLUMN_OFFLINE_ROOT_PUSHED,
            COLUMN_OFFLINE_ROOT_STATE,
            COLUMN_OFFLINE_ROOT_NAME
    };

    /**
     * Turns every cache row flagged offline into an offline root. Each new root has dir and pushed
     * set to 0 and its state set to OfflineSyncManager.OFFLINE_ROOT_STATE_SYNC. The name is left
     * to the version-3 step.
     */
    private static final String TABLE_OFFLINE_ROOT_MIGRATE_FILES =
            "INSERT INTO " + TABLE_OFFLINE_ROOT + "("
                    + COLUMN_OFFLINE_ROOT_MOUNT_ID + ", "
                    + COLUMN_OFFLINE_ROOT_PATH + ", "
                    + COLUMN_OFFLINE_ROOT_DIR + ", "
                    + COLUMN_OFFLINE_ROOT_PUSHED + ", "
                    + COLUMN_OFFLINE_ROOT_STATE
                    + ")"
                    + " SELECT "
                    + COLUMN_CACHE_MOUNT_ID + ", "
                    + COLUMN_CACHE_REMOTE_PATH + ", 0, 0, "
                    + String.valueOf(OfflineSyncManager.OFFLINE_ROOT_STATE_SYNC)
                    + " FROM " + TABLE_CACHE
                    + " WHERE " + COLUMN_CACHE_OFFLINE + ">0"
                    + ";";

    /**
     * The empty-string default lets the NOT NULL column be added to a table that already has rows.
     * onUpgrade then fills in real names.
     */
    private static final String TABLE_OFFLINE_ROOT_UPGRADE_3_4[] = {
            "ALTER TABLE " + TABLE_OFFLINE_ROOT + " ADD COLUMN " + COLUMN_OFFLINE_ROOT_NAME + " TEXT NOT NULL DEFAULT ''"
    };

    /**
     * Shared by every query method. It is assigned after getWritableDatabase returns, so during
     * onUpgrade it is set only temporarily.
     */
    protected SQLiteDatabase db;

    protected DocumentDB(BradalinApp app) {
        super(app.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here runs onCreate or onUpgrade before the field is assigned. Any
        // upgrade step that calls instance methods must therefore set db itself.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Provider database create: version " + DATABASE_VERSION);
        // Creates both tables from their latest definitions. Only offline_root still lacks a
        // column after this.
        db.execSQL(TABLE_CACHE_CREATE);
        db.execSQL(TABLE_OFFLINE_ROOT_CREATE);
        // Adds the name column so a new database ends with the same offline_root layout as an
        // upgraded one.
        for (String s : TABLE_OFFLINE_ROOT_UPGRADE_3_4) {
            db.execSQL(s);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Provider database upgrade: " + oldVersion + " -> " + newVersion);

        // The cases fall through on purpose, so an old version runs every later step in order. For
        // example, version 2 gets the indexes, the new offline_root table, the migrated rows and
        // then the names.
        switch (oldVersion) {
            case 1:
                // Version 1 lacks the offline column, which the version-2 migration below reads.
                db.execSQL(TABLE_CACHE_UPGRADE_1_2);
                // falltrough
            case 2:
                for (String s : TABLE_CACHE_UPGRADE_2_3) {
                    db.execSQL(s);
                }
                // The table must exist before TABLE_OFFLINE_ROOT_MIGRATE_FILES inserts into it.
                db.execSQL(TABLE_OFFLINE_ROOT_CREATE);
                db.execSQL(TABLE_OFFLINE_ROOT_MIGRATE_FILES);
                // falltrough
            case 3:
                for (String s : TABLE_OFFLINE_ROOT_UPGRADE_3_4) {
                    db.execSQL(s);
                }
                // getOfflineRootsCursor and updateOfflineRoot go through the db field, which is
                // not yet set while the constructor is still inside getWritableDatabase.
                this.db = db;
                Cursor cursor = getOfflineRootsCursor();
                try {
                    while (cursor != null && cursor.moveToNext()) {
                        OfflineRoot offlineRoot = cursor2OfflineRoot(cursor);
                        // Derives each root's display name from its remote path with
                        // PathUtils.last.
                        offlineRoot.name = PathUtils.last(offlineRoot.remotePath);
                        this.updateOfflineRoot(offlineRoot);
                    }
                } finally {
                    if (cursor != null) cursor.close();
                    // Clears the field again. The constructor then assigns the opened database
                    // once getWritableDatabase returns.
                    this.db = null;
                }
        }
    }

    /**
     * Closes the shared database. No query method here reopens it.
     */
    public void stop() {
        db.close();
    }

    /**
     * A unique path for entries that have no local file, so the UNIQUE local_path constraint holds
     * for any number of such rows.
     */
    private String getInexistentLocalPath() {
        return "/net.bradalin.noplace/" + UUID.randomUUID().toString();
    }

    // doubles single quotes so the value can be embedded in a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * One row of the cache table. Fields are filled by cursor2CacheEntry from a COLUMNS_CACHE_ALL
     * projection.
     */
    static final class CacheEntry {
        int id;

        String mountId;
        String localPath;
        String remotePath;
        String hash;

        long size;
        long mtime;
        boolean rw;
        long last;
        long used;
        String mime;
        boolean offline;

        public String toString() {
            return localPath + "<-" + mountId + ":" + remotePath + ":" + offline + ":" + used + ":" + rw;
        }
    }

    /**
     * One row of offline_root. Its state field maps to the ignore column.
     */
    static final class OfflineRoot {
        int id;

        String mountId;
        String remotePath;
        String name;

        boolean isDir;
        boolean pushed;
        int state;

        public String toString() {
            return name + "(" + mountId + ":" + remotePath + ")";
        }
    }

    /**
     * Reads by position, so the cursor must come from a query with the COLUMNS_CACHE_ALL
     * projection. For example, index 2 is remote_path and index 3 is local_path, unlike the CREATE
     * TABLE order. Nonzero integers become true.
     */
    CacheEntry cursor2CacheEntry(Cursor c) {
        CacheEntry entry = new CacheEntry();
        entry.id = c.getInt(0);
        entry.mountId = c.getString(1);
        entry.remotePath = c.getString(2);
        entry.localPath = c.getString(3);
        entry.size = c.getLong(4);
        entry.mtime = c.getLong(5);
        entry.rw = c.getInt(6) != 0;
        entry.last = c.getLong(7);
        entry.used = c.getLong(8);
        entry.hash = c.getString(9);
        entry.mime = c.getString(10);
        entry.offline = c.getInt(11) != 0;
        return entry;
    }

    /**
     * Matches only a copy whose stored size and mtime equal the remote ones. A changed remote file
     * therefore finds no row. Numbers are inlined and strings are quote-escaped through escapeSql.
     */
    String remoteSelector(String mountId, String remotePath, long remSize, long remMtime) {
        return COLUMN_CACHE_MOUNT_ID + "='" + escapeSql(mountId) + "' AND " +
                COLUMN_CACHE_REMOTE_PATH + "='" + escapeSql(remotePath) + "' AND " +
                COLUMN_CACHE_MTIME + "=" + remMtime + " AND " +
                COLUMN_CACHE_SIZE + "=" + remSize;
    }

    /**
     * Matches on mount and remote path alone, whatever the size or modification time.
     */
    String remoteSelector(String mountId, String remotePath) {
        return COLUMN_CACHE_MOUNT_ID + "='" + escapeSql(mountId) + "' AND " +
                COLUMN_CACHE_REMOTE_PATH + "='" + escapeSql(remotePath) + "'";
    }

    String localSelector(String localPath) {
        return COLUMN_CACHE_LOCAL_PATH + "='" + escapeSql(localPath) + "'";
    }

    String idSelector(int id) {
        return COLUMN_CACHE_ID + "=" + id;
    }

    /**
     * Returns the id of the first row whose cached copy matches the remote size and mtime, or -1
     * when none does. For example, a remote file re-saved with a new mtime yields -1.
     */
    int getIDByRemote(String mountId, String remotePath, long remSize, long remMtime) {
        Cursor c = db.query(TABLE_CACHE, new String[]{COLUMN_CACHE_ID},
                remoteSelector(mountId, remotePath, remSize, remMtime), null, null, null, null, null);
        try {
            if (c.moveToNext()) {
                return c.getInt(0);
            } else {
                return -1;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the id of the row owning this local path, or -1. Because local_path is unique, at
     * most one row can match.
     */
    int getIDByLocalPath(String localPath) {
        Cursor c = db.query(TABLE_CACHE, new String[]{COLUMN_CACHE_ID},
                localSelector(localPath), null, null, null, null, null);
        try {
            if (c.moveToNext()) {
                return c.getInt(0);
            } else {
                return -1;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns null when no row has this id.
     */
    String getLocalPathByID(int id) {
        Cursor c = db.query(TABLE_CACHE, new String[]{COLUMN_CACHE_LOCAL_PATH},
                idSelector(id), null, null, null, null, null);
        try {
            if (c.moveToNext()) {
                return c.getString(0);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the full entry, or null when the id is absent.
     */
    CacheEntry getCacheEntryByID(int id) {
        Cursor c = db.query(TABLE_CACHE, COLUMNS_CACHE_ALL,
                idSelector(id), null, null, null, null, null);
        try {
            if (c.moveToNext()) {
                return cursor2CacheEntry(c);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Hands out at most one writable entry whose upload time has passed, the oldest due first.
     * Rows with last equal to 0 are never chosen.
     */
    CacheEntry getCacheEntryToUpload() {
        long nowMs = new Date().getTime();
        // The condition last greater than 0 excludes entries with no pending upload. The condition
        // last less than now excludes entries already handed out in the past minute.
        Cursor c = db.query(TABLE_CACHE, COLUMNS_CACHE_ALL,
                COLUMN_CACHE_LAST + "<" + nowMs + " AND " + COLUMN_CACHE_LAST + ">0 AND " + COLUMN_CACHE_RW + ">0",
                null, null, null, COLUMN_CACHE_LAST + " ASC", null);
        try {
            if (c.moveToNext()) {
                CacheEntry entry = cursor2CacheEntry(c);
                // postpone the next upload attempt of this entry by one minute
                setLastSyncByID(entry.id, nowMs + 60000);
                return entry;
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    CacheEntry getCacheEntryByRemote(String mountId, String remotePath) {
        Cursor c = db.query(TABLE_CACHE, COLUMNS_CACHE_ALL,
                remoteSelector(mountId, remotePath), null, null, null, null, null);
        try {
            if (c.moveToNext()) {
                return cursor2CacheEntry(c);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Deletes every offline root and every cache row. The cached files themselves are not removed
     * here.
     */
    void purgeDocuments() {
        db.delete(TABLE_OFFLINE_ROOT, null, null);
        db.delete(TABLE_CACHE, null, null);
    }

    /**
     * Subclasses delete the file on disk. removeCacheEntryAndFile calls this after the row is
     * gone.
     */
    abstract void removeCacheFile(File localFile);

    /**
     * Drops cache entries not marked offline and unused for over 24 hours, least recently used
     * first, larger files first among ties. Any exception is logged and not thrown, so a failure
     * can leave the purge half done.
     */
    void purgeCache() {
        Date now = new Date();
        // Computes 86,400,000 ms. For example, with now at 100,000,000 the cutoff is 13,600,000,
        // and an entry last used at 10,000,000 is purged.
        long purge = now.getTime() - 24 * 60 * 60 * 1000; // 24 hours
        long cacheSize = 0;

        Cursor cacheSizeCursor = null;
        Cursor cacheCursor = null;
        try {
            // Sums the sizes of all cache rows into cacheSize. The loop below subtracts each
            // purged entry from this total.
            cacheSizeCursor = db.rawQuery("SELECT SUM(" + COLUMN_CACHE_SIZE + ") FROM "
                    + TABLE_CACHE, null);
            if (cacheSizeCursor.moveToNext()) {
                cacheSize = cacheSizeCursor.getLong(0);
            }

            cacheCursor = db.query(TABLE_CACHE, COLUMNS_CACHE_ALL,
                    COLUMN_CACHE_OFFLINE + " = 0 AND " + COLUMN_CACHE_USED + " < " + purge,
                    null, null, null, COLUMN_CACHE_USED + " ASC, " + COLUMN_CACHE_SIZE + " DESC", null);

            while (cacheCursor.moveToNext()) {
                CacheEntry entry = cursor2CacheEntry(cacheCursor);
                // Repeats the query's WHERE test, so only rows meeting both conditions are
                // removed.
                if (!entry.offline && entry.used < purge) {
                    removeCacheEntryAndFile(entry.id, new File(entry.localPath));
                    cacheSize -= entry.size;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Document cache purge failed.", e);
        } finally {
            if (cacheSizeCursor != null) {
                cacheSizeCursor.close();
            }
            if (cacheCursor != null) {
                cacheCursor.close();
            }
        }
    }

    /**
     * Adds a row with the used time set to now and no pending upload. Returns false when the
     * insert fails, for example because the same local path is already stored.
     */
    boolean addCacheEntry(String mountId, String remotePath,
                          long remSize, long remMtime, String remMime, File localFile, boolean rw, boolean offline) throws IOException {
        ContentValues values = new ContentValues();

        String localPath;
        String hash;

        // Without a file, the row gets a unique placeholder path and an empty hash.
        if (localFile != null) {
            hash = Hasher.hashFile(localFile);
            localPath = localFile.getAbsolutePath();
        } else {
            localPath = getInexistentLocalPath();
            hash = "";
        }

        values.put(COLUMN_CACHE_LOCAL_PATH, localPath);
        values.put(COLUMN_CACHE_MOUNT_ID, mountId);
        values.put(COLUMN_CACHE_REMOTE_PATH, remotePath);
        values.put(COLUMN_CACHE_HASH, hash);
        values.put(COLUMN_CACHE_SIZE, remSize);
        values.put(COLUMN_CACHE_MTIME, remMtime);
        values.put(COLUMN_CACHE_RW, (rw ? 1 : 0));
        values.put(COLUMN_CACHE_MIME, remMime);
        // A freshly added entry is in sync. setLastSyncByID later schedules an upload.
        values.put(COLUMN_CACHE_LAST, 0L); // no sync to remote needed
        Date now = new Date();
        values.put(COLUMN_CACHE_USED, now.getTime());
        values.put(COLUMN_CACHE_OFFLINE, offline);

        return (db.insert(TABLE_CACHE, null, values) != -1);
    }

    /**
     * Replaces the file-related fields and refreshes the used time. Mount, remote path, rw, last
     * and offline stay as they are.
     */
    void updateCacheEntry(int id, long remSize, long remMtime, String remMime, File localFile) throws IOException {
        ContentValues values = new ContentValues();

        String localPath;
        String hash;

        if (localFile != null) {
            hash = Hasher.hashFile(localFile);
            localPath = localFile.getAbsolutePath();
        } else {
            localPath = getInexistentLocalPath();
            hash = "";
        }

        // A null localFile swaps in a new placeholder path, which detaches the row from its
        // previous file without deleting that file.
        values.put(COLUMN_CACHE_LOCAL_PATH, localPath);
        values.put(COLUMN_CACHE_HASH, hash);
        values.put(COLUMN_CACHE_SIZE, remSize);
        values.put(COLUMN_CACHE_MTIME, remMtime);
        values.put(COLUMN_CACHE_MIME, remMime);
        Date now = new Date();
        values.put(COLUMN_CACHE_USED, now.getTime());

        // A missing id updates nothing and raises no error.
        db.update(TABLE_CACHE, values, idSelector(id), null);
    }

    /**
     * Removes the row before the file, so the row no longer points at a file that removeCacheFile
     * has deleted.
     */
    void removeCacheEntryAndFile(int id, File file) {
        removeCacheEntry(id);
        removeCacheFile(file);
    }

    void removeCacheEntry(int id) {
        db.delete(TABLE_CACHE, idSelector(id), null);
    }

    /**
     * Stores the flag as 1 or 0. offlineSelector and the purge test that flag.
     */
    void setOfflineByID(int id, boolean offline) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_CACHE_OFFLINE, (offline ? 1 : 0));

        db.update(TABLE_CACHE, values, idSelector(id), null);
    }

    /**
     * Also refreshes the used time, which keeps the entry out of the 24-hour purge.
     */
    void setWriteableByID(int id, boolean rw) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_CACHE_RW, (rw ? 1 : 0));
        values.put(COLUMN_CACHE_USED, new Date().getTime());

        db.update(TABLE_CACHE, values, idSelector(id), null);
    }

    /**
     * Updates only the path. The hash and the other columns are left unchanged.
     */
    void setLocalPathByID(int id, String localPath) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_CACHE_LOCAL_PATH, localPath);

        db.update(TABLE_CACHE, values, idSelector(id), null);
    }

    /**
     * Any positive value in the past makes the entry a candidate for getCacheEntryToUpload. Zero
     * clears the pending upload.
     */
    void setLastSyncByID(int id, long last) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_CACHE_LAST, last);

        db.update(TABLE_CACHE, values, idSelector(id), null);
    }

    /**
     * Reads by position from a COLUMNS_OFFLINE_ROOT_ALL projection. dir and pushed are true only
     * when greater than zero.
     */
    OfflineRoot cursor2OfflineRoot(Cursor c) {
        OfflineRoot offlineRoot = new OfflineRoot();
        offlineRoot.id = c.getInt(0);
        offlineRoot.mountId = c.getString(1);
        offlineRoot.remotePath = c.getString(2);
        offlineRoot.isDir = c.getInt(3) > 0;
        offlineRoot.pushed = c.getInt(4) > 0;
        offlineRoot.state = c.getInt(5);
        offlineRoot.name = c.getString(6);
        return offlineRoot;
    }

    // the entry at the path and those inside it, compared as text: no LIKE wildcards
    String offlineSelector(String mountId, String remotePath) {
        // Appends a trailing slash so sibling names do not match. For example, /docs gives /docs/,
        // which matches /docs itself and /docs/a.txt but not /docs2/x.
        String folder = escapeSql(remotePath.endsWith("/") ? remotePath : remotePath + "/");
        return COLUMN_CACHE_OFFLINE + ">0 AND " +
                COLUMN_CACHE_MOUNT_ID + "='" + escapeSql(mountId) + "' AND (" +
                COLUMN_CACHE_REMOTE_PATH + "='" + escapeSql(remotePath) + "' OR " +
                "substr(" + COLUMN_CACHE_REMOTE_PATH + ", 1, length('" + folder + "'))='" + folder + "')";
    }

    /**
     * Lists offline entries at or under the path, ordered by local path. The caller must close the
     * cursor.
     */
    Cursor getOfflineCursor(String mountId, String remotePath) {
        return db.query(TABLE_CACHE,
                COLUMNS_CACHE_ALL, offlineSelector(mountId, remotePath), null, null, null,
                COLUMN_CACHE_LOCAL_PATH + " ASC", null);
    }

    /**
     * Returns every offline root with no filter or ordering. The caller must close the cursor.
     */
    Cursor getOfflineRootsCursor() {
        return db.query(TABLE_OFFLINE_ROOT,
                COLUMNS_OFFLINE_ROOT_ALL, null, null, null, null, null);
    }

    /**
     * Offline entries whose used time is earlier than before. touchOfflineCacheEntry moves an
     * entry past such a cutoff.
     */
    Cursor getOfflineSyncedBeforeCursor(Date before) {
        long beforeMs = before.getTime();
        return db.query(TABLE_CACHE, COLUMNS_CACHE_ALL, COLUMN_CACHE_OFFLINE + " > 0 AND "
                        + COLUMN_CACHE_USED + " < " + beforeMs,
                null, null, null, null, null);
    }

    /**
     * Matches the exact path only, not parent folders. Returns the first match or null.
     */
    OfflineRoot getOfflineRoot(String mountId, String path) {


        Cursor c = db.query(TABLE_OFFLINE_ROOT, COLUMNS_OFFLINE_ROOT_ALL,
                COLUMN_OFFLINE_ROOT_MOUNT_ID + " = '" + escapeSql(mountId) + "' AND " +
                        COLUMN_OFFLINE_ROOT_PATH + " = '" + escapeSql(path) + "'",
                null, null, null, null, null);
        try {
            if (c.moveToNext()) {
                return cursor2OfflineRoot(c);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    String offlineRootIdSelector(int id) {
        return COLUMN_OFFLINE_ROOT_ID + "=" + id;
    }

    /**
     * Inserts a root with all six fields. Returns false when the insert fails.
     */
    boolean addOfflineRoot(String mountId, String path, String name, boolean isDir, boolean pushed, int state) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_OFFLINE_ROOT_MOUNT_ID, mountId);
        values.put(COLUMN_OFFLINE_ROOT_PATH, path);
        values.put(COLUMN_OFFLINE_ROOT_DIR, isDir);
        values.put(COLUMN_OFFLINE_ROOT_PUSHED, pushed);
        values.put(COLUMN_OFFLINE_ROOT_STATE, state);
        values.put(COLUMN_OFFLINE_ROOT_NAME, name);

        return (db.insert(TABLE_OFFLINE_ROOT, null, values) != -1);
    }

    /**
     * Rewrites the flags, state and name by id. Mount and path cannot be changed this way.
     */
    void updateOfflineRoot(OfflineRoot offlineRoot) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_OFFLINE_ROOT_DIR, offlineRoot.isDir);
        values.put(COLUMN_OFFLINE_ROOT_PUSHED, offlineRoot.pushed);
        values.put(COLUMN_OFFLINE_ROOT_STATE, offlineRoot.state);
        values.put(COLUMN_OFFLINE_ROOT_NAME, offlineRoot.name);

        db.update(TABLE_OFFLINE_ROOT, values, offlineRootIdSelector(offlineRoot.id), null);
    }

    /**
     * Does the same as the OfflineRoot overload, but from separate values.
     */
    void updateOfflineRoot(int id, String name, boolean isDir, boolean pushed, int state) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_OFFLINE_ROOT_DIR, isDir);
        values.put(COLUMN_OFFLINE_ROOT_PUSHED, pushed);
        values.put(COLUMN_OFFLINE_ROOT_STATE, state);
        values.put(COLUMN_OFFLINE_ROOT_NAME, name);

        db.update(TABLE_OFFLINE_ROOT, values, offlineRootIdSelector(id), null);
    }

    /**
     * Uses the cache id selector, which works because both tables name their key column id.
     */
    void removeOfflineRootById(int id) {
        db.delete(TABLE_OFFLINE_ROOT, idSelector(id), null);
    }

    /**
     * Marks the entry used now and flags it offline in one update.
     */
    void touchOfflineCacheEntry(int id) {
        ContentValues values = new ContentValues();

        Date now = new Date();
        values.put(COLUMN_CACHE_USED, now.getTime());
        values.put(COLUMN_CACHE_OFFLINE, 1);

        db.update(TABLE_CACHE, values, idSelector(id), null);
    }

    /**
     * Writes 0 into the ignore column when confirmed and 1 otherwise.
     */
    public void confirmOfflineRoot(int id, boolean confirmed) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_OFFLINE_ROOT_STATE, (!confirmed ? 1 : 0));

        db.update(TABLE_OFFLINE_ROOT, values, offlineRootIdSelector(id), null);
    }

    /**
     * True when at least one cache row has rw set to 1. A query failure is logged and counts as
     * false.
     */
    boolean hasWritesToSync() {
        Cursor writesCursor = null;

        try {
            long writesCount;
            writesCursor = db.rawQuery("SELECT COUNT(" + COLUMN_CACHE_ID + ") FROM " + TABLE_CACHE +
                    " WHERE " + COLUMN_CACHE_RW + " = 1", null);
            // A COUNT query returns one row even for an empty table, so this branch is only a
            // guard.
            if (writesCursor == null || !writesCursor.moveToFirst()) {
                return false;
            }
            writesCount = writesCursor.getLong(0);
            return writesCount > 0;
        } catch (Exception e) {
            Log.w(TAG, "Failed to get cached writes count.", e);
            return false;
        } finally {
            if (writesCursor != null) {
                writesCursor.close();
            }
        }
    }

    /**
     * True when offline_root has any row. Errors are logged and give false.
     */
    boolean hasOfflineRoots() {
        Cursor offlineRootsCursor = null;

        try {
            long offlineRootsCount;
            offlineRootsCursor = db.rawQuery("SELECT COUNT(" + COLUMN_OFFLINE_ROOT_ID + ") FROM " + TABLE_OFFLINE_ROOT,
                    null);
            if (offlineRootsCursor == null || !offlineRootsCursor.moveToFirst()) {
                return false;
            }
            offlineRootsCount = offlineRootsCursor.getLong(0);
            return offlineRootsCount > 0;
        } catch (Exception e) {
            Log.w(TAG, "Failed to get offline roots count.", e);
            return false;
        } finally {
            if (offlineRootsCursor != null) {
                offlineRootsCursor.close();
            }
        }
    }

    /**
     * Counts cache rows flagged offline. Returns 0 on error.
     */
    public long getOfflineFilesCount() {
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT COUNT(" + COLUMN_CACHE_ID + ") FROM " + TABLE_CACHE +
                    " WHERE " + COLUMN_CACHE_OFFLINE + ">0", null);
            if (cursor == null || !cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getLong(0);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get offline files count.", e);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Totals the remote sizes of offline cache rows. Returns 0 when the query fails.
     */
    public long getOfflineFilesSize() {
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT SUM(" + COLUMN_CACHE_SIZE + ") FROM " + TABLE_CACHE +
                    " WHERE " + COLUMN_CACHE_OFFLINE + ">0", null);
            if (cursor == null || !cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getLong(0);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get offline files size.", e);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Logs every offline root and then every cache entry through their toString forms.
     */
    private void logContents() {
        Log.i(TAG, "Document cache contents");
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_OFFLINE_ROOT, COLUMNS_OFFLINE_ROOT_ALL, null, null, null, null, null);
            while (cursor.moveToNext()) {
                OfflineRoot offlineRoot = cursor2OfflineRoot(cursor);

                Log.i(TAG, "Root: " + offlineRoot);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reuses the cursor variable, which the first block's finally has already closed.
        try {
            cursor = db.query(TABLE_CACHE, COLUMNS_CACHE_ALL, null, null, null, null, null);
            while (cursor.moveToNext()) {
                CacheEntry entry = cursor2CacheEntry(cursor);
                Log.i(TAG, "Cache entry: " + entry);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Callers must pair this with endTransaction. Changes persist only if setTransactionSuccessful
     * was called in between; otherwise they roll back.
     */
    void beginTransaction() {
        db.beginTransaction();
    }

    /**
     * Marks the open transaction to commit when endTransaction runs.
     */
    void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    /**
     * Commits or rolls back the open transaction, depending on whether it was marked successful.
     */
    void endTransaction() {
        db.endTransaction();
    }
}
