/*
 * RecyclerView decoration that pads each item by one gap on every side and draws a single frame
 * drawable over each visible child after the children are drawn.
 */
package net.bradalin.android.foundation.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class FrameItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable frame;
    private final int gap;

    public FrameItemDecoration(Context context, @DrawableRes int frameDrawable, int gapPx) {
        frame = ContextCompat.getDrawable(context, frameDrawable);
        gap = gapPx;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Both neighbours add their gap, so gap 8 puts 16px between items but 8px at the list
        // edges.
        outRect.set(gap, gap, gap, gap);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Translation is added so frames follow items while they animate.
            int left = child.getLeft() + (int) child.getTranslationX();
            int top = child.getTop() + (int) child.getTranslationY();
            // One drawable is reused: its bounds are reset to the child's box, not the gap, before
            // each draw.
            frame.setBounds(left, top, left + child.getWidth(), top + child.getHeight());
            frame.draw(c);
        }
    }
}
