/*
 * Uploads either one file or a whole document tree to a remote mount and path through the app's
 * API client, run as WorkManager work. The static uploadFile, uploadUri and uploadTreeUri methods
 * pack their arguments into input Data and enqueue unique work named by workName. doWork reads the
 * action: a file request becomes one FileUploader via processUploadFile, and a tree request
 * becomes a TreeUploader that first walks the tree to queue Items and then runs a FileUploader for
 * each. While bytes move, an ongoing progress notification is shown whose id comes from the work
 * name. When an upload ends, success or failure cancels it and posts a finished notification, and
 * success also broadcasts the change through ChangeMonitor.
 */
package net.bradalin.android.foundation.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.AndroidCompatibility;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.http.Request;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.rest.v2.data.Files;

/**
 * Each instance serves one work request; app and notificationManager are set once in the
 * constructor and shared by the inner uploader classes.
 */
public class UploadWorker extends Worker {
    private final static String TAG = UploadWorker.class.getName();

    /**
     * One channel serves both the ongoing progress notification and the finished notifications;
     * ensureNotificationChannel creates it on Android 8.0 and later.
     */
    public static final String NOTIFICATION_CHANNEL_UPLOAD = UploadWorker.class.getName() + ".UPLOAD_CHANNEL";

    public static final String ACTION_UPLOAD_FILE = UploadWorker.class.getName() + ".ACTION_UPLOAD_FILE";
    public static final String ACTION_UPLOAD_TREE = UploadWorker.class.getName() + ".ACTION_UPLOAD_TREE";

    /**
     * Keys of the worker's input Data. For file uploads ARG_SOURCE_PATH and ARG_SOURCE_URI are
     * alternatives, and processUploadFile uses the path when both are set.
     */
    public static final String ARG_ACTION = UploadWorker.class.getName() + ".ARG_ACTION";
    public static final String ARG_MOUNT = UploadWorker.class.getName() + ".ARG_MOUNT";
    public static final String ARG_PATH = UploadWorker.class.getName() + ".ARG_PATH";
    public static final String ARG_SOURCE_URI = UploadWorker.class.getName() + ".ARG_SOURCE_URI";
    public static final String ARG_SOURCE_PATH = UploadWorker.class.getName() + ".ARG_SOURCE_PATH";
    public static final String ARG_CONSTRAINT = UploadWorker.class.getName() + ".ARG_CONSTRAINT";

    /**
     * One upload target: remote mount, parent path and file name, plus the data source. equals and
     * hashCode use only mount, path and name, so stream, type, size and the other fields play no
     * part in equality.
     */
    private static class Item {
        public String mount;
        public String path;
        public InputStream source;
        public String name;
        public String contentType;
        /**
         * Null when the size is unknown; tree items are always created with a null size.
         */
        public Long contentSize;
        /**
         * Local path or URI string the file came from, passed to ChangeMonitor on success; tree
         * items leave it null.
         */
        public String extra;
        /**
         * Every item of one tree upload shares the same work name, so they update one progress
         * notification and one finished notification id.
         */
        public String workName;
        public String constraint;
        /**
         * Set only for tree items, whose stream is opened from this URI when the item's turn
         * comes.
         */
        public Uri uri;

        public Item(String mount, String path, String name, String contentType, Long contentSize, InputStream source, String workName) {
            this.mount = mount;
            this.path = path;
            this.source = source;
            this.name = name;
            this.contentType = contentType;
            this.contentSize = contentSize;
            this.workName = workName;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Item) {
                Item other = (Item) o;
                return other.name.equals(name) && other.path.equals(path) && other.mount.equals(mount);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return (mount + ":" + PathUtils.join(path, name)).hashCode();
        }

        @Override
        public String toString() {
            return "Upload: " + name + "->(" + mount + ":" + path + ")";
        }
    }

