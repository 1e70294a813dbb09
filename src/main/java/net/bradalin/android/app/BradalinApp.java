/*
 * Application object that owns the media upload queue database and a lazily built file icon cache,
 * and answers the upload questions the base class asks through its overrides: which constrained
 * uploads may run and which intents and actions a finished or failed transfer notification opens.
 * onCreate opens the database, registers a connectivity receiver and subscribes to change
 * broadcasts, so a queued media entry is marked done when an upload of its source URI is reported.
 * The media upload methods wrap BradalinDB calls and publish EVENT_MEDIA_UPLOAD_NEW or
 * EVENT_MEDIA_UPLOAD_DONE on the event bus so listeners can refresh. Memory trim callbacks evict
 * half or all of the profile picture and icon caches depending on pressure.
 */
package net.bradalin.android.app;

import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Configuration;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.media.MediaBackupWorker;
import net.bradalin.android.app.media.MediaStoreUtils;
import net.bradalin.android.app.media.MediaUploadWorker;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.share.ShareFromActivity;
import net.bradalin.android.app.util.BradalinFileIconCache;
import net.bradalin.android.app.util.ConnectivityReceiver;
import net.bradalin.android.app.util.ProfilePicture;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.EventBus;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.app.R;

public class BradalinApp extends ABradalinApp implements Configuration.Provider {

    /**
     * The class name prefix keeps these event names apart from other names published on the same
     * bus.
     */
    public static final String EVENT_MEDIA_UPLOAD_NEW = BradalinApp.class.getName() + ".EVENT_MEDIA_UPLOAD_NEW";
    public static final String EVENT_MEDIA_UPLOAD_DONE = BradalinApp.class.getName() + ".EVENT_MEDIA_UPLOAD_DONE";

    // a failed media upload is retried after this delay times its attempts
    private static final long MEDIA_UPLOAD_RETRY_DELAY = 5 * 60 * 1000L;

    // settings that stay when another user logs in
    private static final List<String> DEVICE_SETTINGS = Arrays.asList(
            Preferences.PREF_BASE_URL, Preferences.PREF_APP_NAME, Preferences.PREF_LANGUAGE, Preferences.PREF_ICONS_VERSION);

    /**
     * The one queue database, assigned in onCreate; every media upload method below goes through
     * it, so none of them may run before onCreate.
     */
    private BradalinDB db;

    /**
     * Stays null until icons() first builds it; evictCaches skips it while null, so memory
     * trimming never forces the cache into existence.
     */
    private BradalinFileIconCache icons;

    @Override
    public void onCreate() {
        super.onCreate();

        // The BradalinDB constructor opens a writable database, so the upload table is created
        // here on first launch, on the thread running onCreate.
        db = new BradalinDB(this);

        // The receiver is registered for the whole process lifetime and never unregistered;
        // RECEIVER_NOT_EXPORTED keeps other apps out while system connectivity broadcasts still
        // arrive.
        ContextCompat.registerReceiver(this, new ConnectivityReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

        // an upload of a queued media file is done when the upload worker broadcasts its source URI
        EventBus.getInstance().subscribe(ChangeMonitor.EVENT_CHANGE_BROADCAST, new EventBus.EventHandler() {
            @Override
            public void onEvent(EventBus.Event event) {
                // Change broadcasts without an extra give null and are ignored.
                String source = event.getString(ChangeMonitor.ARG_EXTRA);

                // finishBySrcUri is true only when a still pending row had this URI, so change
                // events for unrelated files publish nothing.
                if (source != null && db.finishBySrcUri(source)) {
                    EventBus.getInstance().publish(EVENT_MEDIA_UPLOAD_DONE);

                    // Once one entry is done the worker is asked to continue, so the next due
                    // entry follows without waiting for a retry time.
                    MediaUploadWorker.startWhenNeeded(BradalinApp.this);
                }
            }
        });
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // The default builder adds no custom worker factory or executor; WorkManager takes this
        // configuration from the application because it implements Configuration.Provider.
        return new Configuration.Builder().build();
    }

    @Override
    protected Preferences createPrefs() {
        // Built without a change listener; prefs() casts the base class field back to this
        // subclass.
        return new Preferences(this, null);
    }

    public Preferences prefs() {
        return (Preferences) prefs;
    }

    /**
     * Synchronized so two threads asking at the same moment get the same cache instead of each
     * building one.
     */
    public synchronized BradalinFileIconCache icons() {
        if (icons == null) {
            icons = new BradalinFileIconCache(this);
        }

        return icons;
    }

    public void resetUserSettings() {
        // Removals are only staged on the editor and take effect at apply, so the key set being
        // iterated does not change under the loop.
        SharedPreferences.Editor editor = prefs.edit();

        for (String key : prefs.get().getAll().keySet()) {
            // Every key outside DEVICE_SETTINGS goes, including per-location view modes and sort
            // orders.
            if (!DEVICE_SETTINGS.contains(key)) {
                editor.remove(key);
            }
        }

        editor.apply();
    }

    public boolean isVaultEnabled() {
        // Comes from a build resource, not a user setting, so it cannot change while the app runs.
        return getResources().getBoolean(R.bool.net_bradalin_app_config_vault_enabled);
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // A known but not yet connected network counts as no network.
        return info != null && info.isConnected() ? info : null;
    }

    private boolean isMediaNetworkAllowed() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // Metered status stands in for the Wi-Fi test: with wifi-only on, metered mobile data
        // gives false and an unmetered link gives true; with it off, any connected network passes.
        return getActiveNetwork() != null && (!prefs().isMediaUploadWifiOnly() || !cm.isActiveNetworkMetered());
    }

