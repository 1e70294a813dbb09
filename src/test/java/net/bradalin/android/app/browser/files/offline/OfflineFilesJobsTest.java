package net.bradalin.android.app.browser.files.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.sync.SystemSync;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** B25: files and folders made available offline, browsed in the Offline view (also with the server gone), opened, removed. */
@RunWith(RobolectricTestRunner.class)
public class OfflineFilesJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void setUp() throws Exception {
        assertTrue(new File(host.home, "Docs").mkdirs());
        Files.write(new File(host.home, "Docs/a.txt").toPath(), "Hello".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(host.home, "b.txt").toPath(), "Bye".getBytes(StandardCharsets.UTF_8));
        host.signIn();
        host.app.prefs().setFirstTimer(false);
        SystemSync.start(host);
    }

    private static FileBrowserFragment shown(BrowserActivity browser) {
        Fragment f = browser.getSupportFragmentManager().findFragmentById(R.id.frag);
        return f instanceof FileBrowserFragment ? (FileBrowserFragment) f : null;
    }

    /**
     * Polls until a fragment of the given kind shows exactly count children. The list is cleared
     * on each try, so it holds the names from the last one, in shown order.
     */
    private List<String> names(BrowserActivity browser, Class<?> kind, int count) {
        List<String> names = new ArrayList<>();
        host.waitFor(count + " files in " + kind.getSimpleName(), () -> {
            FileBrowserFragment f = shown(browser);
            names.clear();
            if (kind.isInstance(f) && f.getFiles() != null) {
                for (FFile file : f.getFiles().children) {
                    names.add(file.name);
                }
            }
            return names.size() == count;
        });
        return names;
    }

    private FFile file(BrowserActivity browser, String name) {
        for (FFile f : shown(browser).getFiles().children) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        throw new AssertionError(name);
    }

    /** The user long-presses the files and taps the contextual bar's item. */
    private void select(BrowserActivity browser, int item, String... names) {
        // The long press starts selection with the first file and each later click adds one. The
        // assert fails if the contextual bar did not take the item.
        shown(browser).onFileLongClick(file(browser, names[0]));
        for (int i = 1; i < names.length; i++) {
            shown(browser).onFileClick(file(browser, names[i]));
        }
        Toolbar bar = browser.findViewById(R.id.contextbar);
        assertTrue(bar.getMenu().performIdentifierAction(item, 0));
    }

    @Test
    public void filesMadeOfflineAreBrowsedOpenedAndRemoved() throws Exception {
        host.launchApp();
        BrowserActivity browser = host.launch(BrowserActivity.class, host.waitForStart(BrowserActivity.class));
        names(browser, net.bradalin.android.app.browser.files.bradalin.BradalinBrowserFragment.class, 2);
        select(browser, R.id.menu_copy_offline, "Docs", "b.txt");
        // the sync manager runs the sync the app asked for
        host.waitFor("the sync request", () -> ShadowContentResolver.getStatus(host.app.getAccount(),
                host.app.getString(R.string.net_bradalin_app_config_saf_authority), true).syncRequests > 0);
        // Robolectric only records sync requests, so the sync is run here by hand.
        SystemSync.sync(host, SystemSync.service());

        browser.offline();
        // Sorted because the Offline view's order is not what this checks.
        assertEquals(List.of("Docs", "b.txt"), sorted(names(browser, OfflineBrowserFragment.class, 2)));
        shown(browser).onFileClick(file(browser, "Docs"));
        assertEquals(List.of("a.txt"), names(browser, OfflineBrowserFragment.class, 1));
        shown(browser).onFileClick(file(browser, "a.txt"));
        Intent[] open = new Intent[1];
        host.waitFor("the viewer", () -> (open[0] = host.nextStarted()) != null && Intent.ACTION_VIEW.equals(open[0].getAction()));
        // Reads the file through the URI handed to the viewer, not from the home folder.
        try (InputStream in = host.app.getContentResolver().openInputStream(open[0].getData())) {
            assertEquals("Hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // the server can no longer be reached: the app switches to the Offline view, which lists from the device
        host.stop();
        // The broadcast makes the app notice the lost connection after the server stops.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(List.of("Docs", "b.txt"), sorted(names(browser, OfflineBrowserFragment.class, 2)));

        select(browser, R.id.menu_delete, "b.txt");
        assertEquals(List.of("Docs"), names(browser, OfflineBrowserFragment.class, 1));
    }

    private static List<String> sorted(List<String> names) {
        List<String> s = new ArrayList<>(names);
        s.sort(null);
        return s;
    }
}
