/*
 * Shows the links and receivers of the user's mounts as one list screen with two tabs.
 * processUpdate sorts each model update into two lists: Links.Link instances go to links and every
 * other BaseLink goes to receivers, each sorted by name. The inherited items field points at
 * whichever of the two lists the selected tab shows, so adapter notifications are sent only when
 * the changed list is the visible one. A row tap opens the browser at the link's parent folder.
 * The edit button opens LinkEditDialogFragment, applies its result to the local lists through
 * linkChanged or linkRemoved, and then asks the model to refresh.
 */
package net.bradalin.android.app.browser.links;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.bradalin.android.app.browser.AbstractListFragment;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.files.MountPathFilesProvider;
import net.bradalin.android.app.model.DataWithStateViewModel;
import net.bradalin.android.app.model.LinksViewModel;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.DataWithState;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.BaseLink;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * List fragment whose rows are BaseLink objects; layout, empty text and empty drawable are
 * supplied to the base class in the constructor.
 */
public class LinkListFragment extends AbstractListFragment<BaseLink, LinkListFragment.LinkViewHolder> {
    private static final String TAG = LinkListFragment.class.getName();

    /**
     * Argument key for a Serializable Mounts object; onCreate reads it unconditionally, so the
     * fragment must be created with arguments that contain it.
     */
    public static final String ARG_MOUNTS = LinkListFragment.class.getName() + ".ARG_MOUNTS";

    /**
     * Used to turn a link's mountId into a Mount for display names and browsing.
     */
    Mounts mounts;

    /**
     * Holds only Links.Link rows; receivers holds every other BaseLink. Both are allocated in
     * onCreate and refilled in place by processUpdate, so items can keep pointing at one of them.
     */
    ArrayList<BaseLink> links;
    ArrayList<BaseLink> receivers;

    /**
     * Orders rows by name with String.compareTo, which is case-sensitive: "Zeta" sorts before
     * "alpha".
     */
    private Comparator<BaseLink> linkComparator = new Comparator<BaseLink>() {
        @Override
        public int compare(BaseLink o1, BaseLink o2) {
            return o1.name.compareTo(o2.name);
        }
    };

    /**
     * Replaces the entry with the same id in the list that matches the link's type, and notifies
     * the adapter only if that list is on screen. The model refresh runs even when no entry
     * matched, so server data eventually replaces the local edit.
     */
    protected void linkChanged(final BaseLink link) {
        if (link instanceof Links.Link) {
            final int i = linkIndex(link, links);
            if (i >= 0) {
                links.set(i, link);
                if (items == links) {
                    adapter.notifyItemChanged(i);
                }
            }
        } else {
            final int i = linkIndex(link, receivers);
            if (i >= 0) {
                receivers.set(i, link);
                if (items == receivers) {
                    adapter.notifyItemChanged(i);
                }
            }
        }

        model.update();
    }

    /**
     * Same lookup as linkChanged, but the matching entry is dropped and the adapter is told about
     * a removal at that index, which keeps positions of later rows valid.
     */
    public void linkRemoved(final BaseLink link) {
        if (link instanceof Links.Link) {
            final int i = linkIndex(link, links);
            if (i >= 0) {
                links.remove(i);
                if (items == links) {
                    adapter.notifyItemRemoved(i);
                }
            }
        } else {
            final int i = linkIndex(link, receivers);
            if (i >= 0) {
                receivers.remove(i);
                if (items == receivers) {
                    adapter.notifyItemRemoved(i);
                }
            }
        }

        model.update();
    }

    public LinkListFragment() {
        this.layoutId = R.layout.frag_link_list;
        this.emptyStringId = R.string.empty_links;
        this.emptyDrawableId = R.drawable.empty_links;
    }

    @Override
    protected DataWithStateViewModel<List<BaseLink>> createModel() {
        return new ViewModelProvider(this).get(LinksViewModel.class);
    }

    /**
     * Linear scan comparing ids with equals; returns the first matching index or -1. For ids [a,
     * b, c] and a link with id c the result is 2.
     */
    private int linkIndex(final BaseLink link, final List<BaseLink> collection) {
        int i = 0;

        for (final BaseLink elem : collection) {
            if (elem.id.equals(link.id)) {
                return i;
            }

            i += 1;
        }

        return -1;
    }

