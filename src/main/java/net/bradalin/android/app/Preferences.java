/*
 * Typed accessors over the base class's shared preferences for media upload, security, browsing
 * and sharing settings; each getter carries its own default and the setters write through edit()
 * with apply, which updates memory at once and writes to disk asynchronously. Some keys are
 * prefixes completed with a location id, so view mode and sort order are stored per location. The
 * recently-shared list is kept as a JSON array string, newest first, capped at three labels.
 * BradalinApp reads several of these to decide whether media uploads may run and which settings
 * survive a user reset.
 */
package net.bradalin.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.bradalin.android.app.files.Sorter;

public class Preferences extends net.bradalin.android.foundation.app.Preferences {

    public static final String PREF_MEDIA_UPLOAD_ENABLED = "media.upload.enabled";
    public static final String PREF_MEDIA_UPLOAD_WIFI = "media.upload.wifi";
    public static final String PREF_MEDIA_UPLOAD_IMAGES = "media.upload.images";
    public static final String PREF_MEDIA_UPLOAD_VIDEOS = "media.upload.videos";
    public static final String PREF_MEDIA_UPLOAD_APPS_INCLUDE = "media.upload.apps.include";
    public static final String PREF_MEDIA_UPLOAD_ORGANIZE = "media.upload.organize";
    public static final String PREF_MEDIA_UPLOAD_MOUNT = "media.upload.mount";
    public static final String PREF_MEDIA_UPLOAD_PATH = "media.upload.path";
    public static final String PREF_MEDIA_UPLOAD_LAST = "media.upload.last";
    public static final String PREF_MEDIA_BACKUP_ENABLED = "media.backup.enabled";
    public static final String PREF_SECURITY_PASSWORD_DL = "security.password.dl";
    public static final String PREF_SECURITY_PASSWORD_UL = "security.password.ul";
    public static final String PREF_FIRST_TIMER = "first.timer";
    public static final String PREF_BOOKMARKS_OPEN = "bookmarks.open";
    /**
     * PREF_VIEW_MODE and PREF_SORT end in a dot because they are prefixes, completed with a
     * location id into one key per location.
     */
    public static final String PREF_VIEW_MODE = "view.mode.";
    public static final String PREF_SORT = "sort.";
    public static final String PREF_ICONS_VERSION = "icons.version";
    public static final String PREF_LOGIN_ACCOUNT_USER_ID = "login.account.userid";
    public static final String PREF_RECENTLY_SHARED_VIA = "share.recent";

    /**
     * Upper bound on how many labels addRecentlySharedVia keeps, the newest included.
     */
    private static final int MAX_RECENTLY_SHARED_VIA = 3;

    public Preferences(Context ctx, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        super(ctx, listener);
    }

    /**
     * Either field is null when no destination has been stored.
     */
    public static class MediaUploadDestination {
        public String mountId;
        public String path;

        public MediaUploadDestination(String mountId, String path) {
            this.mountId = mountId;
            this.path = path;
        }
    }

    /**
     * Both flags stay false when the organize set is empty or unset.
     */
    public static class MediaUploadOrganization {
        public boolean byYear;
        public boolean byApp;
    }

    public MediaUploadDestination getMediaUploadDestination() {
        return new MediaUploadDestination(prefs.getString(PREF_MEDIA_UPLOAD_MOUNT, null), prefs.getString(PREF_MEDIA_UPLOAD_PATH, null));
    }

    public void setMediaUploadDestination(MediaUploadDestination destination) {
        edit().putString(PREF_MEDIA_UPLOAD_MOUNT, destination.mountId).putString(PREF_MEDIA_UPLOAD_PATH, destination.path).apply();
    }

    public MediaUploadOrganization getMediaUploadOrganization() {
        // Only the values "year" and "app" are recognised; any other member of the stored set is
        // ignored.
        Set<String> values = prefs.getStringSet(PREF_MEDIA_UPLOAD_ORGANIZE, new HashSet<String>());
        MediaUploadOrganization organization = new MediaUploadOrganization();
        organization.byYear = values.contains("year");
        organization.byApp = values.contains("app");
        return organization;
    }

    public boolean isMediaUploadEnabled() {
        return prefs.getBoolean(PREF_MEDIA_UPLOAD_ENABLED, false);
    }

    public void setMediaUploadEnabled(boolean enabled) {
        edit().putBoolean(PREF_MEDIA_UPLOAD_ENABLED, enabled).apply();
    }

    public boolean isMediaBackupEnabled() {
        return prefs.getBoolean(PREF_MEDIA_BACKUP_ENABLED, false);
    }

    public void setMediaBackupEnabled(boolean enabled) {
        edit().putBoolean(PREF_MEDIA_BACKUP_ENABLED, enabled).apply();
    }

    public boolean isMediaUploadWifiOnly() {
        // Defaults to true, so on a fresh install BradalinApp allows media uploads only on
        // unmetered networks.
        return prefs.getBoolean(PREF_MEDIA_UPLOAD_WIFI, true);
    }

    public void setMediaUploadWifiOnly(boolean wifiOnly) {
        edit().putBoolean(PREF_MEDIA_UPLOAD_WIFI, wifiOnly).apply();
    }

