/*
 * Bound service that hosts a process-wide sync adapter and mirrors offline sync progress in an
 * ongoing, low-priority notification. onCreate creates the shared adapter, gets the notification
 * manager, subscribes to the sync start, update and stop events on the event bus, and makes sure
 * the notification channel exists. From then on the receiver redraws the notification on start and
 * update and removes it on stop. The notification's cancel button sends an intent back to this
 * service, and onStartCommand turns it into a cancel on the adapter. onBind hands out the
 * adapter's binder, and onDestroy drops the event subscription.
 */
package net.bradalin.android.app.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Date;

import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.foundation.util.AndroidCompatibility;
import net.bradalin.android.foundation.util.EventBus;
import net.bradalin.app.R;

public class OfflineSyncService extends Service {
    private static final String TAG = OfflineSyncService.class.getName();
    /**
     * Built from the class name so the channel id cannot clash with other channels in the app.
     */
    public final static String NOTIFICATION_CHANNEL_SYNC = OfflineSyncService.class.getName() + ".SYNC_CHANNEL";
    /**
     * Marks the intent behind the notification's cancel action; onStartCommand compares incoming
     * actions against it.
     */
    private static final String ACTION_CANCEL = OfflineSyncService.class.getName() + ".ACTION_CANCEL";

    /**
     * A single fixed id makes each showNotification replace the previous notification instead of
     * adding another, and lets onSyncStop remove it; it is also the PendingIntent request code.
     */
    private static final int SYNC_NOTIFICATION_ID = 4000;

    private NotificationManager notificationManager;

    private EventBus.Subscription updateReceiver;

    /**
     * Static, so every instance of the service shares one adapter and it outlives a single service
     * instance.
     */
    private static OfflineSyncAdapter adapter = null;

    /**
     * Creates the adapter on first use with the application context; later calls return the same
     * object.
     */
    private synchronized OfflineSyncAdapter getAdapter() {
        if (adapter == null) {
            adapter = new OfflineSyncAdapter(getApplicationContext(), true);
        }
        return adapter;
    }

    private void ensureNotificationChannel() {
        // Channels exist only from Android O (API 26); older versions have no channel to create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Checked first so the channel is created only when it is missing.
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_SYNC) == null) {
                NotificationChannel channel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_SYNC,
                        getString(R.string.notification_ch_sync_name),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(getString(R.string.notification_ch_sync_desc));
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void showNotification() {
        // With notifications turned off nothing is posted, and the adapter's progress is not read.
        if (!notificationManager.areNotificationsEnabled()) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_SYNC);

        Intent intent = new Intent(this, OfflineSyncService.class);
        intent.setAction(ACTION_CANCEL);

        // A service PendingIntent, so tapping the action delivers ACTION_CANCEL to onStartCommand
        // of this service rather than opening an activity.
        PendingIntent cancelIntent = PendingIntent.getService(this, SYNC_NOTIFICATION_ID, intent, AndroidCompatibility.mutablePendingIntent());

        String title = getResources().getString(R.string.sync_note_title);
        String content = getResources().getString(R.string.sync_note_content);

        builder
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_bar_sync)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setWhen((new Date()).getTime())
                .addAction(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        getResources().getString(R.string.sync_cancel),
                        cancelIntent
                );

        // false makes the bar determinate: it fills in proportion to the adapter's current
        // progress over PROGRESS_MAX.
        builder.setProgress(OfflineSyncManager.SyncController.PROGRESS_MAX, getAdapter().getProgress(), false);
        Notification note = builder.build();

        notificationManager.notify(SYNC_NOTIFICATION_ID, note);
    }

    private void onSyncStart() {
        showNotification();
    }

    private void onSyncUpdate() {
        showNotification();
    }

    private void onSyncStop() {
        // Mirrors showNotification: when notifications are off, the cancel call is skipped as
        // well.
        if (!notificationManager.areNotificationsEnabled()) {
            return;
        }

        notificationManager.cancel(SYNC_NOTIFICATION_ID);
    }

    public OfflineSyncService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Creates the shared adapter up front, so a cancel request in onStartCommand finds it.
        getAdapter();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The subscription handle is kept because onDestroy needs it to unsubscribe.
        updateReceiver = EventBus.getInstance().subscribe(new String[]{
                OfflineSyncManager.EVENT_OFFLINE_SYNC_START,
                OfflineSyncManager.EVENT_OFFLINE_SYNC_UPDATE,
                OfflineSyncManager.EVENT_OFFLINE_SYNC_STOP,
        }, new SyncUpdateReceiver());

        ensureNotificationChannel();
    }

    /**
     * Dispatches on the event type string; any other type is ignored.
     */
    private class SyncUpdateReceiver implements EventBus.EventHandler {
        @Override
        public void onEvent(EventBus.Event event) {
            if (event.getType().equals(OfflineSyncManager.EVENT_OFFLINE_SYNC_START)) {
                onSyncStart();
            }
            else if (event.getType().equals(OfflineSyncManager.EVENT_OFFLINE_SYNC_STOP)) {
                onSyncStop();
            }
            else if (event.getType().equals(OfflineSyncManager.EVENT_OFFLINE_SYNC_UPDATE)) {
                onSyncUpdate();
            }
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unsubscribe(updateReceiver);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the adapter's binder, whatever the intent says.
        return getAdapter().getSyncAdapterBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a non-null intent carrying ACTION_CANCEL is handled here; if no adapter exists yet,
        // there is nothing to cancel.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            if (adapter != null) {
                adapter.cancel();
            }
            // START_STICKY asks the system to recreate the service if it is killed; every other
            // intent gets the default result.
            return START_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
