/*
 * Sorts files into categories such as image, video, document or archive, and maps file extensions
 * to MIME types. Extension lookup asks the platform MimeTypeMap first, then a small built-in
 * table, and otherwise returns application/octet-stream. Each category check accepts a match on
 * either the MIME type (by prefix or an exact list) or the file name's extension, taken from
 * PathUtils. printableType runs these checks in a fixed order and returns the localized label of
 * the first one that matches. All state is static and is only read after class initialization.
 */
package net.bradalin.android.foundation.util;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.util.Hashtable;
import java.util.Locale;

import net.bradalin.android.foundation.R;

public class MimeUtils {
    private static final String TAG = MimeUtils.class.getName();

    /**
     * The platform's shared extension-to-type map, used in both directions by getMimeTypeFromExt
     * and getExtFromMimeType.
     */
    private static MimeTypeMap mime = MimeTypeMap.getSingleton();

    /**
     * These extension lists are searched by hasExt, which lowercases the extension before an exact
     * comparison.
     */
    public final static String[] cookedExt = {
            "jpg", "jpeg", "png", "gif", "webp", "bmp"
    };

    public final static String[] rawExt = {
            "3fr", "arw", "cr2", "crw", "dcr", "dng",
            "erf", "fff", "gpr", "iiq", "kdc", "mdc",
            "mef", "mos", "mrw", "nef", "nrw", "orf",
            "pef", "raf", "raw", "rw2", "rwl", "sr2",
            "srf", "srw", "tif", "tiff", "x3f", "heic"
    };

    public final static String[] videoExt = {
            "avi", "mp4", "mpeg", "mov", "webm", "mkv",
            "flv", "qt", "wmv", "m4p", "m4v", "mpg", "mp2",
            "mpe", "mpv", "m2v", "3gp", "3g2", "f4v", "f4p",
            "f4a", "f4b", "ogv"
    };

    public final static String[] docExt = {
            "doc", "dot", "docm", "dotm", "docx", "dotx", "odt", "ott", "oth", "odm", "fodt", "rtf"
    };

    public final static String[] sheetExt = {
            "xls", "xlw", "xlt", "xlsm", "xltm", "xlsx", "xltx", "xlsb", "ods", "ots", "fods"
    };

    public final static String[] presentationExt = {
            "ppt", "pps", "ppsx", "pot", "pptx", "pptm", "potx", "potm", "odp", "odg", "otp", "fodp"
    };

    public final static String[] textExt = {
            "xml", "json", "txt", "java", "scala", "c", "h", "cpp", "hpp", "C", "go", "html", "js", "css", "sh", "bat",
            "csv"
    };

    /**
     * Flat list of alternating extension and MIME type, so index 0 "flv" pairs with index 1
     * "video/x-flv". The length must stay even, or the static block reads past the end.
     */
    private static String[] mimeTypesArray = {
            "flv", "video/x-flv",
            "mp4", "video/mp4",
            "3gp", "video/3gpp",
            "mov", "video/quicktime",
            "avi", "video/x-msvideo",
            "wmv", "video/x-ms-wmv",
            "mkv", "video/x-matroska",
            "gif", "image/gif",
            "jpg", "image/jpeg",
            "jpeg", "image/jpeg",
            "png", "image/png",
            "webp", "image/webp",
            "bmp", "image/bmp"
    };

    /**
     * Fallback table filled once in the static block below. Keys are lowercase extensions,
     * matching the lowercased lookup key.
     */
    private static Hashtable<String, String> mimeTypesHash;

    static {
        mimeTypesHash = new Hashtable<>();

        // Steps by two so that i is always an extension and i + 1 its type.
        for (int i = 0; i < mimeTypesArray.length; i = i + 2) {
            mimeTypesHash.put(mimeTypesArray[i], mimeTypesArray[i + 1]);
        }
    }

