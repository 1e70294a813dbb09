package net.bradalin.android.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** What the user sees and taps on a window: list rows found by the text they show. */
public final class Screen {

    private Screen() {
    }

    /** Taps the list row that shows the text; false while there is none. */
    public static boolean tap(View view, String text) {
        // Only rows laid out as children are searched, so a row scrolled off the list is not
        // found.
        if (view instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) view).getChildCount(); i++) {
                View row = ((RecyclerView) view).getChildAt(i);
                if (shows(row, text)) {
                    return row.performClick();
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // False, not an exception, so callers can poll until the row appears.
        return false;
    }

    public static boolean shows(View view, String text) {
        return find(view, text) != null;
    }

    /** The text view under the view that shows the text; null when none. */
    public static TextView find(View view, String text) {
        // The whole text must match, not a part; contentEquals also matches styled text against
        // the plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row that holds the view. */
    public static View row(View view) {
        // The view must lie inside a RecyclerView; otherwise the climb ends in an exception.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