    private boolean isMediaConstraint(String id) {
        // Only the two media worker constraint ids count as media; every other constraint id is
        // left to the base upload rules.
        return MediaUploadWorker.CONSTRAINT_MEDIA_UPLOAD.equals(id) || MediaBackupWorker.CONSTRAINT_MEDIA_BACKUP.equals(id);
    }

    // queued backup entries upload also while auto upload is off
    public boolean isMediaUploadAllowed() {
        // All three must hold: media upload switched on or pending entries left, backup
        // permissions granted, and a network that the media rule accepts.
        return (prefs().isMediaUploadEnabled() || getMediaUploadCount() > 0)
                && MediaStoreUtils.checkPermissions(this, MediaStoreUtils.MEDIA_ACTION_BACKUP)
                && isMediaNetworkAllowed();
    }

    public boolean isOfflineSyncAllowed() {
        // Offline sync ignores the wifi-only setting and needs only a connected network.
        return getActiveNetwork() != null;
    }

    @Override
    public boolean isConstrainedUploadAllowed(String id) {
        // Non-media constraint ids always pass here; media ones pass only while
        // isMediaNetworkAllowed holds.
        return !isMediaConstraint(id) || isMediaNetworkAllowed();
    }

    @Override
    public boolean isDoubleUploadAllowed(String id) {
        // Returns false for the media upload and backup constraint ids and true for every other
        // id.
        return !isMediaConstraint(id);
    }

