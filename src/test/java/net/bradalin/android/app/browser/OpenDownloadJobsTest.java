package net.bradalin.android.app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileViewHolder;
import net.bradalin.android.app.browser.files.dialogs.FileInfoDialogFragment;
import net.bradalin.android.app.files.OfflineFilesProvider;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.saf.BradalinDocumentProvider;
import net.bradalin.android.app.sync.OfflineSyncAdapter;
import net.bradalin.android.app.util.DownloadProxyActivity;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** B13: open a file by its type (an offline copy too), download it through DownloadProxyActivity and DownloadWorker; B15 file info. */
@RunWith(RobolectricTestRunner.class)
public class OpenDownloadJobsTest {

    /** Plays the system's media provider: the Downloads collection, its files in a folder. */
    public static class SystemMedia extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; the tests read rows directly.
         * setUp clears them.
         */
        static final Map<Uri, ContentValues> rows = new HashMap<>();

        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Row ids count from 1 in insert order: the first insert into a collection URI returns
            // that URI with /1 appended.
            Uri row = Uri.withAppendedPath(uri, String.valueOf(rows.size() + 1));
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            rows.get(uri).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return rows.remove(uri) != null ? 1 : 0;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // A row's file in dir is named by the row's last path segment, its id.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // No queries are served; null is the only answer.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Rule
    public final TestHost host = new TestHost();

    private BrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        // Clears WorkManager's static instances so each test initialises it for its own
        // application instead of one left from an earlier test.
        for (String instance : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            ReflectionHelpers.setStaticField(WorkManagerImpl.class, instance, null);
        }
        SystemMedia.rows.clear();
        SystemMedia.dir = Files.createTempDirectory("media").toFile();
        // Registered under MediaStore.AUTHORITY so the app's inserts into MediaStore.Downloads
        // land in SystemMedia.
        Robolectric.setupContentProvider(SystemMedia.class, MediaStore.AUTHORITY);
        for (String name : new String[] {"notes.txt", "manual.pdf", "report.odt"}) {
            Files.write(new File(host.home, name).toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
        }
        browser = host.startApp();
        // setUp wrote exactly three files into the home folder.
        host.waitFor("the files", () -> list() != null && list().getAdapter().getItemCount() == 3);
    }

