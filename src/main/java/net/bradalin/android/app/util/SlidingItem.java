package net.bradalin.android.app.util;

public interface SlidingItem {
	public boolean isSwipeAllowed();
	public SlidingItemAnimator getSlideControls();
}
