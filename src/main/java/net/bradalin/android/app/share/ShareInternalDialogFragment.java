/*
 * Runs a full-screen dialog for managing who can use one mount: it loads the mount and its
 * participants, lists them with permission checkboxes, and lets the user add a user or group,
 * remove a participant, or delete the whole share. onCreate reads the mount id from the arguments
 * that create stored. onViewCreated binds the views and starts two background DataTasks:
 * setupShareInfo fills mount, self and the participant list, and setupSuggestions fills
 * connectionList and the autocomplete adapter. validate, addUserOrGroup and ParticipantHolder read
 * those fields, so they behave as if nothing is managed until the loads finish. Each add, delete
 * or permission edit calls the REST API in its own DataTask, and on success either updates the row
 * or calls refresh to reload the whole mount.
 */
package net.bradalin.android.app.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.util.ProfilePicture;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.Executors;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.ui.Expander;
import net.bradalin.android.foundation.ui.dialogs.BradalinDialogFragment;
import net.bradalin.android.foundation.ui.dialogs.BradalinFullscreenDialogFragment;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.data.ConnectionList;
import net.bradalin.api.rest.v2.data.Groups;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Permissions;
import net.bradalin.api.rest.v2.data.User;
import net.bradalin.app.R;

/**
 * Implements TextWatcher so that every edit of the participant field runs validate, which turns
 * the add button on or off.
 */
