/*
 * Grid cell for one file in the browser, showing a large icon or a thumbnail with the name in a
 * footer. bind() hides the thumbnail and clears the footer, then either clears the thumbnail or
 * asks Thumbnailer for one. A thumbnail that setImmediate can place at once is shown without
 * animation; otherwise a fade-in runnable is handed to Thumbnailer.set. fixIcon shows the large
 * icon only while the thumbnail is hidden, and the cell width is taken from the fragment on each
 * bind.
 */
package net.bradalin.android.app.browser.files;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.bradalin.android.app.util.Thumbnailer;
import net.bradalin.app.R;

public class FileGridViewHolder extends FileViewHolder {
    private static final String TAG = FileGridViewHolder.class.getName();

    /**
     * Length in milliseconds shared by the footer colour change, the thumbnail fade-in and the
     * icon fade-out, so all three finish together.
     */
    protected static final long ANIMATION_DURATION_THUMB = 750;

    protected View footer;
    protected ImageView thumb;

    public FileGridViewHolder(FileBrowserFragment frag, View itemView) {
        super(frag, itemView);

        footer = itemView.findViewById(R.id.footer);
        thumb = itemView.findViewById(R.id.thumb);
    }

    private void setThumbnail() {
        // Returns early when the fragment has no context, because the colour lookups below go
        // through the fragment's resources.
        if (frag.getContext() == null) {
            return;
        }

        // When setImmediate reports true, the thumbnail is treated as already in place, so it is
        // shown with the final footer colour and no animation.
        if (Thumbnailer.setImmediate(thumb, frag.app(), item, "large")) {
            thumb.setVisibility(View.VISIBLE);

            footer.setBackgroundColor(
                frag.getResources().getColor(R.color.bradalin_white90, frag.app().getTheme())
            );
        } else {
            Runnable animateThumb = new Runnable() {
                @Override
                public void run() {
                    // ArgbEvaluator blends the two colours channel by channel; without it the
                    // animator would interpolate the packed colour integers and pass through
                    // unrelated colours.
                    ObjectAnimator animator = ObjectAnimator.ofObject(
                        footer,
                        "backgroundColor",
                        new ArgbEvaluator(),
                        frag.getResources().getColor(R.color.bradalin_white00, frag.app().getTheme()),
                        frag.getResources().getColor(R.color.bradalin_white90, frag.app().getTheme())
                    ).setDuration(ANIMATION_DURATION_THUMB);

                    animator.start();

                    thumb.setAlpha(0);

                    thumb.setVisibility(View.VISIBLE);
                    thumb.animate().alpha(1).setDuration(ANIMATION_DURATION_THUMB).start();

                    // In selection mode the icon is left as it is; otherwise it fades out over the
                    // thumbnail.
                    if (!frag.isInSelectionMode()) {
                        icon.animate().alpha(0).setDuration(ANIMATION_DURATION_THUMB).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // Marking the view as having transient state keeps RecyclerView
                                // from reusing it mid-animation; both end and cancel clear the
                                // flag, or the view would stay out of reuse.
                                itemView.setHasTransientState(true);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                icon.setVisibility(View.INVISIBLE);
                                itemView.setHasTransientState(false);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                itemView.setHasTransientState(false);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        }).start();
                    }
                }
            };

            Thumbnailer.set(thumb, frag.app(), frag, item, "large", animateThumb);
        }
    }

    private void clearThumbnail() {
        Thumbnailer.clear(thumb);
    }

    @Override
    public void bind() {
        super.bind();

        name.setText(item.name);

        // The thumbnail starts hidden and the footer transparent on every bind, because a recycled
        // holder keeps the state of the file it showed before.
        thumb.setVisibility(View.GONE);

        footer.setBackgroundResource(android.R.color.transparent);

        if (Thumbnailer.isThumbnailable(item.name)) {
            setThumbnail();
        } else {
            clearThumbnail();
        }

        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        // Reapplied on every bind, so recycled cells also take the current frag.frameItemWidth.
        params.width = frag.frameItemWidth;
        itemView.setLayoutParams(params);
    }

    @Override
    protected void fixIcon() {
        super.fixIcon();

        // GONE means no thumbnail is shown, so the large icon is the visual; otherwise the icon is
        // made invisible and fully transparent so it does not cover the thumbnail, while INVISIBLE
        // keeps its space in the layout.
        if (thumb.getVisibility() == View.GONE) {
            icon.setVisibility(View.VISIBLE);

            icon.setAlpha(1f);

            icon.setImageBitmap(
                frag.app().icons().getLarge(item)
            );
        } else {
            icon.setVisibility(View.INVISIBLE);

            icon.setAlpha(0f);
        }
    }
}
