/*
 * Tracks which files are selected while the browser's contextual mode is active. onStart and
 * onStop flip the started flag and ask the fragment to refresh its mode. Each change to the set
 * refreshes the affected rows and then calls onSelectionChanged, which updates the title bar.
 */
package net.bradalin.android.app.browser.files;

import android.view.Menu;
import android.view.MenuInflater;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.bradalin.android.app.browser.BaseBrowserActivity;
import net.bradalin.android.app.model.FFile;

abstract public class FileSelection<F extends FileBrowserFragment> implements BaseBrowserActivity.ContextualMode {
    private static final String TAG = FileSelection.class.getName();

    protected F frag;
    protected Set<FFile> selection;
    boolean started;

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onStart(MenuInflater menuInflater, Menu menu) {
        started = true;

        frag.modeUpdate();
    }

    @Override
    public void onStop() {
        started = false;

        // Stopping empties the set without calling onSelectionChanged; the refresh comes from
        // modeUpdate instead.
        selection.clear();

        frag.modeUpdate();
    }

    public boolean isSelected(FFile item) {
        return selection.contains(item);
    }

    public Set<FFile> getSelection() {
        // Returns a copy, so callers can iterate over it while the selection keeps changing.
        return new HashSet<>(selection);
    }

    public void select(Collection<FFile> items) {
        // Membership uses FFile's equals and hashCode, so adding a file twice leaves one entry.
        // Bulk changes refresh every item, while single changes refresh only that item's row.
        selection.addAll(items);

        frag.itemsChanged();

        onSelectionChanged();
    }

    public void clear() {
        selection.clear();

        frag.itemsChanged();

        onSelectionChanged();
    }

    public void select(FFile item) {
        selection.add(item);

        frag.itemChanged(item);

        onSelectionChanged();
    }

    public void deselect(FFile item) {
        selection.remove(item);

        frag.itemChanged(item);

        onSelectionChanged();
    }

    public FileSelection(F frag) {
        this.frag = frag;

        selection = new HashSet<>();
    }

    /**
     * Called when the set of selected items is changed.
     */
    public void onSelectionChanged() {
        frag.updateTitlebar();
    }
}
