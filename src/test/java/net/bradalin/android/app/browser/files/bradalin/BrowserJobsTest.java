package net.bradalin.android.app.browser.files.bradalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.SelectorActivity;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.dialogs.ConflictDialogFragment;
import net.bradalin.android.app.browser.files.dialogs.CreateFolderDialogFragment;
import net.bradalin.android.app.browser.files.dialogs.RenameDialogFragment;
import net.bradalin.android.app.browser.files.dialogs.SortDialogFragment;
import net.bradalin.android.app.model.FFile;
import net.bradalin.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** B6-B12 and B36: browsing and the file jobs in the browser as the user runs them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BrowserJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    BrowserActivity browser;
    String otherToken;

    /**
     * Writes a zero-filled file of the given size under the user's home, making missing parent
     * folders. It returns the file so a test can set its modification time.
     */
    File file(String path, int size) throws IOException {
        File f = new File(host.home, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    /**
     * Returns once the fragment shows a loaded folder. Changes made through the other client
     * before the browser's event stream registers could be missed, so the test waits first.
     */
    void startBrowser() throws IOException {
        browser = host.startApp();
        host.waitForFrames("the files", () -> frag(browser) != null && frag(browser).getFiles().file != null);
        try {
            Thread.sleep(1000); // the browser's event stream opens and registers in the background
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static FileBrowserFragment frag(FragmentActivity activity) {
        return (FileBrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frag);
    }

    /**
     * Empty while another fragment is shown or the listing is not loaded yet. Waits then keep
     * polling instead of failing on a null.
     */
    List<String> names(FragmentActivity activity) {
        List<String> names = new ArrayList<>();
        if (activity.getSupportFragmentManager().findFragmentById(R.id.frag) instanceof FileBrowserFragment
                && frag(activity).getFiles() != null) {
            for (FFile f : frag(activity).getFiles().children) {
                names.add(f.name);
            }
        }
        return names;
    }

    void waitNames(String... expected) {
        waitNames(browser, expected);
    }

    /**
     * Compares the whole list in order, so it checks the sort as well as the content. With no
     * names it waits for an empty folder.
     */
    void waitNames(FragmentActivity activity, String... expected) {
        host.waitForFrames("the files " + Arrays.toString(expected), () -> names(activity).equals(Arrays.asList(expected)));
    }

    /**
     * Lets pending frames run first, so a title set by a fragment change in progress is the one
     * read.
     */
    String title(int barId) {
        host.waitForFrames("the views", () -> true);
        return String.valueOf(((MaterialToolbar) browser.findViewById(barId)).getTitle());
    }

    /** The row (or, outside lists, the parent) of the view with the id showing the text, once laid out. */
    View item(Activity activity, int listId, int textId, String text) {
        View[] found = new View[1];
        host.waitForFrames(text + " in the list", () -> (found[0] = find(activity.findViewById(listId), textId, text)) != null);
        return found[0];
    }

    /**
     * Depth-first, so the first match in child order wins. Inside a RecyclerView it climbs to the
     * list's direct child, the row whose click listener acts. Elsewhere it returns the text view's
     * parent.
     */
    static View find(View view, int textId, String text) {
        if (view.getId() == textId && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            return row.getParent() instanceof RecyclerView ? row : (View) view.getParent();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), textId, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first, without descending into a ListView; null when there is none.
     */
    static ListView list(View view) {
        for (int i = 0; !(view instanceof ListView) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof ListView ? (ListView) view : null;
    }

    View row(String name) {
        return item(browser, R.id.filelist, R.id.name, name);
    }

    View drawer(String title) {
        browser.withDrawerOpen();
        return item(browser, R.id.drawer_content, R.id.title, title);
    }

    void contextMenu(int id) {
        ((MaterialToolbar) browser.findViewById(R.id.contextbar)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * The fragment can exist before its dialog is created or shown, so both the dialog and its
     * showing state are polled.
     */
    Dialog dialog(FragmentActivity activity, String tag) {
        Dialog[] dialog = new Dialog[1];
        host.waitForFrames("the dialog " + tag, () -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            dialog[0] = f != null ? f.getDialog() : null;
            return dialog[0] != null && dialog[0].isShowing();
        });
        return dialog[0];
    }

    /** The snackbar showing the text; its action button when it has one. */
    View snack(String text) {
        View bar = item(browser, android.R.id.content, com.google.android.material.R.id.snackbar_text, text);
        return bar.findViewById(com.google.android.material.R.id.snackbar_action);
    }

    /** Plays the destination pick: the selector the browser started, driven by the user, its result delivered back. */
    void pickInSelector(String folder, boolean createIt) {
        // Robolectric only records the started intent. The test launches the selector itself and
        // hands its result back to the browser with the same intent.
        Intent start = host.waitForStart(SelectorActivity.class);
        SelectorActivity selector = host.launch(SelectorActivity.class, start);
        // The selector opens on the list of places; the "Bradalin" entry opens the home folder.
        item(selector, R.id.frag, R.id.title, "Bradalin").performClick();
        host.waitForFrames("the selector's folder", () -> names(selector).size() > 0);
        if (createIt) {
            shadowOf(selector).clickMenuItem(R.id.menu_create_folder);
            AlertDialog create = (AlertDialog) dialog(selector, CreateFolderDialogFragment.TAG);
            ((EditText) create.findViewById(R.id.folder_name)).setText(folder);
            create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        item(selector, R.id.filelist, R.id.name, folder).performClick();
        // Waits for an enabled OK button and for the picked folder to be the one loaded. The
        // result then names that folder and not the one shown before.
        host.waitForFrames("the folder picked", () -> selector.findViewById(R.id.btn_ok).isEnabled() && frag(selector).getFiles().file != null
                && folder.equals(frag(selector).getFiles().file.name));
        selector.findViewById(R.id.btn_ok).performClick();
        // Proves OK finished the selector, so its result code and intent are final when they are
        // passed back.
        assertTrue(selector.isFinishing());
        shadowOf(browser).receiveResult(start, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    /** Another client of the same user, on the server's REST API. */
    JsonObject other(String method, String path, String body) {
        try {
            return otherClient(method, path, body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Signs in once per test with the OAuth authorization code and keeps the token in otherToken.
     * An empty answer gives null, so callers must not read fields from calls that return no
     * content.
     */
    JsonObject otherClient(String method, String path, String body) throws IOException {
        if (otherToken == null) {
            String code = host.authorize(Uri.parse(host.server.getUrl() + "/oauth2/auth?redirect_uri=x%3A%2F%2Fcb")).getQueryParameter("code");
            otherToken = Json.parse(call("POST", "/oauth2/token", "grant_type=authorization_code&code=" + code, null))
                    .asObject().getString("access_token", null);
        }
        String answer = call(method, "/api/v2" + path, body, otherToken);
        return answer.isEmpty() ? null : Json.parse(answer).asObject();
    }

    /**
     * Sends the body as UTF-8 with no content type set. Any status of 300 or above fails the test
     * with the path and the code.
     */
    String call(String method, String path, String body, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.getUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertTrue(path + " answered " + c.getResponseCode(), c.getResponseCode() < 300);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void browseFoldersBackAndSeeOtherClientsChanges() throws Exception {
        file("Photos/2024/a.jpg", 3);
        file("Photos/beach.jpg", 3);
        file("Welcome.txt", 5);
        startBrowser();
        waitNames("Photos", "Welcome.txt");

        row("Photos").performClick();
        waitNames("2024", "beach.jpg");
        assertEquals("Photos", title(R.id.toolbar));

        // a folder another client makes shows up through the event stream, with no reload asked
        other("POST", "/mounts/m1/files/folder?path=%2FPhotos", "{\"name\":\"2025\"}");
        waitNames("2024", "2025", "beach.jpg");
        // A removal by the other client must also reach the list without a reload.
        other("DELETE", "/mounts/m1/files/remove?path=%2FPhotos%2Fbeach.jpg", null);
        waitNames("2024", "2025");

        // Back returns to the root, whose title is "Bradalin".
        browser.getOnBackPressedDispatcher().onBackPressed();
        waitNames("Photos", "Welcome.txt");
        assertEquals("Bradalin", title(R.id.toolbar));
    }

    @Test
    public void otherClientsRenameAndCopyInTheFolderShowUnderTheirNewNames() throws Exception {
        file("a.txt", 1);
        startBrowser();
        waitNames("a.txt");

        other("PUT", "/mounts/m1/files/rename?path=%2Fa.txt", "{\"name\":\"b.txt\"}");
        waitNames("b.txt");
        // A copy job takes a list of src and dst pairs, each a mount id and a path.
        other("POST", "/jobs/files/copy", "{\"files\":[{\"src\":{\"mountId\":\"m1\",\"path\":\"/b.txt\"},"
                + "\"dst\":{\"mountId\":\"m1\",\"path\":\"/c.txt\"}}]}");
        waitNames("b.txt", "c.txt");
    }

    @Test
    public void viewModeAndSortAreKeptPerFolderAndSelectAll() throws Exception {
        file("Docs/x.txt", 1);
        // Sizes run a 10 < c 500 < b 3000 and times run a > c > b. In one direction both keys
        // order the files a, c, b.
        file("a.txt", 10).setLastModified(3_000_000_000_000L);
        file("b.txt", 3000).setLastModified(1_000_000_000_000L);
        file("c.txt", 500).setLastModified(2_000_000_000_000L);
        startBrowser();
        waitNames("Docs", "a.txt", "b.txt", "c.txt");

        shadowOf(browser).clickMenuItem(R.id.menu_viewmode);
        RecyclerView list = browser.findViewById(R.id.filelist);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);

        shadowOf(browser).clickMenuItem(R.id.menu_sort);
        ListView choices = list(dialog(browser, SortDialogFragment.TAG).getWindow().getDecorView());
        // Tapping the same choice again reverses the order. The folder stays first either way.
        choices.performItemClick(null, 1, 1);
        waitNames("Docs", "a.txt", "c.txt", "b.txt");
        choices.performItemClick(null, 1, 1);
        waitNames("Docs", "b.txt", "c.txt", "a.txt");
        choices.performItemClick(null, 2, 2);
        waitNames("Docs", "a.txt", "c.txt", "b.txt");
        ((AlertDialog) dialog(browser, SortDialogFragment.TAG)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Docs switches to the list view here. Back at the root the grid and the a, c, b order
        // return, so both are kept per folder.
        row("Docs").performClick();
        waitNames("x.txt");
        shadowOf(browser).clickMenuItem(R.id.menu_viewmode);
        assertFalse(((RecyclerView) browser.findViewById(R.id.filelist)).getLayoutManager() instanceof GridLayoutManager);

        browser.getOnBackPressedDispatcher().onBackPressed();
        waitNames("Docs", "a.txt", "c.txt", "b.txt");
        host.waitForFrames("the grid", () -> ((RecyclerView) browser.findViewById(R.id.filelist)).getLayoutManager() instanceof GridLayoutManager);

        // Select mode makes a tap select. Select all also counts the folder, giving 4.
        shadowOf(browser).clickMenuItem(R.id.menu_select);
        row("c.txt").performClick();
        assertEquals("1 selected", title(R.id.contextbar));
        contextMenu(R.id.menu_select_all);
        assertEquals("4 selected", title(R.id.contextbar));
        // Back leaves selection and hides the contextual bar.
        browser.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, browser.findViewById(R.id.contextbar).getVisibility());
    }

    @Test
    public void createFolderRefusingAnEmptyName() throws Exception {
        startBrowser();
        waitNames();

        shadowOf(browser).clickMenuItem(R.id.menu_create_folder);
        AlertDialog create = (AlertDialog) dialog(browser, CreateFolderDialogFragment.TAG);
        EditText name = create.findViewById(R.id.folder_name);
        // OK stays disabled while the name is empty, and is disabled again when the name is
        // cleared.
        assertFalse(create.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("Projects");
        assertTrue(create.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("");
        assertFalse(create.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("Projects");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitNames("Projects");
        assertTrue(new File(host.home, "Projects").isDirectory());
    }

    @Test
    public void renameAndANameThatIsTaken() throws Exception {
        file("a.txt", 1);
        file("b.txt", 1);
        startBrowser();
        waitNames("a.txt", "b.txt");

        // Renaming onto an existing name fails with a snackbar and leaves both files as they were.
        row("a.txt").performLongClick();
        contextMenu(R.id.menu_rename);
        AlertDialog rename = (AlertDialog) dialog(browser, RenameDialogFragment.TAG);
        ((EditText) rename.findViewById(R.id.rename_new_name)).setText("b.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        snack("Could not rename");
        waitNames("a.txt", "b.txt");

        row("a.txt").performLongClick();
        contextMenu(R.id.menu_rename);
        rename = (AlertDialog) dialog(browser, RenameDialogFragment.TAG);
        ((EditText) rename.findViewById(R.id.rename_new_name)).setText("c.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitNames("b.txt", "c.txt");
        assertTrue(new File(host.home, "c.txt").isFile());
    }

    @Test
    public void deleteToTrashAndUndoASingleDelete() throws Exception {
        file("a.txt", 1);
        file("b.txt", 1);
        file("c.txt", 1);
        startBrowser();
        waitNames("a.txt", "b.txt", "c.txt");

        // The long press selects a.txt and the tap adds b.txt, so two files go to the trash.
        row("a.txt").performLongClick();
        row("b.txt").performClick();
        contextMenu(R.id.menu_delete);
        snack("Deleting");
        // The delete runs as a job, so the trash is polled through the other client.
        host.waitForFrames("the files in the trash", () -> other("GET", "/trash", null).get("files").asArray().size() == 2);
        drawer("Bradalin").performClick();
        waitNames("c.txt");

        // The row's actions button opens the item menu, tagged with the fragment's class name. The
        // entry at position 3 gives the "Deleted" snackbar.
        row("c.txt").findViewById(R.id.actions).performClick();
        ListView menu = list(dialog(browser, BradalinBrowserFragment.class.getName() + ".ITEM_MENU").getWindow().getDecorView());
        menu.performItemClick(null, 3, menu.getAdapter().getItemId(3));
        // A single delete offers undo, which restores the file to its own path.
        snack("Deleted").performClick();
        snack("Restored");
        waitNames("c.txt");
        assertTrue(new File(host.home, "c.txt").isFile());
    }

    @Test
    public void restoreFromTheTrashView() throws Exception {
        file("Docs/a.txt", 1);
        file("b.txt", 1);
        startBrowser();
        waitNames("Docs", "b.txt");
        // Removed behind the browser's back, so the trash view lists a file the user never deleted
        // here.
        other("DELETE", "/mounts/m1/files/remove?path=%2FDocs%2Fa.txt", null);

        drawer("Deleted files").performClick();
        waitNames("a.txt");
        row("a.txt").performLongClick();
        // Restoring puts the file back in Docs and leaves the trash view empty.
        contextMenu(R.id.menu_undelete);
        snack("Restored");
        waitNames();
        assertTrue(new File(host.home, "Docs/a.txt").isFile());
    }

    @Test
    public void copyAndMoveToAFolderPickedInTheSelectorWithNameClashes() throws Exception {
        file("Docs/Welcome.txt", 1);
        file("Welcome.txt", 2);
        file("notes.txt", 3);
        startBrowser();
        waitNames("Docs", "notes.txt", "Welcome.txt");

        // The copy goes to Archive, made in the selector; the source stays.
        row("notes.txt").performLongClick();
        contextMenu(R.id.menu_copy);
        pickInSelector("Archive", true);
        snack("Copying");
        host.waitForFrames("the copy", () -> new File(host.home, "Archive/notes.txt").isFile());
        assertTrue(new File(host.home, "notes.txt").isFile());

        // Cancel in the conflict dialog starts no job, so only the copy job is listed.
        moveToDocs("Welcome.txt", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, other("GET", "/jobs", null).get("jobs").asArray().size());
        moveToDocs("Welcome.txt", DialogInterface.BUTTON_NEUTRAL);
        // The skipped move still ends as a job in state done, the second one after the copy, and
        // it leaves the source in place.
        host.waitForFrames("the skipping move", () -> other("GET", "/jobs", null).get("jobs").toString().matches(".*\"state\":\"done\".*\"state\":\"done\".*"));
        assertTrue(new File(host.home, "Welcome.txt").isFile());
        // Keeping both moves the 2-byte file in as "Welcome (1).txt" and leaves the 1-byte
        // Docs/Welcome.txt untouched.
        moveToDocs("Welcome.txt", DialogInterface.BUTTON_POSITIVE);
        snack("Moving");
        host.waitForFrames("the move", () -> new File(host.home, "Docs/Welcome (1).txt").length() == 2);
        waitNames("Archive", "Docs", "notes.txt");
        assertEquals(1, new File(host.home, "Docs/Welcome.txt").length());
    }

    /**
     * Docs already exists and holds Welcome.txt, so the selector creates nothing and the conflict
     * dialog always follows.
     */
    void moveToDocs(String name, int conflictButton) {
        row(name).performLongClick();
        contextMenu(R.id.menu_move);
        pickInSelector("Docs", false);
        ((AlertDialog) dialog(browser, ConflictDialogFragment.TAG)).getButton(conflictButton).performClick();
    }

    @Test
    public void bookmarkAFolderOpenItFromTheDrawerAndRemoveIt() throws Exception {
        file("Photos/a.jpg", 1);
        // A one-time token gives a web session cookie. Redirects are off so Set-Cookie and
        // Location come from the first answer.
        String ota = other("GET", "/user/ota", null).getString("token", null);
        HttpURLConnection login = (HttpURLConnection) new URL(host.server.getUrl() + "/login/ota/" + ota).openConnection();
        login.setInstanceFollowRedirects(false);
        HttpURLConnection connect = (HttpURLConnection) new URL(host.server.getUrl() + "/places/dropbox/connect").openConnection();
        connect.setInstanceFollowRedirects(false);
        connect.setRequestProperty("Cookie", login.getHeaderField("Set-Cookie").split(";")[0]);
        // The connect redirect carries the new mount's id. Its files live in a folder of that name
        // beside the home folder.
        String dropbox = Uri.parse(connect.getHeaderField("Location")).getQueryParameter("mount");
        Files.write(new File(host.home.getParentFile(), dropbox + "/remote.txt").toPath(), new byte[1]);
        startBrowser();
        waitNames("Photos");

        drawer("Dropbox").performClick();
        waitNames("remote.txt");
        assertEquals("Dropbox", title(R.id.toolbar));
        drawer("Bradalin").performClick();
        waitNames("Photos");

        row("Photos").performClick();
        waitNames("a.jpg");
        shadowOf(browser).clickMenuItem(R.id.menu_bookmark);
        snack("Bookmark added");
        // The bookmark is stored on the server with the folder's path.
        assertEquals("/Photos", other("GET", "/user/bookmarks", null).get("bookmarks").asArray().get(0).asObject().getString("path", null));

        drawer("Dropbox").performClick();
        waitNames("remote.txt");
        // The bookmark appears in the drawer under the folder's name and opens that folder from
        // another mount.
        drawer("Photos").performClick();
        waitNames("a.jpg");
        assertEquals("Photos", title(R.id.toolbar));
        // The same menu item removes the bookmark once the folder is bookmarked.
        assertEquals("Remove bookmark", String.valueOf(((MaterialToolbar) browser.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_bookmark).getTitle()));

        shadowOf(browser).clickMenuItem(R.id.menu_bookmark);
        snack("Bookmark removed");
        assertEquals(0, other("GET", "/user/bookmarks", null).get("bookmarks").asArray().size());
        // Removing the bookmark also drops its drawer entry.
        host.waitForFrames("the drawer without the bookmark", () -> find(browser.findViewById(R.id.drawer_content), R.id.title, "Photos") == null);
    }
}
