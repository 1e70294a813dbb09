package net.bradalin.android.foundation.ui.traits;

/**
 * Has a Menu.
 */
public interface WithMenu {

    /**
     * Invalidates the Menu.
     * Usefull for toggling menu items on/off.
     *
     */
    void withMenuInvalidate();
}
