/*
 * Holds the file listing of one FilesProvider as an FBundle inside the inherited state-tracking
 * data. update asks the provider for a listing: an answer that is ready is posted at once,
 * otherwise the running state is posted and the callback posts later. Every listing passes through
 * postDone, which applies the filter and then the sorter. setProvider, setSorter and setFilter
 * swap these pieces and refresh. add, remove and changed patch the shown listing, then invalidate
 * the provider and fetch again.
 */
package net.bradalin.android.app.model;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.Sorter;
import net.bradalin.android.foundation.tasks.DataWithState;

public class FilesViewModel extends DataWithStateViewModel<FBundle> {
    private static final String TAG = FilesViewModel.class.getName();

    /**
     * Returns true to keep a file in the listing.
     */
    public interface Filter {
        boolean filter(FFile file);
    }

    FilesProvider provider;
    Sorter sorter;
    Filter filter;
    // only the latest update's answer is shown: the answers of the updates may come in any order
    final AtomicInteger updates = new AtomicInteger();

    public FilesViewModel(Application application) {
        super(application);

        sorter = Sorter.defaultSorter(application);
        filter = null;

        getData();
    }

    /**
     * The list handed to the sorter is always a new list, whether or not a filter is set, so the
     * caller's list is not the one sorted.
     */
    private void postDone(String locationId, FFile parent, List<FFile> children) {
        List<FFile> filteredChildren = new ArrayList<>();

        if (filter != null) {
            for (FFile child : children) {
                if (filter.filter(child)) {
                    filteredChildren.add(child);
                }
            }
        } else {
            filteredChildren = new ArrayList<>(children);
        }

        data.postDone(new FBundle(locationId, parent, sorter.sort(filteredChildren)));
    }

    @Override
    public void update() {
        // Copied to a local so this call's callbacks and posts use this provider even if
        // setProvider replaces the field meanwhile.
        final FilesProvider actingProvider = provider;
        // Incremented before the null check, so even an update with no provider makes any older
        // pending callback stale.
        final int update = updates.incrementAndGet();

        if (actingProvider == null) {
            return;
        }

        FilesProvider.FilesData result =
            actingProvider.get(
                    app,
                    sorter,
                    new FilesProvider.UpdateCallback() {
                        @Override
                        public void onUpdate(FilesProvider.FilesData filesData) {
                            // Example: update 3 is pending when update 4 starts; update 3's
                            // callback then sees updates.get() == 4 and drops its answer.
                            if (update == updates.get()) {
                                postDone(actingProvider.location().id, filesData.parent, filesData.files);
                            }
                        }

                        @Override
                        public void onError(Exception exception) {
                            if (update == updates.get()) {
                                data.postError(exception);
                            }
                        }
                    }
                    );

        // A non-null result is a listing the provider had ready, posted without waiting for the
        // callback.
        if (result != null) {
            postDone(actingProvider.location().id, result.parent, result.files);
        } else {
            data.postRunning();
        }
    }

    public void setProvider(FilesProvider provider) {
        this.provider = provider;

        if (provider != null) {
            // The saved comparator description for this location picks the provider's sorter,
            // replacing the current one.
            String comparatorDescription = app.prefs().getFileComparatorDescription(provider.location().id);
            sorter = provider.sorter(app, comparatorDescription);
        }

        // prompt update regardless of change
        update();
    }

    public void setSorter(Sorter sorter) {
        this.sorter = sorter;
        // A provider that sorts natively must fetch again; otherwise a finished listing is
        // re-sorted locally. In any other state only the field changes, and the next postDone
        // applies it.
        if (provider != null && provider.nativeSort()) {
            update();
        } else if (data.getValue().getState() == DataWithState.State.STATE_DONE) {
            FBundle bundle = data.getValue().getData();
            postDone(bundle.providerId, bundle.file, bundle.children);
        }
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
        update();
    }

    public FilesProvider getProvider() {
        return provider;
    }

    public Sorter getSorter() {
        return sorter;
    }

    /**
     * Linear search by path; -1 when no listing is done or no child has that path.
     */
    private int pathPosition(String path) {
        if (data.getValue().getState() != DataWithState.State.STATE_DONE) {
            return -1;
        }

        int position = 0;

        for (FFile item : data.getValue().getData().children) {
            if (item.path.equals(path)) {
                return position;
            }

            position += 1;
        }

        return -1;
    }

    public void add(FFile file) {
        if (data.getValue().getState() != DataWithState.State.STATE_DONE) {
            return;
        }

        if (filter != null && !filter.filter(file)) {
            return;
        }

        FBundle bundle = data.getValue().getData();

        int position = 0;

        // Finds the first item that sorts after the file. Example: children a, c, d and new file
        // b: compare(b,a) >= 0 gives position 1, compare(b,c) < 0 stops, so b goes at index 1.
        // Only items scanned before the stop are checked for equality.
        for (FFile item : bundle.children) {
            if (item.equals(file)) {
                // do not allow duplicates
                return;
            }

            if (getSorter().compare(file, item) < 0) {
                break;
            }
            position += 1;
        }

        // The bundle's own list is changed in place; postDone then posts a filtered, sorted copy.
        bundle.children.add(position, file);

        postDone(provider.location().id, bundle.file, bundle.children);

        // The patched listing is posted first for display. Then the provider is invalidated and
        // update fetches again, and that answer replaces the patch.
        getProvider().invalidate(app);

        update();
    }

    public void remove(String path) {
        if (data.getValue().getState() != DataWithState.State.STATE_DONE) {
            return;
        }

        int pos = pathPosition(path);
        if (pos >= 0) {
            FBundle bundle = data.getValue().getData();
            bundle.children.remove(pos);
            postDone(provider.location().id, bundle.file, bundle.children);
        }

        // Invalidates and fetches again even when the path was not in the listing.
        getProvider().invalidate(app);

        update();
    }

    public void changed(FFile file) {
        if (data.getValue().getState() != DataWithState.State.STATE_DONE) {
            return;
        }

        FBundle bundle = data.getValue().getData();

        for (FFile item : bundle.children) {
            if (item.equals(file)) {
                // A known file is updated in place and reposted without a fetch; only a file
                // missing from the listing leads to invalidate and update.
                item.copy(file);
                postDone(provider.location().id, bundle.file, bundle.children);
                return;
            }
        }

        getProvider().invalidate(app);

        update();
    }
}
