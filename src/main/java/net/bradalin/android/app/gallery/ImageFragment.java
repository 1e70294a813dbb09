/*
 * Shows one gallery file as a zoomable image by stacking a quick thumbnail view and a
 * full-resolution view in a FrameLayout. Starting the fragment loads a thumbnail for thumbnailable
 * paths and schedules a delayed full-resolution fetch, or fetches the full file at once otherwise.
 * Each task is observed with the fragment as lifecycle owner and is also its own observer, which
 * toggles the progress bar and hands the resolved Uri to its view. When the full image loads, it
 * takes over the thumbnail's zoom and center and the thumbnail is recycled. Pausing and stopping
 * cancel pending and running work.
 */
package net.bradalin.android.app.gallery;

import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.util.Thumbnailer;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.DataWithState;
import net.bradalin.android.foundation.tasks.Executors;
import net.bradalin.android.foundation.ui.BradalinFragment;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.app.R;

public class ImageFragment extends BradalinFragment<ABradalinApp> {
  private static final String TAG = ImageFragment.class.getCanonicalName();
  public static final String ARG_FILE = ImageFragment.class.getName() + ".ARG_FILE";

  /**
   * Milliseconds, as passed to postDelayed, between scheduling the full-resolution fetch and
   * starting it, so the thumbnail gets a head start.
   */
  public static final long FULL_RES_LOAD_DELAY = 1000L;
  /**
   * Only gates whether loadImage schedules the full-resolution fetch after starting the thumbnail.
   */
  public static final boolean LOAD_THUMB_FIRST = true;

  FFile file;
  /**
   * Set when the full view reports its image loaded and reset in onCreateView, so a recreated view
   * starts over; postFullResLoad and the thumbnail listener both read it.
   */
  boolean fullResLoaded;

  FrameLayout content;
  ProgressBar progress;
  SubsamplingScaleImageView thumbView;
  ThumbTask thumbTask;
  SubsamplingScaleImageView view;
  FullResTask fullResTask;

  /**
   * Created with no looper argument, so it posts to the looper of the thread that constructs the
   * fragment.
   */
  Handler delayHandler = new Handler();

