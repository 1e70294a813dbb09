package net.bradalin.android.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.intro.IntroActivity;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** B1 sign in, B2 create and activate an account, B41 add the account from Android's account settings. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    private AccountManager accounts;

    @Before
    public void setUp() throws Exception {
        accounts = AccountManager.get(host.app);
        // The login screen then goes straight to the browser after sign-in, past the first-run
        // screens.
        host.app.prefs().setFirstTimer(false);
    }

    /** The user taps a button of the intro the authenticator shows; returns the page the browser opens. */
    private Uri introChoice(AuthenticateActivity auth, int button, String page) {
        Intent started = host.waitForStart(IntroActivity.class);
        IntroActivity intro = host.launch(IntroActivity.class, started);
        intro.findViewById(button).performClick();
        // The button must close the intro; its result code and intent are handed to the
        // authenticator by hand.
        assertTrue(intro.isFinishing());
        shadowOf(auth).receiveResult(started, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        return host.opened(page);
    }

    private Intent redirect(Uri browserPage) throws Exception {
        // The server's redirect, delivered as the browser would deliver it to the app.
        return new Intent(Intent.ACTION_VIEW, host.authorize(browserPage));
    }

    @Test
    public void signInFromTheIntroOpensThePrimaryMount() throws Exception {
        // One folder and one file: the listing is complete at two entries.
        assertTrue(new File(host.home, "Photos").mkdirs());
        Files.write(new File(host.home, "Welcome.txt").toPath(), "Hello".getBytes(StandardCharsets.UTF_8));
        host.launchApp();
        AuthenticateActivity auth = host.launch(AuthenticateActivity.class, host.waitForStart(AuthenticateActivity.class));
        Uri authorize = introChoice(auth, R.id.btn_sign_in, host.server.getUrl() + "/oauth2/auth?");
        // The redirect must come back to the app's own URL.
        assertEquals(host.app.getOAuthRedirectUrl(), authorize.getQueryParameter("redirect_uri"));
        assertEquals("private", authorize.getQueryParameter("scope"));
        // The redirect arrives as a new authenticator screen, as it would from the browser.
        host.launch(AuthenticateActivity.class, redirect(authorize));
        // The app then starts the login screen, which starts the browser.
        host.launch(LoginActivity.class, host.waitForStart(LoginActivity.class));
        BrowserActivity browser = host.launch(BrowserActivity.class, host.waitForStart(BrowserActivity.class));
        Account account = host.app.getAccount();
        // The account is named by the user's email, and the user's details are kept as its user
        // data.
        assertEquals("test@example.com", account.name);
        assertEquals("test@example.com", accounts.getUserData(account, "user.email"));
        assertEquals("Test User", accounts.getUserData(account, "user.name"));
        assertNotNull(accounts.getUserData(account, "user.id"));
        // The last user's id in the settings is how a sign-in tells that another user came.
        assertEquals(accounts.getUserData(account, "user.id"), host.app.prefs().getLoginAccountUserId());
        assertNotNull(accounts.peekAuthToken(account, "oauth"));
        host.waitFor("the primary mount's files", () -> {
            RecyclerView list = browser.findViewById(R.id.filelist);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
        });
    }

    @Test
    public void aRefusedCodeOrADeniedSignInLeavesNoAccountAndSaysSo() {
        String failed = host.app.getString(R.string.error_authentication_failed);
        // A code the server never issued is refused.
        AuthenticateActivity refused = host.launch(AuthenticateActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(host.app.getOAuthRedirectUrl() + "?code=code-never-issued")));
        host.waitFor("the refusal", refused::isFinishing);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertNull(host.app.getAccount());
        // Nothing is started after the refusal.
        assertNull(host.nextStarted());
        // Cleared, so the next check sees only the denial's toast.
        ShadowToast.reset();
        AuthenticateActivity denied = host.launch(AuthenticateActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(host.app.getOAuthRedirectUrl() + "?error=access_denied&error_description=Unknown+user")));
        // Waits for the toast itself; the screen is checked closed afterwards.
        host.waitFor("the denial", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(denied.isFinishing());
        assertNull(host.app.getAccount());
    }

    @Test
    public void aSignInTheAppDidNotStartSignsNobodyIn() throws Exception {
        // the user signs in at the server's page on their own, and its redirect comes to the app
        AuthenticateActivity auth = host.launch(AuthenticateActivity.class, redirect(Uri.parse(host.server.getUrl()
                + "/oauth2/auth?response_type=code&redirect_uri=" + Uri.encode(host.app.getOAuthRedirectUrl()))));
        // The authorize URL was made by the test, not by a sign-in the app started, so its
        // redirect is refused.
        host.waitFor("the refusal", auth::isFinishing);
        assertEquals(host.app.getString(R.string.error_authentication_failed), ShadowToast.getTextOfLatestToast());
        assertNull(host.app.getAccount());
    }

    @Test
    public void anotherUsersSignInDropsTheLastUsersSettings() throws Exception {
        // A different last user, and a setting changed from its default.
        host.app.prefs().setLoginAccountUserId("u-someone-else");
        host.app.prefs().setBookmarksOpen(false);
        host.signIn();
        // The other user's setting is gone: back to its default, open.
        assertTrue(host.app.prefs().isBookmarksOpen());
        assertEquals(host.server.getUrl(), host.app.prefs().getBaseUrl());
        // The last user's id is now the new user's.
        assertEquals(accounts.getUserData(host.app.getAccount(), "user.id"), host.app.prefs().getLoginAccountUserId());
    }

    @Test
    public void createAccountThenTheActivationLinkSignsIn() throws Exception {
        host.launchApp();
        AuthenticateActivity auth = host.launch(AuthenticateActivity.class, host.waitForStart(AuthenticateActivity.class));
        String signupUrl = host.app.getString(R.string.net_bradalin_app_config_create_account_url);
        Uri signup = introChoice(auth, R.id.btn_create_account, signupUrl + "?");
        // The sign-up page learns the platform.
        assertEquals("android", signup.getQueryParameter("platform"));
        // After sign-up it sends the user on to this server's sign-in.
        assertTrue(signup.getQueryParameter("redirect").startsWith(host.server.getUrl() + "/oauth2/auth?"));
        // the sign-up page mails an activation link, which the user opens on the phone
        Uri link = Uri.parse("https://" + host.app.getString(R.string.net_bradalin_app_config_signup_link_host)
                + "/signup/activate?key=k1");
        // The link opened on the phone reaches the login screen as a VIEW intent.
        host.launch(LoginActivity.class, new Intent(Intent.ACTION_VIEW, link));
        // Kept, so the redirect can later reach this same running activity through newIntent.
        ActivityController<AuthenticateActivity> activate =
                Robolectric.buildActivity(AuthenticateActivity.class, host.waitForStart(AuthenticateActivity.class)).setup();
        // The app passes the activation to the web page with the same key.
        Uri web = host.opened("https://" + link.getHost() + "/signup/webactivate?");
        assertEquals("k1", web.getQueryParameter("key"));
        // the activation page goes on to the sign-in, whose redirect comes back to the waiting authenticator
        activate.newIntent(redirect(Uri.parse(web.getQueryParameter("redirect"))));
        host.waitForStart(LoginActivity.class);
        assertEquals("test@example.com", host.app.getAccount().name);
        assertNotNull(accounts.peekAuthToken(host.app.getAccount(), "oauth"));
    }

    @Test
    public void addAccountFromTheAccountSettingsSignsInAndASecondIsRefused() throws Exception {
        // A plain activity plays Android's account settings screen.
        Activity accountSettings = Robolectric.buildActivity(Activity.class).setup().get();
        String type = host.app.getAccountType();
        // The future is ignored; this answer comes through the authenticator screen it starts.
        accounts.addAccount(type, "oauth", null, null, accountSettings, null, null);
        Intent started = host.waitForStart(AuthenticateActivity.class);
        // The screen carries the response, so it can answer the account settings.
        assertNotNull(started.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
        host.launch(AuthenticateActivity.class, started);
        host.waitForStart(IntroActivity.class);
        // The sign-in completes through the usual flow.
        host.signIn();
        assertEquals(1, accounts.getAccountsByType(type).length);
        // getResult does not wait here: the refusal comes back at once, without any screen.
        Bundle second = accounts.addAccount(type, "oauth", null, null, accountSettings, null, null).getResult();
        // The second account is refused with an error code and message, and the user also sees a
        // toast.
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, second.getInt(AccountManager.KEY_ERROR_CODE));
        String refused = host.app.getString(R.string.auth_max_1_account);
        assertEquals(refused, second.getString(AccountManager.KEY_ERROR_MESSAGE));
        host.waitFor("the toast", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, accounts.getAccountsByType(type).length);
        // No screen is started for the refused account.
        assertNull(host.nextStarted());
    }
}
