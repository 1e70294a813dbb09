/*
 * Loads file thumbnails into ImageViews, either synchronously from the local cache or through a
 * background task. Each ImageView stores its in-flight SetThumbnailTask under a view tag. set,
 * setImmediate and clear each cancel and untag that task first, and onDone drops the results of a
 * canceled task, so a reused view is not overwritten by an older request. set runs the task on the
 * media-cache executor and decodes the returned stream when it completes. decodeBestBitmap retries
 * with coarser sampling after an out-of-memory error or a failed decode. getPxSize and
 * getStringSize convert between named thumbnail sizes and pixel edges.
 */
package net.bradalin.android.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.foundation.cache.BradalinCache;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.Executors;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.app.R;

public class Thumbnailer {
    private static final String TAG = Thumbnailer.class.getName();

    /**
     * After mark, up to 1 MB can be read and still rewound; a decode attempt that reads further
     * can make reset fail.
     */
    private static int MARK_READLIMIT = 1024 * 1024;
    /**
     * Attempts use sample sizes 1, 2, 4, 8 and 16; after 16 the decoder gives up and returns null.
     */
    private static int MAX_SAMPLE_SIZE = 16;

    private Thumbnailer() {
        // empty
    }

    public static boolean isThumbnailable(String name) {
        return MimeUtils.isCookedImage(name)
                || MimeUtils.isVideo("", name)
                || MimeUtils.isRawImage(name)
                || MimeUtils.isPdf("", name);
    }

