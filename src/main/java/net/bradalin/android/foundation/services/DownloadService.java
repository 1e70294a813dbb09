/*
 * Foreground service that downloads files from the server API one at a time into the shared
 * Downloads area. download() sends ACTION_DOWNLOAD intents, and onStartCommand queues them in
 * jobQueue. If no worker exists, it starts a single Downloader thread, which runs one
 * FileDownloader per queued intent and stops the service once the queue is empty. ACTION_CANCEL
 * clears the queue and cancels the running transfer. Progress goes to one ongoing notification,
 * while results post separate notifications with rotating ids. The jobQueue monitor guards the
 * queue, downloader and lastStartId together.
 */
package net.bradalin.android.foundation.services;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.Cancellable;
import net.bradalin.android.foundation.util.IO;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.Progressable;
import net.bradalin.android.foundation.util.RollingIdGenerator;
import net.bradalin.api.rest.v2.data.Files;

public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getName();

    /**
     * Channel used by every notification here; onCreate creates it on Android O and later.
     */
    private static final String NOTIFICATION_CHANNEL_DOWNLOAD = DownloadService.class
            .getName() + ".DOWNLOAD_CHANNEL";

    /**
     * Bounds handed to RollingIdGenerator for result notifications, kept apart from the progress
     * id 3000 so results never replace the progress notification.
     */
    private static final int FINISHED_NOTIFICATION_ID_BASE = 3100;
    private static final int FINISHED_NOTIFICATION_ID_MAX = 3116;

    /**
     * One id for the ongoing notification: it is given to startForeground, and notify() reposts
     * under it, so progress updates change the foreground notification in place.
     */
    private static final int PROGRESS_NOTIFICATION_ID = 3000;

    public static final String ACTION_DOWNLOAD = DownloadService.class.getName()
            + ".ACTION_DOWNLOAD";
    public static final String ACTION_CANCEL = DownloadService.class.getName()
            + ".ACTION_CANCEL";
    public static final String ARG_MOUNT = DownloadService.class.getName()
            + ".ARG_MOUNT";
    public static final String ARG_PATH = DownloadService.class.getName()
            + ".ARG_PATH";
    public static final String ARG_OPEN = DownloadService.class.getName()
            + ".ARG_OPEN";
    public static final String ARG_DST = DownloadService.class.getName()
            + ".ARG_DST";

    /**
     * Static, so result ids keep rotating across service instances instead of restarting at the
     * base.
     */
    private static RollingIdGenerator finishedId = new RollingIdGenerator(
            FINISHED_NOTIFICATION_ID_BASE, FINISHED_NOTIFICATION_ID_MAX);

    private void setupForegroundService() {
        // Starts with an empty notification (no file name, progress 0) until the first real
        // update.
        startForeground(PROGRESS_NOTIFICATION_ID, createEmptyNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, because a service launched through startForegroundService must
        // call startForeground promptly after each such start.
        setupForegroundService();

        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // Held so the Downloader cannot take a new job between clearing the queue and
                // cancelling. lastStartId is updated so that stopSelf(lastStartId) also covers
                // this start request.
                synchronized (jobQueue) {
                    lastStartId = startId;
                    jobQueue.clear();
                    if (downloader != null) {
                        downloader.cancel();
                    }
                }
            } else {
                synchronized (jobQueue) {
                    lastStartId = startId;
                    // Any action other than cancel is queued; the worker skips null actions and
                    // logs unknown ones.
                    jobQueue.add(intent);
                    // A null downloader means no worker is running. The worker sets it back to
                    // null under this same lock just before exiting, so a job added afterwards
                    // always gets a new thread.
                    if (downloader == null) {
                        downloader = new Downloader();
                        downloader.start();
                    }
                }
            }
        }

        // If the process is killed, the service is not recreated until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Single worker thread: it drains jobQueue in order and runs each download on itself.
     */
    private class Downloader extends Thread {
        /**
         * Guarded by this object's monitor so cancel() and run() agree on which transfer is
         * current.
         */
        FileDownloader fileDownloader;
        // a cancel that came after the current job was taken, before its downloader was set
        boolean cancelled;

        /**
         * Called by the service thread while it holds the jobQueue lock. It marks the job
         * cancelled and forwards the cancel to the running transfer, if there is one.
         */
        public void cancel() {
            synchronized (this) {
                cancelled = true;
                FileDownloader fd = fileDownloader;
                if (fd != null) {
                    fd.cancel();
                }
            }
        }

        @Override
        public void run() {
            fileDownloader = null;
            for (;;) {
                Intent intent = null;
                synchronized (jobQueue) {
                    try {
                        // The empty check and the exit happen under the queue lock. A concurrent
                        // onStartCommand therefore either queues before this check and is taken,
                        // or sees downloader as null and starts a new thread.
                        // stopSelf(lastStartId) stops only if no later start request has arrived.
                        if (jobQueue.isEmpty()) {
                            downloader = null;
                            stopForeground(true);
                            stopSelf(lastStartId);
                            return;
                        }
                        intent = jobQueue.remove();
                        // Resets the flag for the new job; a cancel that arrives after this point
                        // is picked up at the check below.
                        cancelled = false;
                    } catch (Exception e) {
                        // On any error taking a job, the loop tries again.
                        continue;
                    }
                }
                if (intent == null) {
                    continue;
                }
                String action = intent.getAction();
                if (action == null) {
                    continue;
                }
                Bundle args = intent.getExtras();
                if (action.equals(ACTION_DOWNLOAD)) {
                    // The mount and path come from the extras; dst may be null, and open defaults
                    // to false.
                    String mount = args.getString(ARG_MOUNT);
                    String path = args.getString(ARG_PATH);
                    String dst = args.getString(ARG_DST);
                    boolean open = args.getBoolean(ARG_OPEN, false);

                    // Creating the transfer and checking the flag under one lock means a cancel
                    // cannot fall between the two steps.
                    synchronized (this) {
                        fileDownloader = new FileDownloader(new Item(mount, path,
                                dst, open), app, DownloadService.this);
                        if (cancelled) {
                            fileDownloader.cancel();
                        }
                    }
                    // Runs outside the lock, so cancel() can reach this transfer while it copies.
                    fileDownloader.run();
                    synchronized (this) {
                        // Cleared so a later cancel does not target a finished transfer.
                        fileDownloader = null;
                    }
                } else {
                    Log.w(TAG, "Unknown download action: " + action);
                }
            }
        }
    }

    /**
     * One download request. When no destination name is given, the name comes from
     * PathUtils.last(path).
     */
    private static class Item {
        public String mount;
        public String path;
        public String dst;
        public boolean open;

        public Item(String mount, String path, String dst, boolean open) {
            this.mount = mount;
            this.path = path;
            this.dst = dst;
            if (this.dst == null) {
                this.dst = PathUtils.last(path);
            }
            this.open = open;
        }
    }

    /**
     * One transfer. It passes itself to IO.copy as both the cancellation check and the progress
     * listener.
     */
    private static class FileDownloader implements Runnable, Cancellable,
            Progressable {
        ABradalinApp app;
        DownloadService service;
        Item item;
        /**
         * Byte count from the response's contentLength. It stays 0 when the length is unknown,
         * which turns progress reporting off.
         */
        long total;
        /**
         * Starts at -1 so a first report of 0 percent still posts an update.
         */
        int lastProgress;
        /**
         * Volatile because cancel() is called from the service thread while the worker thread
         * reads the flag.
         */
        volatile boolean cancelled;

        public FileDownloader(Item item, ABradalinApp app,
                DownloadService service) {
            this.app = app;
            this.service = service;
            this.item = item;
            this.lastProgress = -1;
            this.total = 0;
            this.cancelled = false;
        }

        public void run() {
            work();
        }

        @Override
        public void progress(long download) {
            if (total > 0) {
                int progress = (int) Math.round(download * 100.0 / total);
                if (progress - lastProgress >= 1) {
                    lastProgress = progress;
                    service.notify(item, progress);
                }
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Android Q and later: inserts a MediaStore Downloads row under Downloads/<app name> and
         * writes through its file descriptor. It then clears IS_PENDING to publish the entry and
         * posts its own success notification. On IOException the row is deleted and the exception
         * rethrown.
         */
        protected Uri downloadQAndLater() throws IOException {
            String fileName = item.dst;
            String mimeType = MimeUtils.getMimeType(fileName);
            ContentResolver resolver = app.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + File.separator
                            + app.getAppName());
            // While pending, the entry stays hidden from other apps; it is cleared after the copy
            // completes.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME,
                    app.getPackageName());

            Uri dstUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    values);
            OutputStream outputStream = null;
            Files.DownloadResult dr = null;
            try {
                ParcelFileDescriptor pfd = resolver.openFileDescriptor(dstUri,
                        "w");
                outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
                dr = app.api().mounts().mount(item.mount).files()
                        .download(item.path, null);
                // Sets total before the copy, so progress() has a base.
                total = dr.contentLength != null ? dr.contentLength : 0;

                IO.copy(outputStream, dr.downloadStream, this, this);

                // Cleared so the update below changes only IS_PENDING.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(dstUri, values, null, null);

                service.notifyDownloaded(item, dstUri);
                return dstUri;
            } catch (IOException e) {
                // Removes the partial entry. Errors from the delete are swallowed so that the
                // original IOException is the one rethrown.
                try {
                    resolver.delete(dstUri, null, null);
                } catch (Throwable th) {
                }
                throw e;
            } finally {
                // Runs on every path, closing the output and the download response.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (dr != null) {
                    dr.close();
                }
            }
        }

        /**
         * Before Android Q: writes to Downloads/<app name> in the app-specific external files
         * directory, creating it if needed. It then registers the file with DownloadManager. This
         * path does not call notifyDownloaded, because addCompletedDownload is told to show its
         * own completion notification.
         */
        protected Uri downloadBeforeQ() throws IOException {
            String fileName = item.dst;
            String mimeType = MimeUtils.getMimeType(fileName);
            String storageDir = app
                    .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    + File.separator
                    + app.getAppName();
            File dir = new File(storageDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String dstPath = storageDir + File.separator + item.dst;
            File f = new File(dstPath);
            FileOutputStream fos = null;
            Files.DownloadResult dr = null;
            try {
                dr = app.api().mounts().mount(item.mount).files()
                        .download(item.path, null);
                total = dr.contentLength != null ? dr.contentLength : 0;

                fos = new FileOutputStream(dstPath);

                IO.copy(fos, dr.downloadStream, this, this);

                DownloadManager dm = (DownloadManager) app
                        .getSystemService(DOWNLOAD_SERVICE);
                // Arguments: title, description, not scanned by the media scanner, MIME type,
                // absolute path, size in bytes, and show a notification.
                long id = dm.addCompletedDownload(fileName, app.getResources()
                        .getString(R.string.download_note_success, fileName),
                        false, mimeType, dstPath, f.length(), true);
                // Returns DownloadManager's content Uri for the registered file, which success()
                // uses to open it.
                Uri uri = dm.getUriForDownloadedFile(id);

                return uri;
            } catch (IOException e) {
                try {
                    // Removes the partial file before rethrowing.
                    f.delete();
                } catch (Throwable th) {
                }
                throw e;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
                if (dr != null) {
                    dr.close();
                }
            }
        }

        protected Uri download() throws IOException {
            // -1 makes the progress bar indeterminate until byte counts arrive.
            service.notify(item, -1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return downloadQAndLater();
            } else {
                return downloadBeforeQ();
            }
        }

        private void work() {
            try {
                // test the session, see whether we need to relogin
                try {
                    // The result is ignored. Only an UNAUTHORIZED cause triggers the re-login
                    // notification; any other error is skipped, and the download is still
                    // attempted.
                    app.api().self().get();
                } catch (Exception e) {
                    if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                        app.authFailNotify();
                    }
                }
                // download
                Uri uri = download();
                service.success(item, uri);
            } catch (Exception e) {
                Log.w(TAG, "Failed to download " + item.mount + ":" + item.path, e);
                service.failure(item);
            }
        }
    }

    /**
     * The monitor of this queue also guards downloader and lastStartId.
     */
    private Queue<Intent> jobQueue;
    private Downloader downloader;
    /**
     * Id of the latest start request, passed to stopSelf(int) when the worker finishes.
     */
    private int lastStartId;
    private ABradalinApp app;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (ABradalinApp) getApplication();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. Low importance keeps the
        // progress notification from making sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel downloadChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_DOWNLOAD,
                    getString(R.string.notification_ch_dl_name),
                    NotificationManager.IMPORTANCE_LOW);
            downloadChannel
                    .setDescription(getString(R.string.notification_ch_dl_desc));
            notificationManager.createNotificationChannel(downloadChannel);
        }
        jobQueue = new LinkedList<>();
        downloader = null;
        setupForegroundService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops pending jobs and signals the running transfer to cancel. Setting downloader to
        // null here mirrors what the worker does on exit.
        synchronized (jobQueue) {
            jobQueue.clear();
            if (downloader != null) {
                downloader.cancel();
                downloader = null;
            }
        }
        super.onDestroy();
    }

    /**
     * High-priority notification that opens the app's failure screen for this item. Each call
     * takes a new id from finishedId, so several failures can show at once.
     */
    protected void failure(Item item) {
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                app.downloadFailIntent(item.mount, item.path), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this,
                NOTIFICATION_CHANNEL_DOWNLOAD);
        builder.setContentTitle(
                getResources().getString(R.string.download_note_failure_title))
                .setSmallIcon(R.drawable.ic_bar_download)
                .setPriority(Notification.PRIORITY_HIGH).setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(getResources().getString(
                        R.string.download_note_failure, item.dst))
                .setContentIntent(intent).setAutoCancel(true);
        notificationManager.notify(finishedId.next(),
                builder.build());
    }

    /**
     * Posted only on the Q and later path. Tapping it opens the file through createOpenIntent.
     */
    protected void notifyDownloaded(Item item, Uri uri) {
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                createOpenIntent(item, uri), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this,
                NOTIFICATION_CHANNEL_DOWNLOAD);
        builder.setContentTitle(
                getResources().getString(R.string.download_note_success_title))
                .setSmallIcon(R.drawable.ic_bar_download)
                .setPriority(Notification.PRIORITY_DEFAULT).setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(getResources().getString(
                        R.string.download_note_success, item.dst))
                .setContentIntent(intent).setAutoCancel(true);
        notificationManager.notify(finishedId.next(),
                builder.build());
    }

    /**
     * Builds the ongoing progress notification, with a Cancel action that sends ACTION_CANCEL back
     * to this service. A null item omits the file line. A negative progress shows an indeterminate
     * bar; otherwise the bar is on a 0 to 100 scale.
     */
    protected Notification createNotification(Item item, int progress) {
        PendingIntent intent = PendingIntent.getService(this, 0,
                getCancellationIntent(this), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this,
                NOTIFICATION_CHANNEL_DOWNLOAD);
        builder.setContentTitle(getResources().getString(
                R.string.download_note_title))
                .setSmallIcon(R.drawable.ic_bar_download)
                .setPriority(Notification.PRIORITY_LOW).setOngoing(true)
                .setWhen(new Date().getTime())
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getResources()
                                .getString(R.string.notification_action_cancel),
                        intent);
        if (item != null) {
            builder.setContentText(getResources().getString(
                    R.string.download_note_current, item.dst));
        }
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        } else {
            builder.setProgress(0, 0, true);
        }
        return builder.build();
    }

    protected Notification createEmptyNotification() {
        return createNotification(null, 0);
    }

    /**
     * Reposts under the foreground id, replacing the current progress notification.
     */
    protected void notify(Item item, int progress) {
        notificationManager.notify(PROGRESS_NOTIFICATION_ID,
                createNotification(item, progress));
    }

    /**
     * Grants the viewer access to the Uri. NEW_TASK is needed because the intent is started from a
     * service, not an activity.
     */
    protected Intent createOpenIntent(Item item, Uri uri) {
        String mimeType = MimeUtils.getMimeType(item.dst);
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(uri, mimeType);
        openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        return openIntent;
    }

    protected void success(Item item, Uri uri) {
        // Removes the progress notification. If the item asked to be opened, it then opens the
        // file; a failure to open is only logged.
        notificationManager.cancel(PROGRESS_NOTIFICATION_ID);
        if (item.open && uri != null) {
            try {
                startActivity(createOpenIntent(item, uri));
            } catch (Exception e) {
                Log.w(TAG, "Failed to open " + uri, e);
            }
        }
    }

    /**
     * Entry point for callers. The dst and open extras are added only when set, so the worker sees
     * null and false by default. startForegroundService is what requires the prompt
     * startForeground in onStartCommand.
     */
    public static void download(Context ctx, String mount, String path,
                                String dst, boolean open) {
        Intent intent = new Intent(ctx, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(ARG_MOUNT, mount);
        intent.putExtra(ARG_PATH, path);
        if (dst != null) {
            intent.putExtra(ARG_DST, dst);
        }
        if (open) {
            intent.putExtra(ARG_OPEN, open);
        }
        ContextCompat.startForegroundService(ctx, intent);
    }

    /**
     * Intent used by the notification's Cancel action; onStartCommand handles it by clearing the
     * queue.
     */
    public static Intent getCancellationIntent(Context ctx) {
        Intent intent = new Intent(ctx, DownloadService.class);
        intent.setAction(ACTION_CANCEL);
        return intent;
    }
}
