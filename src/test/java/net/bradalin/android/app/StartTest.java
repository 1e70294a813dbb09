package net.bradalin.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.bradalin.app.R;

import androidx.recyclerview.widget.RecyclerView;

import net.bradalin.android.app.account.AuthenticateActivity;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.intro.IntroActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher activity as the system starts it, against the server stand-in; pictures in target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void withNoAccountTheIntroIsShown() throws Exception {
        host.launchApp();
        // Robolectric only records each start, so the test launches every activity the app asks
        // for, in the order the system would.
        Intent authenticate = host.waitForStart(AuthenticateActivity.class);
        host.launch(AuthenticateActivity.class, authenticate);
        IntroActivity intro = host.launch(IntroActivity.class, host.waitForStart(IntroActivity.class));
        // A non-empty file shows only that the picture was written, not what it shows.
        assertTrue(TestHost.png(intro, "start-intro").length() > 0);
    }

    @Test
    public void signedInTheBrowserShowsThePrimaryMount() throws Exception {
        // One folder and one file, so the listing is complete at two entries.
        assertTrue(new File(host.home, "Photos").mkdirs());
        Files.write(new File(host.home, "Welcome.txt").toPath(), "Hello".getBytes(StandardCharsets.UTF_8));
        BrowserActivity browser = host.startApp();
        host.waitFor("the files", () -> {
            RecyclerView list = browser.findViewById(R.id.filelist);
            // The list fills in from background work, hence the polling for exactly the two
            // entries made above.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
        });
        assertTrue(TestHost.png(browser, "start-browser").length() > 0);
    }
}
