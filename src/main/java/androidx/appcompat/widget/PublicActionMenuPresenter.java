/*
 * Subclasses ActionMenuPresenter from inside its own package, adding only a public constructor
 * that passes the context straight to the parent.
 */
package androidx.appcompat.widget;

import android.content.Context;

public class PublicActionMenuPresenter extends ActionMenuPresenter {

    public PublicActionMenuPresenter(Context context) {
        super(context);
    }
}
