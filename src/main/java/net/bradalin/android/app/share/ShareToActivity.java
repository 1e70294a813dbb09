/*
 * Receives content shared from other apps, lets the user pick a destination folder through the
 * selector base class, queues uploads into that folder and then closes. ACTION_SEND can carry
 * text, which is written to a temporary file, a single stream, or both, and each is uploaded on
 * its own. ACTION_SEND_MULTIPLE uploads each stream URI in its list, and any other action reports
 * a failure. Every path through onSelect finishes the activity.
 */
package net.bradalin.android.app.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import net.bradalin.android.app.browser.SelectorActivity;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.foundation.services.UploadWorker;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.Slugify;
import net.bradalin.app.R;

public class ShareToActivity extends SelectorActivity {
    private static final String TAG = ShareToActivity.class.getName();

    /**
     * Builds a name like "text-3f2a9c1b.txt" from the first eight characters of a random UUID.
     */
    private String getRandomName(String prefix, String ext) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8) + "." + ext;
    }

    private void addTextUpload(String repoId, String path, String name, String text) {
        // The temporary file takes the upload's name and is queued by its path. An IOException is
        // reported with a snackbar, and the caller still goes on to the stream uploads and to
        // finish.
        String pathTmp = PathUtils.join(app().getTmpDir(), name);
        try (FileWriter fileWriter = new FileWriter(pathTmp)) {
            fileWriter.write(text);
            fileWriter.close();

            UploadWorker.uploadFile(this, repoId, path, pathTmp);
        } catch (IOException e) {
            Log.w(TAG, "Failed to create temporary file "+path, e);
            app().snack(this, R.string.share_to_failed);
        }
    }

    private void addUriUpload(String repoId, String path, Uri uri) {
        UploadWorker.uploadUri(this, repoId, path, uri);
    }

    @Override
    protected void onSelect(FFile target) {
        // A null target means nothing was selected, so the activity closes without uploading.
        if (target == null) {
            finish();
            return;
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        if (extras == null) {
            Log.w(TAG, "Share intent without extras.");
            app().snack(this, R.string.share_to_failed);
            finish();
            return;
        }

        if (Intent.ACTION_SEND.equals(action)) {
            if (extras.containsKey(Intent.EXTRA_TEXT)) {
                String subject = extras.getString(Intent.EXTRA_SUBJECT);

                String name = null;
                // A slug from the subject is used unchanged with no extension added; a null
                // subject or an empty slug falls back to a random .txt name.
                if (subject != null) {
                    name = Slugify.slugify(subject);
                }
                if (name == null || name.isEmpty()) {
                    name = getRandomName("text", "txt");
                }

                // Reading a CharSequence accepts styled text; only its plain string is uploaded.
                CharSequence text = extras.getCharSequence(Intent.EXTRA_TEXT);

                if (text != null) {
                    addTextUpload(target.mountId, target.path, name, text.toString());
                }
            }

            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                if (uri != null) {
                    addUriUpload(target.mountId, target.path, uri);
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                ArrayList<Uri> uris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                if (uris != null) {
                    for (Uri uri : uris) {
                        addUriUpload(target.mountId, target.path, uri);
                    }
                }
            }
        } else {
            Log.w(TAG, "Unsupported share action: "+action);
            app().snack(this, R.string.share_to_failed);
        }

        // Finishing happens after every branch, including the unsupported-action one, right after
        // its snackbar is shown.
        finish();
    }

    @Override
    protected void onCancel() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ok and cancel are the selector's buttons, relabelled for sharing.
        ok.setText(R.string.btn_share_to_share);
        cancel.setText(R.string.btn_share_to_cancel);
    }
}
