package net.bradalin.android.foundation.ui.traits;

/**
 * Can toggle the back navigation.
 */
public interface WithNavigation {

    /**
     * Toggles the back navigation.
     *
     * @param enabled the toggle
     */
    boolean withBackNavigationEnabled(boolean enabled);
}