    /**
     * Returns the cached thumbnail path as a File. It returns null when the cache has no path or
     * the lookup throws; the exception is logged without its stack trace.
     */
    public static File getFile(String mountId, String path, long version, long size, String thumbSize, BradalinCache cache) {
        try {
            String thumbCacheFile = cache.getPath(mountId, path, version, size, thumbSize);

            if (thumbCacheFile != null) {
                return new File(thumbCacheFile);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to download thumbnail " + mountId + ":" + path);
        }
        return null;

    }

    private static Bitmap decodeBestBitmap(InputStream inputStream) throws IOException {
        Bitmap b = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int scale = 1;
        // For example, if decoding runs out of memory at scale 1 and 2 and succeeds at 4, the
        // bitmap has a quarter of the width and height. If the stream does not support mark, the
        // loop condition fails after one attempt.
        do {
            if (inputStream.markSupported()) {
                // A mark is set before each attempt so that reset rewinds to the same starting
                // point for the next, coarser try.
                inputStream.mark(MARK_READLIMIT);
            }

            options.inSampleSize = scale;

            try {
                b = BitmapFactory.decodeStream(inputStream, null, options);

                if (b != null) {
                    break;
                }
            } catch (OutOfMemoryError e) {
                // Try larger sample size
            }

            // A null result, not only an out-of-memory error, also leads to a retry at double the
            // sample size.
            scale *= 2;
            if (inputStream.markSupported()) {
                inputStream.reset();
            }

        } while (inputStream.markSupported() && scale <= MAX_SAMPLE_SIZE);

        return b;
    }

    public static void set(ImageView view, BradalinApp app, LifecycleOwner lifecycle, FFile file, String thumbSize, final Runnable postFestum) {
        final ImageView iview = view;
        SetThumbnailTask previousTask = (SetThumbnailTask) iview.getTag(R.id.tag_thumb_fetch_task);

        if (previousTask != null) {
            // The tag is cleared before cancelling, so later lookups never find a task that is
            // already dead.
            iview.setTag(R.id.tag_thumb_fetch_task, null);
            previousTask.cancel();
        }

        final SetThumbnailTask task = new SetThumbnailTask(app, file, view, thumbSize, postFestum);

        // The new task is tagged so that the next set, setImmediate or clear call on this view can
        // cancel it.
        iview.setTag(R.id.tag_thumb_fetch_task, task);

        task.observe(lifecycle, new StateObserver<InputStream>() {
            @Override
            public void onDone(InputStream result) {
                try {
                    // A task that was cancelled because the view was rebound must not replace the
                    // newer thumbnail, but its stream is still closed in the finally block.
                    if (result == null || task.isCanceled()) {
                        return;
                    }

                    Bitmap b = decodeBestBitmap(result);
                    if (b != null) {
                        // CENTER_CROP is applied only on success; on failure the view keeps its
                        // previous image and scale type.
                        iview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iview.setImageBitmap(b);

                        // The callback runs only after a bitmap has been set, not on a decode
                        // failure, a cancellation or an error.
                        if (postFestum != null) {
                            postFestum.run();
                        }
                    } else {
                        Log.w(TAG, "Failed to decode thumbnail bitmap.");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to set thumbnail bitmap.", e);
                } finally {
                    if (result != null) {
                        try {
                            result.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                // Fetch errors are only logged, and the view keeps whatever it was showing.
                Log.w(TAG, "Failed to fetch remote bitmap.", error);
            }
        }).execute(Executors.EXECUTOR_MEDIA_CACHE);
    }

    /**
     * Synchronous path. It returns true only when a cached thumbnail exists and decodes. It
     * cancels any pending async task even when it returns false, so a caller that falls back to
     * set starts a fresh task.
     */
    public static boolean setImmediate(ImageView view, BradalinApp app, FFile file, String thumbSize) {
        final ImageView iview = view;
        InputStream result = null;

        Files.DownloadOptions downloadOptions = new Files.DownloadOptions();
        downloadOptions.thumbnailSize = thumbSize;

        SetThumbnailTask task = (SetThumbnailTask) iview.getTag(R.id.tag_thumb_fetch_task);

        if (task != null) {
            iview.setTag(R.id.tag_thumb_fetch_task, null);
            task.cancel();
        }


        try {
            // A null result skips decoding and leads to the final return false.
            result = file.cachedIfExists(app, downloadOptions);

            if (result != null) {
                Bitmap b = decodeBestBitmap(result);

                if (b != null) {
                    iview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iview.setImageBitmap(b);
                    return true;
                }

                return false;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to fetch cached bitmap.", e);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }

    public static void clear(ImageView view) {
        SetThumbnailTask task = (SetThumbnailTask) view.getTag(R.id.tag_thumb_fetch_task);

        if (task != null) {
            view.setTag(R.id.tag_thumb_fetch_task, null);
            task.cancel();
        }
    }

    /**
     * Unrecognised names map to 512, the same as "large"; for example, "tiny" gives 512.
     */
    public static int getPxSize(String thumbSize) {
        if (thumbSize.equals("small")) {
            return 64;
        } else if (thumbSize.equals("shmedium")) {
            return 128;
        } else if (thumbSize.equals("medium")) {
            return 256;
        } else if (thumbSize.equals("large")) {
            return 512;
        } else if (thumbSize.equals("huge")) {
            return 1024;
        } else {
            return 512;
        }
    }

    /**
     * Each threshold rounds up to the next named size, so 100 gives "shmedium" (128) and 600 gives
     * "huge". For inputs up to 1024, getPxSize of the result is never smaller than the input.
     */
    public static String getStringSize(int pxSize) {
        if (pxSize <= 64) {
            return "small";
        } else if (pxSize <= 128) {
            return "shmedium";
        } else if (pxSize <= 256) {
            return "medium";
        } else if (pxSize <= 512) {
            return "large";
        } else {
            return "huge";
        }
    }

    /**
     * Holds the request's parameters for the background run. work returns the thumbnail stream,
     * and the observer in set decodes and closes it.
     */
    private static class SetThumbnailTask extends DataTask<InputStream> {

        BradalinApp app;
        FFile file;
        ImageView view;
        String thumbSize;
        Runnable postFestum;

        public SetThumbnailTask(BradalinApp app, FFile file, ImageView view, String thumbSize, Runnable postFestum) {
            this.app = app;
            this.file = file;
            this.view = view;
            this.thumbSize = thumbSize;
            this.postFestum = postFestum;
        }

        @Override
        protected InputStream work() throws Exception {
            Files.DownloadOptions downloadOptions = new Files.DownloadOptions();
            downloadOptions.thumbnailSize = thumbSize;

            // The thumbnail size travels in the download options, so each named size is fetched as
            // a separate stream.
            return file.cached(app, downloadOptions);
        }
    }

}
