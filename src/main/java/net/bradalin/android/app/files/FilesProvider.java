/*
 * Defines the contract that every file-list source implements, plus the value types passed between
 * a source and its callers. get returns a FilesData at once when data is at hand (or null), and
 * reports later results and failures through UpdateCallback. location describes the list, root
 * gives its top entry, and child yields the provider for a sub-entry. FilesData edits keep the
 * metadata cache consistent by invalidating the entry they touch, and BaseFilesProvider supplies
 * defaults for the optional behaviour.
 */
package net.bradalin.android.app.files;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.app.R;

public interface FilesProvider extends Serializable {
	/**
	 * Describes a list as shown to the user: its title, icon, quota figures, and the images and
	 * text for the empty and error states.
	 */
	public static class FLocation implements Serializable {
		private static final long serialVersionUID = 1L;

		public String id;
		public String name;
		public int icon;
		public boolean almostOverQuota = false;
		public boolean overQuota = false;
		public long total = 0;
		public long used = 0;
		public int emptyTextId = 0;
		public int emptyImageId = 0;
		public int errorImageId = R.drawable.empty_folder_error_bradalin;
		
		@Override
		public String toString() {
			return id;
		}

		/**
		 * Two locations are equal when their ids match, whatever their other fields hold; hashCode
		 * uses the same id so the two stay consistent.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			FLocation fLocation = (FLocation) o;
			return Objects.equals(id, fLocation.id);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id);
		}
	}

	public static class FilesData implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public FilesProvider provider;
		public FLocation location;
		public FFile parent;
		/**
		 * This field is transient, so a FilesData restored from serialization has files set to
		 * null and needs a fresh listing.
		 */
		public transient List<FFile> files;

		
		public FilesData(FilesProvider provider, FLocation location,
				FFile parent, List<FFile> files) {
			this.provider = provider;
			this.location = location;
			this.parent = parent;
			this.files = files;
		}
		
		/**
		 * Starts an empty listing at the provider's own location and root.
		 */
		public FilesData(BradalinApp app, FilesProvider provider) {
			this.provider = provider;
			this.location = provider.location();
			this.parent = provider.root(app);
			this.files = new ArrayList<>();
		}
		
		public void add(BradalinApp app, int index, FFile file) {
			files.add(index, file);
			// Invalidates the cache entry keyed by the file's mount and path, so cached metadata
			// does not disagree with the edited list.
			MetadataCache.getInstance(app).invalidate(file.mountId, file.path);
		}
		
		public void remove(BradalinApp app, int index) {
			// An index outside the list throws before anything is removed; a null element is
			// removed without touching the cache.
			FFile file = files.get(index);
			files.remove(index);
			if(file != null) {
				MetadataCache.getInstance(app).invalidate(file.mountId, file.path);
			}
		}
	}
	
	public static interface FFileIO {
		public abstract Uri cachedUri(final ABradalinApp app, Files.DownloadOptions options) throws Exception;
		public abstract InputStream cachedIfExists(final ABradalinApp app, Files.DownloadOptions options) throws Exception;
		public abstract InputStream cached(final ABradalinApp app, Files.DownloadOptions options) throws Exception;
		public abstract InputStream download(final ABradalinApp app, Files.DownloadOptions options) throws Exception;
	}
	
	/**
	 * Defaults: no native sorting, the sort choice is remembered, the provider is not virtual,
	 * parent is "/", and invalidate does nothing.
	 */
	public abstract static class BaseFilesProvider implements FilesProvider {
		@Override
		public boolean nativeSort() {
			return false;
		}
		
		@Override
		public Sorter sorter(Context context, String sort) {
			return Sorter.get(context, sort, false);
		}
		
		@Override
		public String parent() {
			return "/";
		}
		
		@Override
		public boolean rememberSort() {
			return true;
		}
		
		@Override
		public boolean virtual() {
			return false;
		}
		
		@Override
		public void invalidate(BradalinApp app) {
			
		}
	}
	
	public static interface UpdateCallback {
		public void onUpdate(FilesData filesData);
		public void onError(Exception exception);
	}

	FilesData get(BradalinApp app, Sorter sorter, UpdateCallback cb);
	FLocation location();
	FFile root(BradalinApp app);
	
	String parent();
	FilesProvider child(FFile parent);
	
	Sorter sorter(Context context, String sort);
	
	boolean nativeSort();
	boolean rememberSort();
	boolean virtual();

	void invalidate(final BradalinApp app);
}
