/*
 * Opens a URL in a Custom Tab styled in the app's green, with slide animations and the page title
 * shown. If launching fails it retries with a plain ACTION_VIEW intent, and if that also fails it
 * only logs, so a missing browser does not surface as an exception from the launch.
 */
package net.bradalin.android.foundation.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import net.bradalin.android.foundation.R;

public class CustomTabsBrowser {

    private static final String TAG = CustomTabsBrowser.class.getName();

    private CustomTabsBrowser() {
    }

    public static void open(Context context, String url) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                        .setNavigationBarColor(context.getColor(R.color.bradalin_green))
                        .setToolbarColor(context.getColor(R.color.bradalin_green))
                        .build())
                .setUrlBarHidingEnabled(true)
                .setShowTitle(true)
                .setStartAnimations(context, android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right)
                .setExitAnimations(context, android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right)
                .build();

        // The keep-alive extra gives the browser an intent for KeepAliveService, which the browser
        // may bind to while the tab is shown.
        Intent keepAliveIntent = new Intent(context, KeepAliveService.class);
        // NEW_TASK is needed because the context may not be an Activity, and starting an activity
        // from a non-activity context requires it.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(Intent.URI_ANDROID_APP_SCHEME + "://" + context.getPackageName()));
        customTabsIntent.intent.putExtra("android.support.customtabs.extra.KEEP_ALIVE", keepAliveIntent);
        // Catches everything, including the ActivityNotFoundException thrown when no app can
        // handle the intent.
        try {
            customTabsIntent.launchUrl(context, Uri.parse(url));
        } catch (Exception e) {
            // Custom tabs failed, fall back to a plain browser
            Log.w(TAG, "Failed to open login URL in custom tabs browser, falling back to system browser.", e);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Only NEW_TASK here; none of the Custom Tabs extras apply to a plain browser
                // intent.
                context.startActivity(intent);
            } catch (Exception exception) {
                Log.w(TAG, "Failed to open login URL in any browser. Pity.", exception);
            }
        }
    }
}
