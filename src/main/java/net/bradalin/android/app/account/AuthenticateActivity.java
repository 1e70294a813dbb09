/*
 * Runs the browser-based OAuth sign-in for the account system. Depending on the incoming intent,
 * it shows an intro screen, opens the sign-in, sign-up or activation page in a custom tab, or
 * handles the redirect that comes back. Each sign-in URL carries a random state that is saved in
 * preferences and must match the redirect before the returned code is exchanged on a background
 * task for a refresh token and the user profile. It then creates or reuses the single account,
 * stores user data and the token, and answers the AccountAuthenticatorResponse passed in by the
 * authenticator if there is one. Failures, cancellations and the intro's cancel path answer that
 * response or show a toast, and then the activity finishes.
 */
package net.bradalin.android.app.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URLEncoder;
import java.util.UUID;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.intro.IntroActivity;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.ui.BradalinActivity;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.CustomTabsBrowser;
import net.bradalin.android.foundation.util.LocaleUtils;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.data.Self;
import net.bradalin.app.R;

public class AuthenticateActivity extends BradalinActivity<BradalinApp> {
    private static final String TAG = AuthenticateActivity.class.getName();

    /**
     * Action and extras used by LoginActivity to forward an activation link here, and by the intro
     * screen to return the user's choice.
     */
    public static final String ACTION_ACTIVATE_URL = AuthenticateActivity.class.getName() + ".ACTION_ACTIVATE_URL";
    public static final String ARG_URL = AuthenticateActivity.class.getName() + ".ARG_URL";
    public static final String ARG_INTRO_RESULT = AuthenticateActivity.class.getName() + ".ARG_INTRO_RESULT";

    /**
     * Choices the intro screen returns in ARG_INTRO_RESULT. RESULT_NONE is also produced when the
     * intro returns without OK or without a result intent, which leads to cancelling.
     */
    public static final int RESULT_CREATE_ACCOUNT = 101;
    public static final int RESULT_LOGIN = 102;
    public static final int RESULT_NONE = 103;

    /**
     * Passed to the intro launcher only as its input; createIntent does not use it.
     */
    public static final int REQ_INTRO_COMMAND = 181;

    /**
     * Preference key for the state of the most recently built sign-in URL. It is removed once a
     * redirect with a matching state has been accepted.
     */
    private static final String PREF_OAUTH_STATE = "oauth.state";

    /**
     * Carries the refresh token and the user profile from the background exchange to the
     * main-thread observer in finishLogin.
     */
    private static class LoginResult {
        String token;
        Self info;

        public LoginResult(String token, Self info) {
            this.token = token;
            this.info = info;
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleUtils.onAttach(context));
    }

    protected void openExternal(String url) {
        CustomTabsBrowser.open(AuthenticateActivity.this, url);
    }

    /**
     * Percent-encodes the OAuth redirect URL so it fits inside the redirect_uri query parameter;
     * if encoding throws, the raw URL is returned.
     */
    protected String getEncodedLoginRedirectUrl() {
        String url = app.getOAuthRedirectUrl();

        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
        }

