/*
 * Runs uploads of single files and whole document trees to a remote mount as an Android foreground
 * service. Callers use the static helpers, which build intents and start the service.
 * onStartCommand queues each intent under the jobQueue lock and starts a single Uploader thread if
 * none is running. That thread drains the queue one job at a time, turning each intent into a
 * FileUploader or a TreeUploader and running it in place. Uploaders report through one progress
 * notification and separate finished notifications. ACTION_CANCEL clears the queue and cancels the
 * running job; once the thread finds the queue empty it leaves the foreground and stops the
 * service.
 */
package net.bradalin.android.foundation.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.Cancellable;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.RollingIdGenerator;
import net.bradalin.api.http.Request;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.rest.v2.data.Files;

/**
 * Commands reach the service only through onStartCommand, since onBind returns null. The upload,
 * notify, success and failure helpers are called from the Uploader thread, one job at a time.
 */
public class UploadService extends Service {
    private static final String TAG = UploadService.class.getName();
    /**
     * Channel id that every notification here is built on; onCreate registers it on Android O and
     * later.
     */
    private static final String NOTIFICATION_CHANNEL_UPLOAD = UploadService.class.getName() + ".UPLOAD_CHANNEL";
    public static final String ACTION_UPLOAD_FILE = UploadService.class.getName() + ".ACTION_UPLOAD_FILE";
    public static final String ACTION_UPLOAD_TREE = UploadService.class.getName() + ".ACTION_UPLOAD_TREE";
    public static final String ACTION_CANCEL = UploadService.class.getName() + ".ACTION_CANCEL";
    public static final String ARG_MOUNT = UploadService.class.getName() + ".ARG_MOUNT";
    public static final String ARG_PATH = UploadService.class.getName() + ".ARG_PATH";
    public static final String ARG_SOURCE_URI = UploadService.class.getName() + ".ARG_SOURCE_URI";
    public static final String ARG_SOURCE_PATH = UploadService.class.getName() + ".ARG_SOURCE_PATH";
    public static final String ARG_CONSTRAINT = UploadService.class.getName() + ".ARG_CONSTRAINT";

    private static final boolean ANDROID_8_URI_SIZE_BUG_MITIGATION = true;

    /**
     * Shared by the foreground notification given to startForeground and by notify(), so each
     * progress update replaces the same notification in place.
     */
    private static final int PROGRESS_NOTIFICATION_ID = 2000;
    private static final int FINISHED_NOTIFICATION_ID_BASE = 2100;
    private static final int FINISHED_NOTIFICATION_ID_MAX = FINISHED_NOTIFICATION_ID_BASE + 16;
    /**
     * Static, so ids carry on across service instances; each finished notice takes the next id
     * from this generator, which is bounded by the base and max, keeping it apart from the
     * progress id.
     */
    private static RollingIdGenerator finishedId = new RollingIdGenerator(FINISHED_NOTIFICATION_ID_BASE, FINISHED_NOTIFICATION_ID_MAX);
    private ABradalinApp app;
    /**
     * Pending start intents. Its monitor also guards uploader and lastStartId, so
     * enqueue-and-start in onStartCommand cannot interleave with the empty-check-and-stop in
     * Uploader.run.
     */
    private Queue<Intent> jobQueue;
    private Uploader uploader;
    /**
     * Latest startId seen; stopSelf(lastStartId) stops the service only if no newer start has been
     * delivered since.
     */
    private int lastStartId;
    private NotificationManager notificationManager;

    /**
     * Fallback name, used when a URI yields neither a display name nor a path segment.
     */
    private String generateName() {
        return "upload-" + UUID.randomUUID().toString();
    }

    private String getCursorName(Cursor cursor) {
        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

        if (index >= 0) return cursor.getString(index);
        else return null;
    }

