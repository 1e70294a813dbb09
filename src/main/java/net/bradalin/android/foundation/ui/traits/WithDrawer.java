package net.bradalin.android.foundation.ui.traits;

/**
 * Can toggle a Drawer.
 */
public interface WithDrawer {

    /**
     * Opens the Drawer.
     *
     */
    void withDrawerOpen();

    /**
     * Closes the Drawer.
     *
     */
    void withDrawerClose();

    /**
     * Locks the Drawer.
     *
     * @param lockMode the locking mode
     */
    void withDrawerLock(int lockMode);
}
