/*
 * Bottom sheet dialog fragment base that keeps the application object once attached and gives
 * access to the sheet's behavior. It finds that behavior through the design_bottom_sheet frame
 * inside the dialog.
 */
package net.bradalin.android.foundation.ui.dialogs;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;

public class BradalinBottomSheetDialogFragment<A extends ABradalinApp> extends BottomSheetDialogFragment {
    A app;

    /**
     * Null until onAttach has run.
     */
    public A app() {
        return app;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(@NonNull Context ctx) {
        super.onAttach(ctx);

        // Unchecked cast: A erases to ABradalinApp, so only an application that is not an
        // ABradalinApp fails here; any narrower mismatch surfaces where app() is used.
        this.app = (A) ctx.getApplicationContext();
    }

    public BottomSheetBehavior<?> getBehavior() {
        // requireDialog throws until the dialog exists, so call this from the show listener or
        // later, not before onCreateDialog.
        return BottomSheetBehavior.from((FrameLayout) requireDialog().findViewById(R.id.design_bottom_sheet));
    }
}