    // Reads the upload arguments from the input data and builds a FileUploader
    // for a single file, either from a local path or from a cached URI stream.
    private FileUploader processUploadFile(Data intent) {
        String mount = intent.getString(ARG_MOUNT);
        String path = intent.getString(ARG_PATH);
        String constraint = intent.getString(ARG_CONSTRAINT);
        String extra = null;
        InputStream source = null;
        String sourcePath;
        String sourceUri;
        String name = null;
        String mimeType = null;
        Long size = null;

        try {
            sourcePath = intent.getString(ARG_SOURCE_PATH);
            sourceUri = intent.getString(ARG_SOURCE_URI);

            // A local path wins over a URI. If the path is missing or is not a regular file,
            // source stays null and the parameter check below throws.
            if (sourcePath != null) {
                File file = new File(sourcePath);

                if (file.exists() && file.isFile()) {
                    name = PathUtils.last(sourcePath);
                    mimeType = MimeUtils.getMimeType(sourcePath);
                    size = file.length();

                    source = new FileInputStream(file);
                    extra = sourcePath;
                } else {
                    Log.w(TAG, "Source path " + sourcePath + " does not exist or is not a file.");
                }
            } else if (sourceUri != null) {
                // The app caches the URI's stream before the work is enqueued (see uploadUri). The
                // entry is removed as soon as it is taken, so from here on this worker owns the
                // stream and upload closes it.
                ABradalinApp.StreamCacheEntry cached = app.getUriStream(sourceUri);
                if (cached == null) {
                    Log.w(TAG, "Stream for URI " + sourceUri + " not found.");
                } else {
                    name = cached.name;
                    source = cached.stream;
                    mimeType = cached.contentType;
                    size = cached.size;
                    app.removeUriStream(sourceUri);
                    extra = sourceUri;
                }
            }

            // Name and MIME type may still be null here; only mount, path and an open source are
            // required.
            if (mount == null || path == null || source == null) {
                throw new IllegalStateException("Bad upload parameters.");
            }

            // The work name comes from the same input Data, so the notification ids match the one
            // built in getForegroundInfoAsync.
            Item current = new Item(mount, path, name, mimeType, size, source, workName(intent));
            current.extra = extra;
            current.constraint = constraint;

            return new FileUploader(current);
        } catch (Exception e) {
            Log.w(TAG, "Failed to start upload.", e);

            // No Item owns the stream on this path, so it is closed here; a close error is ignored
            // because the upload has already failed.
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ignored) {
                }
            }

