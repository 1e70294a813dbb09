/*
 * Central application object that builds the authenticated server API on first use and keeps the
 * stored account, the device account store and the preferences in step with it. api() creates the
 * HTTP client, the OAuth2 authenticator and the Api under apiMonitor, then loads the refresh token
 * saved in the account. The login, logout and server-switch methods clear that pair through
 * resetApi, so the next api() call builds it again for the current server. onCreate must run
 * before anything else, because it creates the preferences, account manager and UI handler these
 * methods use. Alongside this the class offers toast and snackbar helpers with UI-thread variants,
 * size-bounded cache cleaning, and an in-memory map of open content-URI streams.
 */
package net.bradalin.android.foundation.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.UUID;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.cache.BradalinCache;
import net.bradalin.android.foundation.sdk.Api;
import net.bradalin.android.foundation.services.CacheCleanWorker;
import net.bradalin.android.foundation.tasks.Executors;
import net.bradalin.android.foundation.util.CustomTabsBrowser;
import net.bradalin.android.foundation.util.LocaleUtils;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.api.auth.oauth2.OAuth2Authenticator;
import net.bradalin.api.http.Client;
import net.bradalin.api.http.impl.basic.BasicClient;
import net.bradalin.api.http.impl.basic.BasicRequest;

public abstract class ABradalinApp extends Application {

    private static final boolean ANDROID_8_URI_SIZE_BUG_MITIGATION = true;

    private static final boolean URI_STREAM_OPEN_EAGER = true;

    private static final String TAG = ABradalinApp.class.getName();

    public static final String OAUTH_SCOPE_PRIVATE = "private";

    // one day
    public static final long CACHE_CLEANER_PERIOD = 1000 * 60 * 60 * 24;

    // 30 seconds
    protected static final long CHORES_SCHEDULE_DELAY = 30000;

    /**
     * Bundle key under which the add-account flow returns the token, prefixed with the class name
     * so it cannot clash with other bundle keys.
     */
    public static final String KEY_BRADALIN_AUTHTOKEN = ABradalinApp.class.getName() + ".KEY_BRADALIN_AUTHTOKEN";
    public static final String AUTH_TOKEN_TYPE = "oauth";
    /**
     * The three user-data keys read by getUserEmail, getUserName and getAccountUserId.
     */
    public static final String AUTH_USER_EMAIL = "user.email";
    public static final String AUTH_USER_NAME = "user.name";
    public static final String AUTH_USER_ID = "user.id";

    public static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    public static final int DEFAULT_READ_TIMEOUT = 60000;

    /**
     * Milliseconds. The request decorator reads these fields on every request, so changing them
     * affects later requests without rebuilding the client.
     */
    protected int readTimeout = DEFAULT_READ_TIMEOUT;
    protected int connectTimeout = DEFAULT_CONNECT_TIMEOUT;

    /**
     * api and authenticator are built together in api() and cleared together in resetApi, always
     * under apiMonitor.
     */
    protected Api api;

    protected OAuth2Authenticator authenticator;

    protected AccountManager accountManager;

    protected BradalinCache cache;

    protected Preferences prefs;

    /**
     * Created in onCreate on the main thread, so everything posted to it runs on the UI thread.
     */
    protected Handler uiHandler;

    @SuppressWarnings({"UnusedParameters", "EmptyMethod"})
    public abstract boolean isConstrainedUploadAllowed(String id);

    public abstract boolean isDoubleUploadAllowed(String id);

    public abstract Intent uploadOkIntent(String id, String path);

    public abstract Intent uploadFailIntent(String id, String path);

    public abstract NotificationCompat.Action[] uploadOkActions(String id, String path);

    public abstract Intent downloadFailIntent(String id, String path);

    /**
     * Calling api() first makes sure the authenticator exists. The grant code is then handed to
     * it, and its refresh token is returned.
     */
    public String exchangeCodeForRefreshToken(String code) throws IOException {
        api();
        //noinspection UnnecessaryLocalVariable,UnusedAssignment
        final String refreshToken;
        authenticator.setGrantCode(code);

        refreshToken = authenticator.getRefreshToken();

        return refreshToken;
    }

