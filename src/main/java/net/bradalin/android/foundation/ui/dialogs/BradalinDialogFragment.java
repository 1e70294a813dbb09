/*
 * Base dialog fragment that keeps the application object once attached. It reports user actions as
 * integer codes to an optional handler: cancel is sent here, and OK comes from subclasses through
 * invokeActionHandler.
 */
package net.bradalin.android.foundation.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import net.bradalin.android.foundation.app.ABradalinApp;

public abstract class BradalinDialogFragment<A extends ABradalinApp> extends DialogFragment {
    A app;

    /**
     * Receives the fragment itself and an ACTION_ code.
     */
    protected OnDialogAction<BradalinDialogFragment<A>> actionHandler;

    /**
     * Does nothing when no handler has been set.
     */
    protected void invokeActionHandler(int action) {
        if (actionHandler != null) {
            actionHandler.onAction(this, action);
        }
    }

    public void setActionHandler(OnDialogAction<BradalinDialogFragment<A>> handler) {
        actionHandler = handler;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(@NonNull Context ctx) {
        super.onAttach(ctx);

        this.app = (A) ctx.getApplicationContext();
    }

    public interface OnDialogAction<F extends BradalinDialogFragment<?>> {
        public static final int ACTION_OK = 0;
        public static final int ACTION_CANCEL = 1;

        public void onAction(F dialogFragment, int which);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Fires when the dialog is cancelled, such as by back or an outside touch, and reports
        // ACTION_CANCEL.
        invokeActionHandler(OnDialogAction.ACTION_CANCEL);
    }

    public A app() {
        return app;
    }
}
