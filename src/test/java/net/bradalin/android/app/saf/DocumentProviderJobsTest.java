package net.bradalin.android.app.saf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.sync.SystemSync;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** B31: the document provider, called through a ContentResolver as the system picker calls it. */
@RunWith(RobolectricTestRunner.class)
public class DocumentProviderJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    private ContentResolver resolver;
    private String auth;
    private String pkg;

    @Before
    public void setUp() throws Exception {
        // mkdirs returns false if Docs already exists or cannot be made. Either case would spoil
        // the names and sizes asserted below.
        assertTrue(new File(host.home, "Docs").mkdirs());
        // "Hello" is 5 bytes in UTF-8, the size the document's row and the read descriptor are
        // awaited at.
        Files.write(new File(host.home, "Docs/a.txt").toPath(), "Hello".getBytes(StandardCharsets.UTF_8));
        // A blank picture, larger than the 64 by 64 thumbnail asked for below.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "png", new File(host.home, "pic.png"));
        host.signIn();
        // The authority returned here is the one every document, tree and search URI in this class
        // is built on.
        auth = SystemSync.start(host);
        pkg = host.app.getPackageName();
        resolver = host.app.getContentResolver();
    }

    /** Queries as the picker does: again after the provider's change notice while it says it is loading. */
    private List<String> names(Uri uri, String column) {
        return names(uri, column, new Bundle());
    }

    /**
     * Queries again until EXTRA_LOADING is false. The list is cleared each round, so only the rows
     * of the last, loaded query are returned.
     */
    private List<String> names(Uri uri, String column, Bundle args) {
        List<String> names = new ArrayList<>();
        host.waitFor("the rows of " + uri, () -> {
            names.clear();
            try (Cursor c = resolver.query(uri, null, args, null)) {
                while (c.moveToNext()) {
                    names.add(c.getString(c.getColumnIndexOrThrow(column)));
                }
                return !c.getExtras().getBoolean(DocumentsContract.EXTRA_LOADING);
            }
        });
        return names;
    }

    private Uri doc(String path) {
        // Document ids are the package, the mount m1 and the absolute path, as in
        // pkg:m1:/Docs/a.txt.
        return DocumentsContract.buildDocumentUri(auth, pkg + ":m1:" + path);
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void pickerBrowsesOpensEditsAndManagesDocuments() throws Exception {
        try (Cursor roots = resolver.query(DocumentsContract.buildRootsUri(auth), null, new Bundle(), null)) {
            assertTrue(roots.moveToFirst());
            // The root's id is the package and a colon alone, the parent of every mount's id.
            assertEquals(pkg + ":", roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID)));
            assertTrue((roots.getInt(roots.getColumnIndexOrThrow(Root.COLUMN_FLAGS)) & Root.FLAG_SUPPORTS_SEARCH) != 0);
        }
        // The root's children are the mounts, and pkg:m1:/ is the top folder of mount m1.
        assertTrue(names(DocumentsContract.buildChildDocumentsUri(auth, pkg + ":"), Document.COLUMN_DOCUMENT_ID).contains(pkg + ":m1:/"));
        List<String> top = names(DocumentsContract.buildChildDocumentsUri(auth, pkg + ":m1:/"), Document.COLUMN_DISPLAY_NAME);
        assertTrue(top.toString(), top.contains("Docs") && top.contains("pic.png"));
        Bundle search = new Bundle();
        // The text goes both in the args and in the URI. Neither Docs nor pic.png contains "a.t",
        // so only a.txt matches.
        search.putString(DocumentsContract.QUERY_ARG_DISPLAY_NAME, "a.t");
        assertEquals(List.of(pkg + ":m1:/Docs/a.txt"),
                names(DocumentsContract.buildSearchDocumentsUri(auth, pkg, "a.t"), Document.COLUMN_DOCUMENT_ID, search));

        Uri a = doc("/Docs/a.txt");
        // The size 5 and the write flag may show only once the provider has the file, so the row
        // is polled.
        host.waitFor("the document", () -> {
            try (Cursor c = resolver.query(a, null, new Bundle(), null)) {
                return c.moveToFirst() && c.getLong(c.getColumnIndexOrThrow(Document.COLUMN_SIZE)) == 5
                        && (c.getInt(c.getColumnIndexOrThrow(Document.COLUMN_FLAGS)) & Document.FLAG_SUPPORTS_WRITE) != 0;
            }
        });
        ParcelFileDescriptor pipe = resolver.openFileDescriptor(a, "r");
        // Robolectric's pipe is a file: the reader waits for the writer, as a pipe's reader blocks
        host.waitFor("the document's bytes", () -> pipe.getStatSize() == 5);
        assertEquals("Hello", read(new ParcelFileDescriptor.AutoCloseInputStream(pipe)));

        // Read before the write, so that only a request made after it passes the wait below.
        int requests = ShadowContentResolver.getStatus(host.app.getAccount(), auth, true).syncRequests;
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(resolver.openFileDescriptor(a, "w"))) {
            out.write("Edited".getBytes(StandardCharsets.UTF_8));
        }
        // the picker's client closes; the provider asks for a sync, which the system runs
        host.waitFor("the sync request", () -> ShadowContentResolver.getStatus(host.app.getAccount(), auth, true).syncRequests > requests);
        // The request alone leaves the home file at "Hello". The sync writes the edit back.
        SystemSync.sync(host, SystemSync.service());
        assertEquals("Edited", new String(Files.readAllBytes(new File(host.home, "Docs/a.txt").toPath()), StandardCharsets.UTF_8));

        Bundle size = new Bundle();
        size.putParcelable(ContentResolver.EXTRA_SIZE, new Point(64, 64));
        AssetFileDescriptor thumb = resolver.openTypedAssetFileDescriptor(doc("/pic.png"), "image/*", size);
        // More than 4 bytes, so the 4-byte head read below is not cut short.
        host.waitFor("the thumbnail's bytes", () -> thumb.getParcelFileDescriptor().getStatSize() > 4);
        byte[] head = new byte[4];
        try (InputStream in = thumb.createInputStream()) {
            in.readNBytes(head, 0, 4);
        }
        // The PNG signature begins 0x89 'P' 'N' 'G', so the thumbnail came back as a PNG.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);

        Uri created = DocumentsContract.createDocument(resolver, doc("/Docs"), "text/plain", "new.txt");
        // The new document's id is its parent's path and the name.
        assertEquals(doc("/Docs/new.txt"), created);
        assertTrue(new File(host.home, "Docs/new.txt").isFile());
        DocumentsContract.createDocument(resolver, doc("/Docs"), Document.MIME_TYPE_DIR, "Sub");
        assertTrue(new File(host.home, "Docs/Sub").isDirectory());

        // The new URI comes back at once, but the file on disk is renamed later, hence the wait.
        assertEquals(doc("/Docs/b.txt"), DocumentsContract.renameDocument(resolver, created, "b.txt"));
        host.waitFor("the rename", () -> new File(host.home, "Docs/b.txt").isFile());
        assertTrue(DocumentsContract.deleteDocument(resolver, doc("/Docs/b.txt")));
        host.waitFor("the delete", () -> !new File(host.home, "Docs/b.txt").exists());
    }

    @Test
    public void creatingOrRenamingOntoATakenNameFails() throws Exception {
        try {
            // Docs exists from setUp, so making it again throws instead of returning a URI.
            DocumentsContract.createDocument(resolver, doc("/"), Document.MIME_TYPE_DIR, "Docs");
            fail();
        } catch (FileNotFoundException expected) {
            // the folder is there already
        }
        try {
            // A file renamed onto a folder's name is refused the same way, and pic.png is still
            // there afterwards.
            DocumentsContract.renameDocument(resolver, doc("/pic.png"), "Docs");
            fail();
        } catch (FileNotFoundException expected) {
            // the picker keeps the old name
        }
        assertTrue(new File(host.home, "pic.png").isFile());
    }

    /** An app that the user granted the folder Docs reaches what is inside it, and not the file Docs.txt beside it. */
    @Test
    public void aGrantedFolderReachesOnlyItsOwnDocuments() throws Exception {
        // Docs.txt starts with the granted folder's name, so a bare prefix test on the path would
        // let it through.
        Files.write(new File(host.home, "Docs.txt").toPath(), "Beside".getBytes(StandardCharsets.UTF_8));
        Uri tree = DocumentsContract.buildTreeDocumentUri(auth, pkg + ":m1:/Docs");
        // Only the lack of a SecurityException matters here. The cursor is closed at once.
        resolver.query(DocumentsContract.buildDocumentUriUsingTree(tree, pkg + ":m1:/Docs/a.txt"), null, new Bundle(), null).close();
        try {
            resolver.query(DocumentsContract.buildDocumentUriUsingTree(tree, pkg + ":m1:/Docs.txt"), null, new Bundle(), null);
            fail();
        } catch (SecurityException expected) {
            // not a descendant of the granted folder
        }
    }

    @Test
    public void openingAMissingDocumentForWritingFails() {
        try {
            // "rw" on a document that does not exist throws rather than making the file.
            resolver.openFileDescriptor(doc("/Docs/none.txt"), "rw");
            fail();
        } catch (FileNotFoundException expected) {
            // the picker shows its error
        }
    }
}
