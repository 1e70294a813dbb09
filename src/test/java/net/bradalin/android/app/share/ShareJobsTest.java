package net.bradalin.android.app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.Preferences;
import net.bradalin.android.app.Screen;
import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.files.FileViewHolder;
import net.bradalin.android.app.browser.links.LinkEditDialogFragment;
import net.bradalin.android.app.gallery.BradalinGalleryActivity;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Receivers;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** B17 share link, B18 upload link, B19 share a folder with people. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    /**
     * The label the installed chat app is listed under in the share sheet.
     */
    private static final String CHAT = "Chat";

    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void setUp() throws Exception {
        OfflineSyncManager.getInstance(host.app); // made now for this test's app, before a former test's threads can
    }

    private BrowserActivity browse(int count) throws Exception {
        BrowserActivity browser = host.startApp();
        // Waits for exactly count rows, the files the test wrote.
        host.waitFor("the files", () -> {
            RecyclerView list = browser.findViewById(R.id.filelist);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count;
        });
        return browser;
    }

    /** Another app on the device that takes shared text. */
    private void installChatApp() {
        // waitForChat picks this app's intents out by this package name.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        // nonLocalizedLabel gives the sheet a label without any resources.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(chat).nonLocalizedLabel = CHAT;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Matches ACTION_SEND of plain text, the form a shared link takes.
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(chat, filter);
    }

    private static View row(BrowserActivity browser, String name) {
        RecyclerView list = browser.findViewById(R.id.filelist);
        // Only the laid-out children are searched, so a row scrolled off is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            FileViewHolder holder = (FileViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (holder.getItem().name.equals(name)) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Long-presses the row and picks the item in the selection's bar. */
    private void selectionAction(BrowserActivity browser, String name, int itemId) {
        row(browser, name).performLongClick();
        Toolbar bar = browser.findViewById(R.id.contextbar);
        host.waitFor("the selection", () -> bar.getVisibility() == View.VISIBLE);
        assertTrue(bar.getMenu().findItem(itemId).isVisible());
        assertTrue(bar.getMenu().performIdentifierAction(itemId, 0));
        host.waitFor("idle", () -> true);
    }

    private ShareFromActivity shareFromSelection(BrowserActivity browser, String name) {
        selectionAction(browser, name, R.id.menu_share);
        // The share screen the selection started is launched by the host with the same intent.
        return host.launch(ShareFromActivity.class, host.waitForStart(ShareFromActivity.class));
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.app_name);
            // Rows without an app name count as "", so indices stay aligned with adapter
            // positions.
            labels.add(text == null ? "" : text.getText().toString());
        }
        return labels;
    }

    private static <T> T fragment(FragmentActivity activity, Class<T> type) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Taps the share sheet's entry with the label. */
    private void pick(FragmentActivity activity, String label) {
        host.waitFor("the share sheet", () -> fragment(activity, ShareAppsDialogFragment.class) != null);
        ShareAppsDialogFragment sheet = fragment(activity, ShareAppsDialogFragment.class);
        ListView list = sheet.requireDialog().findViewById(R.id.share_apps_list_view);
        int i = labels(list).indexOf(label);
        assertTrue("no entry " + label + " in " + labels(list), i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        host.waitFor("idle", () -> true);
    }

    private String clip() {
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Null until something is copied, which the waits use.
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    private Intent waitForChat() {
        Intent[] sent = new Intent[1];
        host.waitFor("the share to the chat app", () -> {
            // Every started intent is consumed, and those for other apps are dropped.
            for (Intent next = host.nextStarted(); next != null; next = host.nextStarted()) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals("com.example.chat")) {
                    sent[0] = next;
                    return true;
                }
            }
            return false;
        });
        return sent[0];
    }

    private void waitForToast(String text) {
        host.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareLinkFromTheSelection() throws Exception {
        Files.write(new File(host.home, "a.txt").toPath(), "Hello".getBytes(StandardCharsets.UTF_8));
        installChatApp();
        BrowserActivity browser = browse(1);
        // Download links get a password from here on, starting with the first share below.
        host.app.prefs().edit().putBoolean(Preferences.PREF_SECURITY_PASSWORD_DL, true).apply();

        pick(shareFromSelection(browser, "a.txt"), host.app.getString(R.string.share_clipboard));
        host.waitFor("the link on the clipboard", () -> clip() != null);
        Links.Link link = host.app.api().links().get().links.get(0);
        assertTrue(link.hasPassword);
        // With a password, the text is the short URL, " | ", then the password.
        assertEquals(link.shortUrl + " | " + link.password, clip());

        pick(shareFromSelection(browser, "a.txt"), CHAT);
        Intent sent = waitForChat();
        link = host.app.api().links().get().links.get(0);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(link.shortUrl + " | " + link.password, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("a.txt", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // Sharing the same file again reuses its link instead of making a second one.
        assertEquals(1, host.app.api().links().get().links.size());
        ShareFromActivity share = shareFromSelection(browser, "a.txt");
        pick(share, host.app.getString(R.string.share_editlink));
        host.waitFor("the link editor", () -> fragment(share, LinkEditDialogFragment.class) != null);
        TextView url = share.findViewById(R.id.url_display_url);
        assertEquals(link.shortUrl, url.getText().toString());
        // Closing the editor returns to the share sheet.
        share.findViewById(R.id.dlg_button).performClick();
        host.waitFor("the share sheet again", () -> fragment(share, LinkEditDialogFragment.class) == null
                && fragment(share, ShareAppsDialogFragment.class) != null);
    }

    @Test
    public void shareLinkLimitAndNoPasswordByDefault() throws Exception {
        Files.write(new File(host.home, "a.txt").toPath(), "A".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(host.home, "b.txt").toPath(), "B".getBytes(StandardCharsets.UTF_8));
        BrowserActivity browser = browse(2);
        pick(shareFromSelection(browser, "a.txt"), host.app.getString(R.string.share_clipboard));
        host.waitFor("the link on the clipboard", () -> clip() != null);
        Links.Link link = host.app.api().links().get().links.get(0);
        // Without the setting there is no password, and the clip is the bare URL.
        assertFalse(link.hasPassword);
        assertEquals(link.shortUrl, clip());

        // One link exists already, so the next one goes over the limit.
        host.server.linkLimit = 1;
        pick(shareFromSelection(browser, "b.txt"), host.app.getString(R.string.share_clipboard));
        waitForToast(host.app.getString(R.string.link_create_max_links_error, 1));
        // The refused link is not made.
        assertEquals(1, host.app.api().links().get().links.size());
    }

    @Test
    public void shareLinkFromTheGallery() throws Exception {
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT);
        Files.write(new File(host.home, "p.png").toPath(), png);
        installChatApp();
        BrowserActivity browser = browse(1);
        row(browser, "p.png").performClick();
        BradalinGalleryActivity gallery = host.launch(BradalinGalleryActivity.class, host.waitForStart(BradalinGalleryActivity.class));
        host.waitFor("the picture", () -> {
            RecyclerView.Adapter<?> adapter = ((androidx.viewpager2.widget.ViewPager2) gallery.findViewById(R.id.gallery_pager)).getAdapter();
            return adapter != null && adapter.getItemCount() == 1;
        });
        gallery.findViewById(R.id.share).performClick();
        pick(gallery, CHAT);
        Intent sent = waitForChat();
        // With no password set, the gallery shares the bare short URL.
        assertEquals(host.app.api().links().get().links.get(0).shortUrl, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void uploadLinkForAFolder() throws Exception {
        assertTrue(new File(host.home, "Inbox").mkdirs());
        assertTrue(new File(host.home, "Drop").mkdirs());
        Files.write(new File(host.home, "a.txt").toPath(), "A".getBytes(StandardCharsets.UTF_8));
        BrowserActivity browser = browse(3);
        Toolbar bar = browser.findViewById(R.id.contextbar);
        row(browser, "a.txt").performLongClick();
        host.waitFor("the selection", () -> bar.getVisibility() == View.VISIBLE);
        // The upload link is not offered for a file.
        assertFalse(bar.getMenu().findItem(R.id.menu_receive).isVisible());
        // A tap during the selection adds Inbox to it.
        row(browser, "Inbox").performClick();
        // Nor is it offered for a folder together with a file.
        assertFalse(bar.getMenu().findItem(R.id.menu_receive).isVisible());
        // Tapping a.txt again takes it out, leaving Inbox alone.
        row(browser, "a.txt").performClick();
        assertTrue(bar.getMenu().performIdentifierAction(R.id.menu_receive, 0));
        pick(browser, host.app.getString(R.string.share_clipboard));
        host.waitFor("the upload link on the clipboard", () -> clip() != null);
        Receivers.Receiver receiver = host.app.api().receivers().get().receivers.get(0);
        assertEquals("/Inbox", receiver.path);
        assertTrue(receiver.hasPassword);
        // The upload link's text has the same form as a share link's: URL, " | ", password.
        assertEquals(receiver.shortUrl + " | " + receiver.password, clip());

        host.server.receiverLimit = 1;
        // Back ends the selection, so the long press below starts a new one instead of adding to
        // it.
        browser.onBackPressed();
        host.waitFor("the selection's end", () -> bar.getVisibility() != View.VISIBLE);
        selectionAction(browser, "Drop", R.id.menu_receive);
        pick(browser, host.app.getString(R.string.share_clipboard));
        String limit = host.app.getString(R.string.link_create_max_links_error, 1);
        // This limit is looked for among the window's views, not as a toast.
        host.waitFor("the limit", () -> Screen.shows(browser.getWindow().getDecorView(), limit));
        assertEquals(1, host.app.api().receivers().get().receivers.size());
    }

    private static List<String> participants(ShareInternalDialogFragment dialog) {
        RecyclerView list = dialog.requireView().findViewById(R.id.participants);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private void waitForParticipants(ShareInternalDialogFragment dialog, String... names) {
        // Order counts: the sharer first, then the others in the order they were added.
        host.waitFor("the participants " + List.of(names), () -> participants(dialog).equals(List.of(names)));
    }

    private static View participant(ShareInternalDialogFragment dialog, String name) {
        RecyclerView list = dialog.requireView().findViewById(R.id.participants);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no participant " + name);
    }

    private void add(ShareInternalDialogFragment dialog, String who) {
        ((TextView) dialog.requireView().findViewById(R.id.user)).setText(who);
        dialog.requireView().findViewById(R.id.add).performClick();
    }

    private Mounts.MountUser member(String mountId, String email) throws Exception {
        for (Mounts.MountUser user : host.app.api().mounts().mount(mountId).get().users) {
            if (user.email.equals(email)) {
                return user;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "h1500dp")
    public void shareFolderWithPeople() throws Exception {
        assertTrue(new File(host.home, "Team").mkdirs());
        // A group holding the test user and carol, added below by its name.
        host.server.addGroup("Friends", "test@example.com", "carol@example.com");
        BrowserActivity browser = browse(1);
        ShareFromActivity share = shareFromSelection(browser, "Team");
        pick(share, host.app.getString(R.string.share_internal));
        host.waitFor("the share dialog", () -> fragment(share, ShareInternalDialogFragment.class) != null);
        ShareInternalDialogFragment dialog = fragment(share, ShareInternalDialogFragment.class);
        String mountId = dialog.requireArguments().getString(ShareInternalDialogFragment.ARG_MOUNT);
        waitForParticipants(dialog, "Test User");

        add(dialog, "bob@example.com");
        // The new member is shown by the part of the email before '@'.
        waitForParticipants(dialog, "Test User", "bob");
        // A new member may read but not write.
        assertTrue(member(mountId, "bob@example.com").permissions.get("READ"));
        assertFalse(member(mountId, "bob@example.com").permissions.get("WRITE"));
        participant(dialog, "bob").findViewById(R.id.permissions).performClick();
        participant(dialog, "bob").findViewById(R.id.perm_write).performClick();
        // The change reaches the server after the tap, so the server is polled.
        host.waitFor("bob may write", () -> {
            try {
                return member(mountId, "bob@example.com").permissions.get("WRITE");
            } catch (Exception e) {
                // member throws checked exceptions, which the lambda cannot pass on.
                throw new AssertionError(e);
            }
        });

        add(dialog, "Friends");
        waitForParticipants(dialog, "Test User", "bob", "Friends");

        // With a daily limit of 1, the next add is refused.
        host.server.shareAddDailyLimit = 1;
        add(dialog, "dave@example.com");
        waitForToast(host.app.getString(R.string.share_error_add_user_daily_limit));
        // The daily limit is raised out of the way, so the free limit is the one hit.
        host.server.shareAddDailyLimit = 100;
        host.server.shareUniqueFreeLimit = 1;
        add(dialog, "dave@example.com");
        waitForToast(host.app.getString(R.string.share_error_add_user_free_limit, 1));
        // Neither refused add made dave a member.
        assertNull(member(mountId, "dave@example.com"));

        participant(dialog, "bob").findViewById(R.id.delete).performClick();
        waitForParticipants(dialog, "Test User", "Friends");
        assertNull(member(mountId, "bob@example.com"));

        // Removing the share closes the dialog and deletes the mount on the server.
        dialog.requireView().findViewById(R.id.share_remove).performClick();
        host.waitFor("the share's removal", () -> fragment(share, ShareInternalDialogFragment.class) == null);
        for (Mounts.Mount mount : host.app.api().mounts().get().mounts) {
            assertFalse(mount.id.equals(mountId));
        }
    }
}
