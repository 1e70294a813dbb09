package net.bradalin.android.app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationBarView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.offline.OfflineBrowserFragment;
import net.bradalin.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** B34 connect a cloud, B35 vault, B40 expiry and quota warnings, B42 losing the connection: from the browser's drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    /** Signs in and starts the browser as the login screen does; waits for the drawer and the primary mount. */
    public static ActivityController<BrowserActivity> open(TestHost host) throws IOException {
        // Signs in only when no account exists yet, so a second open() in the same test reuses the
        // account and the prefs already set.
        if (host.app.getAccount() == null) {
            host.signIn();
            host.app.prefs().setFirstTimer(false);
        }
        ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(host.app, BrowserActivity.class)).setup();
        // The count must exceed one because the offline drawer holds a single item. Requiring a
        // FileBrowserFragment also rules out the offline view.
        host.waitFor("the drawer and the files", () -> drawer(c.get()).getAdapter().getItemCount() > 1
                && c.get().getSupportFragmentManager().findFragmentById(R.id.frag) instanceof FileBrowserFragment);
        return c;
    }

    static RecyclerView drawer(BrowserActivity activity) {
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_content).getView();
    }

    /** The item of the list with the title, bound and laid out as the list does; null when none. */
    public static View item(RecyclerView list, String title) {
        // A fresh holder is created and bound for every position rather than reading laid-out
        // children, so items off screen are found too. The first match wins.
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (shows(holder.itemView, title)) {
                return holder.itemView;
            }
        }
        return null;
    }

    public static void click(BrowserActivity activity, int title) {
        // Throws NullPointerException when the drawer has no item with that title.
        item(drawer(activity), activity.getString(title)).performClick();
    }

    /** True when a view under the root shows the text (a snackbar, a title, a list row). */
    public static boolean shows(View view, String text) {
        // contentEquals matches any CharSequence, so styled text counts as well.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // A view with no window, such as a holder built by item(), counts as shown. An
            // attached view must also be visible through all its parents.
            return view.getWindowToken() == null || view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** The user's browser: opens the URL and follows the server's redirects, keeping its cookie, until they leave the web. */
    public static Uri browse(String url) throws IOException {
        String cookie = null;
        while (url.startsWith("http")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            // Every hop must answer 302; any other status fails the test, with the URL as the
            // message.
            assertEquals(url, 302, connection.getResponseCode());
            String set = connection.getHeaderField("Set-Cookie");
            // Keeps only the name=value part, so "sid=abc; Path=/" becomes "sid=abc". A hop
            // without Set-Cookie keeps the previous cookie.
            cookie = set != null ? set.split(";")[0] : cookie;
            url = connection.getHeaderField("Location");
            connection.disconnect();
        }
        return Uri.parse(url);
    }

    private Intent started() {
        // An array because the lambda can only capture effectively final locals. nextStarted()
        // consumes starts, so each call yields the next one.
        Intent[] started = new Intent[1];
        host.waitFor("an activity start", () -> (started[0] = host.nextStarted()) != null);
        return started[0];
    }

    @Test
    public void connectACloudBrowsesTheNewPlace() throws Exception {
        // With Google Drive disabled in the server's app config, the connect list must offer
        // Dropbox but not Google Drive.
        host.server.appConfig.get("external").asObject().get("googleDrive").asObject().set("enabled", false);
        ActivityController<BrowserActivity> c = open(host);
        BrowserActivity browser = c.get();
        click(browser, R.string.list_connect_more);
        assertTrue(item(drawer(browser), browser.getString(R.string.list_connect_dropbox)) != null);
        assertNull(item(drawer(browser), browser.getString(R.string.list_connect_google_drive)));

        click(browser, R.string.list_connect_dropbox);
        Uri page = started().getData();
        assertTrue(page.toString(), page.toString().startsWith(host.server.getUrl() + "/login/ota/"));
        Uri back = browse(page.toString());
        // The query is cleared because it carries the result parameters, which are not compared
        // here.
        assertEquals("bradalin://connectcloud/callbacks/place-connect", back.buildUpon().clearQuery().build().toString());
        c.newIntent(new Intent(Intent.ACTION_VIEW, back));
        host.waitFor("the new place", () -> "Dropbox".contentEquals(browser.getSupportActionBar().getTitle()));
        assertEquals("Dropbox connected", ShadowToast.getTextOfLatestToast());

        // the login token is spent; a refused connect comes back without ok
        assertEquals(401, ((HttpURLConnection) new URL(page.toString()).openConnection()).getResponseCode());
        // The same callback with result=error must end in a failure toast rather than a new place.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bradalin://connectcloud/callbacks/place-connect?result=error&cloud=Dropbox")));
        assertEquals("Could not connect Dropbox", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theVaultOpensFromTheDrawerAndFromAVaultFolder() throws Exception {
        assertTrue(new File(host.home, "Secrets").mkdirs());
        host.server.addVaultRepo("m1", "/Secrets");
        BrowserActivity browser = open(host).get();
        click(browser, R.string.list_vault);
        assertEquals(Uri.parse("market://details?id=net.bradalin.vault"), started().getData());

        ActivityInfo vault = new ActivityInfo();
        vault.packageName = "net.bradalin.vault";
        vault.name = "net.bradalin.vault.MainActivity";
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(vault.getComponentName());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(vault.getComponentName(), launcher);
        click(browser, R.string.list_vault);
        assertEquals(vault.getComponentName(), started().getComponent());

        RecyclerView files = browser.findViewById(R.id.filelist);
        item(files, "Secrets").performClick();
        host.waitFor("the vault notice", () -> shows(browser, browser.getString(R.string.notification_vault_action)));
        browser.findViewById(R.id.action_text).performClick();
        Intent opened = started();
        assertEquals(vault.getComponentName(), opened.getComponent());
        assertEquals("v1", opened.getStringExtra("net.bradalin.vault.REPO_ID"));
    }

    @Test
    public void expiryWarningsFollowTheSubscription() throws Exception {
        // Two days plus one hour (176400000 ms), so the time spent opening the browser cannot drop
        // the remaining days below 2.
        host.server.setValidUntil("test@example.com", System.currentTimeMillis() + 2 * 86400000L + 3600000L);
        BrowserActivity browser = open(host).get();
        host.waitFor("the expiry warning", () -> shows(browser, "Your subscription expires in 2 days"));

        // no warning three days or more before the end, nor after it
        host.server.setValidUntil("test@example.com", System.currentTimeMillis() + 5 * 86400000L);
        // Five days out is beyond the three-day window, and the next value is already past the
        // end; neither may warn.
        BrowserActivity later = open(host).get();
        host.server.setValidUntil("test@example.com", System.currentTimeMillis() - 2 * 86400000L);
        BrowserActivity expired = open(host).get();
        // A warning that must not appear has no event to wait for, so this waits a fixed 2 s
        // (2_000_000_000 ns) of monotonic time before asserting its absence.
        long end = System.nanoTime() + 2_000_000_000L;
        host.waitFor("the checks", () -> System.nanoTime() > end);
        assertFalse(shows(later, "Your subscription expires in 4 days"));
        assertFalse(shows(expired, "Your subscription expires in -2 days"));
    }

    private BrowserActivity openWithQuota(long quotaMB) throws IOException {
        // In MB. The file below is 9 × 1048576 = 9437184 bytes, so a quota of 9 is exactly full
        // and must warn as over. A quota of 10 leaves it at 90% and must warn as almost over.
        host.server.quotaMB = quotaMB;
        // The home folder may not exist before the first open.
        host.home.mkdirs();
        try (RandomAccessFile big = new RandomAccessFile(new File(host.home, "big.bin"), "rw")) {
            // setLength gives the file its size without writing data.
            big.setLength(9L * 1048576);
        }
        return open(host).get();
    }

    @Test
    public void overQuotaIsWarned() throws Exception {
        BrowserActivity browser = openWithQuota(9);
        host.waitFor("the over-quota warning", () -> shows(browser, browser.getString(R.string.warning_over_quota)));
    }

    @Test
    public void almostOverQuotaIsWarned() throws Exception {
        BrowserActivity browser = openWithQuota(10);
        host.waitFor("the almost-over warning", () -> shows(browser, browser.getString(R.string.warning_almost_over_quota)));
        assertFalse(shows(browser, browser.getString(R.string.warning_over_quota)));
    }

    @Test
    public void losingTheConnectionShowsOfflineFilesUntilItIsBack() throws Exception {
        BrowserActivity browser = open(host).get();
        NavigationBarView nav = browser.findViewById(R.id.nav_view);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Both the server and the network go away. A null active network plus the broadcast is how
        // the loss reaches the app.
        host.server.setReachable(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.waitFor("the offline view", () -> browser.getSupportFragmentManager().findFragmentById(R.id.frag) instanceof OfflineBrowserFragment
                && drawer(browser).getAdapter().getItemCount() == 1);
        // Items 1 to 3 of the bottom navigation must be disabled offline; item 0 is not checked.
        for (int i = 1; i <= 3; i++) {
            assertFalse(nav.getMenu().getItem(i).isEnabled());
        }
        assertTrue(item(drawer(browser), browser.getString(R.string.list_offline_files)) != null);

        host.server.setReachable(true);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.waitFor("the connection", () -> nav.getMenu().getItem(1).isEnabled() && nav.getMenu().getItem(2).isEnabled()
                && nav.getMenu().getItem(3).isEnabled() && drawer(browser).getAdapter().getItemCount() > 1);
    }

    @Test
    public void aBrowserOpenedOnceTheServerIsBackShowsTheMountNotTheFormerOfflineView() throws Exception {
        ActivityController<BrowserActivity> first = open(host);
        // the phone changes networks while the server is down: the browser goes offline
        host.server.setReachable(false);
        // Only the broadcast is sent, with the network still reported as present. The unreachable
        // server alone must send the browser offline.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.waitFor("the offline view", () -> first.get().getSupportFragmentManager().findFragmentById(R.id.frag) instanceof OfflineBrowserFragment);
        // the server is back; the user leaves and opens the browser again
        host.server.setReachable(true);
        // The first instance is fully destroyed before the browser opens again. open() skips
        // sign-in since the account exists.
        first.pause().stop().destroy();
        BrowserActivity again = open(host).get();
        // A new browser must check the server again rather than keep the earlier offline view.
        assertFalse(again.getSupportFragmentManager().findFragmentById(R.id.frag) instanceof OfflineBrowserFragment);
    }
}
