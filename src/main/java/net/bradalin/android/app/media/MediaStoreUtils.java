/*
 * Collects device images and videos from MediaStore and turns them into upload entries for the
 * app. Scans query the image and video collections with a DATE_ADDED filter, processUploadCursor
 * turns each row into a MediaData, and enqueueMediaForUpload filters those by type, bucket and
 * existing entries before adding uploads and starting MediaUploadWorker. Each scan first runs
 * handleMissingPermissions, which turns preferences off when access is missing. The stored
 * last-added timestamp links runs: enqueueMediaForUpload writes it and the recent scan reads it
 * back. Helpers also list bucket names and choose the mount and folder for automatic uploads.
 */
package net.bradalin.android.app.media;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.Preferences;
import net.bradalin.android.app.util.Permissions;
import net.bradalin.android.foundation.util.EventBus;
import net.bradalin.android.foundation.util.MapWalker;
import net.bradalin.api.rest.v2.data.Mounts;

public class MediaStoreUtils {
    private static final String TAG = MediaStoreUtils.class.getName();

    /**
     * Action codes for checkPermissions and handleMissingPermissions; any value other than
     * MEDIA_ACTION_AUTOUPLOAD is handled like backup.
     */
    public static final int MEDIA_ACTION_AUTOUPLOAD = 1;
    public static final int MEDIA_ACTION_BACKUP = 2;

    public static final String EVENT_MEDIA_PERMISSION_GRANTED = MediaStoreUtils.class.getName() + ".EVENT_MEDIA_PERMISSION_GRANTED";
    private static final long MIN_TAKEN_TIMESTAMP = 946684800000L; // 2000-01-01T00:00:00

    /**
     * Subtracted from the stored last-added time by scanRecentMediaForUploadCandidates, so each
     * recent scan overlaps the previous one by this many milliseconds.
     */
    public static final long LATE_PHOTO_INTERVAL = 300000; // 5 minutes

    private static final String[] IMAGE_BUCKETS_PROJECTION = new String[]{
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
    };

    private static final String[] VIDEO_BUCKETS_PROJECTION = new String[]{
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
    };