    private View row(String name) {
        View[] row = new View[1];
        host.waitForFrames("the row of " + name, () -> {
            // Only laid-out children are searched, so the row must be on screen. The last match
            // wins.
            for (int i = 0; i < list().getChildCount(); i++) {
                FileViewHolder holder = (FileViewHolder) list().getChildViewHolder(list().getChildAt(i));
                if (holder.getItem() != null && holder.getItem().name.equals(name)) {
                    row[0] = holder.itemView;
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    private RecyclerView list() {
        return browser.findViewById(R.id.filelist);
    }

    private FileBrowserFragment shown() {
        return (FileBrowserFragment) browser.getSupportFragmentManager().findFragmentById(R.id.frag);
    }

    private void tap(String name) {
        row(name).performClick();
    }

    private Intent nextView() {
        Intent[] view = new Intent[1];
        host.waitFor("a view intent", () -> (view[0] = host.nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        return view[0];
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void openByType() throws Exception {
        tap("manual.pdf");
        Intent stream = nextView();
        assertEquals("application/pdf", stream.getType());
        // The PDF goes out as a URL that java.net.URL must be able to read, returning the file's
        // content.
        assertEquals("content of manual.pdf", read(new URL(stream.getData().toString()).openStream()));

        tap("report.odt");
        Intent document = nextView();
        // The odt goes through the document provider's URI for mount m1 rather than a stream URL.
        assertEquals(BradalinDocumentProvider.getUri(browser, "m1", "/report.odt"), document.getData());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Notification waitForNotification(int titleId) {
        String title = host.app.getString(titleId);
        Notification[] found = new Notification[1];
        host.waitFor("the notification " + title, () -> {
            // Iterates over a copy because notifications can be posted while the list is checked.
            for (Notification n : new ArrayList<>(notifications())) {
                // String.valueOf turns a missing title into "null" instead of throwing.
                if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                    found[0] = n;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void download(String name) {
        // The long click opens the context bar, whose menu holds the download action.
        assertTrue(row(name).performLongClick());
        ((Toolbar) browser.findViewById(R.id.contextbar)).getMenu().performIdentifierAction(R.id.menu_download, 0);
        // The proxy's start is only recorded here, so it is launched from the recorded intent.
        host.launch(DownloadProxyActivity.class, host.waitForStart(DownloadProxyActivity.class));
    }

    @Test
    public void downloadToDownloadsWithNotification() throws Exception {
        download("notes.txt");
        Notification done = waitForNotification(net.bradalin.android.foundation.R.string.download_note_success_title);
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals("content of notes.txt", read(host.app.getContentResolver().openInputStream(open.getData())));
        ContentValues row = SystemMedia.rows.get(open.getData());
        assertEquals("notes.txt", row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        // IS_PENDING must be back to 0, so the download is published once written.
        assertEquals(0, (int) row.getAsInteger(MediaStore.Downloads.IS_PENDING));
    }

    @Test
    public void aFailedDownloadNotifiesWithItsIntent() throws Exception {
        // Removing the file from the server side makes its download fail.
        assertTrue(new File(host.home, "report.odt").delete());
        download("report.odt");
        Notification failed = waitForNotification(net.bradalin.android.foundation.R.string.download_note_failure_title);
        Intent open = shadowOf(failed.contentIntent).getSavedIntent();
        assertEquals(BrowserActivity.ACTION_UPLOAD_OPEN, open.getAction());
        assertEquals("/", open.getStringExtra(BrowserActivity.ARG_PATH));
        assertEquals("report.odt", open.getStringExtra(BrowserActivity.ARG_FILE));
        // The row inserted for the failed transfer must be deleted again.
        assertTrue("the failed transfer is removed", SystemMedia.rows.isEmpty());
    }

    @Test
    public void aFailedDownloadLeavesNoOngoingProgress() throws Exception {
        assertTrue(new File(host.home, "notes.txt").delete());
        download("notes.txt");
        waitForNotification(net.bradalin.android.foundation.R.string.download_note_failure_title);
        for (Notification n : notifications()) {
            // The ongoing flag bit must be clear on every notification left.
            assertEquals("no ongoing notification is left", 0, n.flags & Notification.FLAG_ONGOING_EVENT);
        }
    }

    @Test
    public void openAnOfflineCopyAndItsFileInfo() throws Exception {
        assertTrue(row("notes.txt").performLongClick());
        ((Toolbar) browser.findViewById(R.id.contextbar)).getMenu().performIdentifierAction(R.id.menu_copy_offline, 0);
        String authority = host.app.getString(R.string.net_bradalin_app_config_saf_authority);
        // Under Robolectric the sync request is only recorded, so the adapter is then run
        // directly.
        host.waitFor("the sync request", () -> ShadowContentResolver.getStatus(host.app.getAccount(), authority).syncRequests > 0);
        new OfflineSyncAdapter(host.app, true).onPerformSync(host.app.getAccount(), new Bundle(), authority, null, new SyncResult());
        // Switches to the offline view, which must then list only the copied file.
        browser.offline();
        host.waitFor("the offline copy", () -> list().getAdapter().getItemCount() == 1
                && ((OfflineFilesProvider.FFileOffline) shown().getFiles().children.get(0)).localPath != null);

        row("notes.txt").findViewById(R.id.actions).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly, since the menu is never shown on screen.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_info));
        host.waitFor("the file info", () -> browser.getSupportFragmentManager().findFragmentByTag(FileInfoDialogFragment.TAG) != null);
        Dialog info = ((FileInfoDialogFragment) browser.getSupportFragmentManager().findFragmentByTag(FileInfoDialogFragment.TAG)).getDialog();
        assertEquals("notes.txt", ((TextView) info.findViewById(R.id.file_info_name)).getText().toString());
        assertEquals(browser.getString(R.string.file_type_text), ((TextView) info.findViewById(R.id.file_info_type)).getText().toString());
        info.dismiss();

        tap("notes.txt");
        Intent view = nextView();
        // The offline copy is opened through the files provider rather than a stream URL or the
        // document provider.
        assertEquals(host.app.getString(R.string.net_bradalin_app_config_files_authority), view.getData().getAuthority());
        assertEquals("content of notes.txt", read(host.app.getContentResolver().openInputStream(view.getData())));
    }
}
