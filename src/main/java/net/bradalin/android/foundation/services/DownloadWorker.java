/*
 * Downloads one file from an API mount in a WorkManager job and stores it in the shared Downloads
 * area, under a folder named after the app. The static download methods pack the request into Data
 * and enqueue it as unique work named by workName. doWork turns that Data into an Item and runs a
 * FileDownloader, which streams the file through IO.copy and reports progress and cancellation
 * back to the worker. Notifications are keyed by hashes of the work name, so the progress
 * notification of a request can be cancelled and replaced by its finished notification. From
 * Android Q the file goes through MediaStore; before Q it is written to the app's external files
 * directory and registered with DownloadManager.
 */
package net.bradalin.android.foundation.services;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.AndroidCompatibility;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.Cancellable;
import net.bradalin.android.foundation.util.IO;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.Progressable;
import net.bradalin.api.rest.v2.data.Files;

public class DownloadWorker extends Worker {
    private static final String TAG = DownloadWorker.class.getName();

    public static final String
        NOTIFICATION_CHANNEL_DOWNLOAD = DownloadWorker.class.getName() + ".DOWNLOAD_CHANNEL";

    public static final String
        ACTION_DOWNLOAD = DownloadWorker.class.getName() + ".ACTION_DOWNLOAD";

    public static final String
        ARG_ACTION = DownloadWorker.class.getName() + ".ARG_ACTION";

    public static final String
        ARG_MOUNT = DownloadWorker.class.getName() + ".ARG_MOUNT";

    public static final String
        ARG_PATH = DownloadWorker.class.getName() + ".ARG_PATH";

    public static final String
        ARG_OPEN = DownloadWorker.class.getName() + ".ARG_OPEN";

    public static final String
        ARG_DST = DownloadWorker.class.getName() + ".ARG_DST";

    /**
     * One download request as read from the input Data; workName ties it to its notifications.
     */
    private static class Item {
        public String mount, path, dst;
        public boolean open;
        public String workName;

        public Item(String mount, String path, String dst, boolean open, String workName) {
            this.mount = mount;
            this.path = path;
            this.dst = dst;
            // When no destination name is given, dst falls back to PathUtils.last of the remote
            // path. When both are null, as in the placeholder item of createEmptyNotification, dst
            // stays null.
            if (dst == null && path != null) {
                this.dst = PathUtils.last(path);
            }
            this.open = open;
            this.workName = workName;
        }
    }

    private ABradalinApp app;
    private NotificationManager notificationManager;

    /**
     * Per-run download state; IO.copy receives this object both as the progress sink and as the
     * cancellation check.
     */
    private class FileDownloader implements Progressable, Cancellable {
        Item item;
        int lastProgress;
        long total;
        boolean cancelled;

        public FileDownloader(Item item) {
            this.item = item;
            // Starting at -1 lets the first 0% report through, because 0 - (-1) = 1 passes the
            // at-least-one-point test in progress.
            this.lastProgress = -1;
            // Zero means the length is unknown; progress then posts nothing and the notification
            // stays indeterminate.
            this.total = 0;
            this.cancelled = false;
        }

        @Override
        public void progress(long current) {
            if (this.total > 0) {
                // Example: total 2000 and current 1010 give 50.5, which rounds to 51.
                int pct = (int) Math.round((100.0 * current) / this.total);
                // Only changes of at least one percent reach the notification, which limits a
                // download to roughly 101 notification updates.
                if (pct - this.lastProgress >= 1) {
                    this.lastProgress = pct;
                    DownloadWorker.this.progress(this.item, pct);
                }
            }
        }

        @Override
        public boolean isCancelled() {
            // Cancellation follows WorkManager's stop state, which the cancel action on the
            // progress notification triggers.
            return DownloadWorker.this.isStopped();
        }

        protected Uri downloadQAndLater() throws IOException {
            String path = this.item.dst;
            String mimeType = MimeUtils.getMimeType(path);

            ContentResolver contentResolver = DownloadWorker.this.app.getContentResolver();
            ContentValues values = new ContentValues();
            // The destination name is used directly as the MediaStore display name, and its
            // extension picks the MIME type.
            values.put(MediaStore.Downloads.DISPLAY_NAME, path);
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + DownloadWorker.this.app.getAppName());
            // IS_PENDING = 1 keeps the entry hidden from other apps while bytes are still being
            // written.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
            values.put(MediaStore.Downloads.OWNER_PACKAGE_NAME, DownloadWorker.this.app.getPackageName());

            Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