    /**
     * Adds each non-null bucket name from column 0 to the set, which removes duplicates across the
     * image and video passes. Names starting with IMG_ or VID_ are left out, and a null cursor
     * adds nothing.
     */
    private static void processBucketsCursor(Cursor cursor, Set<String> buckets) {
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String bucketDisplayName;

            bucketDisplayName = cursor.getString(0);

            if (bucketDisplayName != null && !bucketDisplayName.startsWith("IMG_") && !bucketDisplayName.startsWith("VID_")) {
                buckets.add(bucketDisplayName);
            }
        }
    }

    private static final boolean ALWAYS_SHOW_RATIONALE_ON_API_34_AND_UP = true;

    /**
     * Publishes EVENT_MEDIA_PERMISSION_GRANTED with no payload on the shared EventBus.
     */
    public static void onMediaAccessGranted(BradalinApp app) {
        EventBus.getInstance().publish(EVENT_MEDIA_PERMISSION_GRANTED);
    }

    /**
     * From Q on, the collection is taken from the external volume by name, and older releases use
     * the fixed external content URI. scanUrisForUploadCandidates compares URIs against this
     * value's string form by prefix.
     */
    public static Uri getImageRootUri() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
    }

    public static Uri getVideoRootUri() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
    }

    /**
     * On API 34 and up, backup passes with READ_MEDIA_VISUAL_USER_SELECTED alone, while autoupload
     * needs both READ_MEDIA_IMAGES and READ_MEDIA_VIDEO. Exactly API 33 needs both of those, and
     * anything older needs READ_EXTERNAL_STORAGE.
     */
    public static boolean checkPermissions(BradalinApp app, int action) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (action == MEDIA_ACTION_AUTOUPLOAD) {
                // autoupload
                return Permissions.isGranted(app, Manifest.permission.READ_MEDIA_IMAGES) &&
                        Permissions.isGranted(app, Manifest.permission.READ_MEDIA_VIDEO);
            } else {
                // backup
                return (Permissions.isGranted(app, Manifest.permission.READ_MEDIA_IMAGES) &&
                                Permissions.isGranted(app, Manifest.permission.READ_MEDIA_VIDEO)) ||
                        Permissions.isGranted(app, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            return Permissions.isGranted(app, Manifest.permission.READ_MEDIA_IMAGES) &&
                    Permissions.isGranted(app, Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            return Permissions.isGranted(app, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * ACCESS_MEDIA_LOCATION is included from Q on; processUploadCursor checks it to decide whether
     * to request original media URIs.
     */
    public static String[] requiredPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // READ_MEDIA_VISUAL_USER_SELECTED requires
            // api 34

            return new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                    Manifest.permission.ACCESS_MEDIA_LOCATION
            };
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            return new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.ACCESS_MEDIA_LOCATION
            };
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION
            };
        } else {
            return new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
    }

    /**
     * Returns true when permissions are missing. In that case it turns off media upload, also
     * turns off backup for any action other than autoupload, and resets uploads. Callers treat
     * true as a signal to stop and return an empty result. Returns false, with no side effects,
     * when permissions are present.
     */
    public static boolean handleMissingPermissions(BradalinApp app, int action) {
        if (!checkPermissions(app, action)) {
            if (action == MEDIA_ACTION_AUTOUPLOAD) {
                app.prefs().setMediaUploadEnabled(false);
                app.resetMediaUploads();
            } else {
                app.prefs().setMediaUploadEnabled(false);
                app.prefs().setMediaBackupEnabled(false);
                app.resetMediaUploads();
            }

            return true;
        }

        return false;
    }

    /**
     * Gathers bucket names from both collections into one set. A missing permission gives an empty
     * set, and a query error is logged and returns whatever was gathered before it.
     */
    public static Set<String> scanAllMediaForBuckets(BradalinApp app) {
        HashSet<String> buckets = new HashSet<>();

        if (handleMissingPermissions(app, MEDIA_ACTION_BACKUP)) {
            return buckets;
        }

        try {
            Cursor cursor;

            cursor = app.getContentResolver().query(getImageRootUri(), IMAGE_BUCKETS_PROJECTION, null, null, null);

            // Closing in finally frees the cursor even when reading it throws, before the next
            // query opens another one.
            try {
                processBucketsCursor(cursor, buckets);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }


            cursor = app.getContentResolver().query(getVideoRootUri(), VIDEO_BUCKETS_PROJECTION, null, null, null);

            try {
                processBucketsCursor(cursor, buckets);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to scan media.", e);
        }

        return buckets;
    }

    /**
     * One upload candidate row. path is the DATA column, uri is kept as a string, added is in
     * milliseconds and taken is DATE_TAKEN as read; type holds MEDIA_IMAGE or MEDIA_VIDEO.
     */
    public static class MediaData {
        public static int MEDIA_IMAGE = 0;
        public static int MEDIA_VIDEO = 1;

        String path;
        String uri;
        String bucket;
        long added;
        int type;
        long taken;

        public MediaData(String path, Uri uri, String bucket, long added, int type, long taken) {
            this.path = path;
            // uri must not be null, since it is converted to its string form here.
            this.uri = uri.toString();
            this.bucket = bucket;
            this.added = added;
            this.type = type;
            this.taken = taken;
        }
    }

    /**
     * processUploadCursor reads these columns by position (0 id, 2 date added, 3 data path, 5
     * bucket, 6 date taken), so their order must not change; columns 1 and 4 are not read.
     */
    public static final String[] IMAGE_PROJECTION = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
    };

    public static final String[] VIDEO_PROJECTION = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATE_TAKEN,
    };

    /**
     * Appends one MediaData per row, building the item URI from root plus the row id and tagging
     * it with the given type; a null cursor adds nothing.
     */
    private static void processUploadCursor(Context context, Uri root, Cursor cursor, ArrayList<MediaData> res, int type) {
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            long added = cursor.getLong(2);
            String path = cursor.getString(3);

            Uri uri;

            uri = ContentUris.withAppendedId(root, cursor.getLong(0));

            // From Q on, when ACCESS_MEDIA_LOCATION is granted, the URI is marked to require the
            // original file, so location metadata is not redacted when the file is read.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        uri = MediaStore.setRequireOriginal(uri);
                    }

                } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    uri = MediaStore.setRequireOriginal(uri);
                }
            }

            // DATE_ADDED is in seconds, so it is multiplied by 1000 to get milliseconds: 1700
            // becomes 1700000.
            res.add(new MediaData(path, uri, cursor.getString(5), added * 1000, type, cursor.getLong(6)));
        }
    }

    public static ArrayList<MediaData> scanRecentMediaForUploadCandidates(BradalinApp app) {
        // The cutoff is the stored last-added time minus the late interval. A stored 900000 ms
        // gives 600000 ms, which becomes the filter DATE_ADDED > 600.
        return scanMediaForUploadCandidatesSince(app, MEDIA_ACTION_AUTOUPLOAD, app.prefs().getMediaAutouploadLast() - LATE_PHOTO_INTERVAL);
    }

    public static ArrayList<MediaData> scanAllMediaForUploadCandidates(BradalinApp app) {
        // A cutoff of 0 gives the filter DATE_ADDED > 0, which matches every row with a positive
        // added time.
        return scanMediaForUploadCandidatesSince(app, MEDIA_ACTION_BACKUP, 0);
    }

    /**
     * Queries the image collection and then the video collection, each only when that type is
     * enabled in preferences, into one list with images first.
     */
    private static ArrayList<MediaData> scanMediaForUploadCandidatesSince(BradalinApp app, int action, long since) {
        ArrayList<MediaData> res = new ArrayList<>();

        if (handleMissingPermissions(app, action)) {
            return res;
        }

        if (app.prefs().isMediaUploadImagesEnabled()) {
            Cursor cursor;
            // since is in milliseconds and DATE_ADDED in seconds, so it is divided by 1000 with
            // integer division. The comparison is strict, so a row added in exactly the cutoff
            // second is not returned.
            String query = MediaStore.Images.Media.DATE_ADDED + " > " + (since / 1000);

            cursor = app.getContentResolver().query(getImageRootUri(), IMAGE_PROJECTION, query, null, null);

            try {
                processUploadCursor(app, getImageRootUri(), cursor, res, MediaData.MEDIA_IMAGE);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (app.prefs().isMediaUploadVideosEnabled()) {
            Cursor cursor;
            String query = MediaStore.Video.Media.DATE_ADDED + " > " + (since / 1000);

            cursor = app.getContentResolver().query(getVideoRootUri(), VIDEO_PROJECTION, query, null, null);

            try {
                processUploadCursor(app, getVideoRootUri(), cursor, res, MediaData.MEDIA_VIDEO);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return res;
    }

    /**
     * Resolves specific content URIs to candidates under the autoupload permission rule. Each URI
     * is queried on its own, and a failure on one is logged without stopping the rest.
     */
    public static ArrayList<MediaData> scanUrisForUploadCandidates(BradalinApp app, List<Uri> uris) {
        ArrayList<MediaData> res = new ArrayList<>();

        if (handleMissingPermissions(app, MEDIA_ACTION_AUTOUPLOAD)) {
            return res;
        }

        for (Uri uri : uris) {
            Cursor cursor = null;
            Uri root = null;
            int type = MediaData.MEDIA_IMAGE;
            String[] projection = IMAGE_PROJECTION;

            // The type is chosen by string prefix of the collection root, checking images first; a
            // URI under neither root is logged and skipped.
            if (uri.toString().startsWith(getImageRootUri().toString())) {
                root = getImageRootUri();
                type = MediaData.MEDIA_IMAGE;
            } else if (uri.toString().startsWith(getVideoRootUri().toString())) {
                root = getVideoRootUri();
                type = MediaData.MEDIA_VIDEO;
                projection = VIDEO_PROJECTION;
            }

            if (root != null) {
                try {
                    cursor = app.getContentResolver().query(uri, projection, null, null, null);
                    processUploadCursor(app, root, cursor, res, type);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to upload candidate URIs.", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                Log.w(TAG, "Unknown upload candidate URI: " + uri.toString());
            }
        }

        return res;
    }

    /**
     * Reads the type and app filters once, then adds an upload for each candidate whose type is
     * enabled, whose path has no upload yet and whose bucket is allowed. MediaUploadWorker is
     * started once, after the loop, and only if something was added.
     */
    public static void enqueueMediaForUpload(BradalinApp app, ArrayList<MediaData> candidateMedia) {
        boolean isImagesEnabled = app.prefs().isMediaUploadImagesEnabled();
        boolean isVideosEnabled = app.prefs().isMediaUploadVideosEnabled();
        boolean allowAllApps = app.prefs().getMediaUploadAppsAll();
        Set<String> appsInclude = app.prefs().getMediaUploadAppsInclude();
        boolean didEnqueue = false; // if we enqueued any uploads

        long maxAddedTimestamp = 0;

        for (MediaData data : candidateMedia) {
            if ((data.type == MediaData.MEDIA_IMAGE && isImagesEnabled) ||
                    (data.type == MediaData.MEDIA_VIDEO && isVideosEnabled)
            ) {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // before Q direct file access is still possible
                    File f = new File(data.path);
                    if (!f.canRead()) {
                        Log.w(TAG, "Inaccessible file " + data.path + ", not enqueueing for upload.");
                        // Skipping here also bypasses the last-added update at the end of the
                        // loop, so unreadable files do not advance the stored timestamp.
                        continue;
                    }
                }

                if (!app.hasMediaUpload(data.path)) {
                    Date now = new Date();

                    boolean allowedApp = allowAllApps;

                    // When not all apps are allowed, the bucket must equal one of the included
                    // names exactly; a null bucket never matches.
                    if (!allowedApp) {
                        for (String bucket : appsInclude) {
                            if (data.bucket != null && data.bucket.equals(bucket)) {
                                allowedApp = true;

                                break;
                            }
                        }
                    }

                    if (allowedApp) {
                        // The stored time falls back in steps: taken when it is at least the
                        // minimum, otherwise added, otherwise the current time. With taken 0 and
                        // added 0, the upload gets the current time.
                        long timestamp = data.taken;

                        if (timestamp < MediaStoreUtils.MIN_TAKEN_TIMESTAMP) {
                            // fall back to the added timestamp
                            timestamp = data.added;
                        }

                        if (timestamp < MediaStoreUtils.MIN_TAKEN_TIMESTAMP) {
                            timestamp = now.getTime();
                        }

                        app.addMediaUpload(data.path, data.uri, MediaUploadWorker.CONSTRAINT_MEDIA_UPLOAD, timestamp, data.bucket);

                        didEnqueue = true;
                    }
                }
            }

            // The newest added time covers every candidate that reaches this point, including ones
            // skipped for type, existing upload or bucket, so the next recent scan starts after
            // those too.
            if (data.added > maxAddedTimestamp) {
                maxAddedTimestamp = data.added;
            }
        }

        if (didEnqueue) {
            MediaUploadWorker.start(app);
        }

        // With no candidates, or none reaching the update above, the stored value stays unchanged.
        if (maxAddedTimestamp > 0) {
            app.prefs().setMediaAutouploadLast(maxAddedTimestamp);
        }
    }


    // autoupload mount

    public static Mounts.Mount findAutouploadMount(Mounts mounts) {
        // Returns null for null mounts. Otherwise a primary mount wins over a hosted device mount,
        // and within each pass the earliest one in list order is taken.
        if (mounts == null) {
            return null;
        }

        // find primary mount
        for (Mounts.Mount mount : mounts.mounts) {
            if (mount.isPrimary) {
                return mount;
            }
        }

        // find hosted mount
        for (Mounts.Mount mount : mounts.mounts) {
            if (mount.type.equals("device") && mount.origin.equals("hosted")) {
                return mount;
            }
        }

        return null;
    }

    /**
     * Builds the default destination from the autoupload mount id and a root-level folder, and
     * returns null when mounts are null or no mount qualifies.
     */
    public static Preferences.MediaUploadDestination findDefaultAutoUploadLocation(Mounts mounts, Map<String, Object> config) {
        if (mounts == null) {
            return null;
        }

        Mounts.Mount mediaMount = findAutouploadMount(mounts);

        if (mediaMount == null) {
            return null;
        }

        String folderPath;

        // The folder name is read from a nested config path. When that yields null a fixed default
        // is used; otherwise a leading slash is added, so a name of Phone gives /Phone.
        String folderName = MapWalker.get(config, "frontend/navigation/androidMedia/name", String.class);

        if (folderName == null) {
            folderPath = "/My Android Media";
        } else {
            folderPath = "/" + folderName;
        }

        return new Preferences.MediaUploadDestination(mediaMount.id, folderPath);
    }
}
