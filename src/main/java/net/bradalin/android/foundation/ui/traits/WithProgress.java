package net.bradalin.android.foundation.ui.traits;

/**
 * Can show progress.
 */
public interface WithProgress {

    /**
     * Shows or hides progress.
     *
     * @param show if true then show, hide otherwise
     */
    void withProgressShow(boolean show);
}
