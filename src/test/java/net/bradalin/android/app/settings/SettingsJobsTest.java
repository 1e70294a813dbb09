package net.bradalin.android.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import java.security.Permission;
import java.util.Objects;
import java.util.Set;

import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.account.LoginActivity;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.DrawerJobsTest;
import net.bradalin.android.foundation.ui.dialogs.PermissionExplanationDialogFragment;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** B32 the settings and their entries, B33 removing a connected device: from the drawer's Settings item. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    private BrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        host.signIn();
        host.app.prefs().setFirstTimer(false);
    }

    private SettingsFragment settings(String screen) {
        // The screen's key tells nested screens apart, and the top screen's key is null, hence
        // Objects.equals.
        host.waitFor("the settings " + screen, () -> browser.getSupportFragmentManager().findFragmentById(R.id.frag) instanceof SettingsFragment
                && Objects.equals(screen, ((SettingsFragment) browser.getSupportFragmentManager().findFragmentById(R.id.frag)).getPreferenceScreen().getKey()));
        return (SettingsFragment) browser.getSupportFragmentManager().findFragmentById(R.id.frag);
    }

    private SettingsFragment openSettings() throws Exception {
        browser = DrawerJobsTest.open(host).get();
        DrawerJobsTest.click(browser, R.string.menu_settings);
        return settings(null);
    }

    private Intent clicked(SettingsFragment settings, String key) {
        settings.findPreference(key).performClick();
        // The intent the click started, taken from the host's queue of started intents.
        return host.nextStarted();
    }

    @Test
    public void settingsShowTheProfileAndOpenTheirEntries() throws Exception {
        SettingsFragment settings = openSettings();
        assertEquals(browser.getString(R.string.settings_title), browser.getSupportActionBar().getTitle());
        Preference profile = settings.findPreference("profile.info");
        assertEquals("Test User", profile.getTitle());
        assertEquals("test@example.com", profile.getSummary());
        host.waitFor("the profile picture", () -> profile.getIcon() != null);
        assertTrue(settings.findPreference("info.about").getTitle().toString().endsWith(host.server.getUrl()));

        String server = host.server.getUrl();
        assertEquals(Uri.parse(server + "/legal/tos"), clicked(settings, "info.tos").getData());
        assertEquals(Uri.parse(server + "/legal/privacy"), clicked(settings, "info.pp").getData());
        assertEquals(Uri.parse(server + "/help/android"), clicked(settings, "info.help").getData());
        // The buy page has a fixed address, not one on the test server.
        assertEquals(Uri.parse("https://app.bradalin.net/buy"), clicked(settings, "buyspace").getData());
        Intent bug = clicked(settings, "info.bug");
        assertEquals(Intent.ACTION_SENDTO, bug.getAction());
        assertEquals(Uri.parse("mailto:support@bradalin.net"), bug.getData());

        // offline files: the count, and a manual sync asked of the system's sync manager
        assertEquals("0 offline files (0.0 B)", settings.findPreference("offline.count").getTitle().toString());
        // The Status object is kept and read again after the clicks, so its count is seen to grow.
        ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(host.app.getAccount(), "net.bradalin.app.documents");
        int requests = sync.syncRequests;
        settings.findPreference("offline.sync").performClick();
        settings.findPreference("offline.refresh").performClick();
        // Each of the two items asks once, so there are two more requests.
        assertEquals(requests + 2, sync.syncRequests);

        // the language is stored and the app restarts to apply it
        ListPreference language = settings.findPreference("language");
        // Stays -1 if the app never asks to exit.
        int[] exit = {-1};
        // The manager in force is kept and put back afterwards, not cleared.
        SecurityManager system = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every permission passes, so only the exit is stopped.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The status is kept before throwing, and the throw keeps the test's process
                // alive.
                exit[0] = status;
                throw new SecurityException("exit intercepted");
            }
        });
        try {
            // The exit comes within setValue, so the manager need only be in place around this
            // call.
            language.setValue("ro");
        } finally {
            System.setSecurityManager(system);
        }
        assertEquals(0, exit[0]);
        assertEquals("ro", host.app.prefs().getLanguage());
        // The summary names the language, not its code "ro".
        assertEquals("Romanian", language.getSummary());
        Intent restart = host.nextStarted();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void nestedScreensHoldLinkSecurityAndMediaUpload() throws Exception {
        openSettings().findPreference("security.password").performClick();
        SettingsFragment security = settings("security.password");
        assertEquals(browser.getString(R.string.settings_security), browser.getSupportActionBar().getTitle());
        security.findPreference("security.password.dl").performClick();
        security.findPreference("security.password.ul").performClick();
        assertTrue(host.app.prefs().isSecurityDlPassword());
        assertTrue(!host.app.prefs().isSecurityUlPassword());

        // Back leaves the nested screen for the top one, whose key is null.
        browser.getOnBackPressedDispatcher().onBackPressed();
        settings(null).findPreference("media.upload").performClick();
        SettingsFragment media = settings("media.upload");
        assertEquals(browser.getString(R.string.settings_media_upload), browser.getSupportActionBar().getTitle());
        MultiSelectListPreference organize = media.findPreference("media.upload.organize");
        assertEquals("Not organized", organize.getSummary());
        organize.setValues(Set.of("app", "year"));
        // The summary lists year before app, although Set.of gives no order.
        assertEquals("By year, By app", organize.getSummary());

        // enabling the upload asks for the media permissions, explaining first
        media.findPreference("media.upload.enabled").performClick();
        // The setting is on at once, before any permission is granted.
        assertTrue(host.app.prefs().isMediaUploadEnabled());
        host.waitFor("the permission explanation",
                () -> browser.getSupportFragmentManager().findFragmentByTag(PermissionExplanationDialogFragment.TAG) != null);
    }

    private void connect(String origin) throws Exception {
        String server = host.server.getUrl();
        String token = host.app.api().xself().ota().get().token;
        // The one-time token signs the browser in, then the origin's connect page, then the app's
        // callback. Each redirect is encoded inside the one before it.
        DrawerJobsTest.browse(server + "/login/ota/" + token + "?redirect=" + Uri.encode(server + "/places/" + origin
                + "/connect?redirect=" + Uri.encode("bradalin://connectcloud/callbacks/place-connect")));
    }

    /**
     * Null while the device's row is not shown, which the waits below rely on.
     */
    private View removeButton(SettingsFragment settings, String device) {
        View places = DrawerJobsTest.item(settings.getListView(), device);
        if (places == null) {
            return null;
        }
        ViewGroup rows = places.findViewById(R.id.pref_places_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // getText is a CharSequence, so it is compared with contentEquals.
            if (device.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.device)).getText())) {
                return rows.getChildAt(i).findViewById(R.id.remove);
            }
        }
        return null;
    }

    private void remove(SettingsFragment settings, String device, int button) {
        removeButton(settings, device).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The question must be shown before either button is pressed.
        assertEquals(browser.getString(R.string.device_delete_question), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
    }

    @Test
    public void aConnectedDeviceIsRemovedAfterConfirming() throws Exception {
        connect("dropbox");
        connect("onedrive");
        SettingsFragment settings = openSettings();
        host.waitFor("the places", () -> removeButton(settings, "Dropbox") != null && removeButton(settings, "Onedrive") != null);
        // The own device is listed, but its remove button is invisible.
        assertEquals(View.INVISIBLE, removeButton(settings, "Bradalin").getVisibility());

        // gone meanwhile on the server: the removal fails and says so
        host.app.api().devices().device("d2").delete();
        remove(settings, "Onedrive", DialogInterface.BUTTON_POSITIVE);
        host.waitFor("the error", () -> DrawerJobsTest.shows(browser, browser.getString(R.string.device_delete_error)));

        // Cancelling keeps the device.
        remove(settings, "Dropbox", DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(removeButton(settings, "Dropbox"));
        remove(settings, "Dropbox", DialogInterface.BUTTON_POSITIVE);
        // Onedrive, already deleted on the server, drops out of the list too once it is shown
        // again.
        host.waitFor("the removal", () -> DrawerJobsTest.shows(browser, browser.getString(R.string.device_delete_done))
                && removeButton(settings, "Dropbox") == null && removeButton(settings, "Onedrive") == null);
        assertNull(removeButton(settings, "Dropbox"));
    }
}
