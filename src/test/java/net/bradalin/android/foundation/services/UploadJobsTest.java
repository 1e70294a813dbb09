package net.bradalin.android.foundation.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.bradalin.android.app.Screen;
import net.bradalin.android.app.FreshProcess;
import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.files.bradalin.BradalinBrowserFragment;
import net.bradalin.android.app.files.SearchFilesProvider;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.share.ShareFromActivity;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** B27: files and a folder tree picked on the device, uploaded into the browser's current folder. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    private File device;

    @Before
    public void setUp() throws Exception {
        // A fresh temp folder per test stands for the device's storage, so files picked in one
        // test never appear in another.
        device = Files.createTempDirectory("device").toFile();
        // This registers the provider under the system storage authority, so that picked document
        // and tree URIs resolve into this folder.
        DeviceStorage.install(device);
    }

    /**
     * Sign in, start a fresh process and clear the first-timer flag before the app launches, then
     * wait for the browser to start.
     */
    private BrowserActivity browser() throws Exception {
        host.signIn();
        FreshProcess.start(host.app);
        host.app.prefs().setFirstTimer(false);
        host.launchApp();
        return host.launch(BrowserActivity.class, host.waitForStart(BrowserActivity.class));
    }

    private File deviceFile(String path, String text) throws Exception {
        File f = new File(device, path);
        // Parents are created so that nested paths such as "Trip/sub/day2.txt" can be written
        // directly.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The user picks from the upload menu; the system's picker returns the result. */
    private void pick(BrowserActivity browser, int menuId, Intent result) {
        shadowOf(browser).clickMenuItem(menuId);
        // The menu item must start an activity for result; the picker's answer is then delivered
        // to it as RESULT_OK.
        ShadowActivity.IntentForResult picker = shadowOf(browser).getNextStartedActivityForResult();
        shadowOf(browser).receiveResult(picker.intent, Activity.RESULT_OK, result);
    }

    /**
     * At least one file is needed, since the first one creates the ClipData. With two files the
     * clip holds two document URIs.
     */
    private Intent picked(File... files) {
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri(null, DeviceStorage.document(files[0])));
        for (int i = 1; i < files.length; i++) {
            data.getClipData().addItem(new ClipData.Item(DeviceStorage.document(files[i])));
        }
        return data;
    }

    private String read(String path) {
        try {
            // A file that is not there yet gives null, so waitFor keeps polling instead of
            // failing.
            return new String(Files.readAllBytes(new File(host.home, path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private Notification notification(int textId, String name) {
        // Notifications are matched by their full formatted text, so the name must be the one the
        // upload ended with (for example "readme (1).txt"). No match gives null.
        String text = host.app.getString(textId, name);
        for (Notification n : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT))) {
                return n;
            }
        }
        return null;
    }

    private void openDocs(BrowserActivity browser) {
        View window = browser.getWindow().getDecorView();
        // Both tests create Docs/readme.txt first, because the listing is only taken as loaded
        // once that name shows.
        host.waitFor("the Docs folder", () -> Screen.tap(window, "Docs"));
        host.waitFor("the Docs listing", () -> Screen.shows(window, "readme.txt"));
    }

    @Test
    public void pickedFilesAndAFolderTreeAreUploadedIntoTheCurrentFolder() throws Exception {
        Files.createDirectories(new File(host.home, "Docs").toPath());
        Files.write(new File(host.home, "Docs/readme.txt").toPath(), "R".getBytes(StandardCharsets.UTF_8));
        BrowserActivity browser = browser();
        openDocs(browser);

        pick(browser, R.id.menu_upload, picked(deviceFile("a.txt", "A"), deviceFile("b.txt", "B")));
        host.waitFor("the picked files", () -> "A".equals(read("Docs/a.txt")) && "B".equals(read("Docs/b.txt")));

        deviceFile("Trip/day1.txt", "1");
        deviceFile("Trip/sub/day2.txt", "2");
        // An empty folder in the tree must still arrive as a folder.
        assertTrue(new File(device, "Trip/empty").mkdirs());
        Intent tree = new Intent().setData(DeviceStorage.tree(new File(device, "Trip")));
        pick(browser, R.id.menu_upload_folder, tree);
        host.waitFor("the picked tree", () -> "1".equals(read("Docs/Trip/day1.txt")) && "2".equals(read("Docs/Trip/sub/day2.txt"))
                && new File(host.home, "Docs/Trip/empty").isDirectory());

        host.waitFor("the upload notification", () -> notification(R.string.upload_note_success, "a.txt") != null);
        Notification done = notification(R.string.upload_note_success, "a.txt");
        assertEquals(host.app.getString(R.string.upload_note_success_title), done.extras.getString(Notification.EXTRA_TITLE));
        // The first action opens the uploaded file. The folder path and the file name come as
        // separate extras.
        Intent open = shadowOf(done.actions[0].actionIntent).getSavedIntent();
        assertEquals(BrowserActivity.ACTION_UPLOAD_OPEN, open.getAction());
        assertEquals("/Docs", open.getStringExtra(BrowserActivity.ARG_PATH));
        assertEquals("a.txt", open.getStringExtra(BrowserActivity.ARG_FILE));
        // The second action shares the uploaded file, given by its full path.
        Intent share = shadowOf(done.actions[1].actionIntent).getSavedIntent();
        assertEquals(ShareFromActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("/Docs/a.txt", ((FFile) share.getSerializableExtra(ShareFromActivity.ARG_TARGET)).path);

        // Tapping the notification must reopen the browser in the upload's folder.
        done.contentIntent.send();
        Intent tapped = host.nextStarted();
        assertEquals(BrowserActivity.ACTION_UPLOAD_OK, tapped.getAction());
        BrowserActivity reopened = host.launch(BrowserActivity.class, tapped);
        host.waitFor("the folder of the upload", () -> {
            Fragment f = reopened.getSupportFragmentManager().findFragmentById(R.id.frag);
            return f instanceof BradalinBrowserFragment && "/Docs".equals(((BradalinBrowserFragment) f).getSearchContext().getString(SearchFilesProvider.ARG_PATH));
        });
    }

    @Test
    public void aNameClashGetsTheServersFreeNameAndAFailureIsNotified() throws Exception {
        Files.createDirectories(new File(host.home, "Docs").toPath());
        Files.write(new File(host.home, "Docs/readme.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        BrowserActivity browser = browser();
        openDocs(browser);

        pick(browser, R.id.menu_upload, picked(deviceFile("readme.txt", "new")));
        // On a name clash the upload takes the server's free name, and the existing file keeps its
        // content.
        host.waitFor("the upload under a free name", () -> "new".equals(read("Docs/readme (1).txt")));
        assertEquals("old", read("Docs/readme.txt"));
        host.waitFor("its notification", () -> notification(R.string.upload_note_success, "readme (1).txt") != null);

        // another client removes the folder meanwhile
        for (File f : new File(host.home, "Docs").listFiles()) {
            assertTrue(f.delete());
        }
        assertTrue(new File(host.home, "Docs").delete());
        pick(browser, R.id.menu_upload, picked(deviceFile("b.txt", "B")));
        host.waitFor("the failure notification", () -> notification(R.string.upload_note_failure, "b.txt") != null);
        Notification failed = notification(R.string.upload_note_failure, "b.txt");
        assertEquals(host.app.getString(R.string.upload_note_failure_title), failed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(BrowserActivity.ACTION_UPLOAD_FAIL, shadowOf(failed.contentIntent).getSavedIntent().getAction());
        // A failed upload must not create the missing folder again.
        assertFalse(new File(host.home, "Docs").exists());
    }

    /** The device's storage, answering the documents contract's URIs as the system's storage provider does. */
    public static class DeviceStorage extends ContentProvider {
        /**
         * This is the system's external storage authority, so the URIs look like the ones the real
         * picker returns.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";

        static File root;

        static void install(File dir) {
            root = dir;
            Robolectric.setupContentProvider(DeviceStorage.class, AUTHORITY);
        }

        static String id(File f) {
            // Document ids are "primary:" plus the path relative to the root, for example
            // "primary:Trip/sub/day2.txt"; the root itself is "primary:".
            return "primary:" + root.toPath().relativize(f.toPath());
        }

        static Uri document(File f) {
            return DocumentsContract.buildDocumentUri(AUTHORITY, id(f));
        }

        static Uri tree(File f) {
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id(f));
        }

        private static File file(Uri uri) {
            // This reverses id(): it strips the "primary:" prefix and resolves the rest against
            // the root.
            return new File(root, DocumentsContract.getDocumentId(uri).substring("primary:".length()));
        }

        private static String mime(File f) {
            return f.isDirectory() ? Document.MIME_TYPE_DIR : MimeUtils.getMimeType(f.getName());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Without a projection, the four columns a document listing needs are returned.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE});
            File f = file(uri);
            // A tree's children URI lists the folder's entries; any other URI gives a single row
            // for the document itself.
            for (File g : uri.getPath().endsWith("/children") ? f.listFiles() : new File[]{f}) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(g)).add(Document.COLUMN_DISPLAY_NAME, g.getName())
                        .add(Document.COLUMN_SIZE, g.length()).add(Document.COLUMN_MIME_TYPE, mime(g));
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return mime(file(uri));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * The storage is read-only here: insert gives null, and delete and update report 0 rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
