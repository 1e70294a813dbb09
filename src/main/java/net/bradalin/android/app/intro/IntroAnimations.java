/*
 * Drives the intro's background fade and text colour change as one reversible transition. The
 * constructor gives every target its own forward and reverse animator, both loaded from the same
 * animator resource, with the reverse one played through ReverseInterpolator. animateToTail and
 * animateToHead each cancel the opposite direction before restarting their own, so a target is not
 * driven by two of these animators at once.
 */
package net.bradalin.android.app.intro;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.view.animation.Interpolator;

import net.bradalin.app.R;

public class IntroAnimations {
	Animator fadeOut[];
	Animator fadeIn[];

	Animator lightToDark[];
	Animator darkToLight[];

	public IntroAnimations(Context context, Object[] forFade, Object[] forDark) {

		fadeOut = new Animator[forFade.length];
		fadeIn = new Animator[forFade.length];

		lightToDark = new Animator[forDark.length];
		darkToLight = new Animator[forDark.length];

		// One Animator holds a single target, so each view gets its own pair; the view at index i
		// in forFade is driven by fadeOut[i] and fadeIn[i].
		for (int i = 0; i < forFade.length; ++i) {
			fadeOut[i] = AnimatorInflater.loadAnimator(context, R.animator.fade_to_transparent);
			fadeOut[i].setTarget(forFade[i]);

			fadeIn[i] = AnimatorInflater.loadAnimator(context, R.animator.fade_to_transparent);
			fadeIn[i].setInterpolator(new ReverseInterpolator());
			fadeIn[i].setTarget(forFade[i]);
		}

		for (int i = 0; i < forDark.length; ++i) {
			lightToDark[i] = AnimatorInflater.loadAnimator(context, R.animator.text_light_to_dark);
			lightToDark[i].setTarget(forDark[i]);

			darkToLight[i] = AnimatorInflater.loadAnimator(context, R.animator.text_light_to_dark);
			darkToLight[i].setInterpolator(new ReverseInterpolator());
			darkToLight[i].setTarget(forDark[i]);
		}

	}

	public void animateToHead() {
		for (Animator a : fadeOut) {
			a.cancel();
		}
		for (Animator a : lightToDark) {
			a.cancel();
		}
		for (Animator a : fadeIn) {
			// Cancelling before starting restarts a running animator from its first frame instead
			// of letting it finish.
			a.cancel();
			a.start();
		}
		for (Animator a : darkToLight) {
			a.cancel();
			a.start();
		}
	}

	public void animateToTail() {
		for (Animator a : fadeIn) {
			a.cancel();
		}
		for (Animator a : darkToLight) {
			a.cancel();
		}
		for (Animator a : fadeOut) {
			a.cancel();
			a.start();
		}
		for (Animator a : lightToDark) {
			a.cancel();
			a.start();
		}
	}

	// Plays an animator backwards.
	private static class ReverseInterpolator implements Interpolator {
		@Override
		public float getInterpolation(float input) {
			// Maps progress 0 to 1 and 1 to 0, so 0.25 becomes 0.75; the animator therefore starts
			// at its end values and ends at its start values.
			return Math.abs(1.0f - input);
		}
	}

}