        return url;
    }

    /**
     * Builds the authorization-code request URL against the app's server. Every call makes and
     * stores a new state that overwrites the previous one, so only the URL built last can be
     * completed. This also holds for the sign-up and activation URLs, which embed this URL.
     */
    protected String getAuthUrl() {
        // the redirect must bring back this state: a code from a sign-in the app did not start is not exchanged
        String state = UUID.randomUUID().toString();
        app.prefs().edit().putString(PREF_OAUTH_STATE, state).apply();
        String url = app.getServer() + "/oauth2/auth?redirect_uri=" + getEncodedLoginRedirectUrl() + "&response_type=code&client_id=" + app.getClientId() + "&scope=private&platform=android&state=" + state;

        // When the login-force configuration flag is set, force=true is appended after the state.
        if (getResources().getBoolean(R.bool.net_bradalin_app_config_loginforce)) {
            url += "&force=true";
        }

        return url;
    }

    /**
     * Encodes the whole authorization URL so it can be nested as a single redirect query value in
     * the sign-up and activation URLs.
     */
    protected String getEncodedAuthUrl() {
        String url = getAuthUrl();

        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
        }

        return url;
    }

    protected String getActivateUrl(String url) {
        try {
            url = url.replace("/signup/activate", "/signup/webactivate") + (url.contains("?") ? "&" : "?") + "redirect=" + getEncodedAuthUrl();
        } catch (Exception e) {
        }

        return url;
    }

    protected String getSignupUrl() {
        return getResources().getString(R.string.net_bradalin_app_config_create_account_url) + "?redirect=" + getEncodedAuthUrl() + "&platform=android";
    }

    protected void openLogin() {
        openExternal(getAuthUrl());
    }

    /**
     * With the internal-sign-up flag set, the sign-up page gets the encoded sign-in URL as
     * redirect, which also stores a new state. Otherwise the plain configured sign-up URL opens
     * and no state is created.
     */
    protected void openSignup() {
        if (getResources().getBoolean(R.bool.net_bradalin_app_config_createaccountinternal)) {
            openExternal(getSignupUrl());
        } else {
            openExternal(getResources().getString(R.string.net_bradalin_app_config_create_account_url));
        }
    }

    protected void openActivate(String url) {
        openExternal(getActivateUrl(url));
    }

    /**
     * Hands over to LoginActivity, which loads the signed-in user's profile and moves on to
     * BrowserActivity.
     */
    protected void startLogin() {
        Intent intent = new Intent(AuthenticateActivity.this, LoginActivity.class);

        startActivity(intent);
    }

    /**
     * Exchanges the authorization code for a refresh token and, only if one comes back, fetches
     * the user's profile off the main thread. A null token yields a null result, which the
     * observer sends to onError.
     */
    protected void finishLogin(final String authCode) {
        new DataTask<LoginResult>() {

            @Override
            protected LoginResult work() throws Exception {
                String refreshToken = app.exchangeCodeForRefreshToken(authCode);

                if (refreshToken != null) {
                    Self userInfo = app.api().self().get();

                    return new LoginResult(refreshToken, userInfo);
                }

                return null;
            }
        }.observe(this, new StateObserver<LoginResult>() {
            @Override
            public void onDone(LoginResult loginResult) {
                if (loginResult == null) {
                    // the server gave no refresh token
                    onError(null);
                    return;
                }

                // Only one account of this type is kept: the first existing one is reused, and
                // otherwise a new one is named after the e-mail, or after the app name when the
                // e-mail is null or empty.
                AccountManager accountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);

                Account account = null;
                Account accounts[] = accountManager.getAccountsByType(app.getAccountType());

                if (accounts.length > 0) {
                    account = accounts[0];
                }

                if (account == null) {
                    String accountName = loginResult.info.email;

                    if (accountName == null || accountName.isEmpty()) {
                        accountName = getResources().getString(R.string.app_name);
                    }

                    accountManager.addAccountExplicitly(new Account(accountName, app.getAccountType()), null, null);
                    // The new account is read back through app.getAccount(); the null check below
                    // skips storing user data and the token if that yields nothing.
                    account = app.getAccount();
                }

                // If a different user signs in than the one last stored, that user's settings and
                // media uploads are reset before the new id is saved. When no id is stored yet,
                // nothing is reset.
                String lastAccountUserId = app.prefs().getLoginAccountUserId();
                if (lastAccountUserId != null && !loginResult.info.id.equals(lastAccountUserId)) {
                    app.resetUserSettings();
                    app.resetMediaUploads();
                }
                app.prefs().setLoginAccountUserId(loginResult.info.id);

                if (account != null) {
                    accountManager.setUserData(account, "user.email", loginResult.info.email);
                    accountManager.setUserData(account, "user.id", loginResult.info.id);
                    accountManager.setUserData(account, "user.name", loginResult.info.firstName + " " + loginResult.info.lastName);
                    // The refresh token is stored under the auth token type "oauth", so
                    // getAuthToken in BradalinAccountAuthenticator can return it from the cache
                    // when asked for that type.
                    accountManager.setAuthToken(account, "oauth", loginResult.token);
                }

                // The result carries the token under both the standard AccountManager key and the
                // app's own key.
                Bundle result = new Bundle();

                result.putString(AccountManager.KEY_ACCOUNT_NAME, loginResult.info.email);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, app.getAccountType());
                result.putString(AccountManager.KEY_AUTHTOKEN, loginResult.token);
                result.putString(ABradalinApp.KEY_BRADALIN_AUTHTOKEN, loginResult.token);

                // Answers the account manager request that opened this activity, if any; otherwise
                // only the hand-over to LoginActivity happens.
                AccountAuthenticatorResponse accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

                if (accountAuthenticatorResponse != null) {
                    accountAuthenticatorResponse.onResult(result);
                }

                startLogin();
                finish();
            }

            @Override
            public void onError(Exception e) {
                // Maps the failure to an account manager error code. HTTP errors classified as
                // unauthorized, I/O or bad request get the matching codes, and anything else,
                // including the null exception for a missing token, is reported as cancelled.
                int errorCode = AccountManager.ERROR_CODE_CANCELED;

                if (e instanceof HttpException) {
                    int cause = ApiErrors.cause(e);

                    if (cause == ApiErrors.UNAUTHORIZED) {
                        errorCode = AccountManager.ERROR_CODE_BAD_AUTHENTICATION;
                    } else if (cause == ApiErrors.IO) {
                        errorCode = AccountManager.ERROR_CODE_NETWORK_ERROR;
                    } else if (cause == ApiErrors.BADREQUEST) {
                        errorCode = AccountManager.ERROR_CODE_BAD_REQUEST;
                    }
                }

                AccountAuthenticatorResponse accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

                // Without a waiting response, the failure is only shown as a toast.
                if (accountAuthenticatorResponse != null) {
                    accountAuthenticatorResponse.onError(errorCode, getResources().getString(R.string.error_authentication_failed));
                } else {
                    app.toastBg(AuthenticateActivity.this, R.string.error_authentication_failed);
                }

                finish();
            }
        }).execute();
    }

    /**
     * Restarts the app when the server's redirect reports loggedout=true.
     */
    void finishLogout() {
        app().restart();
    }

    /**
     * Logs the OAuth error code and description, shows a generic failure toast and closes the
     * activity.
     */
    void finishError(String code, String error) {
        Log.i(TAG, "Authentication failed, code " + code + ", description " + error);
        app.toastBg(AuthenticateActivity.this, R.string.error_authentication_failed);
        finish();
    }

    /**
     * Handles the browser's redirect back into the app. The checks run in order: a code wins over
     * loggedout, which wins over error, and a URI with none of them leaves the activity open
     * without doing anything.
     */
    private void handleOAuthRedirect(Uri uri) {
        if (uri == null) {
            return;
        }

        String code = uri.getQueryParameter("code");
        if (code != null) {
            // The code is exchanged only when the redirect's state equals the stored one. A
            // missing stored state, for example after it was already consumed, fails with
            // invalid_state.
            String state = app.prefs().get().getString(PREF_OAUTH_STATE, null);
            if (state == null || !state.equals(uri.getQueryParameter("state"))) {
                finishError("invalid_state", "the sign-in was not started here");
                return;
            }
            // Removing the state before the exchange makes a replay of the same redirect fail the
            // check instead of exchanging the code again.
            app.prefs().edit().remove(PREF_OAUTH_STATE).apply();
            finishLogin(code);
            return;
        }

        Boolean loggedOut = uri.getBooleanQueryParameter("loggedout", false);

        if (loggedOut) {
            finishLogout();
            return;
        }

        String error = uri.getQueryParameter("error");
        if (error != null) {
            String errorDescription = uri.getQueryParameter("error_description");

            // An error without a description is still reported, with a default text.
            if (errorDescription == null) {
                errorDescription = "unknown error";
            }

            finishError(error, errorDescription);
        }
    }

    /**
     * Dispatches on the action. An activation link from LoginActivity opens the web activation
     * page, a VIEW intent is the OAuth redirect, and any other intent, such as the
     * authenticator's, which sets no action, shows the intro first.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_ACTIVATE_URL.equals(action)) {
            String url = intent.getStringExtra(ARG_URL);

            openActivate(url);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            handleOAuthRedirect(intent.getData());
        } else {
            launchIntro.launch(REQ_INTRO_COMMAND);
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity is started, as the
     * activity result API requires. The contract turns a cancelled intro, or one with no result
     * intent, into RESULT_NONE.
     */
    private final ActivityResultLauncher<Integer> launchIntro = registerForActivityResult(new ActivityResultContract<Integer, Integer>() {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, Integer input) {
            return new Intent(context, IntroActivity.class);
        }

        @Override
        public Integer parseResult(int resultCode, @Nullable Intent intent) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                return intent.getIntExtra(AuthenticateActivity.ARG_INTRO_RESULT, AuthenticateActivity.RESULT_NONE);
            } else {
                return AuthenticateActivity.RESULT_NONE;
            }
        }
    }, new ActivityResultCallback<Integer>() {
        @Override
        public void onActivityResult(Integer introResult) {
            // Sign-up and sign-in open the browser and this activity finishes; the browser's
            // redirect later comes back through a VIEW intent.
            if (introResult == RESULT_CREATE_ACCOUNT) {
                openSignup();
            } else if (introResult == RESULT_LOGIN) {
                openLogin();
            } else {
                // Any other choice cancels: the waiting response gets ERROR_CODE_CANCELED with the
                // failure message, and LoginActivity is started anyway.
                Intent resultIntent = new Intent();
                Bundle result = new Bundle();
                result.putInt(AccountManager.KEY_ERROR_CODE,
                        AccountManager.ERROR_CODE_CANCELED);
                result.putString(AccountManager.KEY_ERROR_MESSAGE,
                        getResources().getString(R.string.error_authentication_failed));
                resultIntent.putExtras(result);
                AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                if (response != null) {
                    response.onResult(result);
                }
                startLogin();
            }
            // Runs on every branch, closing this activity once the intro has returned.
            finish();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticate);

        // Back does not leave the flow; it shows the intro again, and the intro's result decides
        // between sign-up, sign-in and cancel.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                launchIntro.launch(REQ_INTRO_COMMAND);
            }
        });

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent delivered to the running activity goes through the same dispatch as the first
        // one.
        super.onNewIntent(intent);

        handleIntent(intent);
    }

}