            // A null result makes doWork return failure without any notification.
            return null;
        }
    }

    // Same as with file upload, just collect information here.
    private TreeUploader processUploadTree(Data intent) {
        String mount = intent.getString(ARG_MOUNT);
        String path = intent.getString(ARG_PATH);
        Uri root = Uri.parse(intent.getString(ARG_SOURCE_URI));
        String constraint = intent.getString(ARG_CONSTRAINT);

        if (root == null || mount == null || path == null) {
            Log.w(TAG, "Bad tree upload request.");
            return null;
        }

        return new TreeUploader(root, mount, path, constraint, workName(intent));
    }

    // FileUploader uploads a single item, reports its progress and
    // shows the failure/success notification when it is done.
    private class FileUploader implements Request.TransferCallback {
        /**
         * Item being uploaded; its name is replaced by the server's name after a successful
         * upload.
         */
        Item current;
        /**
         * Last percentage shown; -1 means nothing has been reported yet.
         */
        int lastProgress = -1;

        public FileUploader(Item current) {
            this.current = current;
        }

        public Result run() {
            // Both checks apply only when a constraint is set. Refused uploads close the stream
            // themselves, because upload would otherwise close it, and return failure without a
            // notification.
            try {
                if (current.constraint != null) {
                    if (!app.isConstrainedUploadAllowed(current.constraint)) {
                        current.source.close();
                        return Result.failure();
                    } else if (!app.isDoubleUploadAllowed(current.constraint)) {
                        if (itemExists(current)) {
                            current.source.close();
                            return Result.failure();
                        }
                    }
                }

                // Dummy request to trigger any authentication failures to be handled appropriately and
                // cause reauthentication.
                app.api().self().get();
            } catch (Exception e) {
                // Any exception from the checks or the probe is only tested for an unauthorized
                // cause; execution then continues to the upload below.
                if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                    app.authFailNotify();
                }
            }

            try {
                // upload closes the stream whether it succeeds or throws. The finished
                // notification replaces the progress notification in both cases.
                upload(current, this);
                success(current);
                return Result.success();
            } catch (Exception e) {
                Log.w(TAG, "Failed to upload " + current, e);
                failure(current);
                return Result.failure();
            }
        }
        @Override
        public boolean isCancelled() {
            // Lets the transfer stop once WorkManager has stopped this work.
            return isStopped();
        }
        @Override
        public void progress(Long done, Long total) {
            if (done != null && total != null) {
                // Percentage of bytes sent, rounded; for example 512 of 2048 bytes gives 25.
                int current_progress = (int) Math.round((done * 100.0) / total);

                // If progress reports arrive too quickly don't update notification
                // until progress is at least 1% larger than before.
                if (current_progress == 0 || current_progress - lastProgress >= 1) {
                    lastProgress = current_progress;
                    UploadWorker.this.progress(
                            current.name,
                            current.mount,
                            current.path,
                            current_progress,
                            current.workName
                    );
                }
            } else if (lastProgress < 0) {
                lastProgress = 0;
                UploadWorker.this.progress(
                        current.name,
                        current.mount,
                        current.path,
                        -1,
                        current.workName
                );
            }
        }
    }

    // TreeUploader does two things: first it walks the tree and collects all files
    // and adds them to the queue. Then it processes the queue with FileUploader
    // until exhaustion.
    private class TreeUploader {
        /**
         * Filled by uploadLevel during the walk and drained in order by run.
         */
        Queue<Item> items = new LinkedList<>();
        Uri root;
        String mount;
        String path;
        String constraint;
        String workName;

        public TreeUploader(Uri root, String mount, String path, String constraint, String workName) {
            this.root = root;
            this.mount = mount;
            this.path = path;
            this.constraint = constraint;
            this.workName = workName;
        }

        /**
         * Lists the children of one directory URI and creates the matching remote folder.
         * Subdirectories are walked recursively under the joined remote path, and files are queued
         * as Items without an open stream. The try-with-resources closes the cursor on every exit.
         */
        private void uploadLevel(ContentResolver cr, Uri root, Uri uri, String mount, String path) {
            try (Cursor files = cr.query(uri, null, null, null, null)) {
                if (files == null) {
                    return;
                }

                try {
                    // A light API call made at each level so that an expired login reaches the
                    // app's re-authentication handling.
                    app.api().self().get();
                } catch (Exception e) {
                    if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                        app.authFailNotify();
                    }
                }

                // A failure at this level is logged and ends this level only; the caller's loop
                // carries on with its remaining siblings.
                try {
                    // We also need to make sure that the folder is created on bradalin so
                    // the tree is not lost in case of an empty folder on android.
                    ensureDir(mount, path);

                    while (files.moveToNext()) {
                        // Stop walking the tree once the work is cancelled.
                        if (UploadWorker.this.isStopped()) {
                            // Returning here ends only this level, but each enclosing loop runs
                            // the same check, and run checks it again before each upload.
                            return;
                        }

                        String contentType = files.getString(files.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
                        String docId = files.getString(files.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                        String name = files.getString(files.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));

                        if (contentType.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
                            // Child URIs are built from the granted tree root, so every document
                            // is reached through that tree grant.
                            Uri child = DocumentsContract.buildChildDocumentsUriUsingTree(root, docId);

                            uploadLevel(cr, root, child, mount, PathUtils.join(path, name));
                        } else {
                            Uri uri_item = DocumentsContract.buildDocumentUriUsingTree(root, docId);
                            // Type and URI come from the cursor; size and stream stay unset until
                            // run opens the stream.
                            Item item = new Item(mount, path, name, contentType, null, null, workName);
                            item.constraint = constraint;
                            item.uri = uri_item;

                            items.add(item);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to copy a subtree @ " + uri, e);
                }
            }
        }

        /**
         * Reads the display name of the tree's root document and uses it as a new top folder under
         * the requested path. For example, a root named Photos with path /backup queues files
         * under PathUtils.join("/backup", "Photos").
         */
        public Result run() {
            ContentResolver cr = UploadWorker.this.app.getContentResolver();
            Uri tree = DocumentsContract.buildDocumentUriUsingTree(this.root, DocumentsContract.getTreeDocumentId(this.root));
            String realName = null;

            try {
                try (Cursor c = cr.query(tree, null, null, null, null)) {
                    if (c == null) {
                        Log.w(TAG, "Failed to get subtree root name.");
                        return Result.failure();
                    }

                    if (c.moveToFirst()) {
                        realName = c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                    } else {
                        Log.w(TAG, "Failed to get subtree root name.");
                        return Result.failure();
                    }
                }

                if (realName == null) {
                    return Result.failure();
                }

                uploadLevel(cr, this.root, DocumentsContract.buildChildDocumentsUriUsingTree(this.root, DocumentsContract.getTreeDocumentId(this.root)), this.mount, PathUtils.join(this.path, realName));

                // Actual uploading happens here, each file separately, its stream opened when its turn comes.
                while (!this.items.isEmpty()) {
                    // On cancellation the remaining queued items are dropped and the work fails.
                    if (UploadWorker.this.isStopped()) {
                        return Result.failure();
                    }

                    Item item = this.items.poll();

                    try {
                        // If a stream cannot be opened, that item gets a failure notification and
                        // the loop moves on to the next one.
                        item.source = cr.openInputStream(item.uri);
                    } catch (Exception e) {
                        failure(item);
                        continue;
                    }

                    FileUploader fu = new FileUploader(item);
                    // Each file's own result is ignored. Its success or failure is reported
                    // through notifications, and the tree work still returns success.
                    fu.run();
                }

                return Result.success();
            } catch (Exception e) {
                // Exceptions that escape the walk or the loop end in one failure notification
                // named after the tree's root, or an empty name if it was never read.
                realName = realName == null ? "" : realName;

                Item item = new Item(this.mount, this.path, realName, "", 0L, null, workName);
                failure(item);

                Log.w(TAG, "Tree upload for " + this.mount + ":" + this.path + " failed.");

                return Result.failure();
            }
        }
    }

    /**
     * Key for unique work and for both notification ids. Absent arguments turn into the text null,
     * so file uploads from a path and from a URI with the same target still get different keys.
     */
    private static String workName(Data intent) {
        return "upload:" + intent.getString(ARG_ACTION) + ":" +
                intent.getString(ARG_MOUNT) + ":" +
                intent.getString(ARG_PATH) + ":" +
                intent.getString(ARG_SOURCE_PATH) + ":" +
                intent.getString(ARG_SOURCE_URI);
    }

    /**
     * Runs as expedited work when quota allows, and as normal work otherwise. With KEEP, enqueuing
     * identical arguments while matching work is still pending or running leaves the existing work
     * in place and drops the new request.
     */
    static void uploadData(Context context, Data intent) {
        OneTimeWorkRequest uploadWorkRequest =
                new OneTimeWorkRequest.Builder(UploadWorker.class)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .addTag(TAG)
                        .setInputData(intent)
                        .build();

        try {
            WorkManager
                    .getInstance(context)
                    .enqueueUniqueWork(workName(intent), ExistingWorkPolicy.KEEP, uploadWorkRequest);
        } catch (java.lang.IllegalStateException e) {
            // WorkManager.getInstance throws IllegalStateException when WorkManager is not
            // initialized; the request is then logged and dropped.
            Log.w(TAG, "Work manager not initialized properly.", e);
        }
    }

    /**
     * Cast from the application context; the worker relies on ABradalinApp for the API client, the
     * URI stream cache, intents and upload rules.
     */
    private final ABradalinApp app;
    private final NotificationManager notificationManager;

    /**
     * Channels exist only from Android 8.0. An existing channel is left as it is.
     */
    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_UPLOAD) == null) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_UPLOAD, app.getString(R.string.notification_ch_ul_name), importance);
            channel.setDescription(app.getString(R.string.notification_ch_ul_desc));

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The progress and finished ids are derived from the same work name with different suffixes,
     * so a finished notification does not overwrite the ongoing one.
     */
    private int progressNotificationId(String workName) {
        return (workName + ":progress").hashCode();
    }

    /**
     * Also used as the PendingIntent request code, so FLAG_UPDATE_CURRENT refreshes the intent of
     * the same work name and leaves other work's intents alone.
     */
    private int finishedNotificationId(String workName) {
        return (workName + ":finished").hashCode();
    }

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        this.app = (ABradalinApp) context.getApplicationContext();
        this.notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        ensureNotificationChannel();
    }

    // failure and success are used when upload finishes with error or
    // success. The purpose here is not only to show notification but
    // also to provide the user with the right tools to explore the filesystem
    // where the file was uploaded.
    protected void failure(Item current) {
        // With notifications disabled nothing is posted, and the progress notification is not
        // cancelled either.
        if (!notificationManager.areNotificationsEnabled()) {
            return;
        }

        notificationManager.cancel(progressNotificationId(current.workName));

        // Tapping the notification opens the app's failure intent for the target folder.
        PendingIntent starter = PendingIntent.getActivity(
                app, finishedNotificationId(current.workName),
                app.uploadFailIntent(current.mount, current.path),
                PendingIntent.FLAG_UPDATE_CURRENT | AndroidCompatibility.mutablePendingIntent());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NOTIFICATION_CHANNEL_UPLOAD);

        builder.setContentTitle(app.getResources().getString(R.string.upload_note_failure_title))
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(app.getResources().getString(R.string.upload_note_failure, current.name))
                .setContentIntent(starter)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true);

        notificationManager.notify(finishedNotificationId(current.workName), builder.build());
    }

    protected void success(Item current) {
        // The broadcast comes before the notification check, so listeners learn of the new file
        // even when notifications are disabled. The path uses the name the server returned.
        ChangeMonitor.broadcastChange(app, current.mount, PathUtils.join(current.path, current.name), current.extra);

        if (!notificationManager.areNotificationsEnabled()) {
            return;
        }

        notificationManager.cancel(progressNotificationId(current.workName));

        PendingIntent starter = PendingIntent.getActivity(
                app, finishedNotificationId(current.workName),
                app.uploadOkIntent(current.mount, PathUtils.join(current.path, current.name)),
                PendingIntent.FLAG_UPDATE_CURRENT | AndroidCompatibility.mutablePendingIntent());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NOTIFICATION_CHANNEL_UPLOAD);

        builder.setContentTitle(app.getResources().getString(R.string.upload_note_success_title))
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(app.getResources().getString(R.string.upload_note_success, current.name))
                .setContentIntent(starter)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setAutoCancel(true);

        // Extra buttons come from the app for the uploaded file's full path.
        for (NotificationCompat.Action action : app.uploadOkActions(current.mount, PathUtils.join(current.path, current.name))) {
            builder.addAction(action);
        }

        notificationManager.notify(finishedNotificationId(current.workName), builder.build());
    }

    /**
     * Posts under the same id as the foreground info, so each call replaces the ongoing
     * notification shown for this work.
     */
    protected void progress(String current, String mount, String path, int progress, String workName) {
        ForegroundInfo fgInfo = createNotification(current, mount, path, progress, workName);

        notificationManager.notify(fgInfo.getNotificationId(), fgInfo.getNotification());
    }

    protected ForegroundInfo createNotification(String current, String mount, String path, int progress, String workName) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NOTIFICATION_CHANNEL_UPLOAD);

        // The cancel button uses WorkManager's cancel intent for this work's id, which stops the
        // work and makes isStopped return true.
        PendingIntent intent = WorkManager.getInstance(app).createCancelPendingIntent(getId());

        String t = app.getResources().getString(R.string.upload_note_title);
        // A null file name shows the waiting text used by createEmptyNotification.
        String c = current == null ? app.getResources().getString(R.string.upload_note_waiting) : app.getResources().getString(R.string.upload_note_current, current);

        builder.setContentTitle(t)
                .setContentText(c)
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setWhen(new Date().getTime())
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, app.getResources().getString(R.string.notification_action_cancel), intent);

        // Progress 0 to 100 gives a determinate bar; any negative value gives an indeterminate
        // one.
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        } else {
            builder.setProgress(0, 0, true);
        }

        return new ForegroundInfo(progressNotificationId(workName), builder.build());
    }

    /**
     * Placeholder shown before any file is known, with an indeterminate bar and the same id that
     * progress updates use.
     */
    protected ForegroundInfo createEmptyNotification(String workName) {
        return createNotification(null, null, null, -1, workName);
    }

    /**
     * A non-null info result counts as existing; API errors propagate to the caller.
     */
    protected boolean itemExists(Item item) throws IOException, JsonException {
        String target = PathUtils.join(item.path, item.name);

        return app.api().mounts().mount(item.mount).files().info(target) != null;
    }

    /**
     * Streams the item's source to path/name on its mount and reports through the callback. The
     * stream is closed in the finally block even if the upload throws.
     */
    protected void upload(Item item, Request.TransferCallback callback) throws IOException, JsonException {
        Files.UploadOptions options = new Files.UploadOptions();
        options.callback = callback;

        Files.File result;

        try {
            result = app.api().mounts().mount(item.mount).files().upload(item.path, item.name, item.contentType, item.contentSize, item.source, options);
        } finally {
            try {
                item.source.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close uploaded stream.", e);
            }
        }

        // The server may store the file under a different name, so later notifications and
        // broadcasts use the returned one.
        item.name = result.name;
    }

    /**
     * A NOTFOUND IOException counts as absent, and a folder is then created in the path's parent
     * under its last component. An existing entry whose type is not dir throws, which in
     * uploadLevel skips that whole level.
     */
    protected void ensureDir(String mount, String path) throws IOException, JsonException {
        Files.File info;

        try {
            info = app.api().mounts().mount(mount).files().info(path);
        } catch (IOException e) {
            if (ApiErrors.cause(e) == ApiErrors.NOTFOUND) {
                info = null;
            } else {
                throw e;
            }
        }

        if (info == null) {
            String folder = PathUtils.parent(path);
            String name = PathUtils.last(path);

            app.api().mounts().mount(mount).files().createFolder(folder, name);
            ChangeMonitor.broadcastChange(app, mount, path, null);
        } else if (!info.type.equals("dir")) {
            throw new IOException("Path already exists and is not a folder: " + path);
        }
    }

    /**
     * Completed at once with the waiting notification; its id equals the progress notification id,
     * so later progress updates replace it. The returned string only labels the future.
     */
    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ForegroundInfo>() {
            @Nullable
            @Override
            public Object attachCompleter(@NonNull CallbackToFutureAdapter.Completer<ForegroundInfo> completer) throws Exception {
                completer.set(createEmptyNotification(workName(getInputData())));
                return "Foreground upload service.";
            }
        });
    }

    @NonNull
    @Override
    public Result doWork() {
        Data intent = getInputData();
        String action = intent.getString(ARG_ACTION);

        // The action decides which input is read; unknown actions fail without a notification.
        if (action.equals(ACTION_UPLOAD_FILE)) {
            FileUploader uploader = processUploadFile(intent);

            if (uploader != null) {
                return uploader.run();
            } else {
                return Result.failure();
            }
        } else if (action.equals(ACTION_UPLOAD_TREE)) {
            TreeUploader uploader = processUploadTree(intent);

            if (uploader != null) {
                return uploader.run();
            } else {
                return Result.failure();
            }
        } else {
            Log.w(TAG, "Unknown upload action: " + action);
            return Result.failure();
        }
    }

    /**
     * Only the source path is set, so processUploadFile reads the file from local storage. The
     * constraint key is added only when a constraint is given.
     */
    public static void uploadFile(Context context, String mount, String path, String source, String constraint) {
        Data.Builder builder = new Data.Builder();

        builder.putString(ARG_ACTION, ACTION_UPLOAD_FILE);
        builder.putString(ARG_MOUNT, mount);
        builder.putString(ARG_PATH, path);
        builder.putString(ARG_SOURCE_PATH, source);

        if (constraint != null) {
            builder.putString(ARG_CONSTRAINT, constraint);
        }

        uploadData(context, builder.build());
    }

    public static void uploadFile(Context context, String mount, String path, String source) {
        uploadFile(context, mount, path, source, null);
    }

    public static void uploadUri(Context context, String mount, String path, Uri uri) {
        uploadUri(context, mount, path, uri, null);
    }

    /**
     * The app must cache the URI's stream before enqueuing, because the worker later takes it from
     * that cache by URI string. Nothing is enqueued if caching fails.
     */
    public static void uploadUri(Context context, String mount, String path, Uri uri, String constraint) {
        if (uri == null) {
            return;
        }

        Data.Builder builder = new Data.Builder();

        builder.putString(ARG_ACTION, ACTION_UPLOAD_FILE);
        builder.putString(ARG_MOUNT, mount);
        builder.putString(ARG_PATH, path);
        builder.putString(ARG_SOURCE_URI, uri.toString());
        if (constraint != null) {
            builder.putString(ARG_CONSTRAINT, constraint);
        }

        if (((ABradalinApp)context.getApplicationContext()).cacheUriStream(uri)) {
            try {
                uploadData(context, builder.build());
            } catch (Exception e) {
                ((ABradalinApp)context.getApplicationContext()).removeUriStream(uri.toString());
            }
        }
    }

    /**
     * Tree uploads take no constraint, so their items skip the constrained and double upload
     * checks in FileUploader.
     */
    public static void uploadTreeUri(Context context, String mount, String path, Uri uri) {
        Data.Builder builder = new Data.Builder();

        builder.putString(ARG_ACTION, ACTION_UPLOAD_TREE);
        builder.putString(ARG_MOUNT, mount);
        builder.putString(ARG_PATH, path);
        builder.putString(ARG_SOURCE_URI, uri.toString());

        uploadData(context, builder.build());
    }
}
