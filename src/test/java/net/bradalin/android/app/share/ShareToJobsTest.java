package net.bradalin.android.app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import net.bradalin.android.app.Screen;
import net.bradalin.android.app.FreshProcess;
import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.browser.files.dialogs.CreateFolderDialogFragment;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B28: another app shares text or files; the user picks a folder (or creates one) and they are uploaded there. */
@RunWith(RobolectricTestRunner.class)
public class ShareToJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void setUp() throws Exception {
        // The user is signed in before the process restarts, so the share target starts signed in.
        host.signIn();
        FreshProcess.start(host.app);
    }

    /** A photo as the camera stores it through MediaStore. */
    private Uri photo(String name, String bytes) throws IOException {
        ContentResolver resolver = host.app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        // The photo is put on the external volume under DCIM/Camera, so the shared URI is a
        // MediaStore content URI like a camera's.
        Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(bytes.getBytes(StandardCharsets.UTF_8));
        }
        return uri;
    }

    private String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(host.home, path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A file not yet uploaded reads as null, so the waitFor conditions keep polling
            // instead of failing.
            return null;
        }
    }

    /** The share target opens on the mount list; the user opens the primary mount, then the folder. */
    private ShareToActivity shareTo(Intent send, String folder) {
        ShareToActivity share = host.launch(ShareToActivity.class, send);
        View window = share.getWindow().getDecorView();
        host.waitFor("the primary mount", () -> Screen.tap(window, "Bradalin"));
        if (folder != null) {
            host.waitFor("the folder", () -> Screen.tap(window, folder));
            // Uploading targets the folder being shown, so its listing must be open first.
            host.waitFor("its listing", () -> folder.contentEquals(share.getSupportActionBar().getTitle()));
        }
        return share;
    }

    private void upload(ShareToActivity share) {
        View ok = share.findViewById(R.id.btn_ok);
        // The button is waited on because it is not enabled at once.
        host.waitFor("the upload button", ok::isEnabled);
        ok.performClick();
        // The activity finishes at the click while the upload goes on, so callers wait for the
        // files themselves.
        assertTrue(share.isFinishing());
    }

    @Test
    public void sharedFilesAndTextAreUploadedIntoThePickedFolder() throws Exception {
        Intent photos = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(photo("one.jpg", "1"), photo("two.jpg", "2"))));
        ShareToActivity share = shareTo(photos, null);
        // With no folder tapped, the mount's root must be shown before its menu is used.
        host.waitFor("the mount's root", () -> "Bradalin".contentEquals(share.getSupportActionBar().getTitle()));

        // a new folder for them
        shadowOf(share).clickMenuItem(R.id.menu_create_folder);
        host.waitFor("the create folder dialog", () -> share.getSupportFragmentManager().findFragmentByTag(CreateFolderDialogFragment.TAG) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) share.getSupportFragmentManager().findFragmentByTag(CreateFolderDialogFragment.TAG)).getDialog();
        ((EditText) dialog.findViewById(R.id.folder_name)).setText("From phone");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View window = share.getWindow().getDecorView();
        // The created folder turns up in the listing and is opened like any other.
        host.waitFor("the new folder", () -> Screen.tap(window, "From phone"));
        host.waitFor("its listing", () -> "From phone".contentEquals(share.getSupportActionBar().getTitle()));
        upload(share);
        host.waitFor("the shared photos", () -> "1".equals(read("From phone/one.jpg")) && "2".equals(read("From phone/two.jpg")));

        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Shopping list").putExtra(Intent.EXTRA_TEXT, "milk, bread");
        upload(shareTo(text, "From phone"));
        // The subject "Shopping list" becomes the file name "shopping-list", with no extension
        // added.
        host.waitFor("the shared text", () -> "milk, bread".equals(read("From phone/shopping-list")));
    }

    @Test
    public void textWithoutSubjectGetsAGeneratedNameAndCancelUploadsNothing() throws Exception {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "note");
        assertTrue(new File(host.home, "Notes").mkdirs());
        upload(shareTo(text, "Notes"));
        host.waitFor("the shared text", () -> new File(host.home, "Notes").list().length == 1);
        String name = new File(host.home, "Notes").list()[0];
        // With no subject the name is "text-", eight lowercase hex digits and ".txt", for example
        // "text-0a1b2c3d.txt".
        assertTrue(name, name.matches("text-[0-9a-f]{8}\\.txt"));
        assertEquals("note", read("Notes/" + name));

        ShareToActivity cancelled = shareTo(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "other"), "Notes");
        cancelled.findViewById(R.id.btn_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        // A cancel leaves nothing to wait for, so a fixed pause gives any stray upload time to
        // appear before the count.
        Thread.sleep(500);
        assertEquals(1, new File(host.home, "Notes").list().length);
    }
}
