package net.bradalin.android.app;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;

import net.bradalin.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout of the app inflates with the app's theme and the library widgets it names. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyAppLayoutInflates() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Bradalin);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The folder is found from the working directory; run elsewhere, list() gives null and the
        // loop throws.
        for (String name : new File("src/main/res/layout").list()) {
            String layout = name.replace(".xml", "");
            // An unknown name gives id 0, and inflating 0 fails the test.
            int id = context.getResources().getIdentifier(layout, "layout", context.getPackageName());
            // The FrameLayout only supplies layout params; the view is not attached.
            assertNotNull(layout, inflater.inflate(id, new FrameLayout(context), false));
        }
    }
}
