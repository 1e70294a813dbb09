/*
 * List row holder that adds swipe-to-reveal behaviour through a SlidingItemAnimator. The animator
 * is made only when the fragment has an activity; otherwise getSlideControls returns null. Swiping
 * is allowed for writable items while no list selection is in progress.
 */
package net.bradalin.android.app.browser.files;

import android.view.View;

import net.bradalin.android.app.util.SlidingItem;
import net.bradalin.android.app.util.SlidingItemAnimator;

public class SlidingFileListViewHolder extends FileListViewHolder implements
		SlidingItem {
	private static final String TAG = SlidingFileListViewHolder.class.getName();
	SlidingItemAnimator slideDecor;

	public SlidingFileListViewHolder(FileBrowserFragment frag,
			View itemView) {
		super(frag, itemView);

		if (frag.getActivity() != null) {
			slideDecor = new SlidingItemAnimator(frag.getActivity(), itemView);
		}
	}

	@Override
	public SlidingItemAnimator getSlideControls() {
		return slideDecor;
	}

	@Override
	public boolean isSwipeAllowed() {
		return item.permWrite && !frag.listSelection.isStarted();
	}

	@Override
	public void bind() {
		super.bind();
		// Runs after the base bind, so the animator works on the row as just bound.
		slideDecor.bind();
	}

}
