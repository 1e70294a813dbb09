/*
 * Lets the user pick a writable location and returns it to the caller as an activity result. In
 * onCreate it sets the base class to stack every browser and never use the drawer, and it adds OK
 * and Cancel buttons in a footer. OK is enabled only when onFilesLoaded reports a listing whose
 * file has permWrite; OK then returns that file under ARG_SELECTED with RESULT_OK. Cancel, or Back
 * with an empty back stack, finishes with RESULT_CANCELED. createLauncher builds the Intent from
 * SelectorParams and turns the result back into an FFile.
 */
package net.bradalin.android.app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.BradalinSelectorFragment;
import net.bradalin.android.app.browser.mounts.BaseMountListFragment;
import net.bradalin.android.app.browser.mounts.SelectorMountListFragment;
import net.bradalin.android.app.files.FilesAware;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.model.FBundle;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.saf.MetadataCache.Root;
import net.bradalin.api.rest.v2.data.Mounts.Mount;
import net.bradalin.app.R;

public class SelectorActivity extends BaseBrowserActivity implements FilesAware {
    private static final String TAG = SelectorActivity.class.getName();

    /**
     * Intent extra keys, prefixed with the class name so they do not collide with other extras.
     */
    public static final String ARG_OK_ID = SelectorActivity.class.getName() + ".ARG_OK_ID";
    public static final String ARG_CANCEL_ID = SelectorActivity.class.getName() + ".ARG_CANCEL_ID";
    public static final String ARG_TITLE = SelectorActivity.class.getName() + ".ARG_TITLE";
    public static final String ARG_MOUNT = SelectorActivity.class.getName() + ".ARG_MOUNT";
    public static final String ARG_SELECTED = SelectorActivity.class.getName() + ".ARG_SELECTED";

    protected Button ok;
    protected Button cancel;
    protected FFile currentDir;
    protected Mount mount;
    protected OnBackPressedCallback cancelCallback;

    /**
     * The chosen file is sent back serialized under ARG_SELECTED, and the activity finishes.
     */
    protected void onSelect(FFile file) {
        Intent data = new Intent();

        data.putExtra(ARG_SELECTED, file);

        setResult(RESULT_OK, data);

        finish();
    }

    protected void onCancel() {
        setResult(RESULT_CANCELED);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate but before onResume, where the first browse happens, so the
        // first browser is already affected.
        stackBrowser = true;
        forceNoDrawer = true;

        ViewGroup footerContainer = findViewById(R.id.footer);

        View footer = getLayoutInflater().inflate(R.layout.frag_footer_buttons, footerContainer, false);

        footerContainer.addView(footer);

        ok = footer.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportFragmentManager().findFragmentById(R.id.frag);

                if (currentDir != null) {
                    onSelect(currentDir);
                }
            }
        });

        // The OK and Cancel labels come from string resource ids passed as int extras, with the
        // default labels as fallback.
        ok.setText(getIntent().getIntExtra(ARG_OK_ID, R.string.btn_ok));

        // Stays disabled until onFilesLoaded reports a writable listing.
        ok.setEnabled(false);

        cancel = footer.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        cancel.setText(getIntent().getIntExtra(ARG_CANCEL_ID, R.string.btn_cancel));

        footerContainer.setVisibility(View.VISIBLE);

        /*
         * HW back button
         */
        cancelCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onCancel();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, cancelCallback);

        withTitleSet(getIntent().getStringExtra(ARG_TITLE));

        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        // Returning to the root disables OK, so the root screen cannot confirm a
                        // selection.
                        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                            cancelCallback.setEnabled(true);

                            ok.setEnabled(false);
                        }  else {
                            cancelCallback.setEnabled(false);
                        }
                    }
                });

        if (getIntent().hasExtra(ARG_MOUNT)) {
            // Optional start mount; without it, the home screen is the mount list.
            mount = (Mount) getIntent().getSerializableExtra(ARG_MOUNT);
        }

        // Forces the back arrow; its click goes to the back dispatcher, so at the root it cancels
        // through cancelCallback.
        withBackNavigationEnabled(true);
    }

    @Override
    protected void showHomeScreen(Root root) {
        // A mount given in the intent opens at its root path "/" with no file to stat; otherwise
        // the mount list is shown.
        if (mount != null) {
            browse(mount, "/", null);
        } else {
            mounts();
        }
    }

    @Override
    public void browse(FilesProvider filesProvider, String statFile) {
        super.browse(filesProvider, statFile);
    }

    @Override
    protected BaseMountListFragment getMountListFragment() {
        return new SelectorMountListFragment();
    }

    @Override
    protected FileBrowserFragment getFileListFragment() {
        return new BradalinSelectorFragment();
    }

    /**
     * Wraps registerForActivityResult, so it must be called while the fragment is being created
     * (before it is started). The callback receives null for a cancel or a missing result intent.
     */
    public static ActivityResultLauncher<SelectorParams> createLauncher(Fragment fragment, ActivityResultCallback<FFile> callback) {
        return fragment.registerForActivityResult(
                new ActivityResultContract<SelectorParams, FFile>() {
                    @Override
                    public Intent createIntent(Context context, SelectorParams input) {
                        Intent intent = new Intent(context, SelectorActivity.class);

                        intent.putExtra(ARG_OK_ID, input.okId);
                        intent.putExtra(ARG_CANCEL_ID, input.cancelId);
                        intent.putExtra(ARG_TITLE, input.title);

                        if (input.mount != null) {
                            intent.putExtra(ARG_MOUNT, input.mount);
                        }

                        return intent;
                    }

                    @Override
                    public FFile parseResult(int resultCode, @Nullable Intent intent) {
                        // Anything other than RESULT_OK with an Intent yields null.
                        if (resultCode == Activity.RESULT_OK) {
                            if (intent != null) {
                                return (FFile) intent.getSerializableExtra(ARG_SELECTED);
                            }
                        }

                        return null;
                    }
                },
                callback
        );
    }

    @Override
    public void onFilesLoaded(FBundle fBundle) {
        // OK is enabled only for a non-null bundle whose file allows writing; every other case
        // clears currentDir, so a stale selection cannot be confirmed.
        if (fBundle == null || fBundle.file == null || !fBundle.file.permWrite) {
            ok.setEnabled(false);
            currentDir = null;
        } else {
            ok.setEnabled(true);
            currentDir = fBundle.file;
        }
    }

    /**
     * Carries the button label resource ids, the title and an optional start mount into
     * createIntent.
     */
    public static class SelectorParams {
        int okId;
        int cancelId;
        String title;
        Mount mount;

        public SelectorParams(
                int okId,
                int cancelId,
                @NonNull String title,
                @Nullable Mount mount
        ) {
            this.okId = okId;
            this.cancelId = cancelId;
            this.title = title;
            this.mount = mount;
        }
    }
}
