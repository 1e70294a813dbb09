package net.bradalin.android.app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.eclipsesource.json.JsonArray;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.files.OfflineFilesProvider;
import net.bradalin.android.app.saf.DocumentCache;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

/** B26: the offline sync as the system runs it, the confirmation of pushed folders, the progress notification and its cancel. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSyncJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    private String auth;

    @Before
    public void setUp() throws Exception {
        // The server's Docs folder holds a.txt ("Hello", 5 bytes) before sign-in.
        assertTrue(new File(host.home, "Docs").mkdirs());
        Files.write(new File(host.home, "Docs/a.txt").toPath(), "Hello".getBytes(StandardCharsets.UTF_8));
        host.signIn();
        // auth is the provider authority, which the confirmation test uses to count sync requests.
        auth = SystemSync.start(host);
    }

    private String local(String path) throws Exception {
        // Null means the path is not offline under /Docs, which callers assert on.
        for (FFile f : OfflineSyncManager.getInstance(host.app).getOfflineFiles("m1", "/Docs")) {
            if (f.path.equals(path)) {
                return new String(Files.readAllBytes(new File(((OfflineFilesProvider.FFileOffline) f).localPath).toPath()),
                        StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    @Test
    public void syncBringsServerChangesDown() throws Exception {
        OfflineSyncManager.getInstance(host.app).saveOffline("m1", "/Docs", "Docs", true, false);
        // The same service instance runs every sync in the test.
        OfflineSyncService service = SystemSync.service();
        SystemSync.sync(host, service);
        assertEquals("Hello", local("/Docs/a.txt"));

        Files.write(new File(host.home, "Docs/a.txt").toPath(), "Hello again".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(host.home, "Docs/c.txt").toPath(), "New".getBytes(StandardCharsets.UTF_8));
        SyncResult result = SystemSync.sync(host, service);
        assertEquals("Hello again", local("/Docs/a.txt"));
        assertEquals("New", local("/Docs/c.txt"));
        // The changed a.txt counts as one update and the new c.txt as one insert.
        assertEquals(1, result.stats.numUpdates);
        assertEquals(1, result.stats.numInserts);

        assertTrue(new File(host.home, "Docs/c.txt").delete());
        SystemSync.sync(host, service);
        assertNull(local("/Docs/c.txt"));
        // Only a.txt is left offline once c.txt is gone from the server.
        assertEquals(1, DocumentCache.getInstance(host.app).getOfflineFilesCount());
    }

    /** A file whose name starts with another's in the same folder is kept offline at every sync. */
    @Test
    public void aFileNamedAfterAnotherStaysOffline() throws Exception {
        // "a.txt.bak" begins with "a.txt"; a second sync over the existing offline state must keep
        // both files.
        Files.write(new File(host.home, "Docs/a.txt.bak").toPath(), "Old".getBytes(StandardCharsets.UTF_8));
        OfflineSyncManager.getInstance(host.app).saveOffline("m1", "/Docs", "Docs", true, false);
        OfflineSyncService service = SystemSync.service();
        SystemSync.sync(host, service);
        SystemSync.sync(host, service);
        assertEquals("Hello", local("/Docs/a.txt"));
        assertEquals("Old", local("/Docs/a.txt.bak"));
    }

    /** With no network the system is asked to retry in five minutes; with the server gone the files stay offline. */
    @Test
    public void aSyncThatCannotGoOnKeepsTheFilesAndRetriesSoon() throws Exception {
        OfflineSyncManager.getInstance(host.app).saveOffline("m1", "/Docs", "Docs", true, false);
        OfflineSyncService service = SystemSync.service();
        SystemSync.sync(host, service);

        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the sync cannot go on.
        shadowOf(cm).setActiveNetworkInfo(null);
        // delayUntil is in seconds, so now is taken in seconds before the sync starts.
        long now = System.currentTimeMillis() / 1000;
        long delay = SystemSync.sync(host, service).delayUntil - now;
        // Five minutes is 300 s; 299 allows for truncating now, and 360 leaves a minute for a slow
        // run.
        assertTrue(String.valueOf(delay), delay >= 299 && delay <= 360);

        shadowOf(cm).setActiveNetworkInfo(network);
        // The network is back but the server is stopped, so the sync fails and the offline copies
        // must stay.
        host.stop();
        assertTrue(SystemSync.sync(host, service).hasError());
        assertEquals("Hello", local("/Docs/a.txt"));
    }

    /** An update from a version 2 database makes roots of its offline files only, not of every cached file. */
    @Test
    public void anUpdateKeepsOnlyTheOfflineFilesOffline() throws Exception {
        // The cache is stopped before its database file is replaced by a version 2 one, which
        // start() then updates.
        DocumentCache.getInstance(host.app).stop();
        assertTrue(host.app.deleteDatabase("bradalin.provider.db"));
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(host.app.getDatabasePath("bradalin.provider.db"), null)) {
            db.execSQL("CREATE TABLE cache (id INTEGER PRIMARY KEY AUTOINCREMENT, local_path TEXT NOT NULL UNIQUE,"
                    + " mount_id TEXT NOT NULL, remote_path TEXT NOT NULL, hash TEXT NOT NULL, size INTEGER NOT NULL,"
                    + " mtime INTEGER NOT NULL, rw INTEGER NOT NULL, mime TEXT NOT NULL, last INTEGER NOT NULL,"
                    + " used INTEGER NOT NULL, offline INTEGER NOT NULL DEFAULT 0)");
            // Only /Docs/a.txt has offline = 1; /b.txt is merely cached and must not become an
            // offline root.
            db.execSQL("INSERT INTO cache (local_path, mount_id, remote_path, hash, size, mtime, rw, mime, last, used, offline)"
                    + " VALUES ('/1', 'm1', '/Docs/a.txt', '', 5, 0, 0, 'text/plain', 0, 0, 1),"
                    + " ('/2', 'm1', '/b.txt', '', 3, 0, 0, 'text/plain', 0, 0, 0)");
            db.setVersion(2);
        }
        SystemSync.start(host);
        List<String> names = new ArrayList<>();
        for (FFile f : OfflineSyncManager.getInstance(host.app).getOfflineFiles("offline", "/")) {
            names.add(f.name);
        }
        assertEquals(List.of("a.txt"), names);
    }

    /** The server pushes the primary mount; the sync asks first, and the user answers in ConfirmSyncActivity. */
    private void askAndAnswer(int button) throws Exception {
        // The server's app config now lists m1 as a mount to keep offline.
        host.server.appConfig.get("extra").asObject().set("offlineMountIds", new JsonArray().add("m1"));
        OfflineSyncService service = SystemSync.service();
        SystemSync.sync(host, service);
        // The first sync only asks, so nothing is offline yet.
        assertEquals(0, DocumentCache.getInstance(host.app).getOfflineFilesCount());

        ActivityController<ConfirmSyncActivity> confirm = Robolectric.buildActivity(ConfirmSyncActivity.class,
                host.waitForStart(ConfirmSyncActivity.class)).setup();
        DialogFragment dialog = (DialogFragment) confirm.get().getSupportFragmentManager().findFragmentByTag(ConfirmSyncDialogFragment.TAG);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        host.waitFor("the confirmation's end", () -> confirm.get().isFinishing());
        // The request count is taken after the dialog is answered but before the activity is
        // destroyed; one more sync is expected to be requested between the two.
        int requests = ShadowContentResolver.getStatus(host.app.getAccount(), auth, true).syncRequests;
        confirm.pause().stop().destroy();
        assertEquals(requests + 1, ShadowContentResolver.getStatus(host.app.getAccount(), auth, true).syncRequests);
        // This runs the sync requested by the confirmation.
        SystemSync.sync(host, service);
    }

    @Test
    public void pushedFoldersAreConfirmedFirst() throws Exception {
        askAndAnswer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hello", local("/Docs/a.txt"));
    }

    @Test
    public void aDeclinedPushedFolderIsNeitherSyncedNorAskedAgain() throws Exception {
        askAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, DocumentCache.getInstance(host.app).getOfflineFilesCount());
        // Every start left after the declined answer is checked; none may ask for confirmation
        // again.
        for (Intent next = host.nextStarted(); next != null; next = host.nextStarted()) {
            assertFalse(next.getComponent() != null && ConfirmSyncActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void theNotificationShowsProgressAndCancels() throws Exception {
        // Three files of 20,000,000 bytes each make the sync long enough to show progress and be
        // cancelled midway.
        for (String name : new String[] {"big1.bin", "big2.bin", "big3.bin"}) {
            try (RandomAccessFile f = new RandomAccessFile(new File(host.home, "Docs/" + name), "rw")) {
                f.setLength(20_000_000);
            }
        }
        OfflineSyncManager.getInstance(host.app).saveOffline("m1", "/Docs", "Docs", true, false);
        OfflineSyncService service = SystemSync.service();
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        SyncResult[] done = new SyncResult[1];
        SystemSync.startSync(host, service, done);
        // The sync's notification uses id 4000.
        host.waitFor("the sync's notification", () -> shadowOf(nm).getNotification(4000) != null);
        Notification note = shadowOf(nm).getNotification(4000);
        // The progress maximum is 1,000,000, not the 60,000,005 bytes in the folder.
        assertEquals(1000000, note.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(host.app.getString(R.string.sync_cancel), note.actions[0].title.toString());
        // The cancel action's intent is handed straight to the service, as a tap on it would
        // deliver it.
        service.onStartCommand(shadowOf(note.actions[0].actionIntent).getSavedIntent(), 0, 1);
        host.waitFor("the sync's end", () -> done[0] != null);
        host.waitFor("the notification's removal", () -> shadowOf(nm).getNotification(4000) == null);
        // Fewer than four offline files (a.txt plus three large ones) shows the cancel stopped the
        // sync before it ended.
        assertTrue(DocumentCache.getInstance(host.app).getOfflineFilesCount() < 4);
        // A cancelled sync ends without an error.
        assertFalse(done[0].hasError());
    }
}
