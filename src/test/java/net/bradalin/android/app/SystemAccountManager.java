package net.bradalin.android.app;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.bradalin.android.app.account.BradalinAccountAuthenticator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/** The system's part of AccountManager.addAccount and getAuthToken: asks the app's authenticator, starts the activity
 * it names and waits for that activity's answer. */
@Implements(AccountManager.class)
public class SystemAccountManager extends ShadowAccountManager {

    /**
     * One call of the authenticator, addAccount or getAuthToken; the response lets a later
     * activity give the answer.
     */
    private interface Request {
        Bundle ask(BradalinAccountAuthenticator authenticator, AccountAuthenticatorResponse response) throws Exception;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return run(activity, (authenticator, response) ->
                authenticator.addAccount(response, accountType, authTokenType, requiredFeatures, addAccountOptions));
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return run(activity, (authenticator, response) -> authenticator.getAuthToken(response, account, authTokenType, options));
    }

    /**
     * The answer comes either at once, as the bundle the authenticator returns, or later through
     * the response, once the activity it names has finished.
     */
    private static AccountManagerFuture<Bundle> run(Activity activity, Request request) {
        CompletableFuture<Bundle> answer = new CompletableFuture<>();
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                // Called through the response, usually by the activity the authenticator started.
                answer.complete(value);
            }

            // Nothing to do: the future stays open until a result or an error arrives.
            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // The error code is dropped; only the message reaches the caller.
                answer.completeExceptionally(new AuthenticatorException(errorMessage));
            }
        });
        try {
            // A new authenticator for each request, made on the application.
            Bundle result = request.ask(new BradalinAccountAuthenticator(RuntimeEnvironment.getApplication()), response);
            Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
            // Without an intent the bundle is the answer itself, such as a token or an error code
            // and message.
            if (intent == null) {
                answer.complete(result);
            } else {
                // Posted to the main looper, so the start is recorded when the test idles the
                // looper, as the system would start it later.
                new Handler(Looper.getMainLooper()).post(() -> activity.startActivity(intent));
            }
        } catch (Exception e) {
            // A throw from the authenticator fails the future; getResult then reports it as an
            // AuthenticatorException.
            answer.completeExceptionally(e);
        }
        return new AccountManagerFuture<Bundle>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return answer.cancel(mayInterruptIfRunning);
            }

            @Override
            public boolean isCancelled() {
                return answer.isCancelled();
            }

            @Override
            public boolean isDone() {
                return answer.isDone();
            }

            @Override
            public Bundle getResult() throws AuthenticatorException {
                // Bounded, so a test whose activity never answers fails instead of hanging.
                return getResult(60, TimeUnit.SECONDS);
            }

            @Override
            public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
                try {
                    return answer.get(timeout, unit);
                } catch (ExecutionException e) {
                    // The cause carries the authenticator's own error, not the wrapper.
                    throw new AuthenticatorException(e.getCause());
                } catch (Exception e) {
                    // A timeout, an interrupt or a cancel also surfaces as an
                    // AuthenticatorException.
                    throw new AuthenticatorException(e);
                }
            }
        };
    }
}
