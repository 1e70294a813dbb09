/*
 * Animates a view's height to show or hide it. expand measures its natural height and grows it
 * from 0, while collapse shrinks it from its current height to 0 and then sets it GONE. Both reset
 * the height to WRAP_CONTENT at the end so it follows its content again.
 */
package net.bradalin.android.foundation.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class Expander {
    public static void expand(View view, int durationMs) {
        View parent = (View) view.getParent();
        int width = parent != null ? parent.getWidth() : 0;
        // Width is fixed to the parent's so wrapping content measures at its real height. With no
        // parent, or a parent not yet laid out, the width is unspecified.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Zero height is set before VISIBLE so the view does not appear at full size before the
        // first frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animate(view, 0, view.getMeasuredHeight(), durationMs, false);
    }

    public static void collapse(View view, int durationMs) {
        animate(view, view.getHeight(), 0, durationMs, true);
    }

    private static void animate(final View view, int from, int to, int durationMs, final boolean hide) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (hide) {
                    view.setVisibility(View.GONE);
                }
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.start();
    }
}
