package net.bradalin.android.foundation.ui.traits;

/**
 * Can set a title.
 */
public interface WithTitle {

    /**
     * Sets title.
     *
     * @param title title to set
     */
    void withTitleSet(String title);
}
