/*
 * Computes the MD5 digest of a file's contents and returns it as uppercase hex through Hex.encode,
 * reading in 64 KiB chunks.
 */
package net.bradalin.android.foundation.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher {

    private static final int HASH_BUFFER_SIZE = 65536;

    private Hasher() {
    }

    public static String hashFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);

        try {
            MessageDigest hasher = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[HASH_BUFFER_SIZE];
            hasher.reset();
            int read;
            // Reads until read returns -1; zero-length reads are skipped.
            while ((read = in.read(buf)) >= 0) {
                if (read > 0) {
                    hasher.update(buf, 0, read);
                }
            }

            return Hex.encode(hasher.digest());
        } catch (NoSuchAlgorithmException e) {
            // A missing digest algorithm is rethrown as IOException, so callers deal with one
            // exception type.
            throw new IOException(e);
        } finally {
            // Runs even when hashing fails; if opening the file throws, there is no stream to
            // close.
            in.close();
        }
    }
}