    /**
     * Shared by the notification intents: NEW_TASK is needed because it starts from the
     * application context, and CLEAR_TOP brings back an existing BrowserActivity in that task
     * instead of stacking another one.
     */
    private Intent browserIntent(String action, String mountId, String folderPath, String fileName) {
        Intent intent = new Intent(this, BrowserActivity.class);

        intent.setAction(action);
        intent.putExtra(BrowserActivity.ARG_MOUNT, mountId);
        intent.putExtra(BrowserActivity.ARG_PATH, folderPath);
        // Folder-only targets, such as a failed upload, pass null and carry no file extra.
        if (fileName != null) {
            intent.putExtra(BrowserActivity.ARG_FILE, fileName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    @Override
    public Intent uploadOkIntent(String mountId, String filePath) {
        // The file path is split into the folder to open and the name of the file to point at
        // inside it.
        return browserIntent(BrowserActivity.ACTION_UPLOAD_OK, mountId, PathUtils.parent(filePath), PathUtils.last(filePath));
    }

    @Override
    public Intent uploadFailIntent(String mountId, String folderPath) {
        return browserIntent(BrowserActivity.ACTION_UPLOAD_FAIL, mountId, folderPath, null);
    }

    @Override
    public NotificationCompat.Action[] uploadOkActions(String mountId, String filePath) {
        // The request code comes from the mount and path, so notifications for different files
        // keep separate PendingIntents; both actions share it, but their intents name different
        // activities and so stay distinct.
        int requestCode = (mountId + ":" + filePath).hashCode();
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent already held, and
        // FLAG_IMMUTABLE stops receivers from changing the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        Intent open = browserIntent(BrowserActivity.ACTION_UPLOAD_OPEN, mountId, PathUtils.parent(filePath), PathUtils.last(filePath));

        // The share screen gets only these fields, built locally: the MIME type is guessed from
        // the name and permLink is set true without asking the server.
        FFile target = FFile.empty();
        target.mountId = mountId;
        target.path = filePath;
        target.name = PathUtils.last(filePath);
        target.mime = MimeUtils.getMimeType(target.name);
        target.permLink = true;

        Intent share = new Intent(this, ShareFromActivity.class);
        share.putExtra(ShareFromActivity.ARG_TARGET, target);

        return new NotificationCompat.Action[]{
                new NotificationCompat.Action(R.drawable.ic_bar_places, getString(R.string.upload_action_open),
                        PendingIntent.getActivity(this, requestCode, open, flags)),
                new NotificationCompat.Action(R.drawable.ic_bar_share, getString(R.string.menu_share),
                        PendingIntent.getActivity(this, requestCode, share, flags))
        };
    }

    @Override
    public Intent downloadFailIntent(String mountId, String path) {
        // A failed download reuses the open action, showing the parent folder with the file picked
        // out.
        return browserIntent(BrowserActivity.ACTION_UPLOAD_OPEN, mountId, PathUtils.parent(path), PathUtils.last(path));
    }

    public void resetMediaUploads() {
        // This deletes finished rows too, so hasMediaUpload turns false for every source and the
        // same media can be queued again.
        db.clear();

        EventBus.getInstance().publish(EVENT_MEDIA_UPLOAD_DONE);
    }

    public boolean hasMediaUpload(String srcPath) {
        return db.hasUpload(srcPath);
    }

    public void addMediaUpload(String srcPath, String srcUri, String constraint, long taken, String bucket) {
        // A new entry is due at once, the current time being its due time.
        db.addUpload(srcPath, srcUri, constraint, taken, bucket, new Date().getTime());

        EventBus.getInstance().publish(EVENT_MEDIA_UPLOAD_NEW);
    }

    public BradalinDB.UploadEntry getNextMediaUpload() {
        // Returns null when nothing is due yet, even while pending entries wait for a later retry
        // time.
        return db.getNextUpload(new Date().getTime());
    }

    public long getEarliestMediaUploadTimestamp() {
        // Gives -1 when no entry is pending.
        return db.getEarliestDue();
    }

    public void attemptUploadEntry(long id) {
        // Worked example: an entry already tried twice becomes attempt 3 and is due now + 3 ×
        // 300000 ms, fifteen minutes later.
        long due = db.attempt(id, new Date().getTime(), MEDIA_UPLOAD_RETRY_DELAY);

        // retry then, unless the upload is done before
        MediaUploadWorker.start(this, due);
    }

    public void finishMediaUpload(String srcPath) {
        // Publishes only when a pending row matched, so repeated or unknown paths stay silent.
        if (db.finishBySrcPath(srcPath)) {
            EventBus.getInstance().publish(EVENT_MEDIA_UPLOAD_DONE);
        }
    }

    public void finishAllMediaUploads() {
        // Unlike resetMediaUploads, the rows stay as done, so those sources still count as queued
        // and are not added again.
        db.finishAll();

        EventBus.getInstance().publish(EVENT_MEDIA_UPLOAD_DONE);
    }

    public long getMediaUploadCount() {
        // Counts pending entries only, not finished history.
        return db.getCount();
    }

    public void startMediaBackupTask() {
        MediaBackupWorker.start(this);
    }

    private void evictCaches(boolean all) {
        // all drops everything; otherwise about half of each cache is evicted.
        if (all) {
            ProfilePicture.getInstance().evictAll();
        } else {
            ProfilePicture.getInstance().evictHalf();
        }

        // The icon cache is only trimmed if it was ever built.
        if (icons != null) {
            if (all) {
                icons.evictAll();
            } else {
                icons.evictHalf();
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Worked levels: RUNNING_MODERATE (5) trims nothing; RUNNING_LOW (10), RUNNING_CRITICAL
        // (15), UI_HIDDEN (20) and BACKGROUND (40) evict half; MODERATE (60) and COMPLETE (80)
        // evict everything.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            evictCaches(level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Low memory is treated as the worst case and clears both caches completely.
        evictCaches(true);
    }
}