    /**
     * Builds a single-file job from either a local source path or the intent's data URI, with the
     * path extra checked first. Returns null for an incomplete request or on any exception, and
     * the Uploader then runs nothing for that intent.
     */
    private FileUploader processUploadFile(Intent intent) {
        String mount = intent.getStringExtra(ARG_MOUNT);
        String path = intent.getStringExtra(ARG_PATH);
        String constraint = intent.getStringExtra(ARG_CONSTRAINT);
        String sourcePath = null;
        String name = null;
        String mime = null;
        String extra = null;
        Long size = null;
        InputStream source = null;

        try {
            if (intent.hasExtra(ARG_SOURCE_PATH)) {
                sourcePath = intent.getStringExtra(ARG_SOURCE_PATH);

                File file = new File(sourcePath);

                // A missing path or a directory leaves source null, so the request is rejected by
                // the check below.
                if (file.exists() && file.isFile()) {
                    name = PathUtils.last(sourcePath);
                    mime = MimeUtils.getMimeType(sourcePath);
                    size = file.length();
                    extra = sourcePath;
                    source = new FileInputStream(file);
                } else {
                    Log.w(TAG, "Source path " + sourcePath + " does not exist or is not a file.");
                }
            } else if (intent.hasExtra(ARG_SOURCE_URI)) {
                String type;
                Long uriSize = null;
                // The URI is read from the intent data, not from the ARG_SOURCE_URI extra;
                // uploadUri and uploadTreeUri set both.
                Uri uri = intent.getData();
                ContentResolver resolver = getContentResolver();

                // Only content URIs are queried for metadata. Other schemes get a name from the
                // last path segment, a MIME type guessed from that name, and no size.
                if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                    type = resolver.getType(uri);

                    // The projection order makes column 0 the display name, which is read just
                    // below.
                    Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);

                    try {
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                name = cursor.getString(0);

                                // The size comes from stat-ing a read descriptor. Any failure here
                                // leaves the size null, meaning unknown, and does not fail the
                                // job.
                                try {
                                    ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
                                    uriSize = fd.getStatSize();
                                    fd.close();
                                } catch (Exception e) {
                                    uriSize = null;
                                }
                            }
                        }
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                } else {
                    type = null;
                }

                // Name fallback chain. A content URI ending in /photo.jpg with no display name
                // becomes "photo.jpg"; a URI with no path at all gets "upload-" plus a random
                // UUID.
                if (name == null) name = uri.getLastPathSegment();
                if (name == null) name = generateName();
                if (type == null) type = MimeUtils.getMimeType(name);

