/*
 * Fetches user profile pictures through the REST API and keeps the decoded bitmaps in one
 * process-wide LRU cache measured in kilobytes. getBitmap looks up the cache by id and size. On a
 * miss it downloads and decodes the picture, falls back to a bundled default image when that
 * fails, and caches whichever bitmap results. setImageViewBitmapTask wraps that call in a DataTask
 * so it can run in the background. The evict methods let callers shrink or empty the cache.
 */
package net.bradalin.android.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.collection.LruCache;

import java.io.InputStream;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.api.rest.v2.Api;

public class ProfilePicture {
    private static final String TAG = ProfilePicture.class.getName();

    static ProfilePicture instance = new ProfilePicture();

    LruCache<String, Bitmap> bitmapCache;

    private ProfilePicture() {
        // The budget is one sixteenth of the currently free heap in KB, with a floor of 1024 KB.
        // For example, 64 MB free gives 65536 / 16 = 4096 KB.
        int maxSize = (int) (Runtime.getRuntime().freeMemory() / 1024) / 16;
        if (maxSize < 1024) {
            maxSize = 1024;
        }
        bitmapCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return value.getByteCount() / 1024;
            }
        };
    }

    public static ProfilePicture getInstance() {
        return instance;
    }

    /**
     * The size only separates cache entries, as in "abc@128". The downloaded bitmap is not scaled
     * to it, so the same image can be stored once per size.
     */
    private String getBitmapKey(String id, int size) {
        return id + "@" + String.valueOf(size);
    }

    private Bitmap getCachedBitmap(String id, int size) {
        String key = getBitmapKey(id, size);

        return bitmapCache.get(key);
    }

    /**
     * synchronized serializes all lookups, so a cache miss blocks other callers for as long as the
     * download and decode take.
     */
    public synchronized Bitmap getBitmap(Api api, String id, int size, int defaultResId, Context context) {
        Bitmap b = getCachedBitmap(id, size);

        if (b == null) {
            InputStream is = null;

            try {
                is = api.users().user(id).profilePicture().get().downloadStream;
                b = BitmapFactory.decodeStream(is);
            } catch (OutOfMemoryError error) {
                Log.e(TAG, "OOM", error);
            } catch (Exception e) {
                Log.e(TAG, "Failed to fetch profile picture for " + id, e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            if (b == null) {
                // The default is cached under the real key, so a failed fetch is not retried until
                // that entry is evicted.
                b = BitmapFactory.decodeResource(context.getResources(), defaultResId);
            }

            String bitmapKey = getBitmapKey(id, size);

            bitmapCache.put(bitmapKey, b);
        }

        return b;
    }

    public DataTask<Bitmap> setImageViewBitmapTask(final BradalinApp app, final String id, final int size, final int defaultResId) {
        return new DataTask<Bitmap>() {
            @Override
            protected Bitmap work() throws Exception {
                return ProfilePicture.getInstance().getBitmap(app.api(), id, size, defaultResId, app);
            }
        };
    }

    public void evictHalf() {
        // trimToSize works in the same KB units as sizeOf, so 3000 KB in use trims
        // least-recently-used entries until at most 1500 KB remain.
        bitmapCache.trimToSize(bitmapCache.size() / 2);
    }

    public void evictAll() {
        bitmapCache.evictAll();
    }
}
