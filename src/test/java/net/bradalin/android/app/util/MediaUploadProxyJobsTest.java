package net.bradalin.android.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.work.WorkManager;

import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.media.MediaBackupWorker;
import net.bradalin.android.app.media.MediaStoreUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** B38 the old media-upload permission screen, started by an Intent: it asks for the media permissions and enables the upload. */
@RunWith(RobolectricTestRunner.class)
public class MediaUploadProxyJobsTest {

    /**
     * Each test gets its own signed-in host, so preferences and work scheduled in one test do not
     * reach the other.
     */
    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void setUp() throws Exception {
        host.signIn();
    }

    /**
     * A non-null caller goes through the backup request; null goes through the upload request from
     * the application context. Either way the proxy's start intent is awaited and then launched.
     */
    private MediaUploadProxyActivity start(Activity caller) {
        if (caller != null) {
            MediaUploadProxyActivity.requestPermissionForMediaBackup(caller);
        } else {
            MediaUploadProxyActivity.requestPermissionsForMediaUpload(host.app);
        }
        return host.launch(MediaUploadProxyActivity.class, host.waitForStart(MediaUploadProxyActivity.class));
    }

    /** The system's permission dialog: the user answers, the system grants and reports back. */
    private void answer(MediaUploadProxyActivity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The proxy must ask for exactly the required media permissions, in the same order, since
        // assertArrayEquals compares element by element.
        assertArrayEquals(MediaStoreUtils.requiredPermissions(), request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Grant before reporting back, as the system does, so that a permission check inside
        // onRequestPermissionsResult already sees the grant.
        if (allow) {
            shadowOf(host.app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void theUploadIsEnabledOnceTheMediaPermissionsAreGranted() throws Exception {
        host.app.prefs().setMediaUploadEnabled(true);
        MediaUploadProxyActivity.requestPermissionsForMediaUploadWithLocation(host.app);
        MediaUploadProxyActivity activity = host.launch(MediaUploadProxyActivity.class, host.waitForStart(MediaUploadProxyActivity.class));
        // The proxy stays open while the permission dialog is pending and only finishes once the
        // answer comes in.
        assertFalse(activity.isFinishing());
        answer(activity, true);
        assertTrue(activity.isFinishing());
        assertTrue(host.app.prefs().isMediaUploadEnabled());
        assertTrue(MediaStoreUtils.checkPermissions(host.app, MediaStoreUtils.MEDIA_ACTION_AUTOUPLOAD));

        // with the permissions there, the backup request enables it and starts it at once
        assertTrue(start(activity).isFinishing());
        assertTrue(host.app.prefs().isMediaBackupEnabled());
        // The backup is started as unique work named after MediaBackupWorker's class name.
        assertFalse(WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(MediaBackupWorker.class.getName()).get().isEmpty());
    }

    @Test
    public void refusedPermissionsTurnTheUploadOff() throws Exception {
        host.app.prefs().setMediaUploadEnabled(true);
        host.app.prefs().setMediaBackupEnabled(true);
        // Both flags start on, so the test shows that one refusal clears the upload and the backup
        // together.
        MediaUploadProxyActivity activity = start(null);
        answer(activity, false);
        assertTrue(activity.isFinishing());
        assertFalse(host.app.prefs().isMediaUploadEnabled());
        assertFalse(host.app.prefs().isMediaBackupEnabled());
    }
}
