package net.bradalin.android.app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import net.bradalin.app.R;

public class SlidingItemAnimator {
	View itemView;

	Drawable originalBg;
	Drawable slideBg;

	int leftMargin;
	int rightMargin;

	protected Animation animation;

	private class SlideItemAnimation extends Animation {
		int targetLeft;
		int targetRight;

		int startLeft;
		int startRight;

		public SlideItemAnimation(int targetLeft, int targetRight, final Drawable bg) {
			super();

			this.targetLeft = targetLeft;
			this.targetRight = targetRight;

			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)itemView.getLayoutParams();

			startLeft = params.leftMargin;
			startRight = params.rightMargin;

			setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						itemView.setHasTransientState(false);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
						itemView.setHasTransientState(true);
						if (bg != null) {
							itemView.setBackground(bg);
						}
					}
				});
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)itemView.getLayoutParams();

			int l = (int)(startLeft + (targetLeft - startLeft) * interpolatedTime);
			int r = (int)(startRight + (targetRight - startRight) * interpolatedTime);
			params.setMargins(l, 0, r, 0);
			itemView.setLayoutParams(params);
		}
	}

	public SlidingItemAnimator(Context context, View itemView) {
		this.itemView = itemView;

		leftMargin = -context.getResources().getDimensionPixelSize(R.dimen.item_list_menu_button_width);
		rightMargin = leftMargin;

		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)itemView.getLayoutParams();

		params.setMargins(leftMargin, 0, rightMargin, 0);

		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
		originalBg = a.getDrawable(0);
		a.recycle();

		slideBg = ResourcesCompat.getDrawable(context.getResources(), R.drawable.item_list_border, context.getTheme());
	}

	public void bind() {
		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)itemView.getLayoutParams();

		params.setMargins(leftMargin, 0, rightMargin, 0);
	}

	public void slideRight() {
		if (animation != null) {
			animation.cancel();
			animation = null;
		}

		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)itemView.getLayoutParams();

		if (params.leftMargin < leftMargin) {
			animation = new SlideItemAnimation(leftMargin, rightMargin, originalBg);
		} else if (params.leftMargin < 0) {
			animation = new SlideItemAnimation(0, rightMargin * 2, slideBg);
		}

		if (animation != null) {
			animation.setDuration(500);
			itemView.startAnimation(animation);
		}
	}

	public void slideLeft() {
		if (animation != null) {
			animation.cancel();
			animation = null;
		}

		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)itemView.getLayoutParams();

		if (params.rightMargin < rightMargin) {
			animation = new SlideItemAnimation(leftMargin, rightMargin, originalBg);
		} else if (params.leftMargin < 0) {
			animation = new SlideItemAnimation(leftMargin * 2, 0, slideBg);
		}

		if (animation != null) {
			animation.setDuration(500);
			itemView.startAnimation(animation);
		}
	}

	public void slideNeutral() {
		if (animation != null) {
			animation.cancel();
			animation = null;
		}

		animation = new SlideItemAnimation(leftMargin, rightMargin, originalBg);
		animation.setDuration(500);
		itemView.startAnimation(animation);
	}

	public void scrollLeftRight(int distanceX) {
		if (animation != null) {
			animation.cancel();
			animation = null;
		}

		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)itemView.getLayoutParams();

		params.leftMargin -= distanceX;
		params.rightMargin += distanceX;

		if (params.leftMargin > 0) {
			params.leftMargin = 0;
		}

		if (params.leftMargin < leftMargin * 2) {
			params.leftMargin = leftMargin * 2;
		}

		if (params.rightMargin > 0) {
			params.rightMargin = 0;
		}

		if (params.rightMargin < rightMargin * 2) {
			params.rightMargin = rightMargin * 2;
		}

		if (params.rightMargin == rightMargin && params.leftMargin == leftMargin) {
			itemView.setBackground(originalBg);
		} else {
			itemView.setBackground(slideBg);
		}

		itemView.setLayoutParams(params);
	}

	public void finishSwipe() {
		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)itemView.getLayoutParams();

		if (params.leftMargin < 0 && params.leftMargin >= leftMargin) {
			if (params.leftMargin > leftMargin / 2) {
				slideRight();
			} else {
				slideNeutral();
			}
		} else if (params.rightMargin < 0 && params.rightMargin >= rightMargin) {
			if (params.rightMargin > rightMargin / 2) {
				slideLeft();
			} else {
				slideNeutral();
			}
		}
	}
}