            // A null insert result is turned into an IOException so that run reports the download
            // as failed.
            if (uri == null)
                throw new IOException("Failed to insert content URI.");

            OutputStream output = null;
            Files.DownloadResult result = null;

            try {
                try {
                    // The output is opened before the API request, so a failed request still
                    // reaches the catch that deletes the inserted row.
                    output = new ParcelFileDescriptor.AutoCloseOutputStream(contentResolver.openFileDescriptor(uri, "w"));
                    result = DownloadWorker.this.app.api().mounts().mount(this.item.mount).files().download(this.item.path, null);
                    // A missing Content-Length becomes 0, which disables percentage progress.
                    this.total = result.contentLength != null ? result.contentLength : 0;
                    IO.copy(output, result.downloadStream, this, this);
                    // All went well.
                    values.clear();
                    // Clearing IS_PENDING publishes the finished file; the success notification is
                    // posted only after that.
                    values.put(MediaStore.Downloads.IS_PENDING, 0);
                    contentResolver.update(uri, values, null, null);
                    DownloadWorker.this.notifyDownloaded(this.item, uri);
                } catch (IOException ex) {
                    // Remove failed transfer.
                    contentResolver.delete(uri, null, null);
                    // Rethrow.
                    throw ex;
                }
            } finally {
                // Both streams are closed on success and on failure; an error while closing the
                // output is ignored so it cannot replace the original exception.
                if (output != null)
                    try { output.close(); } catch (IOException ex) {}
                if (result != null)
                    result.close();
            }

            return uri;
        }

        /**
         * Used below Android Q: the file is written directly under the app's external files
         * Downloads directory.
         */
        protected Uri downloadBeforeQ() throws IOException {
            String path = this.item.dst;
            String mimeType = MimeUtils.getMimeType(path);

            String localDir = DownloadWorker.this.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + DownloadWorker.this.app.getAppName();
            File localDirObj = new File(localDir);
            if (!localDirObj.exists())
                localDirObj.mkdirs();
            // The local file name is the destination name, so a second download with the same dst
            // overwrites the earlier file.
            String localPath = localDir + File.separator + this.item.dst;
            File localFile = new File(localPath);

            FileOutputStream output = null;
            Files.DownloadResult result = null;

            try {
                result = DownloadWorker.this.app.api().mounts().mount(this.item.mount).files().download(this.item.path, null);

                this.total = result.contentLength != null ? result.contentLength : 0;
                output = new FileOutputStream(localPath);
                IO.copy(output, result.downloadStream, this, this);

                DownloadManager downloadManager = (DownloadManager) DownloadWorker.this.app.getSystemService(Context.DOWNLOAD_SERVICE);
                // The final true asks DownloadManager to show its own completion notification,
                // which is why notifyDownloaded is not called on this path. The false keeps the
                // media scanner from indexing the file.
                long id = downloadManager.addCompletedDownload(path, DownloadWorker.this.app.getResources().getString(R.string.download_note_success, path), false, mimeType, localPath, localFile.length(), true);
                // The returned URI comes from DownloadManager for the new id and is used later to
                // open the file.
                return downloadManager.getUriForDownloadedFile(id);
            } catch (IOException ex) {
                // Remove failed transfer.
                localFile.delete();
                // Rethrow.
                throw ex;
            } finally {
                if (output != null)
                    try { output.close(); } catch (IOException ex) {}
                if (result != null)
                    result.close();
            }
        }

        protected Uri download() throws IOException {
            // -1 posts an indeterminate progress notification before any bytes arrive.
            DownloadWorker.this.progress(this.item, -1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return downloadQAndLater();

            return downloadBeforeQ();
        }

        /**
         * Makes a preliminary API call whose only effect is to report an expired login. Any other
         * error is ignored and the download still runs.
         */
        public Result run() {
            try {
                DownloadWorker.this.app.api().self().get();
            } catch (Exception ex) {
                if (ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
                    DownloadWorker.this.app.authFailNotify();
                }
            }

            try {
                Uri uri = this.download();
                DownloadWorker.this.success(this.item, uri);
                // The success notification and the optional open happen before WorkManager sees
                // the result.
                return Result.success();
            } catch (Exception ex) {
                // Any exception, including one raised by the open or publish steps, ends the work
                // as failed and shows the failure notification.
                Log.w(TAG, "Failed to download " + this.item.mount + ":" + this.item.path, ex);
                DownloadWorker.this.failure(this.item);
                return Result.failure();
            }
        }
    }