    /**
     * Drops the cached token and asks the account store for a new one, with failure notification
     * enabled. The call blocks, so authFailNotifyAsync runs it on its own thread. Returns the new
     * token and also sets it on the authenticator, or returns null when there is no account, no
     * token comes back, or anything throws.
     */
    public String authFailNotify() {
        String refreshToken = null;

        try {
            Account acct = this.getAccount();
            if (acct != null) {
                String cachedToken = accountManager.peekAuthToken(acct, AUTH_TOKEN_TYPE);

                accountManager.invalidateAuthToken(this.getAccountType(), cachedToken);

                refreshToken = accountManager.blockingGetAuthToken(acct, AUTH_TOKEN_TYPE, true);

                if (refreshToken != null) {
                    authenticator.setRefreshToken(refreshToken);
                    return refreshToken;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to notify authorization fail.", e);
        }

        return null;
    }

    public void authFailNotifyAsync() {
        final ABradalinApp that = this;
        Thread t = new Thread() {
            public void run() {
                that.authFailNotify();
            }
        };

        t.start();
    }

    /**
     * Blocks on AccountManagerFuture.getResult, so it must run off the main thread;
     * authRequestAsync does this. With no account it runs the add-account flow and reads the
     * custom bundle key. Otherwise it drops the cached token and reads the standard key from
     * getAuthToken. The token is then stored on the account. Returns false on any exception,
     * including a cancelled flow.
     */
    public boolean authRequest(Activity caller) {
        final String refreshToken;

        try {
            Account acct = this.getAccount();

            if (acct == null) {
                AccountManagerFuture<Bundle> future =
                        accountManager.addAccount(getAccountType(), AUTH_TOKEN_TYPE, null,
                                null, caller, null, null);
                //noinspection UnnecessaryLocalVariable
                final Bundle result = future.getResult();

                refreshToken = result.getString(KEY_BRADALIN_AUTHTOKEN);
            } else {
                String cachedToken = accountManager.peekAuthToken(acct, AUTH_TOKEN_TYPE);

                accountManager.invalidateAuthToken(this.getAccountType(), cachedToken);

                AccountManagerFuture<Bundle> future = accountManager.getAuthToken(acct, AUTH_TOKEN_TYPE, null, caller, null, null);
                final Bundle result = future.getResult();

                refreshToken = result.getString(AccountManager.KEY_AUTHTOKEN);
            }

            // The account is looked up again because the add-account branch may just have created
            // it.
            final Account account = this.getAccount();
            if (account == null) {
                Log.w(TAG, "No account was found or created.");

                return false;
            }

            if (refreshToken != null) {
                accountManager.setAuthToken(account, AUTH_TOKEN_TYPE, refreshToken);

                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to authorize.", e);
        }

        return false;
    }

    /**
     * On failure the user sees a toast posted to the UI thread, and every activity in the caller's
     * task affinity is finished. A null caller does nothing.
     */
    public void authRequestAsync(Activity caller) {
        final Activity that = caller;

        Thread t = new Thread() {
            public void run() {
                if (that != null) {
                    boolean authResult = authRequest(that);

                    if (!authResult) {
                        toastBg(caller, getResources().getString(R.string.error_authentication_failed));
                        ActivityCompat.finishAffinity(caller);
                    }
                }
            }
        };

        t.start();
    }

    /**
     * The decorator reads the timeout fields when each request is made, not when the client is
     * built.
     */
    private Client createHttpClient() {
        BasicClient httpClient = new BasicClient();

        httpClient.setRequestDecorator(new net.bradalin.api.http.Client.RequestDecorator<BasicRequest>() {
            public BasicRequest decorate(BasicRequest request) {
                request.setConnectTimeout(connectTimeout);
                request.setReadTimeout(readTimeout);

                return request;
            }
        });

        return httpClient;
    }

    /**
     * Returns null before api() has built an authenticator, or when fetching the token throws
     * IOException.
     */
    public String getAccessToken() {
        try {
            OAuth2Authenticator auth = authenticator;
            if (auth != null) {
                return auth.getAccessToken();
            }
        } catch (IOException e) {
            // do nothing
        }
        return null;
    }

    /**
     * Starts the launcher activity as the root of a cleared task, then ends the process so
     * everything reloads. A missing launch intent causes a NullPointerException at getComponent,
     * which is logged.
     */
    public void restart() {
        try {
            Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());

            ComponentName intentComponent = mStartActivity.getComponent();
            Intent mainIntent = Intent.makeRestartActivityTask(intentComponent);
            startActivity(mainIntent);
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            Log.w(TAG, "Failed to schedule language change restart.", e);
        }
    }

    public String getOAuthRedirectUrl() {
        // The result has the form "<scheme>://auth/callbacks/oauth2", with the scheme taken from a
        // string resource. It is passed to the authenticator and to the logout URL.
        return getResources().getString(R.string.net_bradalin_app_config_callback_scheme) + "://auth/callbacks/oauth2";
    }

    /**
     * Builds S + "/oauth2/logout?post_logout_redirect_uri=<enc>&client_id=<enc>&state=<random
     * UUID>". Both values are URL-encoded as UTF-8, and if encoding fails the raw value is kept.
     */
    public String getLogoutUrl(String server) {
        String logoutUrl = server;
        String redirectUrl = this.getOAuthRedirectUrl();

        String redirectUrlEnc = redirectUrl;
        String clientIdEnc = getClientId();

        try {
            redirectUrlEnc = URLEncoder.encode(redirectUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // never happens
        }

        try {
            clientIdEnc = URLEncoder.encode(getClientId(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // never happens
        }

        logoutUrl += "/oauth2/logout";
        logoutUrl += "?post_logout_redirect_uri=" + redirectUrlEnc;
        logoutUrl += "&client_id=" + clientIdEnc;
        logoutUrl += "&state=" + UUID.randomUUID().toString();

        return logoutUrl;
    }

    public Api api() throws IOException {
        Api current;
        OAuth2Authenticator auth;

        // Lazily builds the client, authenticator and Api as one unit under the lock. The
        // endpoints come from the stored base URL: server + "/oauth2/token" for tokens and server
        // + "/api/v2" for the API.
        synchronized (apiMonitor) {
            if (api == null) {
                String server = prefs.getBaseUrl();

                String tokenUrl = server + "/oauth2/token";
                String baseUrl = server + "/api/v2";

                Client httpClient = this.createHttpClient();

                authenticator = new OAuth2Authenticator(httpClient, tokenUrl, getClientId(), getClientSecret(), this.getOAuthRedirectUrl());

                api = new Api(baseUrl, authenticator, httpClient);
            }

            // a logout on another thread may reset them once the lock is left
            current = api;
            auth = authenticator;
        }

        // Only when the authenticator has no refresh token yet is one loaded from the account
        // store. A fresh instance therefore picks up the token saved at login.
        if (auth.getRefreshToken() == null) {
            Account account = getAccount();

            if (account != null) {
                String refreshToken = accountManager.peekAuthToken(account, AUTH_TOKEN_TYPE);

                if (refreshToken != null) {
                    auth.setRefreshToken(refreshToken);
                }
            }
        }

        return current;
    }

    /**
     * Clears both fields so the next api() call rebuilds them against the current preferences.
     */
    private void resetApi() {
        synchronized (apiMonitor) {
            api = null;
            authenticator = null;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Locale handling wraps the base context before the application attaches to it.
        super.attachBaseContext(LocaleUtils.onAttach(base));
    }

    /**
     * A null server throws at equals. The URL is stored first and logout runs next. getServer
     * prefers a live authenticator's server, so the logout URL still points at the old server if
     * an authenticator exists. resetApi then forces the next api() call to use the new one.
     */
    public void setServer(String server) {
        String currentServer = prefs.getBaseUrl();

        if (!server.equals(currentServer)) {
            prefs.setBaseUrl(server);

            // log out from the current server; with no account to log out, the API of the old server goes all the same
            logout();
            resetApi();
        }
    }

    /**
     * Prefers the server known to the live authenticator and falls back to the stored base URL.
     */
    public String getServer() {
        OAuth2Authenticator auth = authenticator;

        if (auth != null) {
            String authServer = auth.getServer();

            if (authServer != null) {
                return authServer;
            }
        }

        return prefs.getBaseUrl();
    }

    public String getEventStreamUrl() {
        return getServer().replace("https", "wss") + "/events";
    }

    /**
     * The server is read before resetApi because afterwards getServer falls back to preferences.
     * With no account nothing happens, not even the API reset.
     */
    public void logout() {
        Account acct = this.getAccount();

        if (acct != null) {
            String cachedToken = accountManager.peekAuthToken(acct, AUTH_TOKEN_TYPE);

            accountManager.invalidateAuthToken(this.getAccountType(), cachedToken);

            String server = getServer();
            resetApi();

            String logoutUrl = getLogoutUrl(server);

            CustomTabsBrowser.open(this, logoutUrl);
        }
    }

    public BradalinCache cache() {
        return this.cache;
    }

    public String getAccountType(){
        return getResources().getString(R.string.net_bradalin_app_config_account_type);
    }

    /**
     * Only the first account of the configured type is used. Returns null when there is none.
     */
    public Account getAccount() {
        Account[] accounts = accountManager.getAccountsByType(getAccountType());

        if (accounts.length == 0) {
            return null;
        }

        return accounts[0];
    }

    /**
     * Returns an empty string when there is no account. The value from getUserData is returned as
     * is.
     */
    public String getUserEmail() {
        Account acc = getAccount();
        AccountManager accountManager = (AccountManager) this.getSystemService(ACCOUNT_SERVICE);

        if (acc == null) {
            return "";
        }

        return accountManager.getUserData(acc, AUTH_USER_EMAIL);
    }

    public String getUserName() {
        Account acc = getAccount();
        AccountManager accountManager = (AccountManager) this.getSystemService(ACCOUNT_SERVICE);

        if (acc == null) {
            return "";
        }

        return accountManager.getUserData(acc, AUTH_USER_NAME);
    }

    public String getAccountUserId() {
        Account acc = getAccount();
        AccountManager accountManager = (AccountManager) this.getSystemService(ACCOUNT_SERVICE);

        if (acc == null) {
            return "";
        }

        return accountManager.getUserData(acc, AUTH_USER_ID);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // If the cache cannot be created the failure is logged and the field stays null, so
            // cache() can return null.
            this.cache = new BradalinCache(this, "media", Executors.EXECUTOR_MEDIA_CACHE);
        } catch (Exception e) {
            Log.w(TAG, "Failed to create media cache.", e);
        }

        this.uiHandler = new Handler();
        this.accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        // Preferences are created here, so api(), setServer and getServer must not run before
        // onCreate.
        this.prefs = createPrefs();

        // schedule background cache cleaning
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CacheCleanWorker.schedule(ABradalinApp.this);
            }
        }, CHORES_SCHEDULE_DELAY);
    }

    /**
     * Uses external cache storage when it is available, otherwise the internal cache directory.
     */
    public String getSomeCacheDir() {
        String cacheDir;

        // try to use external storage
        File externalCacheDir = getExternalCacheDir();

        cacheDir = externalCacheDir == null ? this.getCacheDir().getAbsolutePath() : externalCacheDir.getAbsolutePath();

        return cacheDir;
    }

    public String getSomeFilesDir() {
        String filesDir;

        File externalFilesDir = getExternalFilesDir(null);
        filesDir = externalFilesDir == null ? this.getFilesDir().getAbsolutePath() : externalFilesDir.getAbsolutePath();

        return filesDir;
    }

    /**
     * Returns "<cache dir>/files" and creates it when missing. The result of mkdirs is not
     * checked.
     */
    public String getTmpDir() {
        String tmpDir = this.getSomeCacheDir();

        File tmpDirFile = new File(tmpDir + "/files");

        if (!tmpDirFile.exists()) {
            tmpDirFile.mkdirs();
        }

        return tmpDirFile.getAbsolutePath();
    }

    /**
     * Walks the tree depth-first, adding every regular file to the queue and returning their total
     * bytes. listFiles returns null for a non-directory or on an I/O error, and that path then
     * adds 0.
     */
    private long fillCleanQueue(String path, PriorityQueue<File> queue) {
        long totalSize = 0;

        File f = new File(path);

        File[] files = f.listFiles();

        if (files != null) {
            for (File x : files) {
                if (x.isDirectory()) {
                    totalSize += fillCleanQueue(x.getAbsolutePath(), queue);
                } else if (x.isFile()) {
                    totalSize += x.length();

                    queue.add(x);
                }
            }
        }

        return totalSize;
    }

    /**
     * Deletes the least recently modified files across all paths until the total is at or below
     * the threshold. Example: files of 5, 3 and 2 MB, oldest first, with a 6 MB threshold: 10 MB
     * goes to 5 MB after the first deletion and stops. Sizes are counted as removed even if delete
     * fails.
     */
    public void cleanCachedFiles(String[] paths, long undesiredSizeWhenResume) {
        Log.i(TAG, "Cache cleaning started.");

        // This is only the initial capacity; the queue grows as files are added.
        final int pqSize = 512;

        PriorityQueue<File> pq = new PriorityQueue<>(pqSize, new Comparator<File>() {
            public int compare(File x, File y) {
                // modification time comparison
                long diff = x.lastModified() - y.lastModified();

                if (diff < 0) {
                    return -1;
                }
                if (diff > 0) {
                    return 1;
                }

                return 0;
            }
        });

        long totalSize = 0;
        long deleteSize = 0;
        long deleteCount = 0;

        for (String path : paths) {
            totalSize += fillCleanQueue(path, pq);
        }

        while (totalSize > undesiredSizeWhenResume) {
            File f = pq.poll();

            if (f != null) {
                deleteSize += f.length();
                deleteCount++;

                totalSize -= f.length();

                f.delete();
            } else {
                // The queue ran out before the threshold was reached, so the loop stops.
                break;
            }
        }

        Log.i(TAG, "Cache cleaning done: removed " + deleteCount + " files, totalling " + deleteSize + " bytes.");
    }

    /**
     * The toast overloads must run on the UI thread; the toastBg variants post to uiHandler so
     * other threads can use them.
     */
    public void toast(final Context ctx, String toast, int toastLength) {
        Toast.makeText(ctx, toast, toastLength).show();
    }

    public void toast(final Context ctx, int toast, int toastLength) {
        Toast.makeText(ctx, toast, toastLength).show();
    }

    public void toast(final Context ctx, int toast) {
        this.toast(ctx, toast, Toast.LENGTH_LONG);
    }

    public void toast(final Context ctx, String toast) {
        this.toast(ctx, toast, Toast.LENGTH_LONG);
    }

    public void toastBg(final Context ctx, final String toast) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                toast(ctx, toast);
            }
        });
    }

    public void toastBg(final Context ctx, final int toast) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                toast(ctx, toast);
            }
        });
    }

    /**
     * A null view is ignored. When an action is given, its name() becomes the button label and the
     * action itself handles the click.
     */
    private void snack(View view, final String snack, final int length, final SnackAction action) {
        if (view == null) {
            return;
        }

        Snackbar w = Snackbar.make(view, snack, length);

        if (action != null) {
            w.setAction(action.name(), action);
        }

        w.show();
    }

    public void snack(Activity activity, String snack, final int length, final SnackAction action) {
        if (activity == null) {
            return;
        }

        // The snackbar is anchored to the activity's content root.
        View view = activity.findViewById(android.R.id.content);

        this.snack(view, snack, length, action);
    }

    public void snack(Activity activity, int snack, int length) {
        String snackMessage = this.getResources().getString(snack);

        this.snack(activity, snackMessage, length, null);
    }

    public void snack(Activity activity, String snack, int length) {
        this.snack(activity, snack, length, null);
    }

    public void snack(Activity activity, int snack) {
        this.snack(activity, snack, Snackbar.LENGTH_LONG);
    }

    public void snack(Activity activity, String snack) {
        this.snack(activity, snack, Snackbar.LENGTH_LONG);
    }

    /**
     * Posts to uiHandler so a background thread can show a snackbar. A null activity is ignored
     * when the post runs.
     */
    public void snackBg(final Activity activity, String snackMessage, final int length, final SnackAction action) {
        final String fSnackMessage = snackMessage;

        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                snack(activity, fSnackMessage, length, action);
            }
        });
    }

    public void snackBg(final Activity activity, String snackMessage) {
        this.snackBg(activity, snackMessage, Snackbar.LENGTH_LONG, null);
    }

    public void snackBg(final Activity activity, int snackMessage) {
        String snack = this.getResources().getString(snackMessage);

        this.snackBg(activity, snack, Snackbar.LENGTH_LONG, null);
    }

    public Preferences getPrefs() {
        return prefs;
    }

    /**
     * Overridable hook, called once in onCreate. This default registers no change listener.
     */
    protected Preferences createPrefs() {
        return new Preferences(this, null);
    }

    public String getClientId() {
        return getResources().getString(R.string.net_bradalin_app_config_oauth_client_id);
    }

    public String getClientSecret() {
        return getResources().getString(R.string.net_bradalin_app_config_oauth_client_secret);
    }

    public String getAppName() {
        return prefs.getAppName();
    }

    public void setAppName(String val) {
        prefs.setAppName(val);
    }

    public void resetAppName() {
        prefs.resetAppName();
    }

    /**
     * Supplies both the snackbar button label and its click handler.
     */
    public abstract static class SnackAction implements View.OnClickListener {
        public abstract String name();
    }

    // fallback name when the URI provides none
    private String generateName() {
        return "upload-" + UUID.randomUUID().toString();
    }

    /**
     * For content URIs the MIME type comes from the resolver, the name from the DISPLAY_NAME
     * column, and the size from the file descriptor's stat size. Any size lookup failure leaves
     * size null. Other schemes skip the lookup. The name then falls back to the last path segment
     * and then to a generated name, and a missing MIME type is derived from the name. The stream
     * is opened at once, and a FileNotFoundException propagates.
     */
    private StreamCacheEntry createStreamCacheEntry(Uri uri) throws FileNotFoundException {
        Context appContext = this.getApplicationContext();
        ContentResolver resolver = appContext.getContentResolver();

        Long length = null;
        String name = null;
        String mimeType;

        // metadata lookup
        if ("content".equals(uri.getScheme())) {
            mimeType = resolver.getType(uri);

            Cursor cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE }, null, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(0);

                        try {
                            ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
                            if (fd != null) {
                                length = fd.getStatSize();

                                fd.close();
                            }
                        } catch (Exception e) {
                            // size stays unknown
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            mimeType = null;
            length = null;
        }

        // common name resolution
        if (name == null) {
            name = uri.getLastPathSegment();
        }

        if (name == null) {
            name = generateName();
        }

        if (mimeType == null) {
            mimeType = MimeUtils.getMimeType(name);
        }

        // stream initialization
        InputStream stream = resolver.openInputStream(uri);

        StreamCacheEntry streamCacheEntry = new StreamCacheEntry();

        streamCacheEntry.name = name;
        streamCacheEntry.contentType = mimeType;
        streamCacheEntry.size = length;
        streamCacheEntry.stream = stream;

        return streamCacheEntry;
    }

    /**
     * Entries are keyed by the URI's string form. Replacing an entry closes the previous stream,
     * so at most one open stream is held per key. Returns false on any failure, leaving the old
     * entry untouched.
     */
    public boolean cacheUriStream(Uri uri) {
        try {
            StreamCacheEntry streamCacheEntry = createStreamCacheEntry(uri);

            synchronized (streamCache) {
                StreamCacheEntry previous = streamCache.put(uri.toString(), streamCacheEntry);

                if (previous != null && previous.stream != null) {
                    try {
                        previous.stream.close();
                    } catch (IOException ignore) {
                        // swallow.
                    }
                }
            }

            return true;
        } catch (Exception e) {
            Log.w(TAG, "Failed to cache URI stream.", e);

            return false;
        }
    }

    /**
     * Returns the shared entry itself, so every caller reads the same stream.
     */
    public StreamCacheEntry getUriStream(String uri) {
        synchronized (streamCache) {
            return streamCache.get(uri);
        }
    }

    /**
     * Removes the entry without closing its stream.
     */
    public void removeUriStream(String uri) {
        synchronized (streamCache) {
            streamCache.remove(uri);
        }
    }

    /**
     * All access goes through synchronized (streamCache).
     */
    final HashMap<String, StreamCacheEntry> streamCache = new HashMap<>();

    public static class StreamCacheEntry {
        public String name;
        public String contentType;
        /**
         * Null when the size is unknown.
         */
        public Long size;
        public InputStream stream;
    }

    /**
     * Lock for building and clearing api and authenticator.
     */
    protected Object apiMonitor = new Object();
}
