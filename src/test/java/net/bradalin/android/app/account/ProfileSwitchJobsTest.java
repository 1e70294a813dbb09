package net.bradalin.android.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.intro.IntroActivity;
import net.bradalin.app.R;
import net.bradalin.server.BradalinServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** B5 switch the profile: another server and app name from a profile URL or file. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSwitchJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    private AccountManager accounts;

    @Before
    public void setUp() throws Exception {
        accounts = AccountManager.get(host.app);
        // Signed in first, so each switch has a session to end or keep.
        host.signIn();
    }

    private ProfileSwitchActivity open(Uri profile) {
        // The MIME type marks the data as a profile, as an opened file or link would.
        return host.launch(ProfileSwitchActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(profile, ProfileSwitchActivity.MIME_BRADALIN_PROFILE));
    }

    /** The user confirms the switch the app asks about. */
    private void confirm(ProfileSwitchActivity activity) {
        // The question is a dialog fragment added after launch, so the test waits until it exists.
        host.waitFor("the question", () -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        // The only fragment on the screen is the question.
        ProfileSwitchActivity.ConfirmProfileDialog confirm =
                (ProfileSwitchActivity.ConfirmProfileDialog) activity.getSupportFragmentManager().getFragments().get(0);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen closes once the switch is done; the checks below rely on that.
        host.waitFor("the switch", activity::isFinishing);
    }

    @Test
    public void aProfileUrlSwitchesServerAndNameAndSignsOutOfTheOldServer() throws Exception {
        // A second server on its own folder; stopped in finally so a failed check does not leave
        // it running.
        BradalinServer other = new BradalinServer(Files.createTempDirectory("other").toFile(), 0);
        other.appName = "Other Cloud";
        other.start();
        try {
            String old = host.server.getUrl();
            // The checks below expect the profile served at /profile to carry that server's
            // address and app name.
            confirm(open(Uri.parse(other.getUrl() + "/profile")));
            assertEquals(other.getUrl(), host.app.prefs().getBaseUrl());
            assertEquals("Other Cloud", host.app.getAppName());
            // The token for the old server is dropped.
            assertNull(accounts.peekAuthToken(host.app.getAccount(), "oauth"));
            host.waitForStart(LoginActivity.class);
            // Signing out opens the old server's logout page, not the new one's.
            host.opened(old + "/oauth2/logout?");
        } finally {
            other.stop();
        }
    }

    @Test
    public void withTheAccountRemovedAProfileSwitchSignsInAtTheNewServer() throws Exception {
        accounts.removeAccountExplicitly(host.app.getAccount()); // in Android's account settings
        BradalinServer other = new BradalinServer(Files.createTempDirectory("other").toFile(), 0);
        other.start();
        try {
            confirm(open(Uri.parse(other.getUrl() + "/profile")));
            host.launch(LoginActivity.class, host.waitForStart(LoginActivity.class));
            Intent[] next = new Intent[1];
            // Takes the very next start, unlike waitForStart, so nothing started before the
            // authenticator goes unnoticed.
            host.waitFor("the next screen", () -> (next[0] = host.nextStarted()) != null);
            assertEquals(AuthenticateActivity.class.getName(), next[0].getComponent().getClassName());
            AuthenticateActivity auth = host.launch(AuthenticateActivity.class, next[0]);
            shadowOf(auth).receiveResult(host.waitForStart(IntroActivity.class), Activity.RESULT_OK,
                    new Intent().putExtra(AuthenticateActivity.ARG_INTRO_RESULT, AuthenticateActivity.RESULT_LOGIN));
            // The sign-in goes to the new server, so the switch took effect without an account.
            host.opened(other.getUrl() + "/oauth2/auth?");
        } finally {
            other.stop();
        }
    }

    @Test
    public void aBadProfileChangesNothingAndTheSameServerKeepsTheSession() throws Exception {
        File file = File.createTempFile("profile", ".bradalin");
        // The profile has a name and version but no base URL, so it is refused.
        Files.write(file.toPath(), "{\"name\":\"No Base\",\"version\":1}".getBytes(StandardCharsets.UTF_8));
        ProfileSwitchActivity bad = open(Uri.fromFile(file));
        host.waitFor("the refusal", bad::isFinishing);
        assertEquals(host.app.getString(R.string.profile_setup_bad_profile), ShadowToast.getTextOfLatestToast());
        // A URL with no profile behind it gives the read error.
        ProfileSwitchActivity missing = open(Uri.parse(host.server.getUrl() + "/no-profile"));
        host.waitFor("the read error", missing::isFinishing);
        assertEquals(host.app.getString(R.string.profile_setup_io_error), ShadowToast.getTextOfLatestToast());
        // Neither failure touched the base URL.
        assertEquals(host.server.getUrl(), host.app.prefs().getBaseUrl());
        // A profile for the server already in use: the switch is confirmed yet the base URL and
        // token stay.
        confirm(open(Uri.parse(host.server.getUrl() + "/profile")));
        assertEquals(host.server.getUrl(), host.app.prefs().getBaseUrl());
        assertNotNull(accounts.peekAuthToken(host.app.getAccount(), "oauth"));
    }
}
