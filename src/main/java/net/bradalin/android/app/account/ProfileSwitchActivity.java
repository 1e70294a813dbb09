/*
 * Lets the user point the app at another server by loading a small JSON profile and confirming it.
 * A profile arrives in one of two ways. A VIEW intent with the profile MIME type has its data URI
 * kept in profileUri and read on the next onStart. Otherwise a host name typed into
 * ProfileUrlDialogFragment is turned into an https URL and read at once. Both paths run
 * ReadProfileTask in the background and send its outcome to profileSwitchDone or
 * profileSwitchError. A readable profile opens ConfirmProfileDialog, which stores the base URL and
 * app name through the app object and closes the activity, while each failure shows a toast and
 * finishes.
 */
package net.bradalin.android.app.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.ui.BradalinActivity;
import net.bradalin.android.foundation.ui.dialogs.BradalinDialogFragment;
import net.bradalin.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSwitchActivity extends BradalinActivity<ABradalinApp> {
    private static final String TAG = ProfileSwitchActivity.class.getName();

    /**
     * Intent extra, reused as a dialog argument key. When true, confirming does not start a new
     * LoginActivity, and onStart does not close the activity by itself while no profile is
     * pending.
     */
    public static final String ARG_RUN_FROM_LOGIN = ProfileSwitchActivity.class.getName() + ".RUN_FROM_LOGIN";
    public static final String ARG_BASE_URL = ProfileSwitchActivity.class.getName() + ".BASE_URL";
    public static final String ARG_APP_NAME = ProfileSwitchActivity.class.getName() + ".APP_NAME";

    public static final String MIME_BRADALIN_PROFILE = "application/x-bradalin-profile";

    /**
     * Keys in the profile JSON: base and version are read with getString and getInt, so both are
     * required, while name is read with optString and may be absent.
     */
    public static final String PROFILE_ATTR_BASE = "base";
    public static final String PROFILE_ATTR_NAME = "name";
    public static final String PROFILE_ATTR_VERSION = "version";

    /**
     * Sets the from-login extra, so onStart leaves the activity open while the URL dialog is
     * showing.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ProfileSwitchActivity.class);
        intent.putExtra(ARG_RUN_FROM_LOGIN, true);
        context.startActivity(intent);
    }

    /**
     * Data URI from a VIEW intent that is still waiting to be read. onStart sets it back to null
     * once the read has started.
     */
    String profileUri;
    boolean runFromLogin = false;

    /**
     * Reads the whole stream as UTF-8 and parses it as a single JSON object. readLine strips line
     * breaks, which does no harm between JSON tokens. The finally block closes the stream even
     * when reading throws, and a failed close is ignored so it cannot replace the read result.
     */
    private JSONObject readProfileData(InputStream stream) throws IOException, JSONException {
        BufferedReader buffReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder builder = new StringBuilder();

        String line;
        try {
            while ((line = buffReader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            try {
                stream.close();
            } catch (IOException ignore) {
                // swallow.
            }
        }

        return new JSONObject(builder.toString());
    }

    /**
     * Maps a task failure to a toast: a JSONException gets the bad-profile message, while an
     * IOException or any other exception gets the IO message. The activity is finished in every
     * branch.
     */
    private void profileSwitchError(Exception e) {
        if (e instanceof IOException) {
            Log.w(TAG, "Failed to read profile.", e);
            app().toast(ProfileSwitchActivity.this, R.string.profile_setup_io_error);
        } else if (e instanceof JSONException) {
            Log.w(TAG, "Failed to parse profile.", e);
            app().toast(ProfileSwitchActivity.this, R.string.profile_setup_bad_profile);
        } else {
            Log.w(TAG, "Failed to read profile.", e);
            app().toast(ProfileSwitchActivity.this, R.string.profile_setup_io_error);
        }
        finish();
    }

    /**
     * A null profile, a missing base or version, or a version that is not an integer all count as
     * a bad profile, because getString and getInt throw JSONException in those cases. A missing
     * name becomes null, which the dialog later treats as a reset of the app name.
     */
    private void profileSwitchDone(JSONObject profile) {

        if (profile != null) {
            try {
                askProfileSetup(profile.getString(PROFILE_ATTR_BASE), profile.optString(PROFILE_ATTR_NAME, null), profile.getInt(PROFILE_ATTR_VERSION));
            } catch (JSONException e) {
                Log.w(TAG, "Failed to parse profile.", e);
                app().toast(ProfileSwitchActivity.this, R.string.profile_setup_bad_profile);
                finish();
            }
        } else {
            Log.w(TAG, "Failed to read profile.");
            app().toast(ProfileSwitchActivity.this, R.string.profile_setup_bad_profile);
            finish();
        }
    }

    /**
     * The values go through fragment arguments, so the dialog can rebuild itself from them if the
     * framework recreates it.
     */
    private void askProfileSetup(String baseUrl, String appName, int version) {
        ConfirmProfileDialog dlg = new ConfirmProfileDialog();
        Bundle args = new Bundle();

        args.putString(ARG_APP_NAME, appName);
        args.putString(ARG_BASE_URL, baseUrl);
        args.putBoolean(ARG_RUN_FROM_LOGIN, runFromLogin);

        dlg.setArguments(args);

        dlg.show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A pending profile URI is read here, after the activity is visible, and the result comes
        // back through the observer. With no pending URI, an activity not opened from login that
        // shows no fragment has nothing left to do and closes.
        if (profileUri != null) {
            new ReadProfileTask(profileUri).observe(ProfileSwitchActivity.this, new StateObserver<JSONObject>() {
                @Override
                public void onDone(JSONObject profile) {
                    profileSwitchDone(profile);
                }

                @Override
                public void onError(Exception e) {
                    profileSwitchError(e);
                }
            }).execute();
            // Cleared so that a later onStart, for example after returning from another app, does
            // not start the same read again.
            profileUri = null;
        } else if (!runFromLogin && getSupportFragmentManager().getFragments().isEmpty()) {
            // done, unless the question is still open
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Uri uri = intent.getData();

        runFromLogin = intent.getBooleanExtra(ARG_RUN_FROM_LOGIN, false);

        // Flavours whose profile-switch flag is false close at once.
        if (!getResources().getBoolean(R.bool.net_bradalin_app_config_profileswitch)) {
            Log.w(TAG, "Attempted a profile switch on a flavour not allowed to do so.");
            finish();
        }

        // A VIEW intent must carry the profile MIME type, or the activity closes. Any other
        // action, including the one sent by start(), shows the URL dialog instead.
        if (Intent.ACTION_VIEW.equals(action)) {
            if (type != null && MIME_BRADALIN_PROFILE.equals(type) && getResources().getBoolean(R.bool.net_bradalin_app_config_profileswitch)) {
                // Only stored here. The read itself starts in onStart.
                profileUri = uri.toString();
            } else {
                finish();
            }
        } else {
            showDialog(ProfileUrlDialogFragment.create(), ProfileUrlDialogFragment.TAG);
        }
    }

    /**
     * Inner class, so work() can use the activity's content resolver and readProfileData.
     */
    private class ReadProfileTask extends DataTask<JSONObject> {
        String profileUri;

        public ReadProfileTask(String profileUri) {
            this.profileUri = profileUri;
        }

        @Override
        protected JSONObject work() throws IOException, JSONException {
            if (profileUri.startsWith("file://") || profileUri.startsWith("content://")) {
                Uri uri = Uri.parse(profileUri);
                return readProfileData(getContentResolver().openInputStream(uri));
            } else {
                URL url = new URL(profileUri);
                return readProfileData(url.openStream());
            }
        }
    }

    /**
     * Static nested dialog that takes all its input from its arguments, so the framework can
     * recreate it.
     */
    public static class ConfirmProfileDialog extends BradalinDialogFragment<BradalinApp> {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            String appName = args.getString(ARG_APP_NAME);
            String baseUrl = args.getString(ARG_BASE_URL);
            boolean runFromLogin = args.getBoolean(ARG_RUN_FROM_LOGIN);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.profile_setup_title)
                    .setMessage(getResources().getString(R.string.profile_setup_message, baseUrl))
                    .setPositiveButton(R.string.profile_setup_yes, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming stores the new server. It then sets the profile's app
                            // name, or resets the name when the profile had none.
                            app().setServer(baseUrl);
                            if (appName != null) {
                                app().setAppName(appName);
                            } else {
                                app().resetAppName();
                            }
                            // When not opened from login, a LoginActivity is started with
                            // ACTION_MAIN so the user can sign in against the new server.
                            if (!runFromLogin) {
                                Intent intent = new Intent(getContext(), LoginActivity.class);
                                intent.setAction(Intent.ACTION_MAIN);
                                startActivity(intent);
                            }
                            dismiss();
                            // getActivity returns null once the fragment is detached, so the check
                            // avoids a NullPointerException when finishing.
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    }).setNegativeButton(R.string.profile_setup_no, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining leaves all settings unchanged and just closes the
                            // activity.
                            dismiss();
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Asks for a host name and loads that host's profile.
     */
    public static class ProfileUrlDialogFragment extends BradalinDialogFragment<BradalinApp> {
        public static final String TAG = ProfileUrlDialogFragment.class.getName();

        public static ProfileUrlDialogFragment create() {
            return new ProfileUrlDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = requireActivity().getLayoutInflater();

            View layout = inflater.inflate(R.layout.frag_profile_url, null);

            final EditText text = (EditText) layout.findViewById(R.id.profile_url);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.profile_url_title)
                    .setView(layout)
                    .setPositiveButton(R.string.profile_url_ok, new AlertDialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String url = "https://" + text.getText() + "/profile";
                            // The cast holds only while this dialog is hosted by
                            // ProfileSwitchActivity.
                            final ProfileSwitchActivity activity = (ProfileSwitchActivity) requireActivity();
                            // The task is observed by the activity rather than by this dialog, so
                            // its result still arrives after the dismiss below.
                            activity.new ReadProfileTask(url).observe(activity, new StateObserver<JSONObject>() {
                                @Override
                                public void onDone(JSONObject profile) {
                                    activity.profileSwitchDone(profile);
                                }

                                @Override
                                public void onError(Exception e) {
                                    activity.profileSwitchError(e);
                                }
                            }).execute();
                            dismiss();
                        }
                    }).setNegativeButton(R.string.profile_url_cancel, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    });

            final AlertDialog dialog = builder.create();

            // Enables the OK button only while the field holds at least one character. The check
            // runs again on each edit.
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    validate();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }

                private void validate() {
                    if (isValid()) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }

                private boolean isValid() {
                    return text.getText().toString().length() > 0;
                }
            });

            return dialog;
        }
    }
}