    /**
     * The MIME lists below are compared by isOfType with case-sensitive equals, so a type must
     * match an entry exactly.
     */
    public final static String[] archiveTypes = {
            "application/x-cpio",
            "application/x-shar",
            "application/x-tar",
            "application/x-bzip2", // bz2
            "application/x-gzip", // gz
            "application/x-lzip", // lz
            "application/x-lzma", // lzma
            "application/x-lzop", // lzo
            "application/x-xz", // xz
            "application/x-compress", // Z
            "application/x-7z-compressed",
            "application/x-ace-compressed",
            "application/vnd.android.package-archive",
            "application/x-arj",
            "application/vnd.ms-cab-compressed",
            "application/x-cfs-compressed",
            "application/x-dar",
            "application/x-dgc-compressed",
            "application/x-apple-diskimage",
            "application/x-lzh",
            "application/x-lzx",
            "application/x-rar-compressed",
            "application/x-gtar",
            "application/x-stuffit",
            "application/x-stuffitx",
            "application/zip",
            "application/x-zoo",
    };

    public final static String[] docTypes = {
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // docx
            "application/vnd.openxmlformats-officedocument.wordprocessingml.template", // dotx
    };

    public final static String[] sheetTypes = {
            "application/excel",
            "application/x-excel",
            "application/x-msexcel",
            "application/vnd.ms-excel", // xls
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // xlsx
            "application/vnd.openxmlformats-officedocument.spreadsheetml.template", // xltx
            "application/vnd.ms-excel.addin.macroEnabled.12",
            "application/vnd.ms-excel.sheet.binary.macroEnabled.12", // xlsb
    };

    public final static String[] presentationTypes = {
            "application/mspowerpoint",
            "application/powerpoint",
            "application/vnd.ms-powerpoint", // ppt
            "application/x-mspowerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.template", // potx
            "application/vnd.openxmlformats-officedocument.presentationml.slideshow", // ppsx
            "application/vnd.openxmlformats-officedocument.presentationml.presentation", // pptx
            "application/vnd.openxmlformats-officedocument.presentationml.slide", // sldx
    };

    private MimeUtils() {
    }

