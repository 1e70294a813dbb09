package net.bradalin.android.app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationBarView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.model.FFile;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** B16 search, B23 recent files, B24 shared with me: tabs of the browser's bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class FindJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    private ActivityController<BrowserActivity> controller;

    private BrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        // Ages are in seconds, so plan-old.txt is the newest and plan.txt the oldest.
        // recentFilesNewestFirst relies on this order.
        write("Docs/plan.txt", 3000);
        write("Docs/notes.txt", 2000);
        write("plan-old.txt", 1000);
        host.signIn();
        host.app.prefs().setFirstTimer(false);
        host.launchApp();
        controller = Robolectric.buildActivity(BrowserActivity.class, host.waitForStart(BrowserActivity.class)).setup();
        browser = controller.get();
        waitForNames("[Docs, plan-old.txt]");
    }

    private void write(String path, long age) throws IOException {
        File f = new File(host.home, path);
        f.getParentFile().mkdirs();
        // Each file's content is its own path.
        Files.write(f.toPath(), path.getBytes(StandardCharsets.UTF_8));
        // Converts seconds to milliseconds.
        f.setLastModified(System.currentTimeMillis() - age * 1000);
    }

    private FileBrowserFragment shown() {
        return (FileBrowserFragment) browser.getSupportFragmentManager().findFragmentById(R.id.frag);
    }

    private String names() {
        List<String> names = new ArrayList<>();
        FileBrowserFragment f = shown();
        if (f != null && f.getFiles() != null) {
            for (FFile file : f.getFiles().children) {
                names.add(file.name);
            }
        }
        return names.toString();
    }

    private void waitForNames(String expected) {
        try {
            host.waitForFrames("the list " + expected, () -> names().equals(expected));
        } catch (AssertionError e) {
            // On timeout, the failure names what the fragment showed instead.
            throw new AssertionError(shown() + " shows " + names(), e);
        }
    }

    private MenuItem searchItem() {
        return ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
    }

    private void tab(int id) {
        NavigationBarView nav = browser.findViewById(R.id.nav_view);
        // Tabs stay disabled until the browser is connected, and selecting one earlier would not
        // switch.
        host.waitForFrames("the tab", () -> nav.getMenu().findItem(id).isEnabled());
        nav.setSelectedItemId(id);
    }

    @Test
    public void searchFromTheSearchTabAndTheSystemSearchIntent() {
        tab(R.id.nav_search);
        host.waitForFrames("the search box", () -> searchItem().isActionViewExpanded());
        ((SearchView) searchItem().getActionView()).setQuery("plan", true);
        controller.newIntent(host.waitForStart(BrowserActivity.class));
        // A search from the root finds matches in subfolders too: plan-old.txt at the root and
        // Docs/plan.txt.
        waitForNames("[plan-old.txt, plan.txt]");

        // the system's search intent: no match shows the empty state
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "budget"));
        waitForNames("[]");
        host.waitForFrames("the empty state", () -> browser.findViewById(R.id.pane).getVisibility() == View.VISIBLE);
        assertEquals(browser.getString(R.string.empty_files_search), ((TextView) browser.findViewById(R.id.notification_text)).getText());
    }

    @Test
    public void systemSearchInAFolderSearchesThatFolder() {
        FileBrowserFragment files = shown();
        // The first child at the root is Docs, per the listing waited for in setUp.
        files.onFileClick(files.getFiles().children.get(0));
        waitForNames("[notes.txt, plan.txt]");
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "plan"));
        // The search stays inside Docs, so plan-old.txt at the root is not listed.
        waitForNames("[plan.txt]");
    }

    @Test
    public void recentFilesNewestFirst() {
        tab(R.id.nav_recent);
        waitForNames("[plan-old.txt, notes.txt, plan.txt]");
    }

    @Test
    public void sharedWithMeAndBrowsingIntoASharedFolder() throws Exception {
        host.server.addGroup("Friends", "ann@example.com");
        String token = token("ann@example.com");
        File team = new File(host.home.getParentFile(), "m2/Team");
        team.mkdirs();
        Files.write(new File(team, "agenda.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        // Extracts the new submount's id from a reply starting {"id":"…". Any other reply passes
        // through whole.
        String mount = call(token, "POST", "/mounts/m2/submounts", "{\"path\":\"/Team\",\"name\":\"Team\"}").replaceAll("^\\{\"id\":\"([^\"]+)\".*", "$1");
        // Shares the submount read-only with the signed-in user, so it appears under Shared.
        call(token, "POST", "/mounts/" + mount + "/users", "{\"email\":\"test@example.com\",\"permissions\":{\"READ\":true}}");

        tab(R.id.nav_shared);
        waitForNames("[Team]");
        shown().onFileClick(shown().getFiles().children.get(0));
        waitForNames("[agenda.txt]");
    }

    private String token(String email) throws IOException {
        // The redirect URI is never opened; only the code in its query is kept.
        String code = host.authorize(android.net.Uri.parse(host.server.getUrl() + "/oauth2/auth?login_hint=" + email
                + "&redirect_uri=x:/cb")).getQueryParameter("code");
        return call(null, "POST", "/oauth2/token", "grant_type=authorization_code&code=" + code)
                .replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
    }

    private String call(String token, String method, String path, String body) throws IOException {
        // Without a token the path goes to the server root rather than /api/v2, and no
        // Authorization header is sent.
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.getUrl() + (token == null ? "" : "/api/v2") + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        // A body is always written, so every call sends one, whatever the method.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status of 300 or more fails the test, naming the path and the code.
        assertTrue(path + " " + c.getResponseCode(), c.getResponseCode() < 300);
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