  private void parseArgs() {
    Bundle args = getArguments();
    if (args != null) {
      // file stays null when no arguments bundle is given.
      file = (FFile) args.getSerializable(ARG_FILE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    parseArgs();
  }

  @Override
  public void onPause() {
    // A null token removes every pending callback, so a scheduled full-resolution start cannot
    // fire while paused.
    delayHandler.removeCallbacksAndMessages(null);

    if (fullResTask != null) {
      fullResTask.cancel();
      fullResTask = null;
    }

    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs on every resume; the checks in postFullResLoad skip scheduling once the image is loaded
    // or a fetch is running.
    postFullResLoad();
  }

  private void setupImage() {
    // thumbnail/preview image used for fast loading
    thumbView = new SubsamplingScaleImageView(this.getActivity());
    thumbView.setExecutor(Executors.EXECUTOR_GALLERY_VIEW);
    thumbView.setEagerLoadingEnabled(false);
    thumbView.setBackgroundColor(0x00000000);
    thumbView.setLayoutParams(new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
      Gravity.CENTER));
    thumbView.setMaxScale(4.0f);
    thumbView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ImageClickedCallback) {
          ((ImageClickedCallback) activity).onImageClicked();
        }
      }
    });
    thumbView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
      @Override
      public void onImageLoaded() {
        // once the full image is shown, a thumbnail loaded later (after a restart, or late) gives way to it
        if (fullResLoaded) {
          thumbView.setVisibility(View.GONE);
          thumbView.recycle();
        } else {
          view.setVisibility(View.GONE);
          view.recycle();
        }
      }

      @Override
      public void onImageLoadError(Exception e) {
        Log.w(TAG, "Failed to load thumb.", e);
        showFail();
      }

      @Override
      public void onTileLoadError(Exception e) {
        Log.w(TAG, "Failed to load thumb tile.", e);
        showFail();
      }
    });
    thumbView.setVisibility(View.GONE);
    // Added before the full view, so the full view draws above it in the FrameLayout.
    content.addView(thumbView);

    view = new SubsamplingScaleImageView(this.getActivity());
    view.setExecutor(Executors.EXECUTOR_GALLERY_VIEW);
    view.setEagerLoadingEnabled(false);
    view.setBackgroundColor(0x00000000);
    view.setLayoutParams(new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
      Gravity.CENTER));
    // Caps each decoded tile at 256 pixels per side.
    view.setMaxTileSize(256);
    view.setMaxScale(4.0f);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ImageClickedCallback) {
          ((ImageClickedCallback) activity).onImageClicked();
        }
      }
    });
    view.setVisibility(View.GONE);
    view.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
      @Override
      public void onImageLoaded() {
        fullResLoaded = true;

        // Carries the thumbnail's viewport over: center maps by fraction of source size, e.g.
        // (200,150) in a 400x300 thumbnail becomes (2000,1500) in a 4000x3000 image. In a
        // 1000x1000 view, thumbAspect is 4 and imageAspect is 3, so the width branch gives scale =
        // thumbScale * 0.4 / 4, a tenth of the thumbnail scale for a source ten times larger.
        if (thumbView.getCenter() != null) {
          PointF center = new PointF();
          float sWidth = view.getSWidth();
          float sHeight = view.getSHeight();
          // For 90 or 270 degree orientations the width and height read from the full view are
          // swapped before mapping.
          if (view.getAppliedOrientation() == SubsamplingScaleImageView.ORIENTATION_90 || view.getAppliedOrientation() == SubsamplingScaleImageView.ORIENTATION_270) {
            sWidth = view.getSHeight();
            sHeight = view.getSWidth();
          }
          center.x = thumbView.getCenter().x / thumbView.getSWidth() * sWidth;
          center.y = thumbView.getCenter().y / thumbView.getSHeight() * sHeight;
          float thumbAspect = sWidth / view.getWidth();
          float imageAspect = sHeight / view.getHeight();
          float viewAspect = (float) thumbView.getSWidth() / thumbView.getWidth();
          float viewAspect2 = (float) thumbView.getSHeight() / thumbView.getHeight();
          float scale = thumbAspect > imageAspect ? thumbView.getScale() * viewAspect / thumbAspect : thumbView.getScale() * viewAspect2 / imageAspect;
          view.setScaleAndCenter(scale, center);
        }
        // The thumbnail is no longer needed once the full image shows, so its bitmap memory is
        // released.
        thumbView.setVisibility(View.GONE);
        thumbView.recycle();
      }

      // Full-resolution failures are only logged, so whatever the thumbnail shows stays on screen.
      @Override
      public void onImageLoadError(Exception e) {
        Log.w(TAG, "Failed to load image.", e);
      }

      @Override
      public void onTileLoadError(Exception e) {
        Log.w(TAG, "Failed to load image tile.", e);
      }
    });
    content.addView(view);
  }

  private void showThumb(Uri uri) {
    thumbView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
    thumbView.setImage(ImageSource.uri(uri).tilingEnabled());
    thumbView.setVisibility(View.VISIBLE);
  }

  private void showImage(Uri uri) {
    view.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
    view.setImage(ImageSource.uri(uri).tilingEnabled());
    view.setVisibility(View.VISIBLE);
  }

  private void showFail() {
    // Made visible even when no activity is attached, but the error drawable is only set when one
    // is.
    thumbView.setVisibility(View.VISIBLE);
    if (getActivity() != null) {
      try {
        thumbView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        thumbView.setImage(ImageSource.resource(R.drawable.empty_folder_error_bradalin));
      } catch (OutOfMemoryError e) {
        // In low memory situations OutOfMemoryError can happen
        Log.w(TAG, "Failed to display error image due to OOM.");
      }
    }
  }

  private void loadImage() {
    // Thumbnailable files load a preview first; an older thumbnail task is canceled before being
    // replaced.
    if (Thumbnailer.isThumbnailable(file.path)) {
      if (thumbTask != null) {
        thumbTask.cancel();
      }
      thumbTask = new ThumbTask();
      thumbTask.observe(this, thumbTask).execute(Executors.EXECUTOR_GALLERY_LOADER);

      // From onStart the fragment is not yet resumed, so this check fails there and onResume does
      // the scheduling instead.
      if (this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
        if (LOAD_THUMB_FIRST) {
          postFullResLoad();
        }
      }
    } else {
      // Files without a thumbnail are fetched in full at once, without the delay.
      fullResTask = new FullResTask();
      fullResTask.observe(this, fullResTask).execute(Executors.EXECUTOR_GALLERY_LOADER);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A new view hierarchy has nothing loaded, so the full image must load again.
    fullResLoaded = false;
    return inflater.inflate(R.layout.frag_gallery_image, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    content = view.findViewById(R.id.image);
    progress = view.findViewById(R.id.progress);

    setupImage();
  }

  @Override
  public void onStart() {
    super.onStart();

    loadImage();
  }

  @Override
  public void onStop() {
    // Tasks are nulled after canceling so the next onStart and postFullResLoad create fresh ones.
    if (thumbTask != null) {
      thumbTask.cancel();
      thumbTask = null;
    }
    if (fullResTask != null) {
      fullResTask.cancel();
      fullResTask = null;
    }

    super.onStop();
  }

  private void postFullResLoad() {
    // Schedules only for names MimeUtils treats as cooked images, when no fetch is running and the
    // full image is not loaded yet.
    if (file != null && MimeUtils.isCookedImage(file.name) && fullResTask == null && !fullResLoaded) {
      delayHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          fullResTask = new ImageFragment.FullResTask();
          fullResTask.observe(ImageFragment.this, fullResTask).execute(Executors.EXECUTOR_GALLERY_LOADER);
        }
      }, FULL_RES_LOAD_DELAY);
    }
  }

  protected class FullResTask extends DataTask<Uri> implements Observer<DataWithState<Uri>> {
    @Override
    protected Uri work() throws Exception {
      // Null options ask for the full file, where ThumbTask asks for a "huge" thumbnail.
      return ImageFragment.this.file.cachedUri(ImageFragment.this.app(), null);
    }

    @Override
    public void onChanged(final DataWithState<Uri> state) {
      if (state.getState() == DataWithState.State.STATE_RUNNING) {
        progress.setVisibility(View.VISIBLE);
      } else if (state.getState() == DataWithState.State.STATE_DONE) {
        // A canceled task's result is dropped, leaving the views and progress bar to whatever
        // replaced it.
        if (isCanceled()) {
          return;
        }

        showImage(state.getData());

        // Clearing the field lets postFullResLoad schedule again; fullResLoaded then blocks a
        // repeat once the image has loaded.
        fullResTask = null;

        progress.setVisibility(View.GONE);
      } else if (state.getState() == DataWithState.State.STATE_ERROR) {
        // Logged before the cancel check, so errors of canceled tasks are still recorded.
        Log.w(TAG, "Failed to load full resolution image.", state.getError());
        if (isCanceled()) {
          return;
        }

        // Cleared on error so the next resume can retry the fetch.
        fullResTask = null;

        progress.setVisibility(View.GONE);
      }
    }
  }

  protected class ThumbTask extends DataTask<Uri> implements Observer<DataWithState<Uri>> {
    @Override
    protected Uri work() throws Exception {
      Files.DownloadOptions options = new Files.DownloadOptions();
      options.thumbnailSize = "huge";
      return ImageFragment.this.file.cachedUri(ImageFragment.this.app(), options);
    }

    @Override
    public void onChanged(final DataWithState<Uri> state) {
      if (state.getState() == DataWithState.State.STATE_RUNNING) {
        progress.setVisibility(View.VISIBLE);
      } else if (state.getState() == DataWithState.State.STATE_DONE) {
        if (isCanceled()) {
          return;
        }

        showThumb(state.getData());

        thumbTask = null;

        progress.setVisibility(View.GONE);
      } else if (state.getState() == DataWithState.State.STATE_ERROR) {
        if (isCanceled()) {
          return;
        }

        // A failed thumbnail both toasts and shows the error drawable in the thumbnail view.
        ImageFragment.this.app().toast(getActivity(), R.string.gallery_image_load_failed);

        showFail();

        thumbTask = null;

        progress.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The hosting activity may implement this to receive taps on either image view; otherwise taps
   * are ignored.
   */
  public interface ImageClickedCallback {
    void onImageClicked();
  }
}