                extra = uri.toString();
                mime = type;
                size = uriSize;
                source = resolver.openInputStream(uri);
            }

            // source is still null if neither source extra was given or if the source path was not
            // a file.
            if (mount == null || path == null || source == null) {
                Log.w(TAG, "Bad upload request.");

                return null;
            }

            Item current = new Item(mount, path, name, mime, size, source);

            current.extra = extra;
            current.constraint = constraint;

            return new FileUploader(this, current);
        } catch (Exception e) {
            Log.w(TAG, "Failed to start upload.", e);

            return null;
        }
    }

    /**
     * Only checks that the request is complete. The tree's metadata is read later, in
     * TreeUploader.run on the upload thread.
     */
    private TreeUploader processUploadTree(Intent intent) {
        String mount = intent.getStringExtra(ARG_MOUNT);
        String path = intent.getStringExtra(ARG_PATH);
        Uri uri = intent.getData();
        String constraint = intent.getStringExtra(ARG_CONSTRAINT);

        if (mount == null || path == null || uri == null) {
            Log.w(TAG, "Bad tree upload request.");

            return null;
        }

        return new TreeUploader(this, uri, mount, path, constraint);
    }

    /**
     * Enters the foreground with the waiting notification, which has an indeterminate bar and a
     * cancel action.
     */
    private void setupForegroundService() {
        startForeground(PROGRESS_NOTIFICATION_ID, createEmptyNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every command because a service started with startForegroundService must call
        // startForeground soon after each start.
        setupForegroundService();

        if (intent != null) {
            String action = intent.getAction();

            // Cancel clears pending jobs and cancels the running one; the thread then finds the
            // queue empty and stops the service. lastStartId is updated so that stop also covers
            // this command.
            if (action != null && action.equals(ACTION_CANCEL)) {
                synchronized (jobQueue) {
                    lastStartId = startId;
                    jobQueue.clear();

                    if (uploader != null) {
                        uploader.cancel();
                    }
                }
            } else {
                synchronized (jobQueue) {
                    lastStartId = startId;
                    jobQueue.add(intent);

                    // At most one thread runs at a time. A running thread picks up the new intent
                    // from the queue, and it nulls uploader under this same lock before exiting,
                    // so a queued job is never left without a thread.
                    if (uploader == null) {
                        uploader = new Uploader();
                        uploader.start();
                    }
                }
            }
        }

        // Not sticky: if the process is killed, the system does not recreate the service to resume
        // queued jobs.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        app = (ABradalinApp) getApplication();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_ch_ul_name);
            String description = getString(R.string.notification_ch_ul_desc);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_UPLOAD, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }

        // The queue must exist before onStartCommand, which synchronizes on it.
        jobQueue = new LinkedList<>();
        uploader = null;
        setupForegroundService();
    }

    @Override
    public void onDestroy() {
        // Clears the queue and cancels the current job so this instance starts no further work.
        synchronized (jobQueue) {
            jobQueue.clear();

            if (uploader != null) {
                uploader.cancel();
                uploader = null;
            }
        }

        super.onDestroy();
    }

    /**
     * Replaces the progress notification with a tappable failure notice naming the item. The tap
     * target is built by the app from the destination mount and folder.
     */
    protected void failure(Item item) {
        notificationManager.cancel(PROGRESS_NOTIFICATION_ID);

        Intent intent = app.uploadFailIntent(item.mount, item.path);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_UPLOAD);

        builder
                .setContentTitle(getResources().getString(R.string.upload_note_failure_title))
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(getResources().getString(R.string.upload_note_failure, item.name))
                .setContentIntent(pendingIntent)
                .setCategory(Notification.CATEGORY_ERROR)
                .setAutoCancel(true);

        notificationManager.notify(finishedId.next(), builder.build());
    }

    /**
     * Posts a success notice for the uploaded file. item.name may already hold the server-assigned
     * name set by upload(), so the tap target, the actions and the change broadcast all use the
     * stored path.
     */
    protected void success(Item item) {
        notificationManager.cancel(PROGRESS_NOTIFICATION_ID);

        Intent intent = app.uploadOkIntent(item.mount, PathUtils.join(item.path, item.name));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_UPLOAD);

        builder
                .setContentTitle(getResources().getString(R.string.upload_note_success_title))
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(getResources().getString(R.string.upload_note_success, item.name))
                .setContentIntent(pendingIntent)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setAutoCancel(true);

        NotificationCompat.Action[] actions = app.uploadOkActions(item.mount, PathUtils.join(item.path, item.name));

        for (NotificationCompat.Action action : actions) {
            builder.addAction(action);
        }

        // Tells change listeners about the new file; extra carries the source path or URI string
        // for single uploads and null for files from a tree.
        ChangeMonitor.broadcastChange(this, item.mount, PathUtils.join(item.path, item.name), item.extra);

        notificationManager.notify(finishedId.next(), builder.build());
    }

    protected void notify(String name, String mount, String path, int progress) {
        notificationManager.notify(PROGRESS_NOTIFICATION_ID, createNotification(name, mount, path, progress));
    }

    /**
     * A null name selects the waiting text. A negative progress selects an indeterminate bar, and
     * progress 37 shows a determinate bar at 37 of 100.
     */
    protected Notification createNotification(String name, String mount, String path, int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_UPLOAD);

        Intent cancelIntent = getCancellationIntent(this);

        // The cancel button delivers ACTION_CANCEL back to onStartCommand.
        PendingIntent pendingIntent = PendingIntent.getService(this, PROGRESS_NOTIFICATION_ID, cancelIntent, 0);

        String title = getResources().getString(R.string.upload_note_title);
        String content;

        if (name == null)
            content = getResources().getString(R.string.upload_note_waiting);
        else
            content = getResources().getString(R.string.upload_note_current, name);

        builder
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setWhen(new Date().getTime())
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getResources().getString(R.string.notification_action_cancel),
                        pendingIntent);

        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        } else {
            builder.setProgress(0, 0, true);
        }

        return builder.build();
    }

    protected Notification createEmptyNotification() {
        return createNotification(null, null, null, -1);
    }

    /**
     * True when an info lookup on path/name returns an entry. An exception thrown here propagates
     * to FileUploader.run, whose catch skips the rest of the checks and still goes on to the
     * upload.
     */
    protected boolean itemExists(Item item) throws IOException, JsonException {
        String destPath = PathUtils.join(item.path, item.name);

        return app.api().mounts().mount(item.mount).files().info(destPath) != null;
    }

    /**
     * Sends the item's stream to the mount with the given progress callback. The stream is closed
     * afterward whether or not the call succeeds, so item.source must not be reused.
     */
    protected void upload(Item item, Request.TransferCallback callback) throws IOException, JsonException {
        Files.UploadOptions uploadOptions = new Files.UploadOptions();

        uploadOptions.callback = callback;

        Files.File file;

        try {
            file = app.api().mounts().mount(item.mount).files().upload(
                    item.path,
                    item.name,
                    item.contentType,
                    item.contentSize,
                    item.source,
                    uploadOptions
            );
        } finally {
            item.source.close();
        }

        // Adopts the name the server returned, which can differ from the requested one.
        item.name = file.name;
    }

    /**
     * Makes sure path exists as a folder on the mount. Only a not-found error from the info lookup
     * is tolerated; any other error is rethrown.
     */
    protected void ensureDir(String mount, String path) throws IOException, JsonException {
        Files.File info = null;

        try {
            info = app.api().mounts().mount(mount).files().info(path);
        } catch (IOException e) {
            // a missing folder is created below
            if (ApiErrors.cause(e) != ApiErrors.NOTFOUND) {
                throw e;
            }
        }

        // Creates only the last segment, so the parent must already exist. uploadLevel guarantees
        // this by calling ensureDir for a level before descending into its subfolders.
        if (info == null) {
            String parentPath = PathUtils.parent(path);
            String name = PathUtils.last(path);

            app.api().mounts().mount(mount).files().createFolder(parentPath, name);

            ChangeMonitor.broadcastChange(this, mount, path, null);
        } else {
            // An existing non-folder entry aborts the level; uploadLevel catches this and reports
            // the folder as failed.
            if (!info.type.equals("dir")) {
                throw new IOException("Path already exists and is not a folder: " + path);
            }
        }
    }

    /**
     * On Android O and later this starts the service in the foreground state, which onStartCommand
     * satisfies by calling startForeground.
     */
    public static void upload(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Queues a local file. The path extra takes precedence over any URI in processUploadFile, and
     * a null constraint is simply left out.
     */
    public static void uploadFile(Context context, String mount, String path, String sourcePath, String constraint) {
        Intent intent = new Intent(context, UploadService.class);

        intent.setAction(ACTION_UPLOAD_FILE);
        intent.putExtra(ARG_MOUNT, mount);
        intent.putExtra(ARG_PATH, path);
        intent.putExtra(ARG_SOURCE_PATH, sourcePath);

        if (constraint != null) {
            intent.putExtra(ARG_CONSTRAINT, constraint);
        }

        upload(context, intent);
    }

    public static void uploadFile(Context context, String mount, String path, String sourcePath) {
        uploadFile(context, mount, path, sourcePath, null);
    }

    public static void uploadUri(Context context, String mount, String path, Uri uri) {
        uploadUri(context, mount, path, uri, null);
    }

    public static void uploadUri(Context context, String mount, String path, Uri uri, String constraint) {
        Intent intent = new Intent(context, UploadService.class);

        intent.setAction(ACTION_UPLOAD_FILE);
        intent.putExtra(ARG_MOUNT, mount);
        intent.putExtra(ARG_PATH, path);
        intent.putExtra(ARG_SOURCE_URI, uri);

        if (constraint != null) {
            intent.putExtra(ARG_CONSTRAINT, constraint);
        }

        // The URI is also set as data, and the read-grant flag passes the caller's read access on
        // to the service.
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        upload(context, intent);
    }

    /**
     * Queues a document tree URI, such as one picked through the system tree picker. Tree uploads
     * carry no constraint.
     */
    public static void uploadTreeUri(Context context, String mount, String path, Uri uri) {
        Intent intent = new Intent(context, UploadService.class);

        intent.setAction(ACTION_UPLOAD_TREE);
        intent.putExtra(ARG_MOUNT, mount);
        intent.putExtra(ARG_PATH, path);
        intent.putExtra(ARG_SOURCE_URI, uri);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        upload(context, intent);
    }

    /**
     * Intent used by the notification's cancel action; it can also be sent directly with
     * startService.
     */
    public static Intent getCancellationIntent(Context context) {
        Intent intent = new Intent(context, UploadService.class);

        intent.setAction(ACTION_CANCEL);

        return intent;
    }

    /**
     * Worker thread that takes jobs off jobQueue and runs them one after another on itself. Its
     * own monitor guards cancelled together with the assignment of currentUploader.
     */
    private class Uploader extends Thread {
        volatile CancellableUploader currentUploader;
        // a cancel that came after the current job was taken, before its uploader was set
        boolean cancelled;

        /**
         * Sets the flag first, so a cancel arriving before currentUploader is assigned is still
         * applied by run.
         */
        public void cancel() {
            synchronized (this) {
                cancelled = true;

                if (currentUploader != null) {
                    currentUploader.cancel();
                }
            }
        }

        @Override
        public void run() {
            while (true) {
                Intent intent = null;

                synchronized (jobQueue) {
                    try {
                        // The empty check and clearing uploader happen under the queue lock, so a
                        // concurrent onStartCommand either adds its job before this check or sees
                        // uploader null and starts a new thread.
                        if (jobQueue.isEmpty()) {
                            uploader = null;
                            stopForeground(true);
                            stopSelf(lastStartId);

                            return;
                        }

                        intent = jobQueue.remove();
                        // Reset for each job, so a cancel aimed at the previous job does not carry
                        // over.
                        cancelled = false;
                    } catch (Exception e) {
                        // ignore
                    }
                }

                // intent is null only if taking from the queue threw.
                if (intent != null) {
                    String action = intent.getAction();

                    if (action != null) {
                        if (action.equals(ACTION_UPLOAD_FILE)) {
                            currentUploader = processUploadFile(intent);
                        } else if (action.equals(ACTION_UPLOAD_TREE)) {
                            currentUploader = processUploadTree(intent);
                        } else {
                            Log.w(TAG, "Unknown upload action: " + action);
                        }

                        // Applies a cancel that came between taking the job and assigning
                        // currentUploader.
                        synchronized (this) {
                            if (cancelled && currentUploader != null) {
                                currentUploader.cancel();
                            }
                        }

                        // Null when the request was rejected; the loop moves on to the next job.
                        if (currentUploader != null) {
                            currentUploader.run();
                        }
                    }
                }

                // Cleared under the lock so later cancel() calls do not reach a finished uploader.
                synchronized (this) {
                    currentUploader = null;
                }
            }
        }
    }

    /**
     * Base for jobs run on the Uploader thread; cancel() only sets a flag that subclasses read.
     */
    private abstract static class CancellableUploader implements Runnable {
        protected volatile boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Uploads one Item and serves as its own transfer callback, reporting progress and
     * cancellation. parent is the enclosing TreeUploader for tree files and null for single
     * uploads.
     */
    private static class FileUploader extends CancellableUploader implements Request.TransferCallback {
        Item current;
        UploadService service;
        Cancellable parent;
        int lastProgress = -1;

        public FileUploader(UploadService service, Item current) {
            this(service, current, null);
        }

        public FileUploader(UploadService service, Item current, Cancellable parent) {
            this.current = current;
            this.service = service;
            this.parent = parent;
        }

        @Override
        public void run() {
            try {
                // With a constraint, the upload is skipped (its stream closed) when the app
                // disallows the constraint, or when double uploads are disallowed and the target
                // already exists.
                if (current.constraint != null) {
                    if (!service.app.isConstrainedUploadAllowed(current.constraint)) {
                        current.source.close();
                        return;
                    }

                    if (!service.app.isDoubleUploadAllowed(current.constraint)) {
                        if (service.itemExists(current)) {
                            current.source.close();
                            return;
                        }
                    }
                }

                // Probes the account so an unauthorized error raises the app's auth notice.
                // Failures here, including ones from the checks above, do not stop the upload
                // attempt that follows.
                service.app.api().self().get();
            } catch (Exception e) {
                if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                    service.app.authFailNotify();
                }
            }

            try {
                service.upload(current, this);

                // success or failure replaces the progress notification either way.
                service.success(current);
            } catch (Exception e) {
                Log.w(TAG, "Failed to upload " + current, e);

                service.failure(current);
            }
        }

        /**
         * Evaluated on each call, so a cancelled parent tree, a cancel of this job, or a
         * constraint that stops being allowed mid-transfer all count as cancellation.
         */
        @Override
        public boolean isCancelled() {
            return (parent != null && parent.isCancelled()) ||
                    cancelled ||
                    !service.app.isConstrainedUploadAllowed(current.constraint);
        }

        /**
         * Without a known total, an indeterminate bar is posted once, and lastProgress is set to 0
         * to keep it from repeating.
         */
        @Override
        public void progress(Long transferred, Long total) {
            if (transferred == null || total == null) {
                if (lastProgress < 0) {
                    lastProgress = 0;
                    service.notify(current.name, current.mount, current.path, -1);
                }

                return;
            }

            // Example: 512 of 2048 bytes gives 25. Updates are posted only at 0 or when the
            // percentage rose by at least one since the last post, which limits notification
            // traffic.
            int progress = (int) Math.round((transferred * 100.0) / total);

            if (progress == 0 || progress - lastProgress >= 1) {
                lastProgress = progress;
                service.notify(current.name, current.mount, current.path, progress);
            }
        }
    }

    /**
     * Recreates a document tree on the mount. It first walks every level, creating folders and
     * collecting files, then uploads the files one by one. It is passed as parent to each
     * FileUploader, so cancelling it reaches every file.
     */
    private static class TreeUploader extends CancellableUploader implements Cancellable {
        UploadService service;
        Uri root;
        String mount;
        String path;
        String constraint;
        Queue<Item> items = new LinkedList<>();

        public TreeUploader(UploadService service, Uri root, String mount, String path, String constraint) {
            this.root = root;
            this.mount = mount;
            this.path = path;
            this.constraint = constraint;
            this.service = service;
        }

        /**
         * Depth-first walk of one level. It probes auth, ensures the folder for path exists,
         * recurses into subfolders, and queues an Item for each file. Any failure reports this
         * folder as failed and skips the rest of its children; items queued before that are kept.
         */
        private void uploadLevel(ContentResolver resolver, Uri treeUri, Uri childrenUri, String mount, String path) {
            Cursor childrenCursor = resolver.query(childrenUri, null, null, null, null);

            if (childrenCursor == null) {
                return;
            }

            try {
                try {
                    try {
                        service.app.api().self().get();
                    } catch (Exception e) {
                        if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                            service.app.authFailNotify();
                        }
                    }

                    service.ensureDir(mount, path);

                    while (childrenCursor.moveToNext()) {
                        // Reads the standard document columns for mime type, id and display name,
                        // which a documents provider supplies for each child.
                        String type = childrenCursor.getString(childrenCursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
                        String documentId = childrenCursor.getString(childrenCursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                        String name = childrenCursor.getString(childrenCursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                        if (type.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
                            Uri nextChildrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);

                            // The subfolder's remote path is its display name joined onto the
                            // current path.
                            uploadLevel(resolver, treeUri, nextChildrenUri, mount, PathUtils.join(path, name));
                        } else {
                            Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
                            // Size and stream stay null here; the stream is opened only in run,
                            // and a null size means unknown.
                            Item item = new Item(mount, path, name, type, null, null);

                            item.constraint = constraint;
                            item.uri = fileUri;

                            items.add(item);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to copy a subtree @ " + childrenUri, e);
                    // Names the failed folder through its parent path and last segment, so the
                    // notice shows the folder's name.
                    service.failure(new Item(mount, PathUtils.parent(path), PathUtils.last(path), null, null, null));
                }
            } finally { childrenCursor.close(); }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Reads the tree root's display name so the tree is recreated under path as a folder of
         * that name, then walks it. If the root name cannot be read, nothing is uploaded.
         */
        @Override
        public void run() {
            ContentResolver resolver = service.getContentResolver();
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(root, DocumentsContract.getTreeDocumentId(root));
            String name = null;

            Cursor cursor = resolver.query(docUri, null, null, null, null);

            if (cursor == null) {
                Log.w(TAG, "Failed to get subtree root name.");
                return;
            }

            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                } else {
                    Log.w(TAG, "Failed to get subtree root name.");
                }
            } finally {
                cursor.close();
            }

            if (name == null) return;

            Uri rootChildrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(root, DocumentsContract.getTreeDocumentId(root));

            String rootPath = PathUtils.join(path, name);

            // Every folder is created and every file collected before any file transfer starts.
            uploadLevel(resolver, root, rootChildrenUri, mount, rootPath);

            // each file's stream is opened only when its turn comes
            while (!items.isEmpty()) {
                Item item = items.poll();

                try {
                    item.source = resolver.openInputStream(item.uri);
                } catch (Exception e) {
                    // A file whose stream cannot be opened is reported as failed, and the
                    // remaining files still run.
                    service.failure(item);
                    continue;
                }

                FileUploader fileUploader = new FileUploader(service, item, this);

                fileUploader.run();
            }
        }
    }

    /**
     * One upload target and its source. contentSize null means the size is unknown, extra is
     * passed to change listeners on success, and uri is set only for files found by a tree walk.
     */
    private static class Item {
        public InputStream source;
        public String name;
        public String mount;
        public String path;
        public String constraint;
        public String contentType;
        public Long contentSize;
        public String extra;
        public Uri uri;

        public Item(String mount, String path, String name, String contentType, Long contentSize, InputStream source) {
            this.mount = mount;
            this.path = path;
            this.source = source;
            this.name = name;
            this.contentType = contentType;
            this.contentSize = contentSize;
        }

        /**
         * Items are equal when mount, path and name all match.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Item) {
                Item o = (Item) obj;

                if (o.name.equals(name) && o.path.equals(path) && o.mount.equals(mount)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Built from the same three fields as equals, so equal items get the same hash.
         */
        @Override
        public int hashCode() {
            String descriptor = mount + ":" + PathUtils.join(path, name);

            return descriptor.hashCode();
        }

        /**
         * Used in failure logs to show the file name and its destination mount and folder.
         */
        @Override
        public String toString() {
            return "Upload: " + name + "->(" + mount + ":" + path + ")";
        }
    }
}
