package net.bradalin.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.bradalin.android.app.account.AuthenticateActivity;
import net.bradalin.android.app.account.LoginActivity;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.intro.IntroActivity;
import net.bradalin.android.app.saf.DocumentCache;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.server.BradalinServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Plays the host's part in the tests: the server stand-in, the system's looper, browser and account manager; a rule, stopped after each test. */
public final class TestHost extends ExternalResource {

    public final BradalinServer server;

    public final BradalinApp app;

    /** The signed-in user's home mount on the server, as a folder. */
    public final File home;

    public TestHost() {
        // Run with -Dtest.log=true to see the app's log on standard output.
        if (Boolean.getBoolean("test.log")) {
            ShadowLog.stream = System.out;
        }
        try {
            File dir = Files.createTempDirectory("bradalin-server").toFile();
            // Files put in this folder appear in the signed-in user's home mount.
            home = new File(dir, "mounts/m1");
            // Each test gets a server on its own temporary folder; tests read its address through
            // getUrl, never a fixed port.
            server = new BradalinServer(dir, 0);
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        app = (BradalinApp) RuntimeEnvironment.getApplication();
        // Each test's server has its own address, so the app must be pointed at it before any
        // screen starts.
        app.prefs().setBaseUrl(server.getUrl());
        // each test is a new process: the singletons made for a former test's app must not serve this one
        for (Class<?> c : new Class<?>[] {ViewModelProvider.AndroidViewModelFactory.class, MetadataCache.class,
                DocumentCache.class, OfflineSyncManager.class}) {
            // Only static, non-final fields of the class's own type, the singleton instances, are
            // cleared; they are rebuilt for this test's app on next use.
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        try {
            // FileProvider keeps its path settings per authority in this static map; cleared so
            // they are built again against this test's app.
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
            // a former test's snackbar, never dismissed, would hold back this test's snackbars
            Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public void stop() {
        server.stop();
    }

    @Override
    protected void after() {
        stop();
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    public void waitFor(String what, BooleanSupplier condition) {
        // 90_000_000_000 ns is 90 seconds; nanoTime does not jump when the wall clock is changed.
        long end = System.nanoTime() + 90_000_000_000L;
        while (true) {
            // Runs what is due on the main looper, where background work posts its results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so one that holds on the last pass still passes.
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // Real time for the background threads; idling the looper does not wait for them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits while the frames go on: the main looper runs and its clock moves on, as menus, lists and pagers need. */
    public void waitForFrames(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Moves the looper's clock 20ms on, so delayed posts such as animations and frame
            // callbacks run, which plain idling never reaches.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        // setup takes the activity through create, start and resume and makes it visible.
        controller.setup();
        return controller.get();
    }

    /** The next activity the app asked the system to start, null when none. */
    public Intent nextStarted() {
        // Lets starts posted to the main looper be recorded first.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes one intent off the queue; null once it is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits until the app asks the system to start the activity, passing over the others it starts. */
    public Intent waitForStart(Class<? extends Activity> activityClass) {
        Intent[] started = new Intent[1];
        waitFor("the start of " + activityClass.getSimpleName(), () -> {
            // Drains the queue: intents for other activities are thrown away, so a later wait will
            // not find them.
            for (Intent next = nextStarted(); next != null; next = nextStarted()) {
                // Implicit intents, like the browser's, have no component and are passed over.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activityClass.getName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    /** Waits until the app opens the browser at a URL starting with the prefix. */
    public Uri opened(String prefix) {
        Uri[] uri = new Uri[1];
        waitFor("the browser at " + prefix, () -> {
            for (Intent next = nextStarted(); next != null; next = nextStarted()) {
                if (Intent.ACTION_VIEW.equals(next.getAction()) && next.getDataString().startsWith(prefix)) {
                    uri[0] = next.getData();
                    return true;
                }
            }
            return false;
        });
        return uri[0];
    }

    /** The user signs in in the browser: the authorize page redirects with a code, which comes back to the app. */
    public Uri authorize(Uri authorizeUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(authorizeUrl.toString()).openConnection();
        // The Location header carries the code; following it would fetch the app's redirect URL
        // instead.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return Uri.parse(location);
    }

    /** Signs in through the app's own OAuth2 redirect handling: the user taps "sign in" on the intro, and the browser's sign-in comes back. */
    public void signIn() throws IOException {
        Activity auth = launch(AuthenticateActivity.class, new Intent(app, AuthenticateActivity.class));
        Intent intro = waitForStart(IntroActivity.class);
        // Gives the authenticator the intro's answer as if the user had tapped sign in.
        shadowOf(auth).receiveResult(intro, Activity.RESULT_OK, new Intent().putExtra(AuthenticateActivity.ARG_INTRO_RESULT, AuthenticateActivity.RESULT_LOGIN));
        // The trailing "?" makes the prefix match only the authorize page with its query.
        Uri redirect = authorize(opened(server.getUrl() + "/oauth2/auth?"));
        launch(AuthenticateActivity.class, new Intent(Intent.ACTION_VIEW, redirect));
        waitFor("the account", () -> app.getAccount() != null
                && AccountManager.get(app).peekAuthToken(app.getAccount(), "oauth") != null);
        while (nextStarted() != null) {
            // the sign-in restarts the login screen; the test starts what it needs itself
        }
    }

    /** Starts the app as the system does from the launcher: its login screen. */
    public void launchApp() {
        launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Signs in and starts the app from the launcher, past the first-run screens; returns the browser the login screen starts. */
    public BrowserActivity startApp() throws IOException {
        signIn();
        // Without first-run screens the login screen starts the browser directly.
        app.prefs().setFirstTimer(false);
        launchApp();
        return launch(BrowserActivity.class, waitForStart(BrowserActivity.class));
    }

    /** Writes a picture of the activity's window to target/NAME.png. */
    public static File png(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; target/ must already exist or the file cannot be
        // opened.
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
