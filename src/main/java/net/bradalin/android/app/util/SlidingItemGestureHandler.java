package net.bradalin.android.app.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

public class SlidingItemGestureHandler {
	private static final String TAG = SlidingItemGestureHandler.class.getName();

	private static final float XY_RATIO_H_THRESHOLD = 100f;

	protected GestureDetectorCompat gestureDetector;
	protected GestureDetector.OnGestureListener itemGestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (swipingHolder != null) {
				swipingHolder.getSlideControls().scrollLeftRight((int)distanceX);
				return true;
			}

			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (swipingHolder != null) {
				if (velocityX > 0) {
					swipingHolder.getSlideControls().slideRight();
				} else if (velocityX < 0) {
					swipingHolder.getSlideControls().slideLeft();
				}
				return true;
			}
			return false;
		}
	};
	protected final RecyclerView.OnItemTouchListener onItemTouchListener = new RecyclerView.OnItemTouchListener() {
		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			gestureDetector.onTouchEvent(e);
			switch (MotionEventCompat.getActionMasked(e)) {
				case MotionEvent.ACTION_DOWN:
					if (swipingHolder != null && getViewHolderAt(e.getX(), e.getY()) != swipingHolder) {
						swipingHolder.getSlideControls().slideNeutral();
					}

					swipingHolder = null;

					swipingX = e.getX();
					swipingY = e.getY();
					break;

				case MotionEvent.ACTION_MOVE:
					selectForSwipe(e);
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					if (swipingHolder != null) {
						swipingHolder.getSlideControls().finishSwipe();
					}
					break;
			}

			return swipingHolder != null;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {
			boolean flung = gestureDetector.onTouchEvent(e);
			switch (MotionEventCompat.getActionMasked(e)) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					if (swipingHolder != null && !flung) {
						swipingHolder.getSlideControls().finishSwipe();
					}
					break;
			}
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		}
	};
	RecyclerView listView;

	float swipeSlop2;

	/**
	 * Screen position where swiping started
	 */
	float swipingX;
	float swipingY;
	SlidingItem swipingHolder;

	public SlidingItemGestureHandler(RecyclerView listView) {
		this.listView = listView;

		gestureDetector = new GestureDetectorCompat(this.listView.getContext(), itemGestureListener);

		float slop = ViewConfiguration.get(this.listView.getContext()).getScaledTouchSlop();
		this.swipeSlop2 = slop;
		this.swipeSlop2 *= slop;
	}

	public void start() {
		listView.addOnItemTouchListener(onItemTouchListener);
	}

	public void stop() {
		listView.removeOnItemTouchListener(onItemTouchListener);
	}

	private boolean isRelevantHorizontalMotion(float dx, float dy) {
		return (dy == 0 || (dx * dx / dy / dy) > XY_RATIO_H_THRESHOLD) && (dx * dx > swipeSlop2);
	}

	private SlidingItem getViewHolderAt(float x, float y) {
		View child = listView.findChildViewUnder(x, y);
		if (child != null) {
			RecyclerView.ViewHolder holder = listView.findContainingViewHolder(child);
			if (holder instanceof SlidingItem) {
				return (SlidingItem)holder;
			}
		}
		return null;
	}

	private boolean selectForSwipe(MotionEvent ev) {
		if (swipingHolder != null) {
			return true;
		}

		float motionAbsX = swipingX - ev.getX();
		float motionAbsY = swipingY - ev.getY();

		if (isRelevantHorizontalMotion(motionAbsX, motionAbsY)) {
			swipingHolder = getViewHolderAt(ev.getX(), ev.getY());
		}

		if (swipingHolder != null) {
			if (!swipingHolder.isSwipeAllowed()) {
				// swiping is not enabled for this item, we can't select it for it
				swipingHolder = null;
			}
		}

		return swipingHolder != null;
	}
}
