package net.bradalin.android.app.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import java.time.Duration;

import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.account.ProfileSwitchActivity;
import net.bradalin.android.foundation.ui.DotsIndicator;
import net.bradalin.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B39 the intro pages, their dots and the page animations; the logo's long press starts the profile switch. */
@RunWith(RobolectricTestRunner.class)
public class IntroJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    /**
     * The current page's dot is at full alpha, every other at 0.4, within 0.01.
     */
    private static void assertSelected(DotsIndicator dots, int page) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            assertEquals("dot " + i, i == page ? 1f : 0.4f, dots.getChildAt(i).getAlpha(), 0.01f);
        }
    }

    @Test
    public void swipingThePagesMovesTheDotAndTheLogoOpensTheProfileSwitch() {
        IntroActivity intro = host.launch(IntroActivity.class, new Intent(host.app, IntroActivity.class));
        ViewPager2 pager = intro.findViewById(R.id.pager);
        DotsIndicator dots = intro.findViewById(R.id.dots);
        View background = intro.findViewById(R.id.background);
        host.waitFor("the first page", () -> intro.findViewById(R.id.logo) != null);
        // Two intro pages, one dot each.
        assertEquals(2, dots.getChildCount());
        assertSelected(dots, 0);
        pager.setCurrentItem(1);
        // Lets the page scroll and its animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSelected(dots, 1);
        // The background fades out on the second page and back in on the first.
        assertEquals(0f, background.getAlpha(), 0.01f);
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSelected(dots, 0);
        assertEquals(1f, background.getAlpha(), 0.01f);
        // performLongClick returns true only if the long press was handled.
        assertTrue(intro.findViewById(R.id.logo).performLongClick());
        Intent profileSwitch = host.waitForStart(ProfileSwitchActivity.class);
        // The profile switch is told it runs from the login flow.
        assertTrue(profileSwitch.getBooleanExtra(ProfileSwitchActivity.ARG_RUN_FROM_LOGIN, false));
        ProfileSwitchActivity activity = host.launch(ProfileSwitchActivity.class, profileSwitch);
        host.waitFor("the server address question", () -> activity.getSupportFragmentManager()
                .findFragmentByTag(ProfileSwitchActivity.ProfileUrlDialogFragment.TAG) != null);
    }
}
