/*
 * Shows a full-screen editor for one shared link and pushes each change to the REST API right
 * away. A link is either a Links.Link, which uses the links endpoints, or any other BaseLink,
 * which uses the receivers endpoints. Each UI handler starts a small DataTask. That task observes
 * its own state and, on success, swaps in the server's returned copy of the link, redraws the view
 * with refresh() and reports an action code to the parent through a fragment result. The edited
 * link lives in the fragment's arguments and saved state, so updates survive recreation.
 */
package net.bradalin.android.app.browser.links;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.lifecycle.Observer;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.text.DateFormat;
import java.util.Date;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.DataWithState;
import net.bradalin.android.foundation.ui.dialogs.BradalinDialogFragment;
import net.bradalin.android.foundation.ui.dialogs.BradalinFullscreenDialogFragment;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.data.BaseLink;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.app.R;

public class LinkEditDialogFragment
        extends BradalinFullscreenDialogFragment<BradalinApp>
{
    public final static String TAG = LinkEditDialogFragment.class.getName();

    private static final boolean SHOW_SUBTITLE = false;
    private static final boolean SHOW_CAPTION = false;

    /**
     * Action codes sent under the LINK_EDIT_ACTION key of the LINK_EDIT_RESULT bundle, so the
     * parent can tell which kind of change took place.
     */
    public final static int LINK_EDIT_ACTION_REMOVED = 0;
    public final static int LINK_EDIT_ACTION_URL_CHANGED = 1;
    public final static int LINK_EDIT_ACTION_PASSWORD_CHANGED = 2;
    public final static int LINK_EDIT_ACTION_VALIDITY_CHANGED = 3;
    public final static int LINK_EDIT_ACTION_DONE = 4;

    private static final String ARG_LINK = LinkEditDialogFragment.class.getName()
            + ".ARG_LINK";

    public static final String LINK_EDIT_RESULT = LinkEditDialogFragment.class.getName()
            + ".LINK_EDIT_RESULT";

    public static final String LINK_EDIT_ACTION = LinkEditDialogFragment.class.getName()
            + ".LINK_EDIT_ACTION";

    /**
     * A Links.Link gets the download title; every other BaseLink subtype gets the upload title.
     */
    private static String formatTitle(Context context, BaseLink link)
    {
        if (link instanceof Links.Link) {
            return context.getResources().getString(R.string.link_edit_title_dl);
        }
        else {
            return context.getResources().getString(R.string.link_edit_title_ul);
        }
    }

    private static String formatCaption(Context context, BaseLink link)
    {
        return link.name;
    }

    /**
     * The link is stored as a Serializable argument rather than a field, so it can be restored
     * after the framework recreates the fragment through the no-argument constructor.
     */
    public static LinkEditDialogFragment create(Context context, BaseLink link)
    {
        LinkEditDialogFragment fragment = new LinkEditDialogFragment(
                new BradalinFullscreenDialogFragment.Builder(context)
                        .setTitle(formatTitle(context, link))
                        .setButtonText(R.string.link_edit_ok));

        fragment.getArguments().putSerializable(ARG_LINK, link);

        return fragment;
    }

    /**
     * The current state of the link. It starts as the argument copy and is replaced by the
     * server's response after each successful edit task.
     */
    BaseLink link;

    ViewSwitcher urlSwitcher;
    View urlDisplay;
    View urlEditor;

    TextView urlDisplayUrl;
    TextView urlEditorUrl;

    Button urlCopy;
    Button urlEdit;

    Button urlEditOk;
    Button urlEditCancel;

    MaterialSwitch urlPasswordSwitch;
    TextView urlPassword;
    Button urlPasswordReset;

    MaterialSwitch urlExpirationSwitch;
    TextView urlExpirationExpires;
    Button urlExpirationEdit;

    TextView caption;
    Button linkRemove;

    public LinkEditDialogFragment()
    {
    }

    public LinkEditDialogFragment(BradalinFullscreenDialogFragment.Builder builder)
    {
        super(builder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The argument copy is the starting value. A saved copy is newer whenever an edit finished
        // before recreation, so it takes precedence below.
        link = (BaseLink) getArguments().getSerializable(ARG_LINK);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_LINK)) {
                link = (BaseLink) savedInstanceState.getSerializable(ARG_LINK);
            }
        }

        // Only OK reports LINK_EDIT_ACTION_DONE, but every dialog action, including OK, dismisses
        // the fragment.
        setActionHandler(new BradalinDialogFragment.OnDialogAction<BradalinDialogFragment<BradalinApp>>()
        {
            @Override
            public void onAction(
                    BradalinDialogFragment<BradalinApp> context,
                    int action)
            {
                switch (action) {
                    case BradalinDialogFragment.OnDialogAction.ACTION_OK:
                        response(LINK_EDIT_ACTION_DONE);
                        break;
                }

                dismiss();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves the possibly updated link under the same key that onCreate checks, so edits made
        // in this session are not lost to the older argument copy.
        outState.putSerializable(ARG_LINK, link);
    }

    /**
     * Builds the text for the clipboard. For example, a link with shortUrl "s" and password "p"
     * gives "s | p", and one without a password gives just "s".
     */
    private String formatLinkUrl(BaseLink link)
    {
        if (link.hasPassword) {
            return link.shortUrl + " | " + link.password;
        }
        else {
            return link.shortUrl;
        }
    }

    private String formatLinkExpiration(BaseLink link)
    {
        // A null or non-positive validTo counts as no expiry. Otherwise validTo is read as epoch
        // milliseconds and formatted as a medium-style date in the default locale.
        if (link.validTo != null && link.validTo > 0) {
            return getResources().getString(R.string.link_edit_expire,
                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(
                            new Date(link.validTo)));
        }
        else {
            return getResources().getString(R.string.link_edit_expire_never);
        }
    }

    /**
     * Each call posts a new result bundle on the parent's fragment manager, so a single session
     * can report several changes before the final DONE or REMOVED.
     */
    private void response(int action)
    {
        Bundle result = new Bundle();
        result.putInt(LINK_EDIT_ACTION, action);
        getParentFragmentManager().setFragmentResult(LINK_EDIT_RESULT, result);
    }

    /**
     * Copies the link's state into every bound view. It reads fields that getDialogContent
     * assigns, so it must run only after the content view exists. It is called again after each
     * successful task and after each cancel so the UI goes back to the server state.
     */
    private void refresh()
    {
        urlDisplayUrl.setText(link.shortUrl);
        // The editor shows only the hash part for editing, while the display shows the full short
        // URL.
        urlEditorUrl.setText(link.hash);

        urlPasswordSwitch.setChecked(link.hasPassword);

        // When the link requires a password, the switch is disabled so protection can't be turned
        // off from here.
        if (link.passwordRequired != null && link.passwordRequired) {
            urlPasswordSwitch.setEnabled(false);
        }

        if (link.hasPassword) {
            urlPasswordSwitch.setChecked(true);
            urlPasswordReset.setEnabled(true);
            urlPassword.setText(link.password);
        }
        else {
            urlPasswordSwitch.setChecked(false);
            urlPasswordReset.setEnabled(false);
            urlPassword.setText("");
        }

        // The switch shows any non-null validTo as expiring, and the edit button can only be used
        // while the switch is on.
        urlExpirationSwitch.setChecked(link.validTo != null);
        urlExpirationEdit.setEnabled(urlExpirationSwitch.isChecked());
        urlExpirationExpires.setText(formatLinkExpiration(link));
    }

    /**
     * Copies the URL, plus the password when the link has one, as plain text, then confirms with a
     * toast.
     */
    private void copyToClipboard()
    {
        ClipboardManager clipboard = (ClipboardManager) getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText("Bradalin receiver", formatLinkUrl(link));
        clipboard.setPrimaryClip(clip);

        app().toast(getContext(), R.string.link_edit_clipboard);
    }

    private void openUrlEditor()
    {
        // Index 1 of the switcher is treated as the editor and index 0 as the display. Focus moves
        // to the hash field so the user can type at once.
        urlSwitcher.setDisplayedChild(1);
        urlEditorUrl.requestFocus();
    }

    private void closeUrlEditor()
    {
        urlSwitcher.setDisplayedChild(0);
    }

    private void openExpirationDialog()
    {
        // Limits selection to today or later, with dates in UTC milliseconds as MaterialDatePicker
        // requires. The picker opens at the current validTo, which may be null.
        CalendarConstraints constraints = new CalendarConstraints.Builder()
                .setOpenAt(MaterialDatePicker.todayInUtcMilliseconds())
                .setStart(MaterialDatePicker.todayInUtcMilliseconds())
                .setValidator(DateValidatorPointForward.now())
                .build();

        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setCalendarConstraints(constraints)
                .setSelection(link.validTo)
                .setTitleText(R.string.link_edit_expire_title)
                .setPositiveButtonText(R.string.link_edit_ok)
                .setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
                .build();

        // Cancelling changes nothing on the server. Calling refresh restores the expiration switch
        // to the link's actual state, in case the switch was toggled before the picker opened.
        picker.addOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                refresh();
                dialog.dismiss();
            }
        });

        // The selected UTC midnight in milliseconds becomes the new validity date. The UI only
        // changes once the task reports success.
        picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>()
        {
            @Override
            public void onPositiveButtonClick(Long selection)
            {
                EditLinkValidityTask task = new EditLinkValidityTask(link,
                        new Date(selection));

                task.observe(LinkEditDialogFragment.this, task).execute();
            }
        });

        // The picker is shown on the parent fragment manager, not as a child of this dialog.
        picker.show(getParentFragmentManager(), null);
    }

    @Override
    protected View getDialogContent(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedState)
    {
        // Inflated without attaching to the container; the caller decides where the returned view
        // goes. Every view reference below is looked up here, before any handler or refresh can
        // use it.
        View content = getActivity().getLayoutInflater().inflate(
                R.layout.frag_link_edit, container, false);

        urlSwitcher = content.findViewById(R.id.url_display_editor);
        urlDisplay = content.findViewById(R.id.url_display);
        urlEditor = content.findViewById(R.id.url_editor);
        urlDisplayUrl = content.findViewById(R.id.url_display_url);
        urlEditorUrl = content.findViewById(R.id.url_editor_url);
        urlCopy = content.findViewById(R.id.url_display_copy);
        urlEdit = content.findViewById(R.id.url_display_edit);
        urlEditOk = content.findViewById(R.id.url_editor_ok);
        urlEditCancel = content.findViewById(R.id.url_editor_cancel);
        urlPasswordSwitch = content.findViewById(R.id.url_password_protect);
        urlPassword = content.findViewById(R.id.url_password_display);
        urlPasswordReset = content.findViewById(R.id.url_password_reset);
        urlExpirationSwitch = content.findViewById(R.id.url_expiration_switch);
        urlExpirationExpires = content.findViewById(R.id.url_expiration_expires);
        urlExpirationEdit = content.findViewById(R.id.url_expiration_edit);
        caption = content.findViewById(R.id.caption);
        linkRemove = content.findViewById(R.id.link_remove);

        urlDisplayUrl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                copyToClipboard();
            }
        });

        urlCopy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                copyToClipboard();
            }
        });

        urlEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openUrlEditor();
            }
        });

        urlEditOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sends whatever hash is currently typed. On failure the editor stays open with
                // the typed text so the user can correct it.
                EditLinkUrlTask task = new EditLinkUrlTask(link,
                        urlEditorUrl.getText().toString());

                task.observe(LinkEditDialogFragment.this, task).execute();
            }
        });

        urlEditCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing alone would leave the edited text in the hidden field; refresh resets it
                // to the link's current hash.
                closeUrlEditor();
                refresh();
            }
        });

        // The click goes to the wrapper, not the switch, so the switch's checked state still shows
        // the link's state. A checked switch means the link has a password, so this removes it
        // (remove = true); an unchecked switch makes the server set a new one (remove = false).
        content.findViewById(R.id.url_password_protect_wrapper)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        EditLinkSetPasswordTask task = new EditLinkSetPasswordTask(link,
                                urlPasswordSwitch.isChecked());

                        task.observe(LinkEditDialogFragment.this, task).execute();
                    }
                });

        urlPasswordReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passing false calls the reset endpoint, so the server generates a new password
                // rather than removing it.
                EditLinkSetPasswordTask task = new EditLinkSetPasswordTask(link, false);

                task.observe(LinkEditDialogFragment.this, task).execute();
            }
        });

        // Turning the switch off clears expiry by sending a null date. Turning it on goes through
        // the date picker, since a date must be chosen first.
        content.findViewById(R.id.url_expiration_switch_wrapper).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (urlExpirationSwitch.isChecked()) {
                    EditLinkValidityTask task = new EditLinkValidityTask(link, null);

                    task.observe(LinkEditDialogFragment.this, task).execute();
                }
                else {
                    openExpirationDialog();
                }
            }
        });

        urlExpirationEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openExpirationDialog();
            }
        });

        linkRemove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removal returns no link, so on success the dialog only reports and dismisses;
                // nothing is redrawn.
                RemoveLinkTask task = new RemoveLinkTask(link);

                task.observe(LinkEditDialogFragment.this, task).execute();
            }
        });

        return content;
    }

    /**
     * Fills the views once the content exists, which is the first point at which refresh can
     * safely read the view fields.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        refresh();
    }

    /**
     * Each task is also the observer of its own state, so observe(fragment, task) ties delivery to
     * this fragment's lifecycle before execute starts work().
     */
    private class EditLinkSetPasswordTask
            extends DataTask<BaseLink>
            implements Observer<DataWithState<BaseLink>>
    {
        BaseLink link;
        boolean remove;

        public EditLinkSetPasswordTask(BaseLink link, boolean remove)
        {
            this.link = link;
            this.remove = remove;
        }

        /**
         * The remove flag picks between the password delete and reset calls. Links.Link picks the
         * links path; every other BaseLink picks the receivers path.
         */
        @Override
        protected BaseLink work() throws Exception
        {
            if (link instanceof Links.Link) {
                if (remove) {
                    return app().api().mounts().mount(link.mountId).links()
                            .link(link.id).password().delete();
                }
                else {
                    return app().api().mounts().mount(link.mountId).links()
                            .link(link.id).password().reset();
                }
            }
            else {
                if (remove) {
                    return app().api().mounts().mount(link.mountId).receivers()
                            .receiver(link.id).password().delete();
                }
                else {
                    return app().api().mounts().mount(link.mountId).receivers()
                            .receiver(link.id).password().reset();
                }
            }
        }

        @Override
        public void onChanged(DataWithState<BaseLink> state)
        {
            // The running state needs no UI update; only the error and done states act.
            if (state.getState() == DataWithState.State.STATE_RUNNING) {
            }
            else if (state.getState() == DataWithState.State.STATE_ERROR) {
                app().toast(getContext(), R.string.link_edit_password_error);
            }
            else if (state.getState() == DataWithState.State.STATE_DONE) {
                // The server's returned link replaces the dialog's copy, not the task's own field,
                // so later tasks and saved state use the updated link.
                LinkEditDialogFragment.this.link = state.getData();

                refresh();

                response(LINK_EDIT_ACTION_PASSWORD_CHANGED);
            }
        }
    }

    /**
     * Sets or clears a link's expiry date. A null validity means no expiry, as sent by the
     * expiration switch handler.
     */
    private class EditLinkValidityTask
            extends DataTask<BaseLink>
            implements Observer<DataWithState<BaseLink>>
    {
        BaseLink link;
        Date validity;

        public EditLinkValidityTask(BaseLink link, Date validity)
        {
            this.link = link;
            this.validity = validity;
        }

        @Override
        protected BaseLink work() throws Exception
        {
            // Only the second argument of setValidity carries the chosen date; the first is always
            // passed as null here.
            if (link instanceof Links.Link) {
                return app().api().mounts().mount(link.mountId).links()
                        .link(link.id).setValidity(null, validity);
            }
            else {
                return app().api().mounts().mount(link.mountId).receivers()
                        .receiver(link.id).setValidity(null, validity);
            }
        }

        @Override
        public void onChanged(DataWithState<BaseLink> state)
        {
            if (state.getState() == DataWithState.State.STATE_RUNNING) {
            }
            else if (state.getState() == DataWithState.State.STATE_ERROR) {
                Exception error = state.getError();
                // A validity limit error from the API gets a specific message with the maximum
                // number of days. Every other failure falls through to the generic validity error
                // toast.
                if (error instanceof HttpException) {
                    net.bradalin.api.rest.v2.data.Error apiError = ((HttpException) error)
                            .getError();
                    // The null checks guard against an HTTP error without a parsed body or without
                    // an error object before the code string is compared.
                    if (apiError != null
                            && apiError.error != null
                            && (apiError.error.code.equals(
                                    "LinksValidityLimitExceeded")
                                    || apiError.error.code.equals(
                                            "ReceiversValidityLimitExceeded"))) {
                        // Fallback when the error carries no usable limit. For example, a limit of
                        // 2592000.0 seconds gives 2592000 / 86400 = 30 days, and a fraction of a
                        // day is truncated by the integer division.
                        long maxDays = 14;

                        // the limit is given in seconds
                        if (apiError.error.extra != null) {
                            Object limit = apiError.error.extra.get("limit");
                            // Only a Double limit is converted; any other type keeps the 14-day
                            // default.
                            if (limit instanceof Double) {
                                maxDays = ((Double) limit).longValue() / 86400;
                            }
                        }

                        app().toast(getContext(), getResources().getString(
                                R.string.link_edit_max_validity_error, maxDays));

                        // Returns so the generic error toast below is not also shown.
                        return;
                    }
                }

                app().toast(getContext(), R.string.link_edit_validity_error);
            }
            else if (state.getState() == DataWithState.State.STATE_DONE) {
                LinkEditDialogFragment.this.link = state.getData();

                refresh();

                response(LINK_EDIT_ACTION_VALIDITY_CHANGED);
            }
        }
    }

    /**
     * Deletes the link on the server. The Boolean result is only a completion marker and onChanged
     * never reads it.
     */
    private class RemoveLinkTask
            extends DataTask<Boolean>
            implements Observer<DataWithState<Boolean>>
    {
        BaseLink link;

        public RemoveLinkTask(BaseLink link)
        {
            this.link = link;
        }

        @Override
        protected Boolean work() throws Exception
        {
            // Uses the same type dispatch as the other tasks: a Links.Link is deleted through
            // links(), any other BaseLink through receivers().
            if (link instanceof Links.Link) {
                app().api().mounts().mount(link.mountId).links().link(link.id).delete();
            }
            else {
                app().api().mounts().mount(link.mountId).receivers()
                        .receiver(link.id).delete();
            }
            return true;
        }

        @Override
        public void onChanged(DataWithState<Boolean> state)
        {
            if (state.getState() == DataWithState.State.STATE_RUNNING) {
            }
            else if (state.getState() == DataWithState.State.STATE_ERROR) {
                app().toast(getContext(), R.string.links_list_delete_error);
            }
            else if (state.getState() == DataWithState.State.STATE_DONE) {
                // The result is posted before dismissing, so the parent learns of the removal
                // while the fragment is still attached to its manager.
                response(LINK_EDIT_ACTION_REMOVED);
                dismiss();
            }
        }
    }

    /**
     * Replaces the link's hash, the editable part of its short URL, with the text typed in the
     * editor.
     */
    private class EditLinkUrlTask
            extends DataTask<BaseLink>
            implements Observer<DataWithState<BaseLink>>
    {
        BaseLink link;
        String hash;

        public EditLinkUrlTask(BaseLink link, String hash)
        {
            this.link = link;
            this.hash = hash;
        }

        @Override
        protected BaseLink work() throws Exception
        {
            if (link instanceof Links.Link) {
                return app().api().mounts().mount(link.mountId).links()
                        .link(link.id).setHash(hash);
            }
            else {
                return app().api().mounts().mount(link.mountId).receivers()
                        .receiver(link.id).setHash(hash);
            }
        }

        @Override
        public void onChanged(DataWithState<BaseLink> state)
        {
            if (state.getState() == DataWithState.State.STATE_RUNNING) {
            }
            else if (state.getState() == DataWithState.State.STATE_ERROR) {
                app().toast(getContext(), R.string.link_edit_hash_error);
            }
            else if (state.getState() == DataWithState.State.STATE_DONE) {
                // Updates the dialog's link and redraws before closing the editor, so the display
                // side already shows the new short URL when it comes back into view.
                LinkEditDialogFragment.this.link = state.getData();

                refresh();

                closeUrlEditor();
                response(LINK_EDIT_ACTION_URL_CHANGED);
            }
        }
    }
}
