package net.bradalin.android.app.browser.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** B22 the jobs list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class JobListJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    private BrowserActivity browser;
    private Mounts.Mount home;

    @Before
    public void setUp() throws Exception {
        OfflineSyncManager.getInstance(host.app); // made now for this test's app, before a former test's threads can
        assertTrue(new File(host.home, "Backup").mkdirs());
        Files.write(new File(host.home, "a.txt").toPath(), new byte[3]);
        Files.write(new File(host.home, "b.txt").toPath(), new byte[3]);
    }

    /**
     * Keeps the last primary mount found. Without one, home stays null and pair fails.
     */
    private void browse() throws Exception {
        browser = host.startApp();
        for (Mounts.Mount mount : host.app.api().mounts().get().mounts) {
            home = mount.isPrimary ? mount : home;
        }
        host.waitForFrames("the files", () -> Screen.find(browser.findViewById(R.id.filelist), "b.txt") != null);
    }

    private JobListFragment openJobs() throws InterruptedException {
        browser.withDrawerOpen();
        host.waitForFrames("the drawer's jobs", () -> Screen.tap(browser.findViewById(R.id.drawer_content), host.app.getString(R.string.list_jobs)));
        host.waitForFrames("the jobs list", () -> current() instanceof JobListFragment && current().getView() != null);
        Thread.sleep(1000); // the list's event stream opens and signs in in the background
        return (JobListFragment) current();
    }

    private Fragment current() {
        return browser.getSupportFragmentManager().findFragmentById(R.id.frag);
    }

    /** The rows as "title: state". */
    private static List<String> rows(JobListFragment jobs) {
        RecyclerView list = jobs.requireView().findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + ": " + ((TextView) row.findViewById(R.id.status)).getText());
        }
        return rows;
    }

    /**
     * Rethrows with the rows actually shown, which the wait's own message lacks.
     */
    private void waitForRows(JobListFragment jobs, String... rows) {
        try {
            host.waitForFrames("the jobs " + List.of(rows), () -> rows(jobs).equals(List.of(rows)));
        } catch (AssertionError e) {
            throw new AssertionError(rows(jobs) + " instead of " + List.of(rows), e);
        }
    }

    /**
     * Both ends are on the home mount. A null dst keeps a dst object with a null path; removals
     * send only src.
     */
    private Jobs.JobMountPathPair pair(String src, String dst) {
        Jobs.JobMountPathPair pair = new Jobs.JobMountPathPair();
        pair.src = new Jobs.JobMountPath();
        pair.src.mountId = home.id;
        pair.src.path = src;
        pair.dst = new Jobs.JobMountPath();
        pair.dst.mountId = home.id;
        pair.dst.path = dst;
        return pair;
    }

    @Test
    public void jobsWithTheirStateRefreshedByTheEventStream() throws Exception {
        browse();
        Screen.row(Screen.find(browser.findViewById(R.id.filelist), "b.txt")).performLongClick();
        Toolbar bar = browser.findViewById(R.id.contextbar);
        host.waitForFrames("the selection", () -> bar.getVisibility() == View.VISIBLE);
        bar.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        host.waitForFrames("the removal", () -> !new File(host.home, "b.txt").exists());
        browser.onBackPressed();

        JobListFragment jobs = openJobs();
        String done = host.app.getString(R.string.job_state_done);
        // The browser's own delete is the first job listed.
        waitForRows(jobs, "Delete from " + home.name + ": " + done);

        // the user's other client copies and moves; the list follows the event stream
        host.app.api().jobs().files().copy(List.of(pair("/a.txt", "/Backup/a.txt")), null);
        waitForRows(jobs, "Copy to Backup: " + done, "Delete from " + home.name + ": " + done);
        host.app.api().jobs().files().move(List.of(pair("/a.txt", "/Backup/moved.txt")), null);
        // A copy of a missing source ends as failed; the newest job is listed on top.
        host.app.api().jobs().files().copy(List.of(pair("/gone.txt", "/Backup/gone.txt")), null);
        waitForRows(jobs, "Copy to Backup: " + host.app.getString(R.string.job_state_failed), "Move to Backup: " + done,
                "Copy to Backup: " + done, "Delete from " + home.name + ": " + done);

        // the title opens the destination
        ((RecyclerView) jobs.requireView().findViewById(R.id.list)).getChildAt(1).findViewById(R.id.title).performClick();
        host.waitForFrames("the destination", () -> current() instanceof FileBrowserFragment
                && Screen.find(current().requireView(), "moved.txt") != null);
        assertEquals("/Backup", ((MountPathFilesProvider) ((FileBrowserFragment) current()).getModel().getProvider()).path);
    }

    @Test
    public void cancelANewJob() throws Exception {
        browse();
        // The copy runs before jobs are held, so it finishes; the delete then stays in state new.
        host.app.api().jobs().files().copy(List.of(pair("/a.txt", "/Backup/a.txt")), null);
        host.server.holdJobs = true;
        host.app.api().jobs().files().remove(List.of(pair("/b.txt", null).src));
        JobListFragment jobs = openJobs();
        String waiting = host.app.getString(R.string.job_state_new);
        waitForRows(jobs, "Delete from " + home.name + ": " + waiting, "Copy to Backup: " + host.app.getString(R.string.job_state_done));
        RecyclerView list = jobs.requireView().findViewById(R.id.list);
        // Only the job still in state new shows the cancel action.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.action).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.action).getVisibility());

        // Cancelling drops the job from the list and from the server's jobs, and the file is not
        // deleted.
        list.getChildAt(0).findViewById(R.id.action).performClick();
        waitForRows(jobs, "Copy to Backup: " + host.app.getString(R.string.job_state_done));
        assertEquals(1, host.app.api().jobs().get().jobs.size());
        assertTrue(new File(host.home, "b.txt").exists());
    }
}
