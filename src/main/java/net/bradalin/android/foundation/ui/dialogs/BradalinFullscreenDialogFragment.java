/*
 * Dialog base that wraps subclass content in a shared layout with an optional title, icon and
 * button, all placed in a ScrollView. The Builder collects the texts and icon, and the Builder
 * constructor copies only the set values into the arguments. onCreateView hides each view whose
 * key is absent. The fragment can be shown as a normal dialog or, through showFullscreen, added to
 * the activity's content container on the back stack. shownFullscreen records which way it was
 * shown so dismiss removes it the matching way.
 */
package net.bradalin.android.foundation.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;

public abstract class BradalinFullscreenDialogFragment<A extends ABradalinApp> extends BradalinDialogFragment<A> {
    /**
     * Argument keys; whether a key is present, not its value, decides whether the matching view is
     * shown.
     */
    public static String ARG_TITLE = BradalinDialogFragment.class.getName() + ".ARG_TITLE";
    public static String ARG_BUTTON = BradalinDialogFragment.class.getName() + ".ARG_BUTTON";
    public static String ARG_ICON = BradalinDialogFragment.class.getName() + ".ARG_ICON";

    /**
     * Set by showFullscreen and read by dismiss.
     */
    boolean shownFullscreen = false;

    public BradalinFullscreenDialogFragment() {
        // start with an empty arguments bundle so it can be filled in later
        this.setArguments(new Bundle());
    }

    /**
     * parent is the ScrollView; return the view unattached, because onCreateView adds it, and a
     * ScrollView takes only one child.
     */
    protected abstract View getDialogContent(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState);

    public BradalinFullscreenDialogFragment(Builder builder) {
        this();

        // only what the builder was given: a missing key hides its view
        Bundle args = getArguments();
        if (builder.title != null) {
            args.putString(ARG_TITLE, builder.title);
        }
        // An icon id of 0 counts as no icon and leaves the icon view hidden.
        if (builder.iconId != 0) {
            args.putInt(ARG_ICON, builder.iconId);
        }
        if (builder.button != null) {
            args.putString(ARG_BUTTON, builder.button);
        }
        this.setArguments(args);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        if (args == null) {
            // Not reached with either constructor here, since both set a bundle.
            return null;
        }

        // The wrapper layout must contain dlg_title, dlg_button, dlg_icon and dlg_content.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.dlg_wrapper, container, false);

        if (args.containsKey(ARG_TITLE)) {
            ((TextView) root.findViewById(R.id.dlg_title)).setText(args.getString(ARG_TITLE));
        } else {
            root.findViewById(R.id.dlg_title).setVisibility(View.GONE);
        }

        if (args.containsKey(ARG_BUTTON)) {
            ((Button) root.findViewById(R.id.dlg_button)).setText(args.getString(ARG_BUTTON));
        } else {
            root.findViewById(R.id.dlg_button).setVisibility(View.GONE);
        }

        // Attached even when the button is hidden. A click reports ACTION_OK but does not dismiss,
        // so the handler decides.
        root.findViewById(R.id.dlg_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeActionHandler(OnDialogAction.ACTION_OK);
            }
        });

        if (getArguments().containsKey(ARG_ICON)) {
            ((ImageView) root.findViewById(R.id.dlg_icon)).setImageResource(args.getInt(ARG_ICON));
        } else {
            root.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
        }

        ScrollView content = (ScrollView) root.findViewById(R.id.dlg_content);
        View dialogContent = getDialogContent(inflater, content, savedInstanceState);

        // dlg_content must start empty, because a ScrollView rejects a second child.
        content.addView(dialogContent);

        return root;
    }


    /**
     * Does nothing before the view exists; a title view hidden for lack of ARG_TITLE stays hidden
     * after this.
     */
    public void setTitle(String title) {
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.dlg_title)).setText(title);
        }
    }

    /**
     * A non-null subtitle is set and shown, and null hides the view; nothing happens before the
     * view exists.
     */
    public void setSubtitle(String subtitle) {
        if (getView() != null) {
            if (subtitle != null) {
                ((TextView) getView().findViewById(R.id.dlg_subtitle)).setText(subtitle);
                getView().findViewById(R.id.dlg_subtitle).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.dlg_subtitle).setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        // Must be requested before the dialog gets its content, which the base class sets later.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dlg;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tied to this fragment's lifecycle and always enabled, so back routes through dismiss,
        // which picks the pop or the dialog dismiss.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                dismiss();
            }
        });
    }

    /**
     * Resource ids are resolved to strings immediately through ctx, so the context must be usable
     * when the setters are called.
     */
    public static class Builder {
        String title;
        String button;
        int iconId;
        Context ctx;


        public Builder(Context ctx) {
            this.ctx = ctx;
        }

        public Builder setTitle(int titleId) {
            this.title = ctx.getResources().getString(titleId);

            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;

            return this;
        }

        public Builder setButtonText(int buttonTextId) {
            this.button = ctx.getResources().getString(buttonTextId);

            return this;
        }

        public Builder setButtonText(String buttonText) {
            this.button = buttonText;

            return this;
        }

        public Builder setIcon(int iconId) {
            this.iconId = iconId;

            return this;
        }
    }

    /**
     * Use instead of show(). The transaction puts the fragment in android.R.id.content and pushes
     * a back stack entry under tag for dismiss to pop.
     */
    public void showFullscreen(FragmentManager mgr, String tag) {
        shownFullscreen = true;

        FragmentTransaction trans = mgr.beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.add(android.R.id.content, this).addToBackStack(tag).commit();
    }

    @Override
    public void dismiss() {
        if (shownFullscreen) {
            // Pops the entry that showFullscreen pushed.
            getParentFragmentManager().popBackStack();
        } else {
            super.dismiss();
        }
    }
}
