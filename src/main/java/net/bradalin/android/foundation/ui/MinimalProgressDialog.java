/*
 * Dialog showing only a spinning ProgressBar on a transparent, untitled window.
 */
package net.bradalin.android.foundation.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

public class MinimalProgressDialog extends Dialog {
    public MinimalProgressDialog(Activity activity) {
        super(activity);
        // Must come before setContentView, which would otherwise make requestWindowFeature throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(activity));
        // Outside taps don't dismiss it; the back key can still cancel it.
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
