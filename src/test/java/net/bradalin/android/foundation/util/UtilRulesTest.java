package net.bradalin.android.foundation.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class UtilRulesTest {

    @Test
    public void pathsAreSplitAndJoined() {
        // Empty segments and a trailing slash are dropped, while spaces inside a name are kept.
        // The root alone splits to "/".
        assertEquals(Arrays.asList("a", "b c"), PathUtils.split("/a//b c/"));
        assertEquals(Arrays.asList("/"), PathUtils.split("/"));
        assertEquals("/a", PathUtils.parent("/a/b"));
        assertEquals("/", PathUtils.parent("/a"));
        assertEquals("/a/b", PathUtils.join("/a", "b"));
        // A trailing slash on the parent is not doubled.
        assertEquals("/a/b", PathUtils.join("/a/", "b"));
        assertEquals("/a/b", PathUtils.join(PathUtils.split("/a/b")));
        assertEquals("b.txt", PathUtils.last("/a/b.txt"));
    }

    @Test
    public void namesGiveExtensionAndBaseName() {
        // Only the last extension counts. A name with no dot has an empty extension, and a leading
        // dot leaves an empty base name.
        assertEquals("gz", PathUtils.getExtension("x.tar.gz"));
        assertEquals("", PathUtils.getExtension("README"));
        assertEquals("x.tar", PathUtils.getBaseName("x.tar.gz"));
        assertEquals("", PathUtils.getBaseName(".hidden"));
    }

    @Test
    public void sizesAreFormattedInTheLargestUnit() {
        // The US locale makes the decimal separator a point.
        Locale.setDefault(Locale.US);
        assertEquals("512.0 B", SizeFormatter.format(512));
        // For example, 1536 bytes is 1536 / 1024 = 1.5 KB.
        assertEquals("1.5 KB", SizeFormatter.format(1536));
        // 2048 MB / 1024 = 2.0 GB.
        assertEquals("2.0 GB", SizeFormatter.formatMB(2048));
        // Both values are in MB: 512 gives 0.5 and 2048 gives 2.0.
        assertEquals("0.5/2.0 GB", SizeFormatter.formatRatioMBAsGB(512, 2048));
    }

    @Test
    public void filesAreHashedAsHexMd5() throws Exception {
        File file = File.createTempFile("hash", ".txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // This is the MD5 of "abc", written as uppercase hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Hasher.hashFile(file));
        file.delete();
    }
}
