/*
 * Probes an HTTP endpoint and reports true only when it answers with a status below 400; every
 * failure becomes false.
 */
package net.bradalin.android.foundation.util;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ConnectivityChecker {

    private static final String TAG = ConnectivityChecker.class.getName();

    private ConnectivityChecker() {
    }

    /**
     * Does blocking network I/O on the calling thread, so it belongs off the Android main thread.
     * Example: 200 or 302 give true, 404 or 500 give false; a malformed address or network error
     * is logged and gives false.
     */
    public static boolean checkHttpEndpoint(String endpoint) {
        HttpURLConnection connection = null;

        try {
            try {
                URL url = new URL(endpoint);

                connection = (HttpURLConnection) url.openConnection();

                return connection.getResponseCode() < 400;
            } catch (MalformedURLException e) {
                Log.w(TAG, "Bad address to check: " + endpoint);

                return false;
            } catch (IOException e) {
                Log.w(TAG, "Failed to check: " + endpoint, e);

                return false;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
