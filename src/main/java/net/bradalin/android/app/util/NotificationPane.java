/*
 * Shows a notification strip with an optional image, text and action button, and fades it in and
 * out. The constructor finds the child views inside the given root, hides the pane and builds two
 * animators from the same animator resource. The fade-in animator plays that resource backwards
 * through a reversing interpolator. show fills the views and fades the pane in, but only while the
 * pane is not visible. hide fades it out, and the fade-out's end listener sets the pane GONE,
 * which is what lets the next show run. The button's click listener reads the action field, so
 * each show replaces the callback.
 */
package net.bradalin.android.app.util;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradalin.app.R;

public class NotificationPane {
    protected View pane;
    protected ImageView notificationImage;
    protected TextView notificationText;
    protected Button actionText;
    protected Animator fadeOutAnimator;
    protected Animator fadeInAnimator;
    protected NotificationAction action;

    public interface NotificationAction {
        void act();
    }

    public NotificationPane(View view) {
        pane = view.findViewById(R.id.pane);
        notificationImage = (ImageView) view.findViewById(R.id.notification_image);
        notificationText = (TextView) view.findViewById(R.id.notification_text);
        actionText = (Button) view.findViewById(R.id.action_text);

        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two-argument show stores a null action, so a click then does nothing.
                if (action != null) {
                    action.act();
                }
            }
        });

        // The pane must start out not visible, or the visibility check in show would reject the
        // first notification.
        pane.setVisibility(View.GONE);

        fadeOutAnimator = AnimatorInflater.loadAnimator(view.getContext(), R.animator.fade_to_transparent);

        fadeOutAnimator.setTarget(pane);
        fadeOutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The pane becomes GONE only here. Until the fade-out ends it still counts as
                // visible, and show calls are ignored.
                pane.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        fadeInAnimator = AnimatorInflater.loadAnimator(view.getContext(), R.animator.fade_to_transparent);
        // The interpolator maps progress t to 1 - t, so this animator plays the shared resource
        // from its end state back to its start state.
        fadeInAnimator.setInterpolator(new ReverseInterpolator());
        fadeInAnimator.setTarget(pane);
    }

    private static class ReverseInterpolator implements Interpolator {
        public float getInterpolation(float input) {
            // For inputs 0 to 1 this returns 1 - input, so 0.25 gives 0.75. abs only changes the
            // result for inputs above 1.
            return Math.abs(1.0F - input);
        }
    }

    public void show(int imageResource, int textResource) {
        // A zero action resource and a null action hide the button and clear any earlier callback.
        show(imageResource, textResource, 0, null);
    }

    public void show(int imageResource, int textResource, int actionTextResource, NotificationAction action) {
        // A pane that is already showing, or still fading out, keeps its current content instead
        // of being replaced.
        if (pane.getVisibility() == View.VISIBLE) {
            return;
        }

        // An OutOfMemoryError while loading the image is caught and leaves the image empty, so the
        // text and button still appear.
        try {
            if (imageResource != 0) {
                notificationImage.setImageResource(imageResource);
            } else {
                notificationImage.setImageDrawable(null);
            }
        } catch (OutOfMemoryError e) {
            notificationImage.setImageDrawable(null);
        }

        if (textResource != 0) {
            notificationText.setText(textResource);
            notificationText.setVisibility(View.VISIBLE);
        } else {
            notificationText.setText("");
            // INVISIBLE keeps the text's layout space, so the pane's size does not change when
            // there is no message.
            notificationText.setVisibility(View.INVISIBLE);
        }

        if (actionTextResource != 0) {
            actionText.setText(actionTextResource);
            actionText.setVisibility(View.VISIBLE);
        } else {
            actionText.setText("");
            actionText.setVisibility(View.INVISIBLE);
        }

        this.action = action;

        // Any pending fade-out is stopped so it cannot hide the pane again midway through this
        // fade-in.
        fadeOutAnimator.cancel();
        // Alpha is set to 0 before the pane becomes visible, so it does not flash at full opacity
        // before the first fade-in frame.
        pane.setAlpha(0f);
        pane.setVisibility(View.VISIBLE);

        fadeInAnimator.start();
    }

    public void hide() {
        // hide only starts the fade-out on a visible pane; a hidden pane is left alone.
        if (pane.getVisibility() == View.VISIBLE) {
            fadeInAnimator.cancel();
            fadeOutAnimator.start();
        }
    }
}
