/*
 * Decides where the app goes after launch or after sign-in. An https activation link for the
 * configured sign-up host is forwarded to AuthenticateActivity. Otherwise it checks that the
 * server answers, loads the signed-in user's profile on a background task and opens
 * BrowserActivity. An I/O failure opens BrowserActivity anyway for offline use, an unauthorized
 * answer runs the app's auth request on a separate thread and then retries on the main thread, and
 * other errors end with a toast.
 */
package net.bradalin.android.app.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.DataWithState;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.ui.BradalinActivity;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ConnectivityChecker;
import net.bradalin.api.rest.v2.data.Self;
import net.bradalin.app.R;

public class LoginActivity extends BradalinActivity<BradalinApp> {
    private static final String TAG = LoginActivity.class.getName();

    /**
     * Created in onCreate on the main thread so the auth thread can post the retry back to it.
     */
    Handler handler;
    ProgressBar progress;

    /**
     * Set by handleIntent and consumed by the next onResume; null means normal start-up.
     */
    String activationUrl;

    protected void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        Uri uri = intent.getData();

        // Cleared for every intent so a link from an earlier intent is not reused.
        activationUrl = null;

        // Only https VIEW links whose host equals the configured sign-up host and whose path
        // begins with /signup/activate count as activation links; any other link falls through to
        // normal start-up.
        if (Intent.ACTION_VIEW.equals(action) && uri != null && uri.getScheme().equals("https") && uri.getHost().equals(getResources().getString(R.string.net_bradalin_app_config_signup_link_host)) && uri.getPath().startsWith("/signup/activate")) {
            activationUrl = uri.toString();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        handler = new Handler();

        progress = (ProgressBar) findViewById(R.id.progress);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume. After forwarding, the activation URL is cleared so the next resume
        // takes the normal path.
        if (activationUrl == null) {
            startBradalinApp();
        } else {
            Intent intent = new Intent(this, AuthenticateActivity.class);

            intent.setAction(AuthenticateActivity.ACTION_ACTIVATE_URL);
            intent.putExtra(AuthenticateActivity.ARG_URL, activationUrl);

            startActivity(intent);

            activationUrl = null;
        }
    }

    private void startBradalinApp() {
        new DataTask<Self>() {
            @Override
            protected Self work() throws Exception {
                // Checks reachability first, so an unreachable server ends in an IOException
                // instead of a profile request.
                if (ConnectivityChecker.checkHttpEndpoint(app.getServer())) {
                    return app.api().self().get();
                }

                throw new IOException("Server unreachable");
            }
        }.observe(this, new StateObserver<Self>() {
            @Override
            public void onRunning() {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinished(DataWithState<Self> data) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onDone(Self info) {
                Intent intent = new Intent(LoginActivity.this, BrowserActivity.class);

                startActivity(intent);
                finish();
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "Login error.", e);

                // An I/O failure still opens the main screen, which then runs without the server.
                if (ApiErrors.cause(e) == ApiErrors.IO) {
                    Log.i(TAG, "IO error: going to offline mode.");

                    Intent intent = new Intent(LoginActivity.this, BrowserActivity.class);

                    startActivity(intent);
                    finish();
                } else if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                    Log.i(TAG, "Unauthorized: need to authenticate.");

                    // app.authRequest runs on a separate thread rather than the main thread. On
                    // success the retry is posted to the handler so startBradalinApp runs on the
                    // main thread again; on failure the activity finishes.
                    new Thread() {
                        @Override
                        public void run() {
                            if (app.authRequest(LoginActivity.this)) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startBradalinApp();
                                    }
                                });
                            } else {
                                finish();
                            }
                        }
                    }.start();
                } else {
                    // Any other failure shows a generic error and closes the activity.
                    app().toast(LoginActivity.this, R.string.error_unknown);
                    finish();
                }
            }
        }).execute();
    }
}
