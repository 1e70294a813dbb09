/*
 * Lists files kept for offline use, either the top list across mounts or a folder below one
 * offline entry, with MetadataCache supplying the OfflineBundle and later updates through the
 * callback. Each entry is an FFileOffline that reads from its local copy. When a thumbnail size is
 * requested, it renders a JPEG into the app cache, from page one for PDFs or by scaling an image,
 * and reuses that file while it is newer than the source. child decides whether navigation leaves
 * the top list for a specific mount or descends by name within one.
 */
package net.bradalin.android.app.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.app.util.Thumbnailer;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.app.R;

public class OfflineFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable{
	private static final String TAG = OfflineFilesProvider.class.getName();
	private static final long serialVersionUID = 1L;
	
	public static final String OFFLINE_MOUNT_ID = "offline";

	/**
	 * Offline entry backed by a file on the device; cached and cachedIfExists both delegate to
	 * download.
	 */
	public static class FFileOffline extends FFile implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public String localPath;
		
		/**
		 * Offline copies are read-only here: write, receiver and link permissions all start false.
		 */
		public FFileOffline() {
			super();
			this.permWrite = false;
			this.permReceive = false;
			this.permLink = false;
		}

		@Override
		public Uri cachedUri(ABradalinApp app, Files.DownloadOptions options) {
			return Uri.fromFile(new File(localPath));
		}
		
		@Override
		public InputStream cachedIfExists(ABradalinApp app, Files.DownloadOptions options) throws Exception {
			return download(app, options);
		}

		@Override
		public InputStream cached(final ABradalinApp app,
				final Files.DownloadOptions options) throws Exception {
			return download(app, options);
		}
		
		/**
		 * Renders the first page into a square bitmap, fills transparent areas with white, writes
		 * a JPEG at quality 95 to dstPath, then returns a stream on that file.
		 */
		private InputStream getPdfThumbnail(String dstPath, String src, int thumbSize) throws Exception {
			File file = new File(src);
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			PdfRenderer pd = new PdfRenderer(pfd);
			PdfRenderer.Page page = pd.openPage(0);
			int width = page.getWidth();
			int height = page.getHeight();
			// A zero-sized page cannot be scaled, so the page and renderer are closed before
			// failing.
			if (width == 0 || height == 0) {
				page.close();
				pd.close();
				throw new IOException("No page to render");
			}
			// scale to the thumbnail width and center vertically
			float scale = (float) thumbSize / width;
			// For example, a 600x800 page at size 150 scales by 0.25 to 150x200 and moves up 25,
			// cropping the top and bottom equally; a 600x400 page moves down 25, leaving white
			// bands.
			Matrix m = new Matrix();
			m.setScale(scale, scale);
			m.postTranslate(0, (thumbSize - height * scale) / 2);

			Bitmap bitmap = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);

			page.render(bitmap, null, m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			page.close();
			pd.close();

			FileOutputStream os = new FileOutputStream(dstPath);
			final Bitmap thumb = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
			thumb.setHasAlpha(false);
			// Drawing onto an opaque white canvas gives the JPEG a white background where the page
			// render left pixels transparent.
			final Canvas canvas = new Canvas(thumb);
			Paint p = new Paint();
			p.setARGB(255, 255, 255, 255);
			canvas.drawPaint(p);
			canvas.drawBitmap(bitmap, 0, 0, null);
			thumb.compress(Bitmap.CompressFormat.JPEG, 95, os);
			thumb.recycle();
			bitmap.recycle();
			try {
				os.close();
			} catch (IOException e) {
			}

			return new FileInputStream(dstPath);
		}

