/*
 * Runs the app's settings screen, inflated from an XML preference resource, and keeps its
 * summaries, titles and enabled states in step with stored preferences, server data and app-wide
 * events. onCreate gets the application object, registers the folder-picker launcher and the
 * shared RootViewModel, then calls initialize, which wires click handlers and builds the event
 * handlers that onStart later subscribes. Mount data from the view model reaches the screen
 * through setMounts, which enables the place list and the upload-location entry. While the
 * fragment is started, onSharedPreferenceChanged routes each changed key to a handler that
 * refreshes the matching preference or starts or stops upload work.
 */
package net.bradalin.android.app.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.Preferences;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.SelectorActivity;
import net.bradalin.android.app.media.MediaScanRecentWorker;
import net.bradalin.android.app.media.MediaStoreUtils;
import net.bradalin.android.app.media.MediaWatchWorker;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.model.RootViewModel;
import net.bradalin.android.app.saf.DocumentCache;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.app.util.ProfilePicture;
import net.bradalin.android.foundation.sdk.Ota;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.DataWithState;
import net.bradalin.android.foundation.tasks.Executors;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.ui.CircularImageView;
import net.bradalin.android.foundation.ui.traits.WithNavigation;
import net.bradalin.android.foundation.ui.traits.WithProgress;
import net.bradalin.android.foundation.ui.traits.WithTitle;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.DisplayUtils;
import net.bradalin.android.foundation.util.EventBus;
import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * Trait calls (title, progress, back navigation) are forwarded to the host activity only when it
 * implements the matching interface, so the fragment also works inside hosts that do not.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, WithTitle, WithProgress, WithNavigation {
    private static final String TAG = SettingsFragment.class.getName();
    /**
     * Requested size for the profile picture task; the returned bitmap is rescaled to 32dp before
     * it becomes the preference icon.
     */
    private static final int ICON_SIZE = 64;

    /**
     * Site paths appended to app.getServer() in the info click handlers to build the opened web
     * address.
     */
    public static final String URL_TOS = "/legal/tos";
    public static final String URL_PRIVACY = "/legal/privacy";
    public static final String URL_HELP = "/help/android";

    /**
     * Set in onCreate before anything else runs; every later method dereferences it without a null
     * check.
     */
    protected BradalinApp app;
    protected Handler handler;
    /**
     * Stays null until the root view model delivers data, so the place list and upload-location
     * picker stay inert until then.
     */
    protected Mounts mounts;
    RootViewModel rootModel;

    /**
     * Registered in onCreate and launched from onLocationClicked; the chosen folder comes back to
     * the callback built in onCreate.
     */
    protected ActivityResultLauncher<SelectorActivity.SelectorParams> selectAutoUploadLocationLauncher;

    /**
     * These handlers stay null until initialize builds them, and only when their preference screen
     * exists; onStart subscribes only the non-null ones.
     */
    EventBus.EventHandler mediaUploadReceiver = null;
    EventBus.EventHandler offlineSyncedReceiver = null;
    EventBus.EventHandler mediaPermissionsReceiver = null;

    @Override
    public boolean withBackNavigationEnabled(boolean v) {
        // Returns false rather than failing when the host activity has no back-navigation support.
        if (!(getActivity() instanceof WithNavigation)) return false;

        return ((WithNavigation) getActivity()).withBackNavigationEnabled(v);
    }

    @Override
    public void withTitleSet(String title) {
        if (!(getActivity() instanceof WithTitle)) return;

        ((WithTitle) getActivity()).withTitleSet(title);
    }

    @Override
    public void withProgressShow(boolean v) {
        if (!(getActivity() instanceof WithProgress)) return;

        ((WithProgress) getActivity()).withProgressShow(v);
    }

    /**
     * Stores the mounts, refreshes the place list, and enables the upload-location entry only when
     * mounts is non-null, undoing the disable that initialize applies.
     */
    protected void setMounts(Mounts mounts) {
        this.mounts = mounts;
        setupPlaces();

        PreferenceScreen autoupload = (PreferenceScreen) findPreference("media.upload");
        if (autoupload != null) {
            Preference base = autoupload.findPreference("media.upload.base");
            if (base != null) {
                base.setEnabled(mounts != null);
            }
        }
    }

    /**
     * The places preference is enabled even when mounts is null; it then keeps whatever mounts and
     * remove handler it had before.
     */
    protected void setupPlaces() {
        PlacesPreference placesPref = (PlacesPreference) findPreference("places");
        if (placesPref != null) {
            if (mounts != null) {
                placesPref.setMounts(mounts.mounts);
                // Removing a place always goes through the confirmation dialog, never straight to
                // removePlace.
                placesPref.setRemoveHandler(new PlacesPreference.PlaceRemoveHandler() {
                    @Override
                    public void onRemove(Mounts.Mount mount) {
                        removePlaceWithConfirmation(mount);
                    }
                });
            }
            placesPref.setEnabled(true);
        }
    }

    public void onAutoUploadChanged(boolean enabled) {
        // Sets the switch so its checked state matches the stored value.
        Preference enabledPref = findPreference("media.upload.enabled");
        if (enabledPref instanceof SwitchPreferenceCompat) {
            ((SwitchPreferenceCompat) enabledPref).setChecked(enabled);
        }

        if (enabled) {
            // Stores a time five minutes ahead of now; for example a clock reading of 1,000,000 ms
            // stores 1,300,000 ms.
            app.prefs().setMediaAutouploadLast((new Date().getTime()) + (5 * 60 * 1000L));

            // The host must be a BrowserActivity here, since the cast is unchecked; it performs
            // the actual enabling.
            BrowserActivity activity = (BrowserActivity) requireActivity();
            activity.requestEnableAutoUpload();
        } else {
            // Turning auto-upload off stops both the recent-media scan worker and the media watch
            // worker.
            MediaScanRecentWorker.stop(app);
            MediaWatchWorker.stop(app);
        }
    }

    public void onWifiOnlyChanged(boolean enabled) {
    }

    public void onDownloadLinkProtectionChanged(boolean enabled) {
    }

    public void onUploadLinkProtectionChanged(boolean enabled) {
    }

    public void onAutoUploadsIncludeAppsChanged(Set<String> value) {
        // The new set is ignored; the list is rebuilt from the stored preferences, which already
        // hold the change.
        initAutoUploadIncludeAppsPrefs();
    }

    public void onAutouploadOrganizationChanged(Set<String> value) {
        setAutouploadOrganizationSummary(value);
    }

    public void onLocationClicked() {
        // Does nothing until mounts are loaded, or when no mount for auto-upload is found in them.
        if (mounts == null) {
            return;
        }

        Mounts.Mount mount = MediaStoreUtils.findAutouploadMount(mounts);
        if (mount == null) {
            return;
        }
        // Opens the folder selector rooted at the auto-upload mount; the result is handled by the
        // launcher callback registered in onCreate.
        selectAutoUploadLocationLauncher.launch(new SelectorActivity.SelectorParams(
            R.string.settings_select_location_ok,
            R.string.settings_select_location_cancel,
            getResources().getString(R.string.settings_select_location_title),
            mount
        ));
    }

    public void onBackupClicked() {
        // getActivity can be null when the fragment is detached, so the backup prompt is skipped
        // then.
        BrowserActivity activity = (BrowserActivity) getActivity();
        if (activity != null) {
            activity.confirmStartBackup();
        }
    }

    public void onRemoveAllClicked() {
        // Cancels every pending media upload; the cancel entry's title is refreshed later by the
        // upload event handler.
        app.finishAllMediaUploads();
    }

    /**
     * Builds the language list with the system-default entry first, with an empty code;
     * setLanguageSummary relies on index 0 being that entry.
     */
    private LanguageInfo[] getLanguageChoices() {
        String[] languages = getResources().getStringArray(R.array.net_bradalin_app_config_languages);
        ArrayList<LanguageInfo> result = new ArrayList<LanguageInfo>(languages.length);

        result.add(new LanguageInfo(getResources().getString(R.string.settings_language_system), ""));

        for (String l : languages) {
            // Each configured string is "code;name"; for example "de;Deutsch" gives name Deutsch
            // and code de, and strings without exactly two parts are skipped.
            String[] el = l.split(";");
            if (el.length == 2) {
                result.add(new LanguageInfo(el[1], el[0]));
            }
        }

        return result.toArray(new LanguageInfo[result.size()]);
    }

    /**
     * Returns names in the same order as getValues returns codes, so index i of both arrays
     * describes the same language.
     */
    private String[] getEntries(LanguageInfo[] languages) {
        int len = languages.length;
        String[] entries = new String[len];
        LanguageInfo l;

        for (int i = 0; i < len; i++) {
            l = languages[i];
            entries[i] = l.name;
        }

        return entries;
    }

    /**
     * Codes become the stored preference values; the system entry contributes an empty string.
     */
    private String[] getValues(LanguageInfo[] languages) {
        int len = languages.length;
        String[] values = new String[len];
        LanguageInfo l;

        for (int i = 0; i < len; i++) {
            l = languages[i];
            values[i] = l.code;
        }

        return values;
    }

    /**
     * Pairs a display name with a language code; the code is the value saved under the "language"
     * key.
     */
    private static class LanguageInfo {
        String name;
        String code;

        public LanguageInfo(String language) {
            // This constructor reads "name;code", name first, and uses an empty code when no
            // second part is present.
            String[] parts = language.split(";");

            this.name = parts[0];
            if (parts.length >= 2) {
                this.code = parts[1];
            } else {
                this.code = "";
            }
        }

        public LanguageInfo(String name, String code) {
            this.name = name;
            this.code = code;
        }
    }

    /**
     * Offers as choices the union of the saved selection and, when upload is enabled, the media
     * buckets found on the device, so saved choices stay listed even if their folders have no
     * media now.
     */
    private void initAutoUploadIncludeAppsPrefs() {
        MultiSelectListPreference pref = (MultiSelectListPreference) findPreference("media.upload.apps.include");
        if (pref != null) {
            Set<String> appsInclude = app.prefs().getMediaUploadAppsInclude();

            Set<String> appsAvailable = new HashSet<String>(appsInclude);

            if (app.prefs().isMediaUploadEnabled()) {
                // The media scan runs only while upload is enabled; otherwise only the saved
                // values are offered.
                appsAvailable.addAll(MediaStoreUtils.scanAllMediaForBuckets(app));
            }

            // The array is created as String[] so the sort compares strings; the same sorted
            // strings serve as both labels and stored values.
            CharSequence[] entries = new String[appsAvailable.size()];
            appsAvailable.toArray(entries);
            Arrays.sort(entries);

            pref.setEntries(entries);
            pref.setEntryValues(entries);
            // Values are set after entries so the selection refers to entries that exist.
            pref.setValues(appsInclude);
        }
    }

    /**
     * Builds a comma-separated summary of the chosen organization options in the order they appear
     * in the list, not the order the set yields them.
     */
    private void setAutouploadOrganizationSummary(Set<String> value) {
        MultiSelectListPreference pref = (MultiSelectListPreference) findPreference("media.upload.organize");
        if (pref == null) {
            return;
        }

        if (value == null) {
            // A null set is treated like an empty one, giving the "nothing" summary.
            value = new HashSet<String>();
        }

        StringBuilder result = new StringBuilder("");
        Integer idx;

        ArrayList<Integer> indices = new ArrayList<Integer>();

        for (String v : value) {
            idx = pref.findIndexOfValue(v);

            // Values not present in the entry values are dropped from the summary.
            if (idx >= 0) {
                indices.add(idx);
            }
        }

        // Sorting the indices puts labels in list order; for example values at indices 2 and 0
        // produce "entry 0, entry 2".
        Collections.sort(indices, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                // Subtraction cannot overflow because indices are small and non-negative.
                return o1 - o2;
            }
        });

        for (int i = 0; i < indices.size(); i++) {
            idx = indices.get(i);
            result.append(pref.getEntries()[idx]);

            if (i < indices.size() - 1) {
                result.append(", ");
            }
        }

        // An empty selection, or one with only unknown values, shows the dedicated "organize by
        // nothing" text.
        if (result.length() == 0) {
            pref.setSummary(getResources().getString(R.string.settings_autoupload_organize_by_nothing));
        } else {
            pref.setSummary(result.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The handlers subscribed here were built in initialize, which runs from onCreate, so they
        // exist by the time onStart is called.
        EventBus eventBus = EventBus.getInstance();

        if (offlineSyncedReceiver != null) {
            eventBus.subscribe(this, OfflineSyncManager.EVENT_OFFLINE_SYNC_UPDATE, offlineSyncedReceiver);
        }

        if (mediaUploadReceiver != null) {
            eventBus.subscribe(this, new String[]{ BradalinApp.EVENT_MEDIA_UPLOAD_NEW, BradalinApp.EVENT_MEDIA_UPLOAD_DONE }, mediaUploadReceiver);
        }

        if (mediaPermissionsReceiver != null) {
            eventBus.subscribe(this, MediaStoreUtils.EVENT_MEDIA_PERMISSION_GRANTED, mediaPermissionsReceiver);
        }

        // From here on, preference writes reach onSharedPreferenceChanged.
        app.prefs().registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only the preference listener is removed here; the event-bus subscriptions are tied to
        // this fragment through subscribe.
        app.prefs().unregisterListener(this);
    }

    private void updateTitle() {
        // Uses the title of the currently shown nested screen, falling back to the general
        // settings title.
        CharSequence screenTitle = getPreferenceScreen().getTitle();
        String title = screenTitle != null ? screenTitle.toString() : getResources().getString(R.string.settings_title);
        withTitleSet(title);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey selects which nested screen of the settings resource is shown.
        setPreferencesFromResource(R.xml.settings, rootKey);
    }

    @Override
    public void onNavigateToScreen(PreferenceScreen preferenceScreen) {
        super.onNavigateToScreen(preferenceScreen);

        // Nested screens carry their own titles, so the bar title is refreshed after each
        // navigation.
        updateTitle();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches the current user's id only to check the session; the id itself is not used.
        DataTask<String> getUserId = new DataTask<String>() {
            @Override
            protected String work() throws Exception {
                return app.api().self().get().id;
            }
        };

        getUserId.observe(this, new StateObserver<String>() {
            @Override
            public void onError(Exception e) {
                // An unauthorized response logs out and terminates the process; other errors are
                // ignored.
                if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                    app.logout();
                    Runtime.getRuntime().exit(0);
                }
            }
        }).execute();

        updateTitle();
        // Back navigation is turned on while the screen is resumed and turned off again in
        // onPause.
        withBackNavigationEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        withBackNavigationEnabled(false);
    }

    protected void removePlace(Mounts.Mount mount) {
        // Deletes the mount's device on the server, then refreshes the root model on the same
        // background task, which in turn delivers new mounts to setMounts.
        DataTask<Boolean> delete = new DataTask<Boolean>() {
            @Override
            protected Boolean work() throws Exception {
                app.api().devices().device(mount.deviceId).delete();

                rootModel.update();

                return true;
            }
        };

        delete.observe(this, new StateObserver<Boolean>() {
            @Override
            public void onDone(Boolean _ok) {
                // requireActivity throws if the fragment is detached when the task finishes.
                app.snack(requireActivity(), R.string.device_delete_done);
            }

            @Override
            public void onError(Exception e) {
                app.snack(requireActivity(), R.string.device_delete_error);
            }
        }).execute();
    }

    protected void removePlaceWithConfirmation(Mounts.Mount mount) {
        // Only the positive button calls removePlace; both buttons dismiss the dialog.
        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.device_delete_title)
                .setMessage(R.string.device_delete_question)
                .setPositiveButton(R.string.device_delete_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removePlace(mount);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.device_delete_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alert.create().show();
    }

    /**
     * Wires every preference found in the current screen; each block checks for its key first
     * because a nested screen holds only part of them.
     */
    protected void initialize() {
        Preference pref;
        ListPreference lpref;
        PreferenceScreen pscreen;

        final Preference profile = findPreference("profile.info");
        if (profile != null) {
            // Title and summary show the signed-in user's name and email.
            profile.setTitle(app.getUserName());
            profile.setSummary(app.getUserEmail());

            // The picture is loaded on the media-cache executor; on success it is scaled to 32dp
            // square and cut into a circle.
            ProfilePicture.getInstance().setImageViewBitmapTask(app, app.getAccountUserId(), ICON_SIZE, R.drawable.ic_profile_account).observe(this, new StateObserver<Bitmap>() {
                @Override
                public void onDone(Bitmap iconBitmap) {
                    int iconSize = DisplayUtils.dip2px(requireContext(), 32);

                    iconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, false);

                    profile.setIcon(
                        new BitmapDrawable(getResources(),
                            CircularImageView.createCircularBitmap(iconBitmap)));
                }
            }).execute(Executors.EXECUTOR_MEDIA_CACHE);
        }

        pref = findPreference("buyspace");
        if (pref != null) {
            // A config flag hides the buy-space entry; when shown, a click opens the configured
            // address in a browser.
            boolean visible = getResources().getBoolean(R.bool.net_bradalin_app_config_buy_space_enabled);
            if (!visible) {
                pref.setVisible(false);
            } else {
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Uri uri = Uri.parse(getResources().getString(R.string.net_bradalin_app_config_buy_space_url));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true;
                    }
                });
            }
        }

        lpref = (ListPreference) findPreference("language");
        if (lpref != null) {
            LanguageInfo[] languages = getLanguageChoices();
            lpref.setEntries(getEntries(languages));
            lpref.setEntryValues(getValues(languages));

            // The summary is taken from the stored code, not from the list entry, so the system
            // choice shows its own label.
            setLanguageSummary(app.prefs().getLanguage());
        }

        pscreen = (PreferenceScreen) findPreference("security.password");
        if (pscreen != null) {
            // When local security is disabled in config, the password screen is removed from the
            // root screen, not just hidden.
            boolean visible = getResources().getBoolean(
                R.bool.net_bradalin_app_config_enablelocalsecurity);
            if (!visible) {
                getPreferenceScreen().removePreference(pscreen);
            }
        }

        pref = findPreference("info.tos");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the server base address plus the terms path in a browser.
                    Uri uri = Uri.parse(app.getServer() + URL_TOS);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
            });
        }

        pref = findPreference("info.pp");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Uri uri = Uri.parse(app.getServer() + URL_PRIVACY);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
            });
        }

        pref = findPreference("info.help");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Uri uri = Uri.parse(app.getServer() + URL_HELP);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
            });
        }

        pref = findPreference("info.bug");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens a mail composer addressed to the configured bug-report recipient with
                    // a prefilled subject.
                    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:"
                        + getResources().getString(R.string.bug_report_recipient)));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.bug_report_subject));
                    try {
                        // If no mail app is installed the exception is caught and nothing opens,
                        // and the click still counts as handled.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
            });
        }

        pref = findPreference("info.deleteaccount");
        if (pref != null) {
            // Account deletion is offered only when enabled in config; otherwise the entry is
            // hidden.
            if (getResources().getBoolean(R.bool.net_bradalin_app_config_deleteaccountenabled)) {
                pref.setVisible(true);
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // A one-time token is fetched in the background and used to log the
                        // browser in before it lands on the account-removal page.
                        DataTask<Ota> task = new DataTask<Ota>() {
                            @Override
                            protected Ota work() throws Exception {
                                return app.api().xself().ota().get();
                            }
                        };

                        task.observe(SettingsFragment.this, new StateObserver<Ota>() {
                            @Override
                            public void onDone(Ota ota) {
                                try {
                                    String redirect = app.getServer() + "/app/remove-account?platform=android";
                                    // The redirect target is URL-encoded so its own "?" and "="
                                    // stay inside the redirect parameter instead of splitting the
                                    // outer query.
                                    String url = app.getServer() + "/login/ota/" + ota.token + "?redirect=" + URLEncoder.encode(redirect, "UTF-8");
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } catch (UnsupportedEncodingException e) {
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                // Any failure to get the token shows a generic error snackbar.
                                app.snack(requireActivity(), R.string.error_unknown);
                            }
                        }).execute();

                        return true;
                    }
                });
            } else {
                pref.setVisible(false);
            }
        }

        pref = findPreference("logout");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Logout is delegated entirely to the application object.
                    app.logout();
                    return true;
                }
            });
        }

        PreferenceScreen autoupload = (PreferenceScreen) findPreference("media.upload");
        if (autoupload != null) {
            Preference base = autoupload.findPreference("media.upload.base");
            if (base != null) {
                Preferences.MediaUploadDestination destination = app.prefs().getMediaUploadDestination();
                // A destination without a mount id shows "-" instead of a path.
                if (destination.mountId != null) {
                    base.setSummary(destination.path);
                } else {
                    base.setSummary("-");
                }
                base.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        onLocationClicked();
                        return true;
                    }
                });
                // Kept disabled until setMounts receives non-null mounts, since the picker needs
                // them to find the upload mount.
                base.setEnabled(false);
            }
            Preference backup = autoupload.findPreference("media.upload.backup");
            // The backup and cancel entries are looked up without null checks, so the upload
            // screen must define both.
            backup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onBackupClicked();
                    return true;
                }
            });
            final Preference cancel = autoupload.findPreference("media.upload.cancel");
            cancel.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onRemoveAllClicked();
                    return true;
                }
            });
            // The count is narrowed to int for the plural lookup; the cancel entry is disabled
            // while nothing is queued.
            int uploadCount = (int) app.getMediaUploadCount();
            cancel.setTitle(getResources().getQuantityString(R.plurals.settings_cancel_all_media_uploads, uploadCount, uploadCount));
            cancel.setEnabled(uploadCount > 0);

            // Recomputes the cancel entry's title and enabled state each time an upload is queued
            // or finishes.
            mediaUploadReceiver = new EventBus.EventHandler() {
                @Override
                public void onEvent(EventBus.Event e) {
                    Preference cancel = findPreference("media.upload.cancel");
                    int uploadCount = (int) app.getMediaUploadCount();
                    cancel.setTitle(getResources().getQuantityString(R.plurals.settings_cancel_all_media_uploads, uploadCount, uploadCount));
                    cancel.setEnabled(uploadCount > 0);
                }
            };

            // Reads the set directly from SharedPreferences with an empty-set default, so the
            // summary never sees null here.
            Set<String> organization = app.prefs().get().getStringSet("media.upload.organize", new HashSet<String>());
            setAutouploadOrganizationSummary(organization);

            // Once media permission is granted, the bucket scan can return folders, so the
            // include-apps list is rebuilt.
            mediaPermissionsReceiver = new EventBus.EventHandler() {
                @Override
                public void onEvent(EventBus.Event e) {
                    initAutoUploadIncludeAppsPrefs();
                }
            };
        }

        final PreferenceScreen offline = (PreferenceScreen) findPreference("offline");
        if (offline != null) {
            final Preference count = offline.findPreference("offline.count");
            final OfflineSyncManager sync = OfflineSyncManager.getInstance(app);
            final DocumentCache cache = DocumentCache.getInstance(app);

            if (count != null) {
                // The title shows both the number of offline files and their total size in
                // readable form.
                int offlineFilesCount = (int) cache.getOfflineFilesCount();
                long offlineFilesSize = cache.getOfflineFilesSize();
                count.setTitle(getResources().getQuantityString(R.plurals.settings_offline_count, offlineFilesCount, offlineFilesCount, SizeFormatter.format(offlineFilesSize)));
            }

            pref = offline.findPreference("offline.sync");
            if (pref != null) {
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Asks the sync manager to start an offline sync; progress comes back
                        // through the sync-update event.
                        sync.requestOfflineSync();
                        return true;
                    }
                });
            }

            // The refresh entry is looked up without a null check, so the offline screen must
            // define it.
            pref = offline.findPreference("offline.refresh");
            boolean visible = getResources().getBoolean(
                R.bool.net_bradalin_app_config_offlinepush);
            if (visible) {
                pref.setVisible(true);
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Purging ignored roots first lets the following sync pick them up again.
                        sync.purgeIgnoredOfflineRoots();
                        sync.requestOfflineSync();
                        return true;
                    }
                });
            } else {
                pref.setVisible(false);
            }

            // Re-reads count and size from the document cache on each offline sync update.
            offlineSyncedReceiver = new EventBus.EventHandler() {
                @Override
                public void onEvent(EventBus.Event e) {
                    Preference countPref = findPreference("offline.count");
                    if (countPref != null) {
                        int offlineFilesCount = (int) cache.getOfflineFilesCount();
                        long offlineFilesSize = cache.getOfflineFilesSize();
                        countPref.setTitle(getResources().getQuantityString(R.plurals.settings_offline_count, offlineFilesCount, offlineFilesCount, SizeFormatter.format(offlineFilesSize)));
                    }
                }
            };
        }

        pref = findPreference("info.about");
        if (pref != null) {
            // Name, description, version and icon all come from this app's own package info.
            Context context = requireActivity().getApplicationContext();
            String appName;
            String appDesc;
            String appVersion;
            try {
                appName =
                    context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).applicationInfo
                        .loadLabel(context.getPackageManager()).toString();
                appDesc =
                    context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).applicationInfo
                        .loadDescription(context.getPackageManager()).toString();
                appVersion =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                pref.setIcon(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).applicationInfo
                    .loadIcon(context.getPackageManager()));

                // The about title is formatted from app name, version, description and server
                // address.
                String title = getResources().getString(R.string.settings_about, appName, appVersion, appDesc, app.getServer());
                pref.setTitle(title);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package cannot be found, the about entry is hidden instead of showing
                // partial data.
                pref.setVisible(false);
            }
        }

        // Runs last so the include-apps list is filled even when the upload screen block above did
        // not run.
        initAutoUploadIncludeAppsPrefs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context must be a BradalinApp; every later call to app depends on this
        // cast.
        app = (BradalinApp) getContext().getApplicationContext();
        handler = new Handler();

        // The launcher is registered in onCreate because the activity-result API requires
        // registration before the fragment is started.
        selectAutoUploadLocationLauncher = SelectorActivity.createLauncher(this, new ActivityResultCallback<FFile>() {
            @Override
            public void onActivityResult(FFile file) {
                Preference pref = findPreference("media.upload.base");
                // A cancelled or incomplete selection leaves the stored destination and summary
                // unchanged.
                if (file != null && file.mountId != null && file.path != null) {
                    Preferences.MediaUploadDestination destination = new Preferences.MediaUploadDestination(file.mountId, file.path);
                    app.prefs().setMediaUploadDestination(destination);
                    pref.setSummary(destination.path);
                }
            }
        });


        // The model is scoped to the activity, so this fragment shares root data with the rest of
        // the screen.
        rootModel = new ViewModelProvider(requireActivity()).get(RootViewModel.class);

        // initialize runs after the model is set and before onStart, so the event handlers it
        // builds are ready for subscription.
        initialize();

        rootModel.getData().observe(this, new StateObserver<MetadataCache.Root>() {
            @Override
            public void onDone(MetadataCache.Root value) {
                // Each finished load of root data passes its mounts to setMounts.
                setMounts(value.mounts);
            }
        });

        // Covers data that had already loaded before this fragment started observing; getValue is
        // expected to be non-null here.
        if (rootModel.getData().getValue().getState() == DataWithState.State.STATE_DONE) {
            setMounts(rootModel.getData().getValue().getData().mounts);
        }
    }

    /**
     * Shows the name of the language whose code matches the stored one, or the system entry's name
     * when none matches.
     */
    private void setLanguageSummary(String langCode) {
        ListPreference lpref = (ListPreference) findPreference("language");
        if (lpref == null) {
            return;
        }

        LanguageInfo[] languages = getLanguageChoices();

        // Defaults to index 0, the system entry; an empty stored code also matches that entry in
        // the loop.
        String language = languages[0].name;

        LanguageInfo l;

        for (int i = 0; i < languages.length; i++) {
            l = languages[i];

            if (l.code.equals(langCode)) {
                language = l.name;
                break;
            }
        }

        lpref.setSummary(language);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key is routed to its own handler with its own default; keys not listed are ignored.
        if ("language".equals(key)) {
            setLanguageSummary(sharedPreferences.getString(key, ""));
            // Commits pending preference writes synchronously so the new language is saved before
            // the app restarts.
            sharedPreferences.edit().commit();
            // A restart is needed for the new language to apply to all screens.
            app.restart();
        } else if ("media.upload.enabled".equals(key)) {
            onAutoUploadChanged(sharedPreferences.getBoolean(key, false));
        } else if ("media.upload.wifi".equals(key)) {
            // Wi-Fi-only and upload-link protection default to true when unset; the other switches
            // default to false.
            onWifiOnlyChanged(sharedPreferences.getBoolean(key, true));
        } else if ("security.password.dl".equals(key)) {
            onDownloadLinkProtectionChanged(sharedPreferences.getBoolean(key, false));
        } else if ("security.password.ul".equals(key)) {
            onUploadLinkProtectionChanged(sharedPreferences.getBoolean(key, true));
        } else if ("media.upload.apps.include".equals(key)) {
            onAutoUploadsIncludeAppsChanged(sharedPreferences.getStringSet(key, new HashSet<String>()));
        } else if ("media.upload.organize".equals(key)) {
            onAutouploadOrganizationChanged(sharedPreferences.getStringSet(key, new HashSet<String>()));
        }
    }

}
