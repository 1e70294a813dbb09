package net.bradalin.android.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import net.bradalin.android.app.Screen;
import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.account.AuthenticateActivity;
import net.bradalin.android.app.account.LoginActivity;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.intro.IntroActivity;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B3 sign out and B4 delete the account, both from Settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsJobsTest {

    /** Stands for the host's process end: the app's exit is refused and counted instead. */
    private static final class NoExit extends SecurityManager {
        int exits;

        /**
         * Every other check passes, so installing, clearing and running under this manager are not
         * hindered.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // Counted before throwing, so the test sees the exit asked for while the process goes
            // on.
            exits++;
            throw new SecurityException("exit " + status);
        }
    }

    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void setUp() throws Exception {
        host.app.prefs().setFirstTimer(false);
        host.signIn();
    }

    /** The user opens Settings from the drawer of the browser. */
    private SettingsFragment openSettings() {
        BrowserActivity browser = host.launch(BrowserActivity.class, new Intent(host.app, BrowserActivity.class));
        View root = browser.findViewById(R.id.drawer_content);
        String title = host.app.getString(R.string.menu_settings);
        host.waitFor("the drawer's Settings", () -> Screen.find(root, title) != null);
        View item = Screen.find(root, title);
        // Screen.find may return the text inside the item. The walk climbs to the clickable view
        // that performClick acts on.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        host.waitFor("the settings", () -> browser.getSupportFragmentManager().findFragmentById(R.id.frag) instanceof SettingsFragment);
        SettingsFragment settings = (SettingsFragment) browser.getSupportFragmentManager().findFragmentById(R.id.frag);
        // The fragment can be found before its preferences are added, and findPreference is null
        // until then.
        host.waitFor("its items", () -> settings.findPreference("logout") != null);
        return settings;
    }

    private static HttpURLConnection get(String url, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so each hop's Location and Set-Cookie can be read.
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        return connection;
    }

    @Test
    public void logoutDropsTheTokenAndItsRedirectRestartsAtTheSignIn() throws Exception {
        AccountManager accounts = AccountManager.get(host.app);
        SettingsFragment settings = openSettings();
        NoExit noExit = new NoExit();
        // Set only around the sign-out and cleared in finally, so no other code runs under it.
        System.setSecurityManager(noExit);
        try {
            settings.findPreference("logout").performClick();
            // The token is gone right after the click, before any browser round trip.
            assertNull(accounts.peekAuthToken(host.app.getAccount(), "oauth"));
            Uri logout = host.opened(host.server.getUrl() + "/oauth2/logout?");
            assertEquals(host.app.getOAuthRedirectUrl(), logout.getQueryParameter("post_logout_redirect_uri"));
            // the browser signs out and comes back with the redirect
            Uri back = Uri.parse(get(logout.toString(), null).getHeaderField("Location"));
            assertTrue(back.getBooleanQueryParameter("loggedout", false));
            host.launch(AuthenticateActivity.class, new Intent(Intent.ACTION_VIEW, back));
            Intent restart = host.waitForStart(LoginActivity.class);
            // Exactly one exit was asked for by the time the login is restarted.
            assertEquals(1, noExit.exits);
            // CLEAR_TASK, so no screen of the signed-out session stays behind the login.
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            // the restarted app asks for the sign-in again
            host.launch(LoginActivity.class, restart);
            host.launch(AuthenticateActivity.class, host.waitForStart(AuthenticateActivity.class));
            assertNotNull(host.waitForStart(IntroActivity.class));
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void deleteAccountOpensTheRemovePageSignedInByAOneTimeToken() throws Exception {
        SettingsFragment settings = openSettings();
        settings.findPreference("info.deleteaccount").performClick();
        Uri ota = host.opened(host.server.getUrl() + "/login/ota/");
        // the browser: the one-time sign-in, then the remove-account page
        HttpURLConnection signIn = get(ota.toString(), null);
        assertEquals(302, signIn.getResponseCode());
        assertEquals(host.server.getUrl() + "/app/remove-account?platform=android", signIn.getHeaderField("Location"));
        // Only the cookie's name=value, before the first ';', is sent back. Its attributes are
        // dropped.
        HttpURLConnection page = get(signIn.getHeaderField("Location"), signIn.getHeaderField("Set-Cookie").split(";")[0]);
        assertEquals(200, page.getResponseCode());
        // The page is for the user the token signed in, shown by the email.
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("test@example.com"));
    }
}
