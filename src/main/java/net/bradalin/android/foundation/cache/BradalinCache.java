/*
 * Keeps downloaded files and thumbnails on disk under root/mountId, each named by a SHA-256 hash
 * of path, size, modification time and thumbnail size. getFile and its wrappers return the cached
 * file when that name exists. Otherwise they download it through the app's API into a .part file
 * in the same directory and rename it into place once complete. getIfExists only looks, and
 * removeAll empties the cache on the given executor.
 */
package net.bradalin.android.foundation.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.Cancellable;
import net.bradalin.android.foundation.util.Hex;
import net.bradalin.android.foundation.util.IO;
import net.bradalin.api.rest.v2.data.Files;

public class BradalinCache {

    private final ABradalinApp app;
    private final String root;
    private final Executor executor;

    public BradalinCache(ABradalinApp app, String name, Executor executor) throws IOException {
        this(app, app.getSomeCacheDir(), name, executor);
    }

    public BradalinCache(ABradalinApp app, String rootDir, String name, Executor executor) throws IOException {
        this.app = app;
        this.root = rootDir + "/" + name;
        this.executor = executor;

        File dir = new File(root);
        // Throws only when the directory is missing and cannot be created; an existing one is
        // reused.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Failed to create cache directory " + root);
        }
    }

    public String getRoot() {
        return root;
    }

    /**
     * Called with the mount id, so each mount gets its own subdirectory.
     */
    protected String getCacheDir(String accountId) {
        File dir = new File(root + "/" + accountId);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir.getAbsolutePath();
    }

    protected String getCacheName(String accountId, String path, long size, long lastModified, String thumbSize) {
        // Any change in size, mtime or thumbnail size gives a new name, so a changed remote file
        // is fetched again rather than served stale. For example, "/a.jpg", 10, 5 and a null
        // thumbSize give the key "/a.jpg\n10\n5\nnull".
        String key = path + "\n" + size + "\n" + lastModified + "\n" + thumbSize;

        try {
            return Hex.encode(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private File cached(String mountId, String path, long size, long mtime, String thumbSize) {
        return new File(getCacheDir(mountId), getCacheName(mountId, path, size, mtime, thumbSize));
    }

    public File getFile(String mountId, String path, long size, long mtime, String thumbSize) throws IOException {
        return getFile(mountId, path, size, mtime, thumbSize, null);
    }

    public File getFile(String mountId, String path, long size, long mtime, String thumbSize, Cancellable cancellable) throws IOException {
        File file = cached(mountId, path, size, mtime, thumbSize);

        if (file.exists()) {
            return file;
        }

        Files.DownloadOptions options = new Files.DownloadOptions();
        options.thumbnailSize = thumbSize;

        Files.DownloadResult result = app.api().mounts().mount(mountId).files().download(path, options);
        File tmp = null;
        try {
            // Creating the temporary file next to the target keeps the rename on one filesystem,
            // and a half-written download never carries the name that exists() checks.
            tmp = File.createTempFile(file.getName() + ".", ".part", file.getParentFile());

            try (OutputStream out = new FileOutputStream(tmp)) {
                if (cancellable == null) {
                    IO.copy(out, result.downloadStream);
                } else {
                    IO.copy(out, result.downloadStream, cancellable);
                }
            }

            // On failure the exception propagates after the finally block has removed the partial
            // file.
            if (!tmp.renameTo(file)) {
                throw new IOException("Failed to store cached file " + file);
            }
        } finally {
            // Closes the download whether or not the copy succeeded.
            result.close();

            if (tmp != null) {
                // After a successful rename tmp no longer exists, so this does nothing; after any
                // failure it removes the leftover .part file.
                tmp.delete();
            }
        }

        return file;
    }

    public String getPath(String mountId, String path, long size, long mtime, String thumbSize) throws IOException {
        return getFile(mountId, path, size, mtime, thumbSize).getAbsolutePath();
    }

    public InputStream get(String mountId, String path, long size, long mtime, String thumbSize) throws IOException {
        return new FileInputStream(getFile(mountId, path, size, mtime, thumbSize));
    }

    public InputStream getIfExists(String mountId, String path, long size, long mtime, String thumbSize) throws IOException {
        File file = cached(mountId, path, size, mtime, thumbSize);

        // Null means not cached; otherwise the caller must close the returned stream.
        return file.exists() ? new FileInputStream(file) : null;
    }

    public void removeAll() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor, so removeAll returns before deletion is done.
                remove(new File(root));
            }
        });
    }

    /**
     * Depth-first: children are deleted before their directory, and the directory passed in is
     * kept, so the cache root survives removeAll.
     */
    private static void remove(File dir) {
        File[] files = dir.listFiles();

        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    remove(f);
                }
                f.delete();
            }
        }
    }
}