		/**
		 * Scales the decoded image so its shorter side equals thumbSize, keeping the aspect ratio:
		 * 400x200 at size 100 becomes 200x100. The result is written as a JPEG at quality 95 to
		 * dstPath and read back as a stream.
		 */
		private InputStream getImageThumbnail(String dstPath, String src, int thumbSize) throws Exception {
			InputStream is = new FileInputStream(src);
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				// Content that cannot be decoded yields a null bitmap, which becomes an
				// IOException.
				if (bitmap == null) {
					is.close();
					throw new IOException("Failed to create thumbnail");
				}
				Bitmap thumb;
				if (bitmap.getWidth() > bitmap.getHeight()) {
					thumb = Bitmap.createScaledBitmap(bitmap, (int) (thumbSize * (double) bitmap.getWidth() / bitmap.getHeight()), thumbSize, true);
				} else {
					thumb = Bitmap.createScaledBitmap(bitmap, thumbSize, (int) (thumbSize * (double) bitmap.getHeight() / bitmap.getWidth()), true);
				}
				try {
					is.close();
				} catch (IOException e) {
				}
				FileOutputStream os = new FileOutputStream(dstPath);
				thumb.compress(Bitmap.CompressFormat.JPEG, 95, os);
				thumb.recycle();
				try {
					os.close();
				} catch (IOException e) {
				}
				return new FileInputStream(dstPath);
			} catch (OutOfMemoryError e) {
				throw new IOException("Failed to create thumbnail: OOM", e);
			}
		}

		@Override
		public InputStream download(final ABradalinApp app,
				final Files.DownloadOptions options) throws Exception {
			File src = new File(localPath);
			// A missing local copy gives null rather than an exception.
			if (!src.exists()) return null;
			if (options.thumbnailSize != null) {
				// The thumbnail path is the cache root plus PathUtils.last of the local path plus
				// the size suffix, so each requested size has its own file.
				String dstPath = app.cache().getRoot() + "/" + PathUtils.last(localPath) + "." + options.thumbnailSize;
				File dst = new File(dstPath);
				// A thumbnail newer than the source is reused; otherwise it is regenerated,
				// overwriting the older one.
				if (dst.exists() && dst.lastModified() > src.lastModified()) {
					return new FileInputStream(dstPath);
				} else {
					int thumbSize = Thumbnailer.getPxSize(options.thumbnailSize);
					if (MimeUtils.isPdf("", path)) {
						return getPdfThumbnail(dstPath, localPath, thumbSize);
					} else {
						return getImageThumbnail(dstPath, localPath, thumbSize);
					}
				}
			} else {
				return new FileInputStream(localPath);
			}

		}

	}
	
	String name;
	/**
	 * OFFLINE_MOUNT_ID marks the top offline list; any other value is a real mount whose
	 * remotePath is being browsed.
	 */
	String mountId;
	String remotePath;
	
	public OfflineFilesProvider(String name) {
		super();
		
		this.name = name;
		this.mountId = OFFLINE_MOUNT_ID;
		this.remotePath = "/";
	}
	
	public OfflineFilesProvider(String name, String mountId, String remotePath) {
		super();
		
		this.name = name;
		this.mountId = mountId;
		this.remotePath = remotePath;
	}
	
	@Override
	public FilesData get(BradalinApp app, Sorter sorter, final UpdateCallback cb) {
		OfflineSyncManager.OfflineBundle bundle = MetadataCache.getInstance(app).offline(mountId, remotePath, name, new MetadataCache.UpdateCallback<OfflineSyncManager.OfflineBundle>() {
			@Override
			public void onUpdate(OfflineSyncManager.OfflineBundle bundle) {
				cb.onUpdate(new FilesData(
						OfflineFilesProvider.this,
						location(),
						bundle.file,
						bundle.files
					));
			}
			
			@Override
			public void onError(Exception error){
				cb.onError(error);
			}
		});
		if (bundle == null) return null;
		
		return new FilesData(
				this,
				location(),
				bundle.file,
				bundle.files
			);
	}
	
	@Override
	public boolean virtual() {
		return true;
	}

	@Override
	public FLocation location() {
		FLocation l = new FLocation();
		// For example, mount m1 at /docs gives "offline:m1:/docs", which keeps offline locations
		// distinct from live mount locations such as "m1:/docs".
		l.id = "offline:" + mountId + ":" + remotePath;
		l.name = name;
		l.icon = R.drawable.ic_bar_offline_files;
		l.emptyImageId =  R.drawable.empty_offline_files;
		l.emptyTextId = R.string.empty_files_offline;
		return l;
	}
	
	@Override
	public FFile root(BradalinApp app) {
		FFile root = new FFileOffline();
		root.name = app.getResources().getString(R.string.list_offline_files);
		root.path = "/";
		root.isDir = true;
		return root;
	}
	
	@Override
	public FilesProvider child(FFile file) {
		if (file.isDir == false) {
			throw new IllegalArgumentException("Not a directory.");
		}
		// From the top list, a directory opens at its own mount and path; inside a mount, the
		// folder name is joined onto the current remote path.
		if (mountId.equals(OFFLINE_MOUNT_ID)) {
			return new OfflineFilesProvider(file.name, file.mountId, file.path);
		} else {
			return new OfflineFilesProvider(file.name, mountId, PathUtils.join(remotePath, file.name));
		}
	}
	
	@Override
	public String parent() {
		return PathUtils.last(remotePath);
	}

	@Override
	public String toString() {
		return "offline:" + mountId + ":" + remotePath;
	}
}
