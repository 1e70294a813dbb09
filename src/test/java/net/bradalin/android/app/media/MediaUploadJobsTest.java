package net.bradalin.android.app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.work.impl.background.systemjob.SystemJobService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

import net.bradalin.android.app.Preferences;
import net.bradalin.android.app.FreshProcess;
import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.intro.MediaUploadIntroDialogFragment;
import net.bradalin.android.app.settings.SettingsFragment;
import net.bradalin.android.foundation.ui.dialogs.PermissionExplanationDialogFragment;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** B29 media auto-upload, B30 media backup and B37 the first run, with MediaStore, the network and JobScheduler played as the system does. */
@RunWith(RobolectricTestRunner.class)
public class MediaUploadJobsTest {

    private static final long TAKEN = 1622548800000L; // 2021-06-01

    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void setUp() throws Exception {
        // Permissions start denied so each flow has to ask for them, and the device starts on a
        // mobile network.
        shadowOf(host.app).denyPermissions(MediaStoreUtils.requiredPermissions());
        shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        network(false);
    }

    /** The device is on a working mobile network, or moves to Wi-Fi. */
    private void network(boolean wifi) {
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        // Only Wi-Fi gets an active NetworkInfo and a connectivity broadcast.
        if (wifi) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        }
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        if (wifi) {
            // Not metered is what makes the network count as Wi-Fi for Wi-Fi only uploads.
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** A photo or video as the camera stores it through MediaStore. */
    private Uri shoot(String name) throws IOException {
        boolean video = name.endsWith(".mp4");
        ContentResolver resolver = host.app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        // A fixed date taken keeps the year folder the same on every run.
        values.put(MediaStore.MediaColumns.DATE_TAKEN, TAKEN);
        Uri uri = resolver.insert(video ? MediaStoreUtils.getVideoRootUri() : MediaStoreUtils.getImageRootUri(), values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // Each file holds its own name, so contents are non-empty and differ.
            out.write(name.getBytes());
        }
        return uri;
    }

    private String bucket(Uri uri) {
        try (Cursor c = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.BUCKET_DISPLAY_NAME}, null, null, null)) {
            // MediaStore fills the bucket name from RELATIVE_PATH; the row is expected to exist.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private BrowserActivity browser() throws Exception {
        host.signIn();
        // Plays a fresh process start, so the app starts as after a launch from cold.
        FreshProcess.start(host.app);
        host.launchApp();
        return host.launch(BrowserActivity.class, host.waitForStart(BrowserActivity.class));
    }

    private <T extends Fragment> T find(BrowserActivity browser, Class<T> type) {
        for (Fragment f : browser.getSupportFragmentManager().getFragments()) {
            // Fragments being removed are not resumed and so are skipped.
            if (type.isInstance(f) && f.isResumed()) {
                return type.cast(f);
            }
        }
        return null;
    }

    private <T extends Fragment> T shown(BrowserActivity browser, Class<T> type) {
        host.waitFor(type.getSimpleName(), () -> find(browser, type) != null);
        return find(browser, type);
    }

    private void confirm(BrowserActivity browser, Class<? extends DialogFragment> type) {
        ((AlertDialog) shown(browser, type).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the next step looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's permission dialog returns the user's answer. */
    private String[] permissionAnswer(BrowserActivity browser, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(browser).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granted before the callback, so permission checks made inside it already pass.
            shadowOf(host.app).grantPermissions(request.requestedPermissions);
        }
        browser.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request.requestedPermissions;
    }

    private JobInfo mediaWatch() {
        for (JobInfo job : host.app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            // The media watch is the only pending job with trigger content URIs.
            if (job.getTriggerContentUris() != null) {
                return job;
            }
        }
        return null;
    }

    /** JobScheduler runs the job waiting for MediaStore changes, as the system does after new media. */
    private void mediaStoreChanged() {
        host.waitFor("the media watch job", () -> mediaWatch() != null);
        JobInfo job = mediaWatch();
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false,
                new Uri[]{MediaStoreUtils.getImageRootUri()}, new String[]{MediaStore.AUTHORITY}, null);
        // Runs the job through WorkManager's job service, with the image collection as the changed
        // URI.
        Robolectric.buildService(SystemJobService.class).create().get().onStartJob(params);
    }

    private SettingsFragment settings(BrowserActivity browser) {
        // Settings are opened only once the home folder is shown.
        host.waitFor("the home folder", () -> browser.getSupportFragmentManager().findFragmentById(R.id.frag) != null);
        browser.settings();
        return shown(browser, SettingsFragment.class);
    }

