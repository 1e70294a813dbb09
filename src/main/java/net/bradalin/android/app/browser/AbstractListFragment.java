/*
 * Base for fragments that show a list loaded by a view model. A subclass sets layoutId, the
 * empty-state ids and title, and supplies view holders, binding and the model. onCreate makes an
 * empty item list and the adapter. onCreateView attaches the adapter to R.id.list, onViewCreated
 * creates the model and observes its data, and onStart asks the model to update. Done results pass
 * through processUpdate into items, which the adapter reads, and errors go to processUpdateError.
 * Title, progress and back-navigation calls are passed to the hosting activity only when it
 * implements the matching interface.
 */
package net.bradalin.android.app.browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.model.DataWithStateViewModel;
import net.bradalin.android.app.util.NotificationPane;
import net.bradalin.android.foundation.tasks.DataWithState;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.ui.BradalinFragment;
import net.bradalin.android.foundation.ui.traits.WithNavigation;
import net.bradalin.android.foundation.ui.traits.WithProgress;
import net.bradalin.android.foundation.ui.traits.WithTitle;
import net.bradalin.app.R;

public abstract class AbstractListFragment<V, H extends RecyclerView.ViewHolder> extends BradalinFragment<BradalinApp> implements WithTitle, WithNavigation, WithProgress {
    protected DataWithStateViewModel<List<V>> model;
    /**
     * Read directly by ListAdapter and replaced as a whole on each successful load.
     */
    protected List<V> items;
    protected RecyclerView listView;
    protected RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter;
    protected NotificationPane notificationPane;
    protected String title;
    /**
     * Must be set before onCreateView runs, and the inflated layout must contain R.id.list.
     */
    protected int layoutId;
    protected int emptyDrawableId;
    protected int emptyStringId;

    protected abstract H createViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindViewHolder(H holder, int position);

    protected abstract DataWithStateViewModel<List<V>> createModel();

    /**
     * Its return value becomes items and has isEmpty called on it, so it must not return null.
     */
    protected abstract List<V> processUpdate(List<V> u);

    /**
     * On error, items keeps its previous contents and the adapter is only refreshed.
     */
    protected abstract void processUpdateError(Exception e);

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start. onStart follows onViewCreated, so model is already set here.
        model.update();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        items = new ArrayList<>();

        // Created once per fragment, so it outlives a recreated view, and onCreateView attaches it
        // again.
        adapter = new ListAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(layoutId, container, false);

        listView = layout.findViewById(R.id.list);

        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        notificationPane = new NotificationPane(layout);

        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new model is obtained for each view. Observing with the view lifecycle owner drops the
        // observer when the view is destroyed.
        model = createModel();
        model.getData().observe(getViewLifecycleOwner(), new StateObserver<List<V>>() {
            @Override
            public void onRunning() {
                withProgressShow(true);
            }

            @Override
            public void onError(Exception e) {
                withProgressShow(false);
                processUpdateError(e);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onDone(List<V> data) {
                withProgressShow(false);
                items = processUpdate(data);
                adapter.notifyDataSetChanged();
                if (items.isEmpty()) {
                    notificationPane.show(emptyDrawableId, emptyStringId);
                } else {
                    notificationPane.hide();
                }
            }
        });

        // Sets the pane for data that is already loaded: a done state with no items shows the
        // empty message right away, before any new update arrives.
        if (model.getData().getValue().getState() == DataWithState.State.STATE_DONE && adapter.getItemCount() == 0) {
            notificationPane.show(emptyDrawableId, emptyStringId);
        } else {
            notificationPane.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied on each resume, so the host shows this fragment's title again whenever it comes
        // back to the front.
        if (title != null) {
            withTitleSet(title);
        }
    }

    /**
     * Forwarded only when the host implements WithTitle. Otherwise the call is ignored.
     */
    @Override
    public void withTitleSet(String title) {
        FragmentActivity activity = getActivity();

        if (!(activity instanceof WithTitle)) {
            return;
        }

        ((WithTitle) activity).withTitleSet(title);
    }

    @Override
    public void withProgressShow(boolean visible) {
        FragmentActivity activity = getActivity();

        if (!(activity instanceof WithProgress)) {
            return;
        }

        ((WithProgress) activity).withProgressShow(visible);
    }

    /**
     * Returns false when the host does not implement WithNavigation.
     */
    @Override
    public boolean withBackNavigationEnabled(boolean enabled) {
        FragmentActivity activity = getActivity();

        if (!(activity instanceof WithNavigation)) {
            return false;
        }

        return ((WithNavigation) activity).withBackNavigationEnabled(enabled);
    }

    /**
     * Passes view holder creation and binding to the fragment's abstract methods and sizes itself
     * from the current items.
     */
    protected class ListAdapter extends RecyclerView.Adapter<H> {
        @NonNull
        @Override
        public H onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return AbstractListFragment.this.createViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull H holder, int position) {
            AbstractListFragment.this.bindViewHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the item's hashCode, so items that are equal share an id.
            return items.get(position).hashCode();
        }
    }
}
