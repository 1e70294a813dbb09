/*
 * Connects the system account manager to this app's sign-in. When an account is added, or a token
 * is requested but none is cached, it returns an intent for AuthenticateActivity carrying the
 * caller's response object, and that activity answers the response when sign-in ends. Only one
 * account per type is allowed, and tokens already cached by the account manager are returned
 * directly. The remaining operations return null.
 */
package net.bradalin.android.app.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.app.R;

public class BradalinAccountAuthenticator extends AbstractAccountAuthenticator {

    private static final String TAG = BradalinAccountAuthenticator.class.getName();
    Context ctx;

    public BradalinAccountAuthenticator(Context context) {
        super(context);
        ctx = context;
    }

    /**
     * Wraps an AuthenticateActivity intent in a KEY_INTENT bundle for the account manager to
     * launch. The response extra lets the activity report the result back, and the feature and
     * option arguments are not used.
     */
    private Bundle getAuthenticatorActivity(
            AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        final Intent intent = new Intent(ctx, AuthenticateActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle ret = new Bundle();
        ret.putParcelable(AccountManager.KEY_INTENT, intent);
        return ret;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        final AccountManager accountManager = AccountManager.get(ctx);

        // A second account of the same type is refused with an unsupported-operation error and a
        // toast instead of starting sign-in.
        if (accountManager.getAccountsByType(accountType).length > 0) {
            final Bundle ret = new Bundle();

            ret.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
            ret.putString(AccountManager.KEY_ERROR_MESSAGE, ctx.getResources().getString(R.string.auth_max_1_account));

            ((ABradalinApp) ctx.getApplicationContext()).toastBg(ctx, R.string.auth_max_1_account);

            return ret;
        } else {
            return getAuthenticatorActivity(response, accountType, authTokenType, requiredFeatures, options);
        }
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account, String authTokenType, Bundle options)
            throws NetworkErrorException {
        AccountManager accountManager = AccountManager.get(ctx);
        // peekAuthToken only reads the account manager's cache; after sign-in,
        // AuthenticateActivity has stored the refresh token there under type "oauth".
        String authToken = accountManager.peekAuthToken(account, authTokenType);

        if (authToken != null) {
            final Bundle result = new Bundle();

            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            result.putString(ABradalinApp.KEY_BRADALIN_AUTHTOKEN, authToken);

            return result;
        }

        // With no cached token, returning the intent makes the caller start the sign-in flow,
        // whose result comes back through the response.
        return getAuthenticatorActivity(response, account.type, authTokenType, null, null);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The same fixed label is returned for every token type.
        return "OAuth2 Token";
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

}