    /**
     * Accepts any number of lists and returns true at the first entry equal to the lowercased
     * extension. Locale.ROOT keeps the lowercasing independent of the device language. A null
     * extension throws, but PathUtils.getExtension returns "" rather than null.
     */
    private static boolean hasExt(String ext, final String[]... exts) {
        String ext1 = ext.toLowerCase(Locale.ROOT);

        for (final String[] exts2 : exts) {
            for (final String ext2 : exts2) {
                if (ext1.equals(ext2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Either test is enough: ("application/octet-stream", "clip.MKV") is true through the
     * extension "mkv". mimeType must be non-null because startsWith is called on it.
     */
    public static boolean isVideo(String mimeType, String path) {
        return mimeType.startsWith("video/") || MimeUtils.hasExt(PathUtils.getExtension(path), videoExt);
    }

    public static boolean isImage(String mimeType, String path) {
        // Raw camera formats count as images here, so "shot.nef" is true even with a generic MIME
        // type.
        return mimeType.startsWith("image/") || MimeUtils.hasExt(PathUtils.getExtension(path), cookedExt, rawExt);
    }

    public static boolean isRawImage(String path) {
        return MimeUtils.hasExt(PathUtils.getExtension(path), rawExt);
    }

    public static boolean isCookedImage(String path) {
        return MimeUtils.hasExt(PathUtils.getExtension(path), cookedExt);
    }

    /**
     * A name with no dot yields the extension "", which getMimeTypeFromExt turns into
     * application/octet-stream.
     */
    public static String getMimeType(String path) {
        return MimeUtils.getMimeTypeFromExt(PathUtils.getExtension(path));
    }


    public static String getMimeTypeFromExt(String ext) {
        // Null and empty extensions skip both lookups and get the generic binary type.
        if (ext == null || ext.isEmpty()) {
            return "application/octet-stream";
        }

        String ext1 = ext.toLowerCase(Locale.ROOT);

        String mimeType;

        // An exception from the platform map is logged and treated as a miss, so the built-in
        // table is still tried.
        try {
            mimeType = mime.getMimeTypeFromExtension(ext1);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get mime type. Using fallback.", e);
            mimeType = null;
        }

        // Example: "WEBP" is lowercased to "webp". If the platform map has no entry, the table
        // gives "image/webp"; an extension in neither, such as "xyz", falls through to
        // application/octet-stream.
        if (mimeType == null) {
            mimeType = mimeTypesHash.get(ext1);
        }

        if (mimeType == null) {
            return "application/octet-stream";
        }

        return mimeType;
    }

    /**
     * Goes straight to the platform map with no fallback table, so the result is null for a type
     * it does not know.
     */
    public static String getExtFromMimeType(String mimeType) {
        return mime.getExtensionFromMimeType(mimeType);
    }

    /**
     * A null mimeType gives false rather than throwing, because it is only ever passed as the
     * argument to equals.
     */
    public static boolean isOfType(String mimeType, String[] types) {
        for (String type : types) {
            if (type.equals(mimeType)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isArchive(String mimeType, String path) {
        return isOfType(mimeType, archiveTypes);
    }

    public static boolean isAudio(String mimeType, String path) {
        return mimeType.startsWith("audio/");
    }

    public static boolean isDocument(String mimeType, String path) {
        return isOfType(mimeType, docTypes) || hasExt(PathUtils.getExtension(path), docExt);
    }

    public static boolean isSheet(String mimeType, String path) {
        return isOfType(mimeType, sheetTypes) || hasExt(PathUtils.getExtension(path), sheetExt);
    }

    public static boolean isPresentation(String mimeType, String path) {
        return isOfType(mimeType, presentationTypes) || hasExt(PathUtils.getExtension(path), presentationExt);
    }

    public static boolean isText(String mimeType, String path) {
        return mimeType.startsWith("text/") || hasExt(PathUtils.getExtension(path), textExt);
    }

    public static boolean isPdf(String mimeType, String path) {
        // The MIME check runs first, so a null mimeType throws. The extension is compared as
        // written, without lowercasing.
        return mimeType.equals("application/pdf") || PathUtils.getExtension(path).equals("pdf");
    }

    public static boolean isCode(String mimeType, String path) {
        return false;
    }

    /**
     * Order decides the label when several checks match: "data.csv" is labelled text before the
     * sheet check runs, and a ".tif" file reaches the image check because tif is in rawExt.
     * Folders return before mimeType is examined. Every other branch needs a non-null mimeType.
     */
    public static String printableType(Context context, boolean isDir, String mimeType, String name) {
        if (isDir) {
            return context.getString(R.string.file_type_folder);
        } else if (MimeUtils.isText(mimeType, name)) {
            return context.getString(R.string.file_type_text);
        } else if (MimeUtils.isPresentation(mimeType, name)) {
            return context.getString(R.string.file_type_presentation);
        } else if (MimeUtils.isPdf(mimeType, name) || MimeUtils.isDocument(mimeType, name)) {
            return context.getString(R.string.file_type_document);
        } else if (MimeUtils.isSheet(mimeType, name)) {
            return context.getString(R.string.file_type_sheet);
        } else if (MimeUtils.isArchive(mimeType, name)) {
            return context.getString(R.string.file_type_archive);
        } else if (MimeUtils.isAudio(mimeType, name)) {
            return context.getString(R.string.file_type_audio);
        } else if (MimeUtils.isCode(mimeType, name)) {
            return context.getString(R.string.file_type_code);
        } else if (MimeUtils.isImage(mimeType, name)) {
            return context.getString(R.string.file_type_image);
        } else if (MimeUtils.isVideo(mimeType, name)) {
            return context.getString(R.string.file_type_video);
        }

        return context.getString(R.string.file_type_unknown);
    }
}