    /**
     * True only if every name is a file in the folder; no names gives true.
     */
    private static boolean uploaded(File folder, String... names) {
        for (String name : names) {
            if (!new File(folder, name).isFile()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void firstRunAsksForNotificationsThenShowsTheMediaUploadIntro() throws Exception {
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // With notifications off, the explanation comes before any media upload intro.
        shadowOf(notifications).setNotificationsEnabled(false);
        BrowserActivity browser = browser();
        confirm(browser, PermissionExplanationDialogFragment.class);
        // The intro waits until the notification answer is in.
        assertNull(find(browser, MediaUploadIntroDialogFragment.class));
        shadowOf(notifications).setNotificationsEnabled(true);
        // Only the notification permission is asked for here.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, permissionAnswer(browser, true));
        shown(browser, MediaUploadIntroDialogFragment.class);
        assertFalse(host.app.prefs().isFirstTimer());
    }

    @Test
    public void newPhotosAndVideosAreUploadedOnWifiIntoTheDestinationFolder() throws Exception {
        Uri before = shoot("OLD.jpg");
        ContentValues lastWeek = new ContentValues();
        // Added a week ago (7 * 24 * 3600 = 604800 s), so it predates the switch and is not
        // uploaded.
        lastWeek.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000 - 7 * 24 * 3600);
        host.app.getContentResolver().update(before, lastWeek, null, null);
        // Organised by year and by app: destination/year/bucket.
        host.app.prefs().edit().putStringSet(Preferences.PREF_MEDIA_UPLOAD_ORGANIZE, new HashSet<>(Arrays.asList("year", "app"))).apply();
        BrowserActivity browser = browser();
        MediaUploadIntroDialogFragment intro = shown(browser, MediaUploadIntroDialogFragment.class);
        intro.requireView().findViewById(R.id.media_upload_enable).performClick();
        intro.requireView().findViewById(R.id.dlg_button).performClick();
        confirm(browser, PermissionExplanationDialogFragment.class);
        permissionAnswer(browser, true);

        Thread.sleep(1100); // MediaStore counts in seconds: the new shots come after the switch
        shoot("IMG_1.jpg");
        shoot("VID_1.mp4");
        mediaStoreChanged();
        host.waitFor("the queue", () -> host.app.getMediaUploadCount() == 2);
        // The year folder follows the date taken, not the upload time.
        File destination = new File(host.home, host.app.prefs().getMediaUploadDestination().path + "/2021/" + bucket(before));
        // Gives uploads time to start on the mobile network, which must not happen.
        Thread.sleep(500);
        assertFalse(destination.exists()); // Wi-Fi only

        network(true);
        host.waitFor("the uploads", () -> uploaded(destination, "IMG_1.jpg", "VID_1.mp4") && host.app.getMediaUploadCount() == 0);
        assertFalse(new File(destination, "OLD.jpg").exists());
    }

    @Test
    public void fromSettingsQueuedMediaWaitForWifiAndCancelAllDropsThem() throws Exception {
        // Permissions granted and the first run done, so enabling from settings shows no dialogs.
        shadowOf(host.app).grantPermissions(MediaStoreUtils.requiredPermissions());
        host.app.prefs().setFirstTimer(false);
        BrowserActivity browser = browser();
        SettingsFragment settings = settings(browser);
        settings.findPreference(Preferences.PREF_MEDIA_UPLOAD_ENABLED).performClick();
        host.waitFor("the media watch job", () -> mediaWatch() != null);

        Thread.sleep(1100);
        shoot("IMG_2.jpg");
        mediaStoreChanged();
        host.waitFor("the queue", () -> host.app.getMediaUploadCount() == 1);
        Thread.sleep(500);
        assertEquals(1, host.app.getMediaUploadCount()); // Wi-Fi only

        host.waitFor("the cancel entry", () -> settings.findPreference("media.upload.cancel").isEnabled());
        settings.findPreference("media.upload.cancel").performClick();
        // Cancel empties the queue at once.
        assertEquals(0, host.app.getMediaUploadCount());
        network(true);
        // On Wi-Fi nothing is left to upload, so the destination is never made.
        Thread.sleep(1000);
        assertFalse(new File(host.home, host.app.prefs().getMediaUploadDestination().path).exists());
    }

    @Test
    public void backupUploadsAllExistingMediaOnce() throws Exception {
        shoot("A.jpg");
        shoot("B.mp4");
        host.app.prefs().setFirstTimer(false);
        BrowserActivity browser = browser();
        // Wi-Fi first, so the backup can run as soon as it is confirmed.
        network(true);
        settings(browser).findPreference("media.upload.backup").performClick();
        // The backup is confirmed, then the permission explanation.
        confirm(browser, BrowserActivity.ConfirmStartBackupDialog.class);
        confirm(browser, PermissionExplanationDialogFragment.class);
        permissionAnswer(browser, true);
        File destination = new File(host.home, host.app.prefs().getMediaUploadDestination().path);
        host.waitFor("the backup", () -> uploaded(destination, "A.jpg", "B.mp4") && host.app.getMediaUploadCount() == 0);
        // The backup runs once: afterwards both backup and auto-upload are off.
        assertFalse(host.app.prefs().isMediaBackupEnabled());
        assertFalse(host.app.prefs().isMediaUploadEnabled());
    }
}