    /**
     * Deletes the link on a background DataTask, choosing the links() or receivers() endpoint of
     * its mount by the link's type. On success the row is removed locally; on failure a toast is
     * shown and the lists stay unchanged.
     */
    private void removeLink(final BaseLink link) {
        new DataTask<BaseLink>() {
            @Override
            protected BaseLink work() throws Exception {
                if (link instanceof Links.Link) {
                    app().api()
                            .mounts()
                            .mount(link.mountId)
                            .links()
                            .link(link.id)
                            .delete();
                } else {
                    app().api()
                            .mounts()
                            .mount(link.mountId)
                            .receivers()
                            .receiver(link.id)
                            .delete();
                }

                // Hands the same object to onDone so linkRemoved can find it by id.
                return link;
            }
        }.observe(this, new StateObserver<BaseLink>() {
            @Override
            public void onDone(BaseLink data) {
                linkRemoved(data);
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "Failed to remove link.", e);

                app().toast(getContext(), R.string.links_list_delete_error);
            }
        }).execute();
    }

    /**
     * Empties the passed list by taking from its front, sorting each element into links or
     * receivers, then sorts both.
     */
    @Override
    protected List<BaseLink> processUpdate(List<BaseLink> update) {
        links.clear();
        receivers.clear();

        while (!update.isEmpty()) {
            BaseLink link = update.remove(0);
            if (link instanceof Links.Link) {
                links.add(link);
            } else {
                receivers.add(link);
            }
        }

        links.sort(linkComparator);
        receivers.sort(linkComparator);

        // items is the same reference as links or receivers, so the returned list already reflects
        // the tab currently shown.
        return items;
    }

    @Override
    protected void processUpdateError(Exception error) {
        Log.w(TAG, "Failed to fetch links and receivers.", error);

        app().toast(getActivity(), R.string.links_list_error);
    }

    private Mounts.Mount getMount(String mountId) {
        for (Mounts.Mount mount : mounts.mounts) {
            if (mount.id.equals(mountId)) {
                return mount;
            }
        }

        return null;
    }

    private String getMountName(String mountId) {
        Mounts.Mount mount = getMount(mountId);

        if (mount != null) {
            return mount.name;
        } else {
            return "";
        }
    }

    /**
     * Switches the visible tab's list. The identity check makes reselecting the same tab a no-op.
     */
    private void displayList(ArrayList<BaseLink> collection) {
        if (collection == this.items) {
            return;
        }

        this.items = collection;
        adapter.notifyDataSetChanged();

        // The empty pane appears only once loading has finished and the chosen list has no rows.
        // For example, opening the receivers tab with zero receivers after STATE_DONE shows it,
        // while a still-loading model hides it. This expects the model to already hold a value.
        if (model.getData().getValue().getState() == DataWithState.State.STATE_DONE && adapter.getItemCount() == 0) {
            notificationPane.show(emptyDrawableId, emptyStringId);
        } else {
            notificationPane.hide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        links = new ArrayList<>();
        receivers = new ArrayList<>();

        // Start on the links list, matching tab position 0.
        items = links;
        title = getResources().getString(R.string.list_links);

        mounts = (Mounts) getArguments().getSerializable(ARG_MOUNTS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base class may return no view; nothing else can be wired up then.
        if (view == null) {
            return null;
        }

        TabLayout tabs = view.findViewById(R.id.tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 shows links and 1 shows receivers; any other position is ignored.
                switch (tab.getPosition()) {
                    case 0:
                        displayList(links);
                        break;

                    case 1:
                        displayList(receivers);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Reselection reruns selection, but displayList returns early because the list is
            // already shown.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabSelected(tab);
            }
        });

        return view;
    }

    private int getIconForLink(BaseLink link) {
        if (link instanceof Links.Link) {
            return R.drawable.ic_list_link;
        } else {
            return R.drawable.ic_list_receiver;
        }
    }

    /**
     * Joins the two parts with no separator: mount name "Home" and path "/docs/a" give
     * "Home/docs/a". An unknown mount yields just the path.
     */
    private String formatLinkLocation(BaseLink link) {
        return getMountName(link.mountId) + link.path;
    }

    @Override
    protected LinkViewHolder createViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.item_link, parent, false);

        return new LinkViewHolder(view);
    }

    @Override
    protected void bindViewHolder(LinkViewHolder holder, int position) {
        holder.bind();
    }

    /**
     * Row view for one link or receiver; it reads its data from items at its current adapter
     * position.
     */
    protected class LinkViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView extra;
        ImageButton edit;

        public LinkViewHolder(View view) {
            super(view);

            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            extra = view.findViewById(R.id.extra);
            edit = view.findViewById(R.id.edit);

            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getParentFragmentManager needs an attached fragment, and NO_POSITION means
                    // the row is no longer bound to data, so the click is dropped.
                    if (!LinkListFragment.this.isAdded() || getBindingAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }

                    // The link is captured now, and the result listener below reports this same
                    // object back to linkRemoved or linkChanged.
                    final BaseLink link = items.get(getBindingAdapterPosition());

                    LinkEditDialogFragment fragment = LinkEditDialogFragment.create(getContext(), link);

                    // The listener is scoped to this dialog instance, so the result is handled
                    // once for the dialog that produced it. A REMOVED action drops the row; any
                    // other action treats it as changed.
                    getParentFragmentManager().setFragmentResultListener(
                            LinkEditDialogFragment.LINK_EDIT_RESULT,
                            fragment,
                            new FragmentResultListener() {
                                @Override
                                public void onFragmentResult(String requestKey,
                                                             Bundle result) {
                                    if (result.getInt(LinkEditDialogFragment.LINK_EDIT_ACTION) == LinkEditDialogFragment.LINK_EDIT_ACTION_REMOVED) {
                                        linkRemoved(link);
                                    } else {
                                        linkChanged(link);
                                    }
                                }
                            });

                    showDialogFullscreen(fragment, LinkEditDialogFragment.TAG);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores clicks on rows that are being removed or are not bound.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }

                    final BaseLink link = items.get(getBindingAdapterPosition());
                    final Mounts.Mount mount = getMount(link.mountId);

                    BrowserActivity activity = (BrowserActivity) getActivity();
                    // Nothing happens if the fragment has no activity or the link's mount is
                    // absent from the Mounts argument.
                    if (activity != null && mount != null) {
                        // Splits the link path into parent folder and last segment, so the browser
                        // opens the folder that holds the linked entry and is given that entry's
                        // name.
                        String parent = PathUtils.parent(link.path);
                        String name = PathUtils.last(link.path);
                        activity.browse(new MountPathFilesProvider(mount, parent), name, true);
                    }
                }
            });
        }

        /**
         * Skips binding when detached, because formatting the location relies on the fragment's
         * resources and state.
         */
        public void bind() {
            if (getActivity() == null) {
                return;
            }

            BaseLink link = items.get(getBindingAdapterPosition());

            icon.setImageResource(getIconForLink(link));
            name.setText(link.name);
            extra.setText(formatLinkLocation(link));
        }
    }
}
