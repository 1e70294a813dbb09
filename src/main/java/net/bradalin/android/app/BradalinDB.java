/*
 * SQLite helper that keeps the media upload queue in one table, one row per source file with its
 * URI, constraint, attempt count, capture time, bucket, due time and a done flag. Finished rows
 * are flagged done rather than deleted, so the table also records which sources were ever queued;
 * only clear removes rows. Every query and update runs synchronized on the helper through the
 * single writable database opened in the constructor. The queue is served in order of due time
 * then id, and attempt pushes an entry's due time back linearly with its attempt count.
 */
package net.bradalin.android.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BradalinDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "bradalin.db";
    /**
     * onCreate runs only when no database of this name exists yet, and onUpgrade does nothing, so
     * a schema edit reaches installed copies only with a higher version and upgrade code.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_UPLOAD = "media_upload";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_SRC_PATH = "src_path";
    private static final String COLUMN_SRC_URI = "src_uri";
    private static final String COLUMN_CONSTRAINT = "constraint_id";
    private static final String COLUMN_ATTEMPTS = "attempts";
    private static final String COLUMN_TAKEN = "taken";
    private static final String COLUMN_BUCKET = "bucket";
    private static final String COLUMN_DUE = "due";
    private static final String COLUMN_DONE = "done";

    /**
     * The order here fixes the cursor indexes read in getNextUpload; due and done are not
     * selected.
     */
    private static final String[] COLUMNS_ALL = {
            COLUMN_ID, COLUMN_SRC_PATH, COLUMN_SRC_URI, COLUMN_CONSTRAINT, COLUMN_ATTEMPTS, COLUMN_TAKEN, COLUMN_BUCKET
    };

    /**
     * Shared filter that limits queries and updates to entries not yet finished.
     */
    private static final String PENDING = COLUMN_DONE + " = 0";

    /**
     * Plain holder for one pending row, filled from COLUMNS_ALL in that order.
     */
    public static class UploadEntry {
        public long id;
        public String srcPath;
        public String srcUri;
        public String constraint;
        public int attempts;
        public long taken;
        public String bucket;
    }

    protected SQLiteDatabase db;

    public BradalinDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opened eagerly, which runs onCreate on first use, and kept for the helper's whole
        // lifetime; nothing here closes it.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on src_path is what makes addUpload's replace work per source
        // path.
        db.execSQL("CREATE TABLE " + TABLE_UPLOAD + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_SRC_PATH + " TEXT NOT NULL UNIQUE, "
                + COLUMN_SRC_URI + " TEXT, "
                + COLUMN_CONSTRAINT + " TEXT, "
                + COLUMN_ATTEMPTS + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_TAKEN + " INTEGER NOT NULL, "
                + COLUMN_BUCKET + " TEXT, "
                + COLUMN_DUE + " INTEGER NOT NULL, "
                + COLUMN_DONE + " INTEGER NOT NULL DEFAULT 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // the queue keeps finished entries as history, so a source is queued once
    public synchronized boolean hasUpload(String srcPath) {
        return DatabaseUtils.queryNumEntries(db, TABLE_UPLOAD, COLUMN_SRC_PATH + " = ?", new String[]{srcPath}) > 0;
    }

    public synchronized void addUpload(String srcPath, String srcUri, String constraint, long taken, String bucket, long due) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SRC_PATH, srcPath);
        values.put(COLUMN_SRC_URI, srcUri);
        values.put(COLUMN_CONSTRAINT, constraint);
        values.put(COLUMN_TAKEN, taken);
        values.put(COLUMN_BUCKET, bucket);
        values.put(COLUMN_DUE, due);
        values.put(COLUMN_ATTEMPTS, 0);
        values.put(COLUMN_DONE, 0);
        // With CONFLICT_REPLACE an existing row for the same path is deleted and a new one
        // inserted with a fresh id, zero attempts and done 0, so a finished source added again
        // becomes pending.
        db.insertWithOnConflict(TABLE_UPLOAD, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized UploadEntry getNextUpload(long now) {
        // Worked example: pending rows due 100 (id 7), 100 (id 3) and 200 with now 150 give id 3,
        // the earliest due time with the lower id breaking the tie.
        Cursor cursor = db.query(TABLE_UPLOAD, COLUMNS_ALL, PENDING + " AND " + COLUMN_DUE + " <= ?",
                new String[]{Long.toString(now)}, null, null, COLUMN_DUE + ", " + COLUMN_ID, "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            UploadEntry entry = new UploadEntry();
            entry.id = cursor.getLong(0);
            entry.srcPath = cursor.getString(1);
            entry.srcUri = cursor.getString(2);
            entry.constraint = cursor.getString(3);
            entry.attempts = cursor.getInt(4);
            entry.taken = cursor.getLong(5);
            entry.bucket = cursor.getString(6);
            return entry;
        } finally {
            cursor.close();
        }
    }

    public synchronized long getEarliestDue() {
        Cursor cursor = db.rawQuery("SELECT MIN(" + COLUMN_DUE + ") FROM " + TABLE_UPLOAD + " WHERE " + PENDING, null);
        try {
            // MIN over no rows still returns one row holding NULL, which the isNull check turns
            // into -1.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : -1L;
        } finally {
            cursor.close();
        }
    }

    // counts the attempt and pushes the entry back by delay times the attempts, returns the new due time
    public synchronized long attempt(long id, long now, long delay) {
        // longForQuery throws when no row has this id instead of returning a value.
        long attempts = DatabaseUtils.longForQuery(db, "SELECT " + COLUMN_ATTEMPTS + " FROM " + TABLE_UPLOAD
                + " WHERE " + COLUMN_ID + " = ?", new String[]{Long.toString(id)}) + 1;
        // Worked example: delay 300000, a row with one earlier attempt and now 1000 give attempts
        // 2 and due 601000.
        long due = now + delay * attempts;
        ContentValues values = new ContentValues();
        values.put(COLUMN_ATTEMPTS, attempts);
        values.put(COLUMN_DUE, due);
        db.update(TABLE_UPLOAD, values, COLUMN_ID + " = ?", new String[]{Long.toString(id)});
        return due;
    }

    private synchronized boolean finish(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DONE, 1);
        // Only pending rows match, so true means at least one row changed to done; calling again
        // with the same value returns false.
        return db.update(TABLE_UPLOAD, values, PENDING + " AND " + column + " = ?", new String[]{value}) > 0;
    }

    public boolean finishBySrcPath(String srcPath) {
        return finish(COLUMN_SRC_PATH, srcPath);
    }

    public boolean finishBySrcUri(String srcUri) {
        return finish(COLUMN_SRC_URI, srcUri);
    }

    public synchronized void finishAll() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DONE, 1);
        db.update(TABLE_UPLOAD, values, PENDING, null);
    }

    public synchronized long getCount() {
        // Finished rows are not counted.
        return DatabaseUtils.queryNumEntries(db, TABLE_UPLOAD, PENDING);
    }

    public synchronized void clear() {
        // Deletes finished history as well as pending entries.
        db.delete(TABLE_UPLOAD, null, null);
    }
}
