/*
 * Shows a share dialog for the file passed in the launching intent and acts on the user's choice.
 * Most choices start a background task that creates a link and passes it to another app, to the
 * clipboard or to an edit dialog; the remaining choice finds or creates a submount and opens the
 * internal share dialog. Each task observes itself, so its onChanged runs on the activity with the
 * running, done and error states. The edit path reopens the share dialog when editing is done. The
 * intent and clipboard paths finish the activity after use, and link errors go to onShareFailed.
 */
package net.bradalin.android.app.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;

import java.util.Locale;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.links.LinkEditDialogFragment;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.DataWithState;
import net.bradalin.android.foundation.ui.BradalinActivity;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class ShareFromActivity extends BradalinActivity<BradalinApp> {

    private final static String TAG = ShareFromActivity.class.getName();
    /**
     * Intent extra key under which the caller stores the serialized FFile to share.
     */
    public final static String ARG_TARGET = ShareFromActivity.class.getName() + ".ARG_TARGET";

    private void showShareDialog() {
        // The extra is read again each time the dialog is shown, so reopening it after an edit
        // shares the same target.
        FFile target = (FFile) getIntent().getSerializableExtra(ARG_TARGET);

        ShareAppsDialogFragment f = ShareAppsDialogFragment.createForLink(target);

        // The listener is tied to the dialog's lifecycle and is registered again for each new
        // dialog, so a reopened dialog gets a fresh listener under the same key.
        getSupportFragmentManager().setFragmentResultListener(ShareAppsDialogFragment.SHARE_RESULT, f,
            new FragmentResultListener() {
                @Override
                public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                    int action = result.getInt(ShareAppsDialogFragment.SHARE_ACTION);

                    // EDIT runs a link task with edit set and no intent, SHARE_INTENT runs one
                    // with the chosen intent, CLIPBOARD runs one with neither, and INTERNAL runs
                    // the submount task; any other value starts nothing and leaves the activity
                    // open.
                    if (action == ShareAppsDialogFragment.SHARE_ACTION_EDIT) {
                        ShareLinkTask task = new ShareLinkTask(target, null, true);
                        // Passing the task as its own observer, bound to this activity, delivers
                        // its states to its onChanged while the activity is alive.
                        task.observe(ShareFromActivity.this, task).execute();
                    } else if (action == ShareAppsDialogFragment.SHARE_ACTION_SHARE_INTENT) {
                        Intent intent = result.getParcelable(ShareAppsDialogFragment.SHARE_TARGET);
                        ShareLinkTask task = new ShareLinkTask(target, intent, false);
                        task.observe(ShareFromActivity.this, task).execute();
                    } else if (action == ShareAppsDialogFragment.SHARE_ACTION_SHARE_CLIPBOARD) {
                        ShareLinkTask task = new ShareLinkTask(target, null, false);
                        task.observe(ShareFromActivity.this, task).execute();
                    } else if (action == ShareAppsDialogFragment.SHARE_ACTION_SHARE_INTERNAL) {
                        ShareInternalTask task = new ShareInternalTask(target);
                        task.observe(ShareFromActivity.this, task).execute();
                    }
                }
            }
        );
        showDialog(f, ShareAppsDialogFragment.TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showShareDialog();
    }

    /**
     * Puts the password after the short URL whenever the link has one: for example, short URL
     * "s/abc" with password "pw1" gives "s/abc | pw1". Both the intent text and the clipboard use
     * it, so the password always travels with the link.
     */
    private String formatLinkText(Links.Link link) {
        String text = link.shortUrl;
        if (link.hasPassword) {
            text += " | "+link.password;
        }
        return text;
    }

    private String formatLinkSubject(Links.Link link) {
        return link.name;
    }

    /**
     * Opens the link editor full screen; only the DONE action reopens the share dialog, and any
     * other result leaves the activity as it is.
     */
    private void showEditLinkDialog(Links.Link link) {
        LinkEditDialogFragment f = LinkEditDialogFragment.create(this, link);

        getSupportFragmentManager().setFragmentResultListener(LinkEditDialogFragment.LINK_EDIT_RESULT, f,
            new FragmentResultListener() {
                @Override
                public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                    int action = result.getInt(LinkEditDialogFragment.LINK_EDIT_ACTION);

                    // back to the share dialog
                    if (action == LinkEditDialogFragment.LINK_EDIT_ACTION_DONE) {
                        showShareDialog();
                    }
                }
            }
        );
        showDialogFullscreen(f, LinkEditDialogFragment.TAG);
    }

    /**
     * HTTP errors whose code is one of the two limit errors produce a toast with the limit and
     * return without finishing, so the activity stays open. Every other error produces a generic
     * toast and closes the activity.
     */
    public void onShareFailed(Exception error) {
        if (error instanceof HttpException) {
            HttpException httpError = (HttpException)error;

            net.bradalin.api.rest.v2.data.Error err = httpError.getError();

            if (err != null && err.error != null && (
                err.error.code.equals("LinksMaxTotalLimitExceeded") ||
                err.error.code.equals("ReceiversMaxTotalLimitExceeded")
            )) {
                // Fallback shown when the error carries no limit; a "limit" extra of 25.0 gives
                // 25, while a value that is not a Double keeps 10.
                long limit = 10L;

                if (err.error.extra != null) {
                    Object limitExtra = err.error.extra.get("limit");
                    if (limitExtra instanceof Double) {
                        limit = ((Double) limitExtra).longValue();
                    }
                }

                app().toast(this, getResources().getString(R.string.link_create_max_links_error, limit));
                return;
            }
        }

        app().toast(this, R.string.link_create_error);
        finish();
    }

    /**
     * Creates or fetches the link in work() and delivers it in onChanged; a non-null intent
     * selects app sharing, otherwise edit selects the editor, and when neither is set the link
     * goes to the clipboard.
     */
    protected class ShareLinkTask extends DataTask<Links.Link> implements Observer<DataWithState<Links.Link>> {
        FFile target;
        Intent intent;
        boolean edit;

        public ShareLinkTask(FFile target, Intent intent, boolean edit) {
            this.target = target;
            this.intent = intent;
            this.edit = edit;
        }

        @Override
        protected Links.Link work() throws Exception {
            // create is called on every run, even for a target that already has a link; in that
            // case the result is returned without password changes.
            Links.Link link = app().api().mounts().mount(target.mountId).links().create(target.path);

            // The password is adjusted only for a target that had no link before, and only when
            // the local-security config flag is on. The returned link replaces the created one, so
            // hasPassword and password reflect the reset or the deletion.
            if (!target.hasLink) {
                if (getResources().getBoolean(R.bool.net_bradalin_app_config_enablelocalsecurity)) {
                    if (app().prefs().isSecurityDlPassword()) {
                        link = app().api().mounts().mount(target.mountId).links().link(link.id).password().reset();
                    } else {
                        link = app().api().mounts().mount(target.mountId).links().link(link.id).password().delete();
                    }
                }
            }

            return link;
        }

        @Override
        public void onChanged(DataWithState<Links.Link> link) {
            // The running state needs no action.
            if (link.getState() == DataWithState.State.STATE_RUNNING) {

            } else if (link.getState() == DataWithState.State.STATE_DONE) {
                Links.Link l = link.getData();

                String text = formatLinkText(l);
                String subject = formatLinkSubject(l);

                // The intent is checked before edit; the listener never sets both, and any text or
                // subject extras already on the chosen intent are overwritten.
                if (intent != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);

                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        onShareFailed(e);
                    }

                } else if (edit) {
                    showEditLinkDialog(l);
                } else {
                    ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Bradalin receiver", text);
                    clipboard.setPrimaryClip(clip);
                }

                // Only the edit path keeps the activity open, because the editor dialog lives on
                // it and may reopen the share dialog.
                if (!edit) {
                    finish();
                }
            } else if (link.getState() == DataWithState.State.STATE_ERROR) {
                onShareFailed(link.getError());
            }
        }
    }

    /**
     * Looks for an existing mount among the parent folder's files and creates a submount when none
     * is found, then opens the internal share dialog for that mount's id.
     */
    protected class ShareInternalTask extends DataTask<Mounts.Mount> implements Observer<DataWithState<Mounts.Mount>> {
        FFile target;

        public ShareInternalTask(FFile target) {
            this.target = target;
        }

        @Override
        protected Mounts.Mount work() throws Exception {
            Mounts.Mount sharedFolder = null;

            // Compares names case-insensitively with Locale.ROOT, so the match does not depend on
            // the device language; "Photos" matches "photos".
            String targetPath = PathUtils.parent(target.path);
            net.bradalin.api.rest.v2.data.Bundle bundle = app().api().mounts().mount(target.mountId).bundle(targetPath);

            // the first file matching the name decides; without a mount a new submount is created
            for (net.bradalin.api.rest.v2.data.Bundle.BundleFile file : bundle.files) {
                if (file.name.toLowerCase(Locale.ROOT).equals(target.name.toLowerCase(Locale.ROOT))) {
                    sharedFolder = file.mount;
                    break;
                }
            }

            if (sharedFolder == null) {
                sharedFolder = app().api().mounts().mount(target.mountId).createSubmount(target.name, target.path);
            }

            return sharedFolder;
        }

        @Override
        public void onChanged(DataWithState<Mounts.Mount> mount) {
            if (mount.getState() == DataWithState.State.STATE_RUNNING) {

            } else if (mount.getState() == DataWithState.State.STATE_DONE) {
                // The activity stays open under the full-screen dialog; nothing here finishes it.
                ShareInternalDialogFragment f = ShareInternalDialogFragment.create(ShareFromActivity.this, mount.getData().id);
                showDialogFullscreen(f, ShareInternalDialogFragment.TAG);
            } else if (mount.getState() == DataWithState.State.STATE_ERROR) {
                // On error the activity is not finished, so the user can choose again.
                Log.w(TAG, "Failed to create a submount.", mount.getError());
                app().toast(ShareFromActivity.this, R.string.share_error_create);
            }
        }
    }
}
