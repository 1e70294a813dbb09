package net.bradalin.android.app.util;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradalin.app.R;

public class EmptySign {
    protected View emptySign;
    protected ImageView emptyImage;
    protected TextView emptyText;
    protected Animator fadeOutAnimator;
    protected Animator fadeInAnimator;

    private static class ReverseInterpolator implements Interpolator {
        public float getInterpolation(float v) {
            return Math.abs(1.0f - v);
        }
    }

    public EmptySign(View rootView) {
        emptySign = rootView.findViewById(R.id.emptysign);
        emptyImage = rootView.findViewById(R.id.emptyimage);
        emptyText = rootView.findViewById(R.id.emptytext);

        emptySign.setVisibility(View.GONE);

        fadeOutAnimator = AnimatorInflater.loadAnimator(rootView.getContext(), R.animator.fade_to_transparent);
        fadeOutAnimator.setTarget(emptySign);
        fadeOutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                emptySign.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        fadeInAnimator = AnimatorInflater.loadAnimator(rootView.getContext(), R.animator.fade_to_transparent);
        fadeInAnimator.setInterpolator(new ReverseInterpolator());
        fadeInAnimator.setTarget(emptySign);
    }

    public void show(int image, int text) {
        try {
            if (image != 0) {
                emptyImage.setImageResource(image);
            } else {
                emptyImage.setImageDrawable(null);
            }
        } catch (OutOfMemoryError e) {
            emptyImage.setImageDrawable(null);
        }

        if (text != 0) {
            emptyText.setText(text);
        } else {
            emptyText.setText("");
        }

        emptySign.setAlpha(0);
        emptySign.setVisibility(View.VISIBLE);
        fadeInAnimator.start();
    }

    public void hide() {
        emptySign.setVisibility(View.GONE);
    }
    
    public void setOnClickListener(View.OnClickListener listener) {
    	emptyImage.setOnClickListener(listener);
    	emptySign.setOnClickListener(listener);
    	emptyText.setOnClickListener(listener);
    }
}
