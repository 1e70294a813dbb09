package net.bradalin.android.app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.files.FileViewHolder;
import net.bradalin.android.app.share.ShareAppsDialogFragment;
import net.bradalin.android.app.util.DownloadProxyActivity;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** B14: the gallery over a folder's images, from a tap on an image in the browser. */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    private BradalinGalleryActivity gallery;

    @Before
    public void setUp() throws Exception {
        // The text after the two-character prefix ("jpg", "png") is the ImageIO format name, so
        // each file really is that format.
        for (String name : new String[] {"a.jpg", "b.png", "c.jpg"}) {
            ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), name.substring(2), new File(host.home, name));
        }
        // A non-image file in the same folder must not enter the gallery.
        Files.write(new File(host.home, "notes.txt").toPath(), "n".getBytes(StandardCharsets.UTF_8));
        BrowserActivity browser = host.startApp();
        // Tapped once the b.png row is laid out; performClick's result ends the wait.
        host.waitForFrames("the files", () -> {
            RecyclerView list = browser.findViewById(R.id.filelist);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                FileViewHolder holder = (FileViewHolder) list.getChildViewHolder(list.getChildAt(i));
                if (holder.getItem() != null && holder.getItem().name.equals("b.png")) {
                    return holder.itemView.performClick();
                }
            }
            return false;
        });
        gallery = host.launch(BradalinGalleryActivity.class, host.waitForStart(BradalinGalleryActivity.class));
        // Three images; notes.txt is left out.
        host.waitForFrames("the images", () -> gallery.adapter.getItemCount() == 3);
    }

    /**
     * The pager keeps neighbouring pages' fragments too; only the resumed one for the current file
     * is the shown image. Null while pages change.
     */
    private ImageFragment current() {
        String name = gallery.adapter.getFileForPosition(gallery.pager.getCurrentItem()).name;
        for (Fragment f : gallery.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImageFragment && ((ImageFragment) f).file.name.equals(name) && f.isResumed()) {
                return (ImageFragment) f;
            }
        }
        return null;
    }

    @Test
    public void swipeThroughTheImagesThumbnailThenFullSize() {
        // The gallery opens at the tapped image, b.png, second of a, b, c.
        assertEquals(1, gallery.pager.getCurrentItem());
        host.waitForFrames("the thumbnail", () -> current() != null && current().thumbTask == null
                && current().thumbView.getVisibility() == View.VISIBLE);
        // No toast means no load error so far.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Each poll moves the clock by the full-size delay, so the full image loads after the
        // thumbnail.
        host.waitFor("the full size image", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ImageFragment.FULL_RES_LOAD_DELAY));
            return current().view.getVisibility() == View.VISIBLE && current().fullResTask == null;
        });

        gallery.next.performClick();
        assertEquals("c.jpg", gallery.adapter.getFileForPosition(gallery.pager.getCurrentItem()).name);
        // On the last image the next button is hidden.
        assertEquals(View.GONE, gallery.next.getVisibility());
        gallery.prev.performClick();
        gallery.prev.performClick();
        assertEquals(0, gallery.pager.getCurrentItem());
        // On the first image the prev button is hidden.
        assertEquals(View.GONE, gallery.prev.getVisibility());
    }

    @Test
    public void downloadAndShare() {
        gallery.download.performClick();
        assertNotNull(host.waitForStart(DownloadProxyActivity.class));

        gallery.share.performClick();
        host.waitForFrames("the share sheet", () -> gallery.getSupportFragmentManager().findFragmentByTag(ShareAppsDialogFragment.TAG) != null);
    }

    @Test
    public void deleteTakesTheImageOut() {
        gallery.delete.performClick();
        // The gallery keeps showing an image after the delete, and the file is gone from disk.
        host.waitForFrames("the image gone", () -> gallery.adapter.getItemCount() == 2 && current() != null);
        assertFalse(new File(host.home, "b.png").exists());
    }
}
