/*
 * Horizontal row of dot images, one per adapter item of a ViewPager2. The current page's dot uses
 * the active drawable at full opacity, and the rest use the inactive one at 40%. setViewPager
 * builds the dots and follows page changes, while setIndicators picks the drawables and redraws
 * whichever dots exist.
 */
package net.bradalin.android.foundation.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public class DotsIndicator extends LinearLayout {
    private int activeRes;
    private int inactiveRes;
    private int selected = 0;

    public DotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setIndicators(int activeDrawableRes, int inactiveDrawableRes) {
        activeRes = activeDrawableRes;
        inactiveRes = inactiveDrawableRes;
        update();
    }

    public void setViewPager(ViewPager2 pager) {
        RecyclerView.Adapter<?> adapter = pager.getAdapter();
        // A pager without an adapter gives no dots. The count is read only here, so later adapter
        // changes need another setViewPager call.
        int count = adapter != null ? adapter.getItemCount() : 0;
        // 4dp in pixels: at density 2.0 each side gets 8px.
        int margin = (int) (4 * getResources().getDisplayMetrics().density);

        removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            addView(dot, params);
        }

        selected = pager.getCurrentItem();
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                selected = position;
                update();
            }
        });
        update();
    }

    private void update() {
        // A selected index outside the dots leaves every dot inactive.
        for (int i = 0; i < getChildCount(); i++) {
            ImageView dot = (ImageView) getChildAt(i);
            dot.setImageResource(i == selected ? activeRes : inactiveRes);
            dot.setAlpha(i == selected ? 1f : 0.4f);
        }
    }
}
