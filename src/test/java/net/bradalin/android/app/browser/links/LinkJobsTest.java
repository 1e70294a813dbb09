package net.bradalin.android.app.browser.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.Screen;
import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.files.MountPathFilesProvider;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** B20 edit a link, B21 the links list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LinkJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    private BrowserActivity browser;
    private Mounts.Mount home;

    @Before
    public void setUp() throws Exception {
        // Both folders and the file must not exist yet; a 3-byte a.txt gives the link a real file
        // to point at.
        OfflineSyncManager.getInstance(host.app); // made now for this test's app, before a former test's threads can
        assertTrue(new File(host.home, "Docs").mkdirs());
        assertTrue(new File(host.home, "Inbox").mkdirs());
        Files.write(new File(host.home, "Docs/a.txt").toPath(), new byte[3]);
    }

    /** Signs in, opens the browser, and (as another client) makes a link and an upload link; then opens the links list. */
    private LinkListFragment openLinks() throws Exception {
        // The links are made through the API after sign-in, so the list has to load them from the
        // server.
        browser = host.startApp();
        // Ends with the primary mount in home; with no primary mount home stays null and the calls
        // below fail.
        for (Mounts.Mount mount : host.app.api().mounts().get().mounts) {
            home = mount.isPrimary ? mount : home;
        }
        host.app.api().mounts().mount(home.id).links().create("/Docs/a.txt");
        host.app.api().mounts().mount(home.id).receivers().create("/Inbox");
        browser.withDrawerOpen();
        // Repeated each frame until the tap lands, since the drawer's entries may not be laid out
        // yet.
        host.waitForFrames("the drawer's links", () -> Screen.tap(browser.findViewById(R.id.drawer_content), host.app.getString(R.string.list_links)));
        host.waitForFrames("the links list", () -> current() instanceof LinkListFragment);
        return (LinkListFragment) current();
    }

    private Fragment current() {
        return browser.getSupportFragmentManager().findFragmentById(R.id.frag);
    }

    /**
     * Reads only rows attached as children, so rows scrolled off screen are missed; the tall
     * h1200dp screen keeps the few rows here in view.
     */
    private static List<String> names(LinkListFragment links) {
        RecyclerView list = links.requireView().findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * Matches the exact names in order, so an extra or missing row keeps waiting.
     */
    private void waitForNames(LinkListFragment links, String... names) {
        host.waitForFrames("the links " + List.of(names), () -> names(links).equals(List.of(names)));
    }

    @Test
    public void linksListOpensTheFolderOfALink() throws Exception {
        LinkListFragment links = openLinks();
        waitForNames(links, "a.txt");
        View row = Screen.row(Screen.find(links.requireView(), "a.txt"));
        // The second line shows the mount's name followed by the path inside it.
        assertEquals(home.name + "/Docs/a.txt", ((TextView) row.findViewById(R.id.extra)).getText().toString());
        TabLayout tabs = links.requireView().findViewById(R.id.tabs);
        // Tab 1 lists the upload links, named by their folder; switching back must bring the link
        // list again.
        tabs.getTabAt(1).select();
        waitForNames(links, "Inbox");
        tabs.getTabAt(0).select();
        waitForNames(links, "a.txt");

        Screen.row(Screen.find(links.requireView(), "a.txt")).performClick();
        // getFiles() and its file are null until the folder has loaded, so both are checked before
        // reading the path.
        host.waitForFrames("the link's folder", () -> current() instanceof FileBrowserFragment
                && ((FileBrowserFragment) current()).getFiles() != null && ((FileBrowserFragment) current()).getFiles().file != null);
        FileBrowserFragment folder = (FileBrowserFragment) current();
        // A link to a file opens its parent folder, not the file itself.
        assertEquals("/Docs", ((MountPathFilesProvider) folder.getModel().getProvider()).path);
        host.waitForFrames("the file", () -> Screen.find(folder.requireView(), "a.txt") != null);
    }

    private LinkEditDialogFragment edit(LinkListFragment links, String name) {
        Screen.row(Screen.find(links.requireView(), name)).findViewById(R.id.edit).performClick();
        host.waitForFrames("the link editor", () -> editor() != null);
        return editor();
    }

    private LinkEditDialogFragment editor() {
        for (Fragment f : browser.getSupportFragmentManager().getFragments()) {
            // Only a dialog with a view counts, so this turns null once the editor is dismissed.
            if (f instanceof LinkEditDialogFragment && f.getView() != null) {
                return (LinkEditDialogFragment) f;
            }
        }
        return null;
    }

    /**
     * The first link on the server, or null when none is left; the tests make only the a.txt link.
     */
    private Links.Link link() {
        try {
            List<Links.Link> all = host.app.api().links().get().links;
            return all.isEmpty() ? null : all.get(0);
        } catch (java.io.IOException e) {
            // Rethrown unchecked so the call can sit inside wait conditions.
            throw new AssertionError(e);
        }
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void waitForToast(String text) {
        host.waitForFrames("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps today in the date picker and confirms. */
    private void pickToday() {
        host.waitForFrames("the date picker", () -> picker() != null && picker().getDialog() != null);
        // The calendar lives in the dialog's own window, not in the activity's views.
        View root = picker().requireDialog().getWindow().getDecorView();
        host.waitForFrames("today in the calendar", () -> today(root) != null);
        GridView month = today(root);
        // Picker cells hold UTC midnight values, so today's cell equals this number.
        long today = MaterialDatePicker.todayInUtcMilliseconds();
        for (int i = 0; i < month.getAdapter().getCount(); i++) {
            if (Long.valueOf(today).equals(month.getAdapter().getItem(i))) {
                // Adapter positions become child indexes by taking off the first visible position.
                month.performItemClick(month.getChildAt(i - month.getFirstVisiblePosition()), i, month.getAdapter().getItemId(i));
            }
        }
        root.findViewById(com.google.android.material.R.id.confirm_button).performClick();
    }

    private MaterialDatePicker<?> picker() {
        for (Fragment f : browser.getSupportFragmentManager().getFragments()) {
            if (f instanceof MaterialDatePicker) {
                return (MaterialDatePicker<?>) f;
            }
        }
        return null;
    }

    /**
     * Depth first search for the grid whose adapter holds today's value; null while the calendar
     * is not built.
     */
    private static GridView today(View view) {
        if (view instanceof GridView && ((GridView) view).getAdapter() != null) {
            GridView grid = (GridView) view;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (Long.valueOf(MaterialDatePicker.todayInUtcMilliseconds()).equals(grid.getAdapter().getItem(i))) {
                    return grid;
                }
            }
        }
        // The instanceof test in the condition ends the loop at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = today(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void cancellingTheExpiryPickerKeepsTheEditor() throws Exception {
        LinkListFragment links = openLinks();
        waitForNames(links, "a.txt");
        LinkEditDialogFragment editor = edit(links, "a.txt");
        editor.requireView().findViewById(R.id.url_expiration_switch_wrapper).performClick();
        host.waitForFrames("the date picker", () -> picker() != null && picker().getDialog() != null);
        // Cancelling, rather than confirming, must leave the editor open and the link without
        // expiry.
        picker().requireDialog().cancel();
        host.waitForFrames("the picker's end", () -> picker() == null);
        // The very same editor instance, not a new one.
        assertSame(editor, editor());
        assertNull(link().validTo);
    }

    @Test
    public void editLink() throws Exception {
        LinkListFragment links = openLinks();
        waitForNames(links, "a.txt");
        LinkEditDialogFragment editor = edit(links, "a.txt");
        View root = editor.requireView();
        assertEquals(link().shortUrl, text(root, R.id.url_display_url));

        // the URL's hash: a taken or bad one is refused
        root.findViewById(R.id.url_display_edit).performClick();
        ((TextView) root.findViewById(R.id.url_editor_url)).setText("bad hash!");
        // The space and the exclamation mark make this hash invalid, so a toast refuses it.
        root.findViewById(R.id.url_editor_ok).performClick();
        waitForToast(host.app.getString(R.string.link_edit_hash_error));
        ((TextView) root.findViewById(R.id.url_editor_url)).setText("my-docs");
        root.findViewById(R.id.url_editor_ok).performClick();
        // The shown URL changes only after the server accepts the new hash.
        host.waitForFrames("the new URL", () -> text(root, R.id.url_display_url).endsWith("/links/my-docs"));
        assertEquals("my-docs", link().hash);

        // password on, reset, off
        root.findViewById(R.id.url_password_protect_wrapper).performClick();
        host.waitForFrames("the password", () -> !text(root, R.id.url_password_display).isEmpty());
        String password = link().password;
        assertEquals(password, text(root, R.id.url_password_display));
        root.findViewById(R.id.url_password_reset).performClick();
        // Reset asks for a new password, so the shown one must change and match the server.
        host.waitForFrames("a new password", () -> !text(root, R.id.url_password_display).equals(password));
        assertEquals(link().password, text(root, R.id.url_password_display));
        root.findViewById(R.id.url_password_protect_wrapper).performClick();
        // Switching protection off clears the shown password.
        host.waitForFrames("no password", () -> text(root, R.id.url_password_display).isEmpty());
        assertFalse(link().hasPassword);

        // expiry: today, then off is refused while the server limits validity to a week
        root.findViewById(R.id.url_expiration_switch_wrapper).performClick();
        pickToday();
        host.waitForFrames("the expiry", () -> link() != null && link().validTo != null);
        // The stored expiry equals the UTC midnight picked, in milliseconds.
        assertEquals(MaterialDatePicker.todayInUtcMilliseconds(), (long) link().validTo);
        // The limit is in seconds: 7 * 86400 = 604800, one week.
        host.server.linkValidityLimit = 7 * 86400;
        root.findViewById(R.id.url_expiration_switch_wrapper).performClick();
        // Turning expiry off would mean no limit, which the server refuses; the toast names the 7
        // days.
        waitForToast(host.app.getString(R.string.link_edit_max_validity_error, 7));
        assertEquals(MaterialDatePicker.todayInUtcMilliseconds(), (long) link().validTo);

        // delete: the list is empty
        root.findViewById(R.id.link_remove).performClick();
        // Removing the link closes the editor and deletes it on the server.
        host.waitForFrames("the editor's end", () -> editor() == null);
        assertNull(link());
        // With no rows, the empty pane is shown instead.
        host.waitForFrames("the empty list", () -> names(links).isEmpty() && links.requireView().findViewById(R.id.pane).isShown());
    }

    @Test
    public void linkEditorShowsItsTitleAndButtonAndNoEmptyIcon() throws Exception {
        LinkListFragment links = openLinks();
        waitForNames(links, "a.txt");
        View root = edit(links, "a.txt").requireView();
        // The editor shows its title and button but hides the empty icon.
        assertTrue(root.findViewById(R.id.dlg_title).isShown() && root.findViewById(R.id.dlg_button).isShown());
        assertFalse(root.findViewById(R.id.dlg_icon).isShown());
    }
}