    public boolean isMediaUploadImagesEnabled() {
        return prefs.getBoolean(PREF_MEDIA_UPLOAD_IMAGES, true);
    }

    public void setMediaUploadImagesEnabled(boolean enabled) {
        edit().putBoolean(PREF_MEDIA_UPLOAD_IMAGES, enabled).apply();
    }

    public boolean isMediaUploadVideosEnabled() {
        return prefs.getBoolean(PREF_MEDIA_UPLOAD_VIDEOS, true);
    }

    public void setMediaUploadVideosEnabled(boolean enabled) {
        edit().putBoolean(PREF_MEDIA_UPLOAD_VIDEOS, enabled).apply();
    }

    public long getMediaAutouploadLast() {
        // 0 when no upload time was ever stored.
        return prefs.getLong(PREF_MEDIA_UPLOAD_LAST, 0L);
    }

    public void setMediaAutouploadLast(long timestamp) {
        edit().putLong(PREF_MEDIA_UPLOAD_LAST, timestamp).apply();
    }

    // no app chosen means media from every app
    public boolean getMediaUploadAppsAll() {
        return getMediaUploadAppsInclude().isEmpty();
    }

    public Set<String> getMediaUploadAppsInclude() {
        // The set from getStringSet must not be modified, so callers get their own copy that they
        // may change freely.
        return new HashSet<String>(prefs.getStringSet(PREF_MEDIA_UPLOAD_APPS_INCLUDE, new HashSet<String>()));
    }

    public boolean isFirstTimer() {
        // True until something stores false, so a fresh install counts as a first run.
        return prefs.getBoolean(PREF_FIRST_TIMER, true);
    }

    public void setFirstTimer(boolean firstTimer) {
        edit().putBoolean(PREF_FIRST_TIMER, firstTimer).apply();
    }

    public boolean isBookmarksOpen() {
        return prefs.getBoolean(PREF_BOOKMARKS_OPEN, true);
    }

    public void setBookmarksOpen(boolean open) {
        edit().putBoolean(PREF_BOOKMARKS_OPEN, open).apply();
    }

    public String getViewMode(String locationId, String def) {
        return prefs.getString(PREF_VIEW_MODE + locationId, def);
    }

    public void setViewMode(String locationId, String mode) {
        edit().putString(PREF_VIEW_MODE + locationId, mode).apply();
    }

    public String getFileComparatorDescription(String locationId) {
        return prefs.getString(PREF_SORT + locationId, null);
    }

    public String setFileComparatorDescription(String locationId, String attr, int dir) {
        // The stored text is the direction marker followed by the attribute; any dir other than
        // DIR_DESCENDING counts as ascending, and the text is returned so the caller need not read
        // it back.
        String description = (dir == Sorter.DIR_DESCENDING ? Sorter.SORT_DIRECTION_DESCENDING : Sorter.SORT_DIRECTION_ASCENDING) + attr;
        edit().putString(PREF_SORT + locationId, description).apply();
        return description;
    }

    public int getIconsVersion() {
        // This key is one of the device settings that BradalinApp.resetUserSettings keeps.
        return prefs.getInt(PREF_ICONS_VERSION, 0);
    }

    public void setIconsVersion(int version) {
        edit().putInt(PREF_ICONS_VERSION, version).apply();
    }

    public String getLoginAccountUserId() {
        return prefs.getString(PREF_LOGIN_ACCOUNT_USER_ID, null);
    }

    public void setLoginAccountUserId(String userId) {
        edit().putString(PREF_LOGIN_ACCOUNT_USER_ID, userId).apply();
    }

    public boolean isSecurityDlPassword() {
        // The download password option is off unless set.
        return prefs.getBoolean(PREF_SECURITY_PASSWORD_DL, false);
    }

    public boolean isSecurityUlPassword() {
        // The upload password option defaults to on; showShareReceiverDialog reads it to decide
        // whether a new receiver gets a password.
        return prefs.getBoolean(PREF_SECURITY_PASSWORD_UL, true);
    }

    public String[] getRecentlySharedVia() {
        List<String> labels = new ArrayList<String>();
        try {
            // A missing key reads as an empty array; a stored value that is not a JSON array
            // throws here and yields an empty list.
            JSONArray array = new JSONArray(prefs.getString(PREF_RECENTLY_SHARED_VIA, "[]"));
            for (int i = 0; i < array.length(); i++) {
                labels.add(array.getString(i));
            }
        } catch (JSONException e) {
            // start over
        }
        return labels.toArray(new String[0]);
    }

    /**
     * Worked example: stored A, B, C and adding B gives B, A, C; adding D instead gives D, A, B,
     * the duplicate being skipped and the oldest dropped at the cap.
     */
    public void addRecentlySharedVia(String label) {
        JSONArray array = new JSONArray();
        array.put(label);
        for (String l : getRecentlySharedVia()) {
            if (array.length() < MAX_RECENTLY_SHARED_VIA && !l.equals(label)) {
                array.put(l);
            }
        }
        edit().putString(PREF_RECENTLY_SHARED_VIA, array.toString()).apply();
    }
}
