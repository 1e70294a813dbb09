package net.bradalin.android.foundation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MimeRulesTest {

    @Test
    public void mimeTypesComeFromTheNameIgnoringCase() {
        // Only the extension decides, and case is ignored; a leading path is allowed.
        assertEquals("image/jpeg", MimeUtils.getMimeType("/a/Photo.JPG"));
        assertEquals("video/x-matroska", MimeUtils.getMimeType("clip.mkv"));
        // A name with no extension, or with an unknown one, gives the generic binary type.
        assertEquals("application/octet-stream", MimeUtils.getMimeType("README"));
        assertEquals("application/octet-stream", MimeUtils.getMimeType("x.nosuchext"));
    }

    @Test
    public void kindsFallBackToTheExtensionWhenTheTypeIsGeneric() {
        String generic = "application/octet-stream";
        // When the type is generic, the kind comes from the extension, whatever its case.
        assertTrue(MimeUtils.isImage(generic, "raw.CR2"));
        assertTrue(MimeUtils.isRawImage("x.dng"));
        // DNG counts as a raw image, not a cooked one.
        assertFalse(MimeUtils.isCookedImage("x.dng"));
        assertTrue(MimeUtils.isVideo(generic, "x.mov"));
        assertFalse(MimeUtils.isVideo(generic, "x.txt"));
        // A specific type decides on its own, even when the name has no extension.
        assertTrue(MimeUtils.isImage("image/png", "noext"));
    }

    @Test
    public void printableTypesPutFoldersAndDocumentsFirst() {
        Context context = RuntimeEnvironment.getApplication();
        // The folder flag wins over any MIME type.
        assertEquals(context.getString(net.bradalin.android.foundation.R.string.file_type_folder),
                MimeUtils.printableType(context, true, "image/png", "a.png"));
        assertEquals(context.getString(net.bradalin.android.foundation.R.string.file_type_document),
                MimeUtils.printableType(context, false, "application/pdf", "a.pdf"));
        // The generic type with an unknown extension is shown as unknown.
        assertEquals(context.getString(net.bradalin.android.foundation.R.string.file_type_unknown),
                MimeUtils.printableType(context, false, "application/octet-stream", "a.zzz"));
    }
}
