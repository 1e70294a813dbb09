/*
 * Starts the external vault app, optionally passing it one repository id. When that app is not
 * installed, it opens the app's store listing instead.
 */
package net.bradalin.android.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import net.bradalin.app.R;

public class VaultIntegration {

    private static final String TAG = VaultIntegration.class.getName();

    private VaultIntegration() {
    }

    public static void openVaultApp(Activity activity) {
        open(activity, null);
    }

    public static void openVaultRepo(Context context, String vaultId) {
        open(context, vaultId);
    }

    // the Vault app when installed, else its store page
    private static void open(Context context, String vaultId) {
        String vaultPackage = context.getString(R.string.net_bradalin_app_config_vault_package);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(vaultPackage);

        if (intent == null) {
            // The market URI is handled by an app store; the vault id is not passed on in this
            // branch.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + vaultPackage));
        } else if (vaultId != null) {
            intent.putExtra(vaultPackage + ".REPO_ID", vaultId);
        }

        // Needed because openVaultRepo accepts any Context, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No application to open the vault.", e);
        }
    }
}