    /**
     * ARG_OPEN defaults to false when absent; the missing-dst fallback happens in Item.
     */
    private FileDownloader processDownloadFile(Data params) {
        String mount = params.getString(ARG_MOUNT);
        String path = params.getString(ARG_PATH);
        String dst = params.getString(ARG_DST);
        boolean open = params.getBoolean(ARG_OPEN, false);

        return new FileDownloader(new Item(mount, path, dst, open, workName(params)));
    }

    public DownloadWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);

        // The cast requires the application class to be an ABradalinApp; any other class throws
        // here, before any work runs.
        this.app = (ABradalinApp) this.getApplicationContext();
        this.notificationManager = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);

        ensureNotificationChannel();
    }

    /**
     * Creates the low-importance download channel once on Android O and later; on older versions
     * channels do not exist and the builders ignore the channel id.
     */
    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_DOWNLOAD) == null) {
                NotificationChannel channel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_DOWNLOAD,
                        this.app.getString(R.string.notification_ch_dl_name),
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription(this.app.getString(R.string.notification_ch_dl_desc));
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Builds the identity of a request from every argument. Example: mount "m", path "a/b.txt", no
     * dst and no open flag give "download:<action>:m:a/b.txt:null:false", because absent strings
     * print as null. Identical requests therefore get the same unique work name and the same
     * notification ids.
     */
    private static String workName(Data inputData) {
        return "download:"
                + inputData.getString(ARG_ACTION) + ":"
                + inputData.getString(ARG_MOUNT) + ":"
                + inputData.getString(ARG_PATH) + ":"
                + inputData.getString(ARG_DST) + ":"
                + inputData.getBoolean(ARG_OPEN, false);
    }

    /**
     * The two suffixes give a request separate ids for its ongoing and finished notifications.
     * Using hashCode means different names can in rare cases collide.
     */
    private int progressNotificationId(String name) {
        return (name + ":progress").hashCode();
    }

    private int finishedNotificationId(String name) {
        return (name + ":finished").hashCode();
    }

    protected void failure(Item item) {
        // The progress notification is removed even when notifications are disabled, so an ongoing
        // entry is never left behind.
        this.notificationManager.cancel(progressNotificationId(item.workName));

        if (!this.notificationManager.areNotificationsEnabled())
            return;

        // The request code is the finished-notification id, which keeps the PendingIntents of
        // different failed downloads apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.app, finishedNotificationId(item.workName),
                this.app.downloadFailIntent(item.mount, item.path),
                AndroidCompatibility.mutablePendingIntent());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.app, NOTIFICATION_CHANNEL_DOWNLOAD);
        builder
                .setContentTitle(this.app.getResources().getString(R.string.download_note_failure_title))
                .setSmallIcon(R.drawable.ic_bar_download)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(this.app.getResources().getString(R.string.download_note_failure, item.dst))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        Notification notification = builder.build();
        this.notificationManager.notify(finishedNotificationId(item.workName), notification);
    }

    protected void notifyDownloaded(Item item, Uri uri) {
        if (!this.notificationManager.areNotificationsEnabled())
            return;

        // Immutable because the intent is fully built here; the URI grants in createOpenIntent go
        // to whichever app opens it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.app, 0,
                this.createOpenIntent(item, uri),
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.app, NOTIFICATION_CHANNEL_DOWNLOAD);
        builder
                .setContentTitle(this.app.getResources().getString(R.string.download_note_success_title))
                .setSmallIcon(R.drawable.ic_bar_download)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(this.app.getResources().getString(R.string.download_note_success, item.dst))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        Notification notification = builder.build();
        this.notificationManager.notify(finishedNotificationId(item.workName), notification);
    }

    /**
     * Builds the ongoing notification for this worker. Its cancel action is WorkManager's cancel
     * intent for this work id, and percent below zero selects an indeterminate bar. item must not
     * be null, since its workName is read for the id.
     */
    protected ForegroundInfo createNotification(Item item, int percent) {
        final PendingIntent intent = WorkManager
                .getInstance(this.app)
                .createCancelPendingIntent(getId());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.app, NOTIFICATION_CHANNEL_DOWNLOAD);
        builder
                .setContentTitle(this.app.getResources().getString(R.string.download_note_title))
                .setSmallIcon(R.drawable.ic_bar_download)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setWhen(new Date().getTime())
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        this.app.getResources().getString(R.string.notification_action_cancel),
                        intent);

        if (item != null && item.dst != null)
            builder.setContentText(this.app.getResources().getString(R.string.download_note_current, item.dst));

        if (percent >= 0)
            builder.setProgress(100, percent, false);
        else
            builder.setProgress(0, 0, true);

        Notification notification = builder.build();

        // Uses the same id as progress and getForegroundInfoAsync, so every update replaces one
        // notification per request.
        return new ForegroundInfo(progressNotificationId(item.workName), notification);
    }

    protected ForegroundInfo createEmptyNotification(String workName) {
        // Placeholder with no file name and 0%, used before the FileDownloader has started.
        return createNotification(new Item(null, null, null, false, workName), 0);
    }

    protected void progress(Item item, int percent) {
        ForegroundInfo foregroundInfo = createNotification(item, percent);
        // Posts the notification directly through NotificationManager; because it keeps the same
        // id, it updates the one the foreground info created.
        this.notificationManager.notify(foregroundInfo.getNotificationId(), foregroundInfo.getNotification());
    }

    protected Intent createOpenIntent(Item item, Uri uri) {
        String mimeType = MimeUtils.getMimeType(item.dst);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Read and write URI grants let the viewer access the MediaStore or DownloadManager entry.
        // NEW_TASK is needed because the activity is started from the application context, outside
        // any activity.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    protected void success(Item item, Uri uri) {
        // Clears the progress notification; the finished notification, if any, was already posted
        // during the download.
        this.notificationManager.cancel(progressNotificationId(item.workName));

        if (item.open && uri != null) {
            try {
                // An open failure, for example when no app handles the MIME type, is only logged;
                // the work still counts as successful.
                this.app.startActivity(this.createOpenIntent(item, uri));
            } catch (Exception ex) {
                Log.w(TAG, "Failed to open " + uri, ex);
            }
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Data inputData = getInputData();

        String action = inputData.getString(ARG_ACTION);

        // ACTION_DOWNLOAD is the only action handled; any other action string ends the work as
        // failed without any notification.
        if (action.equals(ACTION_DOWNLOAD)) {
            return this.processDownloadFile(inputData).run();
        } else {
            Log.w(TAG, "Unknown download action: " + action);
        }

        return Result.failure();
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // Completes at once with the empty placeholder notification, whose id matches later
        // progress updates for the same input data.
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ForegroundInfo>() {
            @Override
            public Object attachCompleter(@NonNull CallbackToFutureAdapter.Completer<ForegroundInfo> completer) throws Exception {
                completer.set(DownloadWorker.this.createEmptyNotification(workName(DownloadWorker.this.getInputData())));
                // This string is only a debug label for the future.
                return "Foreground download service.";
            }
        });
    }

    /**
     * Expedited when quota allows, otherwise run as normal work. KEEP means a request whose work
     * name matches pending or running work is dropped, not queued again.
     */
    public static void download(Context context, Data inputData) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag(TAG)
                .setInputData(inputData)
                .build();

        try {
            WorkManager.getInstance(context)
                    .enqueueUniqueWork(workName(inputData), ExistingWorkPolicy.KEEP, request);
        } catch (IllegalStateException ex) {
            // Enqueue failures from an uninitialized WorkManager are logged and swallowed, so the
            // caller gets no signal that nothing was scheduled.
            Log.w(TAG, "Work manager not initialized properly.", ex);
        }
    }

    public static void download(Context context, String mount, String path, String dst, boolean open) {
        Data.Builder inputDataBuilder = new Data.Builder()
                .putString(ARG_ACTION, DownloadWorker.ACTION_DOWNLOAD)
                .putString(ARG_MOUNT, mount)
                .putString(ARG_PATH, path);

        // A null dst or a false open flag is left out of the Data. workName then prints them as
        // null and false, the same as explicit defaults, so deduplication is unaffected.
        if (dst != null) {
            inputDataBuilder.putString(ARG_DST, dst);
        }

        if (open) {
            inputDataBuilder.putBoolean(ARG_OPEN, true);
        }

        DownloadWorker.download(context, inputDataBuilder.build());
    }
}
