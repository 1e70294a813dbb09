package net.bradalin.android.foundation.util;

import android.webkit.WebView;

public class WebViewUtils {
    private WebViewUtils() {
    }

    /**
     * Removes the first " Version/x.y" token from the WebView's user agent.
     */
    public static void fixUserAgent(WebView web) {
        String ua = web.getSettings().getUserAgentString();
        // For example, "... Version/4.0 Chrome/..." loses " Version/4.0". Only the first match is
        // removed.
        ua = ua.replaceFirst(" Version/[0-9.]+", "");
        web.getSettings().setUserAgentString(ua);
    }
}