public class ShareInternalDialogFragment
        extends BradalinFullscreenDialogFragment<BradalinApp>
        implements TextWatcher {

    public static final String TAG = ShareInternalDialogFragment.class.getName();

    private static final boolean SHOW_SUBTITLE = false;
    private static final boolean SHOW_CAPTION = false;

    /**
     * View-tag key under which each permission checkbox stores the permission name it edits;
     * onPermissionToggle reads it back.
     */
    private static final int TAG_PERM = R.id.tag_permissions;

    /**
     * View-tag key under which each permission checkbox stores its owning ParticipantHolder, so
     * the one shared onPermissionToggle listener can find the row it belongs to.
     */
    private static final int TAG_ITEM = R.id.tag_participants;

    /**
     * Duration handed to Expander.collapse and Expander.expand when a row's permission panel
     * slides open or shut.
     */
    private static final int SLIDE_DURATION = 256;

    public static final String ARG_MOUNT = ShareInternalDialogFragment.class.getName() + ".ARG_MOUNT";

    /**
     * Size passed to ProfilePicture for the avatars in both the participant list and the
     * suggestion list.
     */
    private static final int ICON_SIZE = 32;

    private TextView caption;
    private AutoCompleteTextView newParticipant;
    private ImageButton addParticipant;
    private View addFrame;

    ParticipantAdapter participantAdapter;

    /**
     * Row whose permission panel was last opened; togglePermissionsMenu collapses it when a
     * different row is opened.
     */
    private ParticipantHolder openHolder = null;

    /**
     * Set from the arguments in onCreate and used in every API path built by this dialog.
     */
    String mountId;
    /**
     * Null until setupShareInfo succeeds; validate, togglePermissionsMenu and setupParticipant
     * treat null as "cannot manage".
     */
    Mounts.Mount mount;
    /**
     * The signed-in account's own entry among the mount's users; stays null if the account is not
     * listed there.
     */
    Mounts.MountUser self;

    /**
     * Null until the connection list loads, and reset to null on failure; addUserOrGroup then
     * skips the group lookup and sends every name as a user.
     */
    private ConnectionList connectionList;

    /**
     * Permissions given to each newly added user or group: READ and COMMENT set to true.
     */
    private Permissions defaultPermissions;

    /**
     * The mount id goes into the fragment arguments so that onCreate can read it, including when
     * the framework recreates the fragment.
     */
    public static ShareInternalDialogFragment create(Context context, String mountId) {
        BradalinFullscreenDialogFragment.Builder builder = new BradalinFullscreenDialogFragment.Builder(context);
        builder
                .setTitle(R.string.share_user_title)
                .setButtonText(R.string.share_user_done);

        ShareInternalDialogFragment f = new ShareInternalDialogFragment(builder);

        f.getArguments().putString(ARG_MOUNT, mountId);

        return f;
    }

    public ShareInternalDialogFragment(BradalinFullscreenDialogFragment.Builder builder) {
        super(builder);
    }

    /**
     * Public no-argument constructor, which Android needs to recreate the fragment from saved
     * state.
     */
    public ShareInternalDialogFragment() {
    }

    {
        // Instance initializer, so it runs for both constructors; an exception from put is
        // swallowed, which can leave the map with fewer entries.
        try {
            defaultPermissions = new Permissions();
            defaultPermissions.put(Permissions.P.READ.toString(), true);
            defaultPermissions.put(Permissions.P.COMMENT.toString(), true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mountId = getArguments().getString(ARG_MOUNT);

        // The dialog button only closes the dialog; each change was already sent to the server
        // when it was made.
        setActionHandler(new BradalinDialogFragment.OnDialogAction<BradalinDialogFragment<BradalinApp>>() {
            @Override
            public void onAction(BradalinDialogFragment<BradalinApp> f, int action) {
                dismiss();
            }
        });
    }

    @Override
    protected View getDialogContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_share_export, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        addFrame = v.findViewById(R.id.addframe);

        newParticipant = v.findViewById(R.id.user);
        newParticipant.addTextChangedListener(this);
        // Picking a suggestion fills the field with a group's name or a user's email, which are
        // the values addUserOrGroup matches against group names or sends as a user identifier.
        newParticipant.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position refers to the adapter's current filtered contents, not to the full
                // suggestion list.
                UserOrGroup item = (UserOrGroup)newParticipant.getAdapter().getItem(position);
                String value = item.isGroup ? item.name : item.email;

                newParticipant.setText(value);
            }
        });

        addParticipant = v.findViewById(R.id.add);
        addParticipant.setOnClickListener(onAddClick);

        RecyclerView pl = v.findViewById(R.id.participants);
        pl.setLayoutManager(new LinearLayoutManager(requireActivity()));
        pl.setAdapter(participantAdapter = new ParticipantAdapter());

        caption = v.findViewById(R.id.caption);

        Button removeShare = v.findViewById(R.id.share_remove);

        // Deletes the whole mount; on success it broadcasts the removal through ChangeMonitor so
        // other screens can drop it, then closes.
        removeShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataTask<Boolean> deleteTask = new DataTask<Boolean>() {
                    @Override
                    protected Boolean work() throws Exception {
                        app().api().mounts().mount(mountId).delete();
                        return true;
                    }
                };

                deleteTask.observe(ShareInternalDialogFragment.this, new StateObserver<Boolean>() {
                    @Override
                    public void onDone(Boolean deleted) {
                        ChangeMonitor.broadcastMountRemoved(getActivity(), mountId);
                        dismiss();
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.w(TAG, "Failed to remove share: " + mountId, e);

                        // the share no longer exists, treat it as removed
                        if (ApiErrors.cause(e) == ApiErrors.NOTFOUND) {
                            ChangeMonitor.broadcastMountRemoved(getActivity(), mountId);
                            dismiss();
                        } else {
                            app().toast(getContext(), R.string.share_error_delete);
                        }
                    }
                }).execute();
            }
        });

        // Order matters: validate runs now while mount is still null, so the add frame starts
        // hidden; setupShareInfo runs validate again once the mount arrives.
        setupShareInfo();
        setupSuggestions();
        validate();
    }

    /**
     * Builds autocomplete suggestions from the account's connections, users first and then groups,
     * and keeps the raw list in connectionList for group matching.
     */
    private void setupSuggestions() {
        DataTask<ConnectionList> connectionListTask = new DataTask<ConnectionList>() {
            @Override
            protected ConnectionList work() throws Exception {
                return app().api().self().connections().get();
            }
        };

        connectionListTask.observe(this, new StateObserver<ConnectionList>() {
            @Override
            public void onDone(ConnectionList cl) {
                connectionList = cl;

                List<UserOrGroup> suggestions = new ArrayList<>();

                for (User u: cl.users) {
                    suggestions.add(new UserOrGroup(u));
                }

                for (Groups.Group g: cl.groups) {
                    suggestions.add(new UserOrGroup(g));
                }

                // A failure while installing the adapter is logged instead of raised, and the
                // field keeps working without suggestions.
                try {
                    newParticipant.setAdapter(new SuggestionAdapter(suggestions));
                } catch (Exception e) {
                    Log.w(TAG, "Failed to add suggestion adapter.", e);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "Failed to fetch connection list.", e);

                // Clearing the list makes addUserOrGroup treat every typed name as a user.
                connectionList = null;

                // not authenticated
                if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                    app().authRequestAsync(getActivity());
                }

                // An empty adapter is still installed, so the field has an adapter and filtering
                // simply finds nothing.
                List<UserOrGroup> suggestions = new ArrayList<>();

                try {
                    newParticipant.setAdapter(new SuggestionAdapter(suggestions));
                } catch (Exception ee) {
                    Log.w(TAG, "Failed to add suggestion adapter.", ee);
                }
            }
        }).execute();
    }

    /**
     * Loads the mount, finds the signed-in account's entry in it, and hands an owner-first
     * participant list to the adapter.
     */
    private void setupShareInfo() {
        DataTask<Mounts.Mount> shareInfoTask = new DataTask<Mounts.Mount>() {
            @Override
            protected Mounts.Mount work() throws Exception {
                return app().api().mounts().mount(mountId).get();
            }
        };

        shareInfoTask.observe(this, new StateObserver<Mounts.Mount>() {
            @Override
            public void onDone(Mounts.Mount work) {
                mount = work;
                // Runs before the list is built, so the add frame appears as soon as the mount's
                // own permissions are known.
                validate();

                List<UserOrGroup> participants = new ArrayList<>();

                for (Mounts.MountUser mu: work.users) {
                    // Matched against the account user id; if several entries matched, the last
                    // one would win.
                    if (mu.id.equals(app().getAccountUserId())) {
                        self = mu;
                    }

                    // Each owner is inserted at index 0, so later owners end up ahead of earlier
                    // ones; for users A (owner) and B and then group G (owner), the list becomes
                    // [G, A, B].
                    if (Boolean.TRUE.equals(mu.permissions.get(Permissions.P.OWNER.toString()))) {
                        participants.add(0, new UserOrGroup(mu));
                    } else {
                        participants.add(new UserOrGroup(mu));
                    }
                }

                for (Mounts.MountGroup mg: work.groups) {
                    if (Boolean.TRUE.equals(mg.permissions.get(Permissions.P.OWNER.toString()))) {
                        participants.add(0, new UserOrGroup(mg));
                    } else {
                        participants.add(new UserOrGroup(mg));
                    }
                }

                participantAdapter.setParticipants(participants);
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "Failed to fetch share info.", e);

                if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                    app().authRequestAsync(getActivity());
                }

                List<UserOrGroup> participants = new ArrayList<>();

                // Clears the list before closing, so stale rows are not shown if the dismiss is
                // delayed.
                participantAdapter.setParticipants(participants);

                // The dialog cannot work without the mount, so any load failure closes it.
                dismiss();
            }
        }).execute();
    }

    /**
     * Reloads the whole mount from the server instead of editing the list locally, which also
     * picks up the server's own permission values and a new self entry.
     */
    private void refresh() {
        setupShareInfo();
    }

    /**
     * Picks one summary text by priority: any of CREATE_LINK, CREATE_RECEIVER or MOUNT gives the
     * extended text, otherwise WRITE gives write, otherwise READ gives read, otherwise none.
     * Missing keys count as false through the containsKey checks; for example {READ: true, WRITE:
     * true} yields the write text.
     */
    private String getPermissionsDescription(Permissions permission){
        if (permission.containsKey(Permissions.P.CREATE_LINK.toString()) && permission.get(Permissions.P.CREATE_LINK.toString()) ||
            permission.containsKey(Permissions.P.CREATE_RECEIVER.toString()) && permission.get(Permissions.P.CREATE_RECEIVER.toString()) ||
            permission.containsKey(Permissions.P.MOUNT.toString()) && permission.get(Permissions.P.MOUNT.toString())){

            return getActivity().getResources().getString(R.string.perm_extended_text);

        } else if (permission.containsKey(Permissions.P.WRITE.toString()) && permission.get(Permissions.P.WRITE.toString())){

            return getActivity().getResources().getString(R.string.perm_write_text);

        } else if (permission.containsKey(Permissions.P.READ.toString()) && permission.get(Permissions.P.READ.toString())){

            return getActivity().getResources().getString(R.string.perm_read_text);

        } else {
            return getActivity().getResources().getString(R.string.perm_none_text);
        }
    }

    /**
     * Turns a failed add into a toast: the server's plan-limit error codes get their own messages,
     * and every other failure, HTTP or not, gets the generic one.
     */
    private void handleAddUserGroupError(Exception e){
        if (e instanceof HttpException) {
            net.bradalin.api.rest.v2.data.Error error = ((HttpException) e).getError();

            if (error != null && error.error != null) {
                // check plan limits
                if ("MountsUsersAddLimitExceeded".equals(error.error.code)) {
                    app().toast(getActivity(), R.string.share_error_add_user_daily_limit);
                    return;

                } else if ("MountsUsersAddUniqueFreeLimitExceeded".equals(error.error.code)) {
                    // Used when the error carries no extra data or its "limit" entry is not a
                    // Double.
                    long limit = 10;

                    if (error.error.extra != null) {
                        Object limitObj = error.error.extra.get("limit");
                        // Only a Double replaces the default; 25.0 becomes 25 after longValue.
                        if (limitObj instanceof Double) {
                            limit = ((Double) limitObj).longValue();
                        }
                    }

                    app().toast(getActivity(), getResources().getString(R.string.share_error_add_user_free_limit, limit));
                    return;
                }
            }
        }

        app().toast(getActivity(), R.string.share_error_add_user);
    }

    /**
     * Matches the typed text exactly and case-sensitively against the names of known groups, and
     * the first match is added as a group. With no match, or with no connection list loaded, the
     * text is sent as a new user with defaultPermissions.
     */
    private void addUserOrGroup(String name) {
        // check known groups first

        if (connectionList != null) {
            for (Groups.Group group: connectionList.groups) {
                if (group.name.equals(name)) {
                    DataTask<Boolean> addGroupTask = new DataTask<Boolean>() {
                        @Override
                        protected Boolean work() throws Exception {
                            app().api().mounts().mount(mountId).group(group.id).add(defaultPermissions);
                            return true;
                        }
                    };

                    addGroupTask.observe(this, new StateObserver<Boolean>() {
                        @Override
                        public void onDone(Boolean work) {
                            // Clearing the field fires afterTextChanged, so validate disables the
                            // add button again.
                            newParticipant.setText("");
                            refresh();
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.w(TAG, "Adding group failed.", e);
                            handleAddUserGroupError(e);
                        }
                    }).execute();

                    // Returning here stops a matched group name from also being sent as a user.
                    return;
                }
            }
        }

        // couldn't find a local group, try adding user

        DataTask<Boolean> addUserTask = new DataTask<Boolean>() {
            @Override
            protected Boolean work() throws Exception {
                // The call counts as successful only when it returns a non-null result.
                return app().api().mounts().mount(mountId).users().add(null, name, defaultPermissions) != null;
            }
        };

        addUserTask.observe(this, new StateObserver<Boolean>() {
            @Override
            public void onDone(Boolean work) {
                newParticipant.setText("");
                refresh();
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "Adding user failed.", e);
                handleAddUserGroupError(e);
            }
        }).execute();
    }

    /**
     * Does nothing unless the mount is loaded and is a directory. Opening another row's panel
     * first collapses the previously opened one, and the clicked row then flips between expanded
     * and collapsed based on its current visibility.
     */
    private void togglePermissionsMenu(ParticipantHolder holder) {
        if (mount != null && mount.isDir) {
            if (openHolder != holder) {
                if (openHolder != null) {
                    Expander.collapse(openHolder.expansion, SLIDE_DURATION);
                }

                openHolder = holder;
            }

            if (holder.expansion.getVisibility() == View.VISIBLE) {
                // hide
                Expander.collapse(holder.expansion, SLIDE_DURATION);
            } else {
                // show
                Expander.expand(holder.expansion, SLIDE_DURATION);
            }
        }
    }

    /**
     * Shared listener for the permission checkboxes: it sends the changed permission set to the
     * server and adopts it locally only after the server accepts it.
     */
    View.OnClickListener onPermissionToggle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A CheckBox has already switched its state when its click listener runs, so this is
            // the new value the user wants.
            final boolean check = ((CheckBox) v).isChecked();
            final String permName = (String) v.getTag(TAG_PERM);
            final ParticipantHolder item = (ParticipantHolder) v.getTag(TAG_ITEM);

            // Works on a copy so the holder keeps its old permissions if the request fails.
            final Permissions np = (Permissions) item.permissions.clone();
            np.put(permName, check);

            // Turning write off also clears CREATE_RECEIVER, matching setupPermissions, which
            // disables the upload-link checkbox without write.
            if (permName.equals(Permissions.P.WRITE.toString()) && !check)
                np.put(Permissions.P.CREATE_RECEIVER.toString(), false);

            DataTask<Boolean> addParticipantTask = new DataTask<Boolean>() {
                @Override
                protected Boolean work() throws Exception {
                    // For a group, the new permissions are sent through the group add call; for a
                    // user, through the user edit call.
                    if (item.participant.isGroup) {
                        app().api().mounts().mount(mountId).group(item.participant.id).add(np);
                    } else {
                        app().api().mounts().mount(mountId).users().user(item.participant.id).edit(np);
                    }

                    return true;
                }
            };

            addParticipantTask.observe(ShareInternalDialogFragment.this, new StateObserver<Boolean>() {

                @Override
                public void onDone(Boolean added) {
                    item.permissions = np;
                    item.setupPermissions();
                }

                @Override
                public void onError(Exception e) {
                    if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                        app().authRequestAsync(getActivity());
                    } else {
                        app().toast(getActivity(), R.string.share_error_permissions);
                    }

                    // Re-applies the unchanged permissions, so the checkbox the user clicked flips
                    // back to the stored state.
                    item.setupPermissions();
                }
            }).execute();
        }
    };

    /**
     * Sends whatever text is in the field; validate keeps the button disabled while the field is
     * empty.
     */
    private final View.OnClickListener onAddClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addUserOrGroup(newParticipant.getEditableText().toString());
        }
    };

    /**
     * Shows the add frame only once the mount is loaded and the account holds OWNER or MOUNT on
     * it. The add button is enabled only while the field has text.
     */
    private void validate() {
        if (mount == null || !(mount.permissions.get(Permissions.P.OWNER.toString()) || mount.permissions.get(Permissions.P.MOUNT.toString()))) {
            addFrame.setVisibility(View.GONE);
        } else {
            addFrame.setVisibility(View.VISIBLE);

            if (isValid()) {
                addParticipant.setEnabled(true);
            } else {
                addParticipant.setEnabled(false);
            }
        }
    }

    /**
     * Any non-empty text counts, including a single space.
     */
    private boolean isValid() {
        return newParticipant.getText().toString().length() > 0;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        validate();
    }

    /**
     * Common row model for suggestions and participants. Only the mount-based constructors set
     * permissions, so items built from a User or a Group carry null permissions and are used only
     * as suggestions.
     */
    protected static class UserOrGroup {
        String id;
        String name;
        String email;
        boolean isGroup;
        Permissions permissions;

        public UserOrGroup(User u) {
            id = u.id;
            name = u.name;
            email = u.email;
            isGroup = false;
        }

        public UserOrGroup(Groups.Group g) {
            id = g.id;
            name = g.name;
            email = null;
            isGroup = true;
        }

        public UserOrGroup(Mounts.MountUser mu) {
            id = mu.id;
            name = mu.name;
            email = mu.email;
            permissions = mu.permissions;
            isGroup = false;
        }

        public UserOrGroup(Mounts.MountGroup mg) {
            id = mg.id;
            name = mg.name;
            email = null;
            permissions = mg.permissions;
            isGroup = true;
        }
    }

    /**
     * Binds participant rows; setParticipants replaces the whole list on each load.
     */
    protected class ParticipantAdapter extends RecyclerView.Adapter<ParticipantHolder> {

        List<UserOrGroup> items = new ArrayList<>();

        @Override
        public ParticipantHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_participant, parent, false);
            return new ParticipantHolder(v);
        }

        @Override
        public void onBindViewHolder(ParticipantHolder holder, int position) {
            // setupParticipant must run first, because it copies the item's permissions into the
            // holder that setupPermissions reads.
            holder.setupParticipant(items.get(position));
            holder.setupPermissions();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).hashCode();
        }

        public void setParticipants(List<UserOrGroup> participants) {
            // Copies the list so later changes by the caller do not affect the rows.
            items = new ArrayList<>(participants);

            notifyDataSetChanged();
        }
    }

    /**
     * One participant row. Its permissions field is the row's current state: onPermissionToggle
     * replaces it after a successful edit, while the participant's own map keeps the values it had
     * when loaded.
     */
    protected class ParticipantHolder extends RecyclerView.ViewHolder {
        UserOrGroup participant;
        Permissions permissions;

        View v;
        LinearLayout expansion;

        ImageView icon;
        TextView name;
        TextView extra;

        ImageButton perm;
        ImageButton delete;
        CheckBox c;
        CheckBox w;
        CheckBox d;
        CheckBox u;
        CheckBox m;

        public ParticipantHolder(View view) {
            super(view);
            // Tags the row view with its holder.
            view.setTag(this);

            expansion = view.findViewById(R.id.expansion);
            // The panel starts hidden; togglePermissionsMenu uses its visibility to decide whether
            // to expand or collapse.
            expansion.setVisibility(View.GONE);

            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            extra = view.findViewById(R.id.extra);

            perm = view.findViewById(R.id.permissions);
            perm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePermissionsMenu(ParticipantHolder.this);
                }
            });

            delete = view.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes this row's participant through the group or user endpoint that
                    // matches its kind, then reloads the whole mount on success.
                    DataTask<Boolean> deleteParticipantTask = new DataTask<Boolean>() {
                        @Override
                        protected Boolean work() throws Exception {
                            if (participant.isGroup) {
                                app().api().mounts().mount(mountId).group(participant.id).delete();
                            } else {
                                app().api().mounts().mount(mountId).users().user(participant.id).delete();
                            }

                            return true;
                        }
                    };

                    deleteParticipantTask.observe(ShareInternalDialogFragment.this, new StateObserver<Boolean>() {

                        @Override
                        public void onDone(Boolean done) {
                            refresh();
                        }

                        @Override
                        public void onError(Exception e) {
                            if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                                app().authRequestAsync(getActivity());
                            } else {
                                app().toast(getActivity(), R.string.share_error_remove_user);
                            }
                        }
                    }).execute();
                }
            });

            c = expansion.findViewById(R.id.perm_comment);
            c.setTag(TAG_PERM, Permissions.P.COMMENT.toString());
            c.setTag(TAG_ITEM, this);
            // The comment checkbox is disabled and has no listener, so it only shows the current
            // state.
            c.setEnabled(false);

            w = expansion.findViewById(R.id.perm_write);
            w.setTag(TAG_PERM, Permissions.P.WRITE.toString());
            w.setTag(TAG_ITEM, this);
            w.setOnClickListener(onPermissionToggle);

            d = expansion.findViewById(R.id.perm_dl_link);
            d.setTag(TAG_PERM, Permissions.P.CREATE_LINK.toString());
            d.setTag(TAG_ITEM, this);
            d.setOnClickListener(onPermissionToggle);

            u = expansion.findViewById(R.id.perm_ul_link);
            u.setTag(TAG_PERM, Permissions.P.CREATE_RECEIVER.toString());
            u.setTag(TAG_ITEM, this);
            u.setOnClickListener(onPermissionToggle);

            m = expansion.findViewById(R.id.perm_manage);
            m.setTag(TAG_PERM, Permissions.P.MOUNT.toString());
            m.setTag(TAG_ITEM, this);
            m.setOnClickListener(onPermissionToggle);
        }

        /**
         * Fills the row for a participant and decides which controls show, based on the signed-in
         * account's own entry and the mount.
         */
        public void setupParticipant(UserOrGroup p) {
            participant = p;

            if (participant.isGroup) {
                icon.setImageResource(R.drawable.ic_list_group_account);
            } else {
                // Rows are recycled, so this cancels any avatar fetch started for the participant
                // the view showed before.
                DataTask<Bitmap> task = (DataTask<Bitmap>) icon.getTag(R.id.tag_profile_fetch_task);
                if (task != null) {
                    task.cancel();
                }

                task = ProfilePicture.getInstance().setImageViewBitmapTask(app(), p.id, ICON_SIZE, R.drawable.ic_list_user_account);

                icon.setTag(R.id.tag_profile_fetch_task, task);

                task.observe(ShareInternalDialogFragment.this, new StateObserver<Bitmap>() {
                    @Override
                    public void onDone(Bitmap work) {
                        icon.setImageBitmap(work);
                    }
                }).execute(Executors.EXECUTOR_MEDIA_CACHE);
            }

            name.setText(p.name);

            permissions = p.permissions;

            // Managing needs the account's own MOUNT permission and a target that is not an owner;
            // for example, a manager looking at an owner's row gets false.
            boolean canManage = mount != null && self != null &&
                    Boolean.TRUE.equals(self.permissions.get(Permissions.P.MOUNT.toString())) &&
                    !Boolean.TRUE.equals(p.permissions.get(Permissions.P.OWNER.toString()));

            // Delete also shows on the account's own row when the mount type is "import", so a
            // user can remove their own entry from such a mount without the manage right.
            if (!canManage &&
                    (self == null || mount == null || !p.id.equals(self.id) || !mount.type.equals("import"))) {
                delete.setVisibility(View.GONE);
            } else {
                delete.setVisibility(View.VISIBLE);
            }

            // When canManage is true, mount is non-null, so reading isDir here cannot meet a null
            // mount.
            if (!canManage || !mount.isDir) {
                perm.setVisibility(View.GONE);
            } else {
                perm.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Maps the row's permissions onto the summary text and checkboxes. The upload-link box
         * shows as checked only when both CREATE_RECEIVER and WRITE are true, and it can be
         * changed only while WRITE is true.
         */
        public void setupPermissions() {
            extra.setText(getPermissionsDescription(permissions));

            c.setChecked(permissions.get(Permissions.P.COMMENT.toString()));
            w.setChecked(permissions.get(Permissions.P.WRITE.toString()));
            d.setChecked(permissions.get(Permissions.P.CREATE_LINK.toString()));
            u.setChecked(permissions.get(Permissions.P.CREATE_RECEIVER.toString()) && permissions.get(Permissions.P.WRITE.toString()));
            u.setEnabled(permissions.get(Permissions.P.WRITE.toString()));
            m.setChecked(permissions.get(Permissions.P.MOUNT.toString()));
        }
    }

    /**
     * Autocomplete adapter whose visible contents are replaced by the results of its own filter,
     * while all keeps the full suggestion list.
     */
    private class SuggestionAdapter extends ArrayAdapter<UserOrGroup> implements Filterable {
        List<UserOrGroup> all;

        public SuggestionAdapter(List<UserOrGroup> participants) {
            super(requireActivity(), 0, participants);

            // A separate copy is needed because ArrayAdapter works on the list passed to super,
            // and publishResults clears that list on every filter pass.
            all = new ArrayList<>();
            all.addAll(participants);
        }

        private View getParticipantView(ViewGroup parent) {
            return requireActivity().getLayoutInflater().inflate(R.layout.item_share_suggestion, parent, false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserOrGroup p = getItem(position);

            View v = convertView;

            if (null == v) {
                v = getParticipantView(parent);
            }

            if (p.isGroup) {
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_list_group_account);
                ((TextView) v.findViewById(R.id.name)).setText(p.name);
            } else {
                ImageView icon = v.findViewById(R.id.icon);
                // Same cancel-and-replace step as in setupParticipant, because the suggestion
                // dropdown also reuses views.
                DataTask<Bitmap> task = (DataTask<Bitmap>) icon.getTag(R.id.tag_profile_fetch_task);
                if (task != null) {
                    task.cancel();
                }

                task = ProfilePicture.getInstance().setImageViewBitmapTask(app(), p.id, ICON_SIZE, R.drawable.ic_list_user_account);

                icon.setTag(R.id.tag_profile_fetch_task, task);

                task.observe(ShareInternalDialogFragment.this, new StateObserver<Bitmap>() {
                    @Override
                    public void onDone(Bitmap work) {
                        icon.setImageBitmap(work);
                    }
                }).execute(Executors.EXECUTOR_MEDIA_CACHE);

                ((TextView) v.findViewById(R.id.name)).setText(p.name);
            }

            return v;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * Keeps groups whose name contains the query, and users whose name or email contains it,
         * compared in lower case; a null or empty query keeps every entry.
         */
        private final Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults fr = new FilterResults();

                List<UserOrGroup> items = new ArrayList<>();

                // names and e-mails are compared in lower case
                String query = constraint == null ? null : constraint.toString().toLowerCase(Locale.ROOT);

                for (UserOrGroup item: all) {
                    if (item.isGroup) {
                        if (constraint == null || constraint.length() == 0 ||
                                item.name.toLowerCase(Locale.ROOT).contains(query)) {
                            items.add(item);
                        }
                    } else {
                        if (constraint == null || constraint.length() == 0 ||
                                item.name.toLowerCase(Locale.ROOT).contains(query) ||
                                item.email.toLowerCase(Locale.ROOT).contains(query)) {
                            items.add(item);
                        }
                    }
                }

                fr.count = items.size();
                fr.values = items;

                return fr;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the adapter's contents with the filtered items and redraws the
                // dropdown.
                List<UserOrGroup> items = (List<UserOrGroup>)results.values;

                clear();

                for (UserOrGroup item: items) {
                    add(item);
                }

                notifyDataSetChanged();
            }
        };
    }
}
