/*
 * Builds file icons as bitmaps in a small list size and a large tile size, drawing vector paths in
 * layers, and caches them in memory and on disk. A lookup first builds a key from the size, the
 * file's type category, its flags and the night-mode setting. It then tries the in-memory
 * LruCache, then a PNG of that name in the icon directory, and only then draws the icon, writing
 * the result back to both. The constructor creates the directory and sizes the memory cache in
 * kilobytes. When the icon_version resource is newer than the stored preference, it also starts a
 * thread that wipes disk and memory. Lookup and wipe are synchronized on the instance, so they
 * never interleave; separate static helpers map mounts to drawable ids.
 */
package net.bradalin.android.app.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class BradalinFileIconCache {

    private static final String TAG = BradalinFileIconCache.class.getName();

    /**
     * Size codes begin every cache key; render draws the small variant only for SZ_LIST and the
     * large one for anything else.
     */
    private static final String SZ_LIST = "ls";
    private static final String SZ_TILE = "tl";

    /**
     * Flag suffixes appended by fileId in a fixed order. Every segment of a key is two characters,
     * so TAG_IMPORT and the image type code can both be "im" without two different icons sharing a
     * key: the type always sits at characters 2 and 3, and flags only follow it.
     */
    private static final String TAG_LINK = "ln";
    private static final String TAG_RECEIVER = "rc";
    private static final String TAG_IMPORT = "im";
    private static final String TAG_EXPORT = "ex";
    private static final String TAG_VAULT = "va";
    private static final String TAG_NIGHT = "ni";

    private static final String TP_FOLDER = "fd";
    private static final String TP_FILE = "fl";

    /**
     * Multiplies by the system display density and truncates toward zero; for example, 34 dp at
     * density 2.75 gives 93.5, stored as 93 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Computed once when the class loads, from the system density at that moment; 34x38 dp for
     * list icons and 68x77 dp for tiles.
     */
    private static Point smallIconSize = new Point(dpToPx(34), dpToPx(38));
    private static Point largeIconSize = new Point(dpToPx(68), dpToPx(77));

    /**
     * root is the icon directory path; memCache maps fileId keys to bitmaps, and its size is
     * counted in kilobytes rather than entries.
     */
    BradalinApp app;
    String root;
    LruCache<String, Bitmap> memCache;

    public BradalinFileIconCache(BradalinApp app) {
        this.app = app;

        // Cached PNGs live directly in this directory, one per key, with the key as the file name.
        root = PathUtils.join(app.getSomeCacheDir(), "icons");
        File iconDir = new File(root);
        // mkdirs also creates missing parents and does nothing when the directory already exists.
        iconDir.mkdirs();

        // Comparing a resource integer with a stored preference lets new drawing code invalidate
        // PNGs written by earlier builds.
        final int iconVersion = app.getResources().getInteger(R.integer.icon_version);
        int cachedIconVersion = app.prefs().getIconsVersion();
        if (cachedIconVersion < iconVersion) {
            Log.i(TAG, "New icons version " + iconVersion + " (cached " + cachedIconVersion + "): cleaning icon cache.");
            (new Thread() {
                @Override
                public void run() {
                    cleanIcons();
                    app.prefs().setIconsVersion(iconVersion);
                }
            }).start();
        }

        // Currently free heap memory in kilobytes.
        final int potentialMemory = (int) (Runtime.getRuntime().freeMemory() / 1024);

        // Use 1/16th of the free memory for this memory cache, at least 1024 KB.
        int targetMemory = potentialMemory / 16;
        // Example: with 20480 KB free the target is 1280 KB; with 8192 KB free it would be 512, so
        // it is raised to 1024.
        if (targetMemory < 1024) {
            targetMemory = 1024;
        }

        // sizeOf must use the same unit as the maximum given here. Integer division counts a
        // bitmap under 1 KB as 0. A 68x76 px small icon at density 2 is 20672 bytes in ARGB_8888,
        // so it counts as 20.
        memCache = new LruCache<String, Bitmap>(targetMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return value.getByteCount() / 1024;
            }
        };
    }

    public void evictAll() {
        memCache.evictAll();
    }

    /**
     * size() is the current total in kilobytes from sizeOf, not an entry count. trimToSize drops
     * least recently used icons until the total is at most half of it.
     */
    public void evictHalf() {
        memCache.trimToSize(memCache.size() / 2);
    }

    /**
     * Synchronized so that two threads asking for the same key don't both render and write the
     * same PNG, and so that a running cleanIcons can't delete files mid-lookup. Returns null only
     * if decoding failed and render returned null.
     */
    private synchronized Bitmap get(String sz, FFile file) {
        Bitmap bitmap = null;

        // The current uiMode is part of the key, so light and dark versions of an icon are cached
        // as separate entries and files.
        String iconId = fileId(sz, file, app.getResources().getConfiguration().uiMode);

        bitmap = memCache.get(iconId);
        if (bitmap == null) {

            File cachedFile = new File(PathUtils.join(root, iconId));
            // isFile is false both for a missing file and for a directory of that name; either way
            // the icon is rendered fresh.
            if (cachedFile.isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    // decodeFile returns null for a truncated or unreadable PNG rather than
                    // throwing, so the null check below also covers that case.
                    bitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath(), options);
                }
                catch (Exception e) {
                    Log.w(TAG, "Failed to load cached icon.", e);
                }
            }

            // Rendering again after a failed decode overwrites the bad file on disk with a good
            // one.
            if (bitmap == null) {
                bitmap = render(sz, file);
                if (bitmap != null) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(cachedFile);
                        // PNG is lossless, so the quality argument of 100 has no effect. A disk
                        // image is identical to the rendered bitmap.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    catch (IOException e) {
                        Log.w(TAG, "Failed to save icon to cache.", e);
                    }
                    finally {
                        if (out != null) {
                            try {
                                out.close();
                            }
                            catch (IOException e) {
                                // no-op
                            }
                        }
                    }
                }
            }

            // Reached for memory misses only, so every icon found on disk or freshly drawn is
            // promoted into memory.
            if (bitmap != null) {
                memCache.put(iconId, bitmap);
            }
        }

        return bitmap;
    }

    public Bitmap getSmall(FFile file) {
        return get(SZ_LIST, file);
    }

    public Bitmap getLarge(FFile file) {
        return get(SZ_TILE, file);
    }

    /**
     * Shares the instance lock with get, so no lookup reads or writes PNGs while the directory is
     * being emptied.
     */
    private synchronized void cleanIcons() {
        File dir = new File(root);
        // listFiles returns null when the directory is missing or can't be read; then there is
        // nothing to delete.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // delete only removes files and empty directories; its result is ignored, so a
                // file that can't be removed stays in place.
                f.delete();
            }
        }
        // icons read into memory before this cleaning took the lock are outdated too
        if (memCache != null) {
            memCache.evictAll();
        }
    }

    /**
     * The type tests must run in the same order as the file-type chain in render. A file matching
     * several categories takes the first one here, and the key then agrees with the drawn glyph.
     * Example: a folder with a link and a vaultId in night mode gives "ls"+"fd"+"ln"+"va"+"ni" =
     * "lsfdlnvani".
     */
    private String fileId(String sz, FFile file, int uiMode) {
        StringBuilder builder = new StringBuilder(sz);
        if (file.isDir) {
            builder.append(TP_FOLDER);
        }
        else if (MimeUtils.isArchive(file.mime, file.name)) {
            builder.append("ar");
        }
        else if (MimeUtils.isAudio(file.mime, file.name)) {
            builder.append("au");
        }
        else if (MimeUtils.isCode(file.mime, file.name)) {
            builder.append("cd");
        }
        else if (MimeUtils.isDocument(file.mime, file.name)) {
            builder.append("dc");
        }
        else if (MimeUtils.isImage(file.mime, file.name)) {
            builder.append("im");
        }
        else if (MimeUtils.isPdf(file.mime, file.name)) {
            builder.append("pd");
        }
        else if (MimeUtils.isPresentation(file.mime, file.name)) {
            builder.append("pr");
        }
        else if (MimeUtils.isSheet(file.mime, file.name)) {
            builder.append("sh");
        }
        else if (MimeUtils.isText(file.mime, file.name)) {
            builder.append("tx");
        }
        else if (MimeUtils.isVideo(file.mime, file.name)) {
            builder.append("vd");
        }
        else {
            builder.append(TP_FILE);
        }

        // Each flag that changes the drawing in render adds a suffix, so icons that look different
        // never share a key.
        if (file.hasLink) {
            builder.append(TAG_LINK);
        }

        if (file.hasReceiver) {
            builder.append(TAG_RECEIVER);
        }

        if (file.isImport) {
            builder.append(TAG_IMPORT);
        }

        if (file.isExport) {
            builder.append(TAG_EXPORT);
        }

        if (file.vaultId != null) {
            builder.append(TAG_VAULT);
        }

        // Masks out the other uiMode bits, keeping only the night-mode field; an undefined night
        // mode counts as day.
        if ((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            builder.append(TAG_NIGHT);
        }

        return builder.toString();
    }

    /**
     * Colors are read from resources on every path drawn; nothing is cached between icons.
     */
    private int color(int resId) {
        return app.getResources().getColor(resId);
    }

    private void renderPath(Canvas canvas, boolean sm, Path path, int color, float alpha) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        // The alpha argument runs from 0 to 1 and replaces the alpha of the color set above; 0.2
        // becomes 51, 1 becomes 255.
        p.setAlpha((int) (alpha * 255));
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(0);
        canvas.drawPath(path, p);
    }

    /**
     * Paths are painted in order, each over the previous ones: body, folder split, fold, type or
     * repo glyph, link badge, shadow, then the shared arrow for files. Reordering these calls
     * changes which shapes cover which.
     */
    private Bitmap render(String sz, FFile file) {
        final boolean sm = sz.equals(SZ_LIST);
        final Point size = sm ? smallIconSize : largeIconSize;
        final Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        final float w = canvas.getWidth();
        final float h = canvas.getHeight();

        // The paths are defined in 26x29 for the small icon and 60x68 for
        // the large one, scale to that.
        Matrix matrix = new Matrix();
        if (sm) {
            // Example: a small icon of 68x76 px at density 2 scales by about 2.615 horizontally
            // and 2.621 vertically, so the 26x29 path space fills the bitmap.
            matrix.setScale(w / 26, h / 29);
        }
        else {
            matrix.setScale(w / 60, h / 68);
        }
        // The matrix applies to every later drawPath, so the path coordinates never need
        // converting by hand.
        canvas.setMatrix(matrix);

        // Background and border.
        if (file.isDir) {
            renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFolderBg : BradalinFileIconPaths.lgFolderBg,
                    color(R.color.icon_white), 1);
            renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFolderBorder : BradalinFileIconPaths.lgFolderBorder,
                    color(R.color.icon_i), 1);
        }
        else {
            renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFileBg : BradalinFileIconPaths.lgFileBg,
                    color(R.color.icon_white), 1);
            renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFileBorder : BradalinFileIconPaths.lgFileBorder,
                    color(R.color.icon_i), 1);
        }

        // File type indicator
        if (file.isDir) {
            // Export is checked before import, so a folder flagged as both takes the export color
            // on its split.
            if (file.isExport) {
                renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFolderSplitExtra : BradalinFileIconPaths.lgFolderSplitExtra,
                        color(R.color.icon_export), 1);
            }
            else if (file.isImport) {
                renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFolderSplitExtra : BradalinFileIconPaths.lgFolderSplitExtra,
                        color(R.color.icon_import), 1);
            }
            else {
                renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFolderSplitNormal : BradalinFileIconPaths.lgFolderSplitNormal,
                        color(R.color.icon_i), 1);
            }
        }

        // Fold.
        renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFold : BradalinFileIconPaths.lgFold,
                color(R.color.icon_i), 1);

        // Repo type.
        if (file.isDir) {
            // For folders a vaultId wins over export and import, and a plain folder gets no repo
            // glyph.
            if (file.vaultId != null) {
                renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFolderVaultRepo : BradalinFileIconPaths.lgFolderVaultRepo,
                        color(R.color.icon_vault), 1);
            }
            else if (file.isExport) {
                renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFolderExport : BradalinFileIconPaths.lgFolderExport,
                        color(R.color.icon_export), 1);
            }
            else if (file.isImport) {
                renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFolderImport : BradalinFileIconPaths.lgFolderImport,
                        color(R.color.icon_import), 1);
            }
        }
        // File type icon.
        else if (MimeUtils.isArchive(file.mime, file.name)) {
            if (sm) {
                renderPath(canvas, sm, BradalinFileIconPaths.smTypeArchive1, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.smTypeArchive2, color(R.color.icon_h), 1);
            }
            else {
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive1, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive2, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive3, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive4, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive5, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive6, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive7, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive8, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive9, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive10, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive11, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive12, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive13, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive14, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive15, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeArchive16, color(R.color.icon_h), 1);
            }
        }
        else if (MimeUtils.isAudio(file.mime, file.name)) {
            if (sm) {
                renderPath(canvas, sm, BradalinFileIconPaths.smTypeAudio, color(R.color.icon_j), 1);
            }
            else {
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeAudio, color(R.color.icon_j), 1);
            }
        }
        else if (MimeUtils.isCode(file.mime, file.name)) {
            if (sm) {
                renderPath(canvas, sm, BradalinFileIconPaths.smTypeCode, color(R.color.icon_j), 1);
            }
            else {
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeCode, color(R.color.icon_j), 1);
            }
        }
        else if (MimeUtils.isDocument(file.mime, file.name)) {
            if (sm) {
                renderPath(canvas, sm, BradalinFileIconPaths.smTypeDocument1, color(R.color.icon_a), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.smTypeDocument2, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.smTypeDocument3, color(R.color.icon_j), 1);
            }
            else {
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeDocument1, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeDocument2, color(R.color.icon_a), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeDocument3, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeDocument4, color(R.color.icon_a), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeDocument5, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeDocument6, color(R.color.icon_a), 1);
            }
        }
        else if (MimeUtils.isImage(file.mime, file.name)) {
            if (sm) {
                renderPath(canvas, sm, BradalinFileIconPaths.smTypeImage1, color(R.color.icon_e), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.smTypeImage2, color(R.color.icon_f), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.smTypeImage3, color(R.color.icon_g), 1);
            }
            else {
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeImage1, color(R.color.icon_e), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeImage2, color(R.color.icon_f), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeImage3, color(R.color.icon_g), 1);
            }
        }
        else if (MimeUtils.isPdf(file.mime, file.name)) {
            if (sm) {
                renderPath(canvas, sm, BradalinFileIconPaths.smTypePdf, color(R.color.icon_c), 1);
            }
            else {
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypePdf1, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypePdf2, color(R.color.icon_c), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypePdf3, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypePdf4, color(R.color.icon_c), 1);
            }
        }
        else if (MimeUtils.isPresentation(file.mime, file.name)) {
            if (sm) {
                renderPath(canvas, sm, BradalinFileIconPaths.smTypePresentation1, color(R.color.icon_b), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.smTypePresentation2, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.smTypePresentation3, color(R.color.icon_j), 1);
            }
            else {
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypePresentation1, color(R.color.icon_b), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypePresentation2, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypePresentation3, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypePresentation4, color(R.color.icon_b), 1);
            }
        }
        else if (MimeUtils.isSheet(file.mime, file.name)) {
            if (sm) {
                renderPath(canvas, sm, BradalinFileIconPaths.smTypeSheet1, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.smTypeSheet2, color(R.color.icon_d), 1);
            }
            else {
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeSheet1, color(R.color.icon_j), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeSheet2, color(R.color.icon_d), 1);
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeSheet3, color(R.color.icon_d), 1);
            }
        }
        else if (MimeUtils.isText(file.mime, file.name)) {
            if (sm) {
                renderPath(canvas, sm, BradalinFileIconPaths.smTypeText, color(R.color.icon_j), 1);
            }
            else {
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeText, color(R.color.icon_j), 1);
            }
        }
        else if (MimeUtils.isVideo(file.mime, file.name)) {
            if (sm) {
                renderPath(canvas, sm, BradalinFileIconPaths.smTypeVideo, color(R.color.icon_j), 1);
            }
            else {
                renderPath(canvas, sm, BradalinFileIconPaths.lgTypeVideo, color(R.color.icon_j), 1);
            }
        }

        // File link download/upload icons
        if (file.hasLink || file.hasReceiver) {
            if (file.isDir) {
                renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFolderLinkBg : BradalinFileIconPaths.lgFolderLinkBg,
                        color(R.color.icon_link), 1);
            }
            else {
                renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFileLinkBg : BradalinFileIconPaths.lgFileLinkBg,
                        color(R.color.icon_link), 1);
            }

            if (file.hasLink && file.hasReceiver) {
                renderPath(canvas, sm, sm ? BradalinFileIconPaths.smDlUl : BradalinFileIconPaths.lgDlUl,
                        color(R.color.icon_white), 1);
            }
            else if (file.hasLink) {
                renderPath(canvas, sm, sm ? BradalinFileIconPaths.smDl : BradalinFileIconPaths.lgDl,
                        color(R.color.icon_white), 1);
            }
            else if (file.hasReceiver) {
                renderPath(canvas, sm, sm ? BradalinFileIconPaths.smUl : BradalinFileIconPaths.lgUl,
                        color(R.color.icon_white), 1);
            }
        }

        // Shadow.
        renderPath(canvas, sm, sm ? BradalinFileIconPaths.smShadow : BradalinFileIconPaths.lgShadow,
                color(R.color.icon_black), 0.2f);

        // File shared arrow.
        if (!file.isDir) {

            // For files, the white shared border goes under the colored background and the white
            // arrow on top; export wins over import for the color. Folders show sharing only
            // through the split and repo glyph drawn earlier.
            if (file.isExport || file.isImport) {
                renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFileSharedBorder : BradalinFileIconPaths.lgFileSharedBorder,
                        color(R.color.icon_white), 1);
            }

            if (file.isExport) {
                renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFileExportBg : BradalinFileIconPaths.lgFileExportBg,
                        color(R.color.icon_export), 1);
            }
            else if (file.isImport) {
                renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFileImportBg : BradalinFileIconPaths.lgFileImportBg,
                        color(R.color.icon_import), 1);
            }

            if (file.isExport || file.isImport) {
                renderPath(canvas, sm, sm ? BradalinFileIconPaths.smFileShared : BradalinFileIconPaths.lgFileShared,
                        color(R.color.icon_white), 1);
            }
        }

        return bitmap;
    }

    /**
     * Device mounts pick an icon by origin; import and export mounts share one icon. Any other
     * type, or an unlisted device origin, falls through to the default below. type, and origin for
     * device mounts, must not be null, since equals is called on them.
     */
    public static int getIconForMount(Mounts.Mount mount) {
        if (mount.type.equals("device")) {
            if (mount.origin.equals("hosted")) {
                return R.drawable.ic_list_bradalin;
            }
            else if (mount.origin.equals("dropbox")) {
                return R.drawable.ic_list_dropbox;
            }
            else if (mount.origin.equals("googledrive")) {
                return R.drawable.ic_list_google_drive;
            }
            else if (mount.origin.equals("onedrive")) {
                return R.drawable.ic_list_onedrive;
            }
            else if (mount.origin.equals("clouddrive")) {
                return R.drawable.ic_list_amazon;
            }
            else if (mount.origin.equals("desktop")) {
                return R.drawable.ic_list_places;
            }
        }
        else if (mount.type.equals("import")
                || mount.type.equals("export")) {
            return R.drawable.ic_list_share;
        }

        return R.drawable.ic_list_bradalin;
    }

    /**
     * Same mapping as getIconForMount, returning the smaller ic_bar drawables for each case and
     * the same default.
     */
    public static int getSmallIconForMount(Mounts.Mount mount) {
        if (mount.type.equals("device")) {
            if (mount.origin.equals("hosted")) {
                return R.drawable.ic_bar_bradalin;
            }
            else if (mount.origin.equals("dropbox")) {
                return R.drawable.ic_bar_dropbox;
            }
            else if (mount.origin.equals("googledrive")) {
                return R.drawable.ic_bar_google_drive;
            }
            else if (mount.origin.equals("onedrive")) {
                return R.drawable.ic_bar_onedrive;
            }
            else if (mount.origin.equals("clouddrive")) {
                return R.drawable.ic_bar_amazon;
            }
            else if (mount.origin.equals("desktop")) {
                return R.drawable.ic_bar_places;
            }
        }
        else if (mount.type.equals("import")
                || mount.type.equals("export")) {
            return R.drawable.ic_bar_share;
        }

        return R.drawable.ic_bar_bradalin;
    }
}
