/*
 * Copies one stream into another in 64 KiB chunks, reporting the running byte count and stopping
 * when a Cancellable says so. The shorter overloads supply the shared no-op progress and cancel
 * objects defined below.
 */
package net.bradalin.android.foundation.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO {

    private static final int BUFFER_SIZE = 1024 * 64;

    private static final String TAG = IO.class.getName();

    /**
     * Shared no-op instances, never cancelled and ignoring progress, used by the overloads that
     * omit these arguments.
     */
    private static Cancellable dummyCancellable = new Cancellable() {
        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    private static Progressable dummyProgressable = new Progressable() {
        @Override
        public void progress(long progress) {
        }
    };

    private IO() {
    }

    /**
     * Neither stream is closed here. Cancel is checked before each read, so a cancel during a read
     * takes effect after that chunk is written. Progress gets the running total: chunks of 65536
     * then 100 bytes report 65536 then 65636.
     */
    public static boolean copy(OutputStream out, InputStream in, Progressable progress, Cancellable cancel) throws IOException {
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            int read = 0;
            long total = 0;

            while (!cancel.isCancelled() && (read = in.read(buf)) >= 0) {
                if (read > 0) {
                    out.write(buf, 0, read);
                    total += read;
                    progress.progress(total);
                }
            }

            // Cancellation is reported by throwing, not by a false return.
            if (cancel.isCancelled()) {
                throw new IOException("Cancelled");
            }

            // True when the loop stopped because the stream ended.
            return read == -1;
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError, such as from allocating the buffer, is turned into an
            // IOException for the caller.
            throw new IOException("OOM", e);
        }
    }

    public static boolean copy(OutputStream out, InputStream in, Cancellable cancel) throws IOException {
        return copy(out, in, dummyProgressable, cancel);
    }

    public static void copy(OutputStream out, InputStream in, Progressable progress) throws IOException {
        copy(out, in, progress, dummyCancellable);
    }

    public static void copy(OutputStream out, InputStream in) throws IOException {
        copy(out, in, dummyProgressable, dummyCancellable);
    }
}
