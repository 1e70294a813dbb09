/*
 * Lists trashed files as a virtual location. get asks MetadataCache for the Trash and returns a
 * listing at once when one is available; later updates and errors go to the caller's callback.
 * Each trash entry becomes an FFileDeleted that refuses to be downloaded, and entries whose mount
 * has no match in the trash's mount map are dropped. The mount map from the latest conversion is
 * kept so that child can open a deleted file's mount at its path, so child needs an earlier get
 * that produced data.
 */
package net.bradalin.android.app.files;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Trash;
import net.bradalin.app.R;

public class DeletedFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable{
	private static final String TAG = DeletedFilesProvider.class.getName();
	private static final long serialVersionUID = 1L;
	
	public static final String DELETED_MOUNT_ID = "deleted";
	
	String name;
	/**
	 * Mount map taken from the last Trash that filesFromTrash handled. It is null until then, and
	 * child reads it.
	 */
	Map<String, Mounts.Mount> mounts;
	
	public DeletedFilesProvider(String name){
		super();
		this.name = name;
	}

	/**
	 * Trash entry that also carries the id of the deleted version; each stream accessor shown
	 * throws IOException instead of returning content.
	 */
	public static class FFileDeleted extends FFile implements  Serializable  {
		
		private static final long serialVersionUID = 1L;
		
		public String versionId;
		
		@Override
		public InputStream cached(ABradalinApp app,
				Files.DownloadOptions options) throws Exception {
			throw new IOException("Deleted files can not be downloaded.");
		}

		@Override
		public InputStream download(ABradalinApp app,
				Files.DownloadOptions options) throws Exception {
			throw new IOException("Deleted files can not be downloaded.");
		}

		@Override
		public InputStream cachedIfExists(ABradalinApp app,
				Files.DownloadOptions options) throws Exception {
			throw new IOException("Deleted files can not be downloaded.");
		}

	}
	
	/**
	 * Converts every trash entry, stores the trash's mounts, then filters the list. For example,
	 * with mounts {m1} and files on m1 and m2, only the m1 file is listed under the synthetic
	 * root.
	 */
	private FilesData filesFromTrash(BradalinApp app, Trash trash) {
		List<FFile> files = fromTrash(trash);
		mounts = trash.mounts;
		
		// keep only files whose mount is still known
		List<FFile> mountFiles = new ArrayList<FFile>(); 
		for (FFile file : files) {
			if (mounts.get(file.mountId) != null) {
				mountFiles.add(file);
			}
		}
		
		return new FilesData(this, location(), root(app), mountFiles);
	}
	
	@Override
	public FFile root(BradalinApp app) {
		FFile root = new FFile();
		root.name = app.getResources().getString(R.string.list_deleted_files);
		root.path = "/";
		root.isDir = true;
		return root;
	}
	
	
	
	@Override
	public FilesData get(final BradalinApp app, Sorter sorter, final UpdateCallback cb) {
		Trash trash = MetadataCache.getInstance(app).trash(new MetadataCache.UpdateCallback<Trash>() {
			@Override
			public void onUpdate(Trash trash) {
				cb.onUpdate(filesFromTrash(app, trash));
			}
			
			@Override
			public void onError(Exception error) {
				cb.onError(error);
			}
		});
		// Nothing is cached yet, so the caller gets null now and receives data later through cb.
		if (trash == null) return null;
		
		return filesFromTrash(app, trash);
	}
	
	@Override
	public boolean virtual() {
		return true;
	}

	@Override
	public FLocation location() {
		FLocation l = new FLocation();
		l.id = DELETED_MOUNT_ID;
		l.name = name;
		l.icon = R.drawable.ic_action_delete;
		l.emptyImageId =  R.drawable.empty_deleted_files;
		l.emptyTextId = R.string.empty_files_deleted;
		return l;
	}
	
	@Override
	public FilesProvider child(FFile file) {
		// Opens the deleted file's mount at the file's path, using the map stored by the last
		// filesFromTrash.
		Mounts.Mount m = mounts.get(file.mountId);
		return new MountPathFilesProvider(m, file.path);
	}
	
	@Override
	public Sorter sorter(Context context, String sort) {
		if (sort == null) {
			// With no stored sort choice, files sort by time, newest first; because mtime holds
			// the deletion time, the most recently deleted files come first.
			return Sorter.get(context, Sorter.SORT_ATTRIBUTE_TIME, Sorter.DIR_DESCENDING, true);
		} else {
			return Sorter.get(context, sort, true);
		}
		
	}
	
	@Override
	public String toString() {
		return DELETED_MOUNT_ID;
	}
	
	public static FFileDeleted fromTrashFile(Trash.TrashFile file) {
		FFileDeleted r = new FFileDeleted();
		r.name = file.name;
		r.path = file.path;
		r.mountId = file.mountId;
		// Trash entries are always treated as plain files.
		r.isDir = false;
		r.mime = file.contentType;
		r.size = file.size;
		// The deletion time is stored as the modification time, which the default time sort relies
		// on.
		r.mtime = file.deleted;
		r.isMountRoot = false;
		r.hasReceiver = false;
		r.hasLink = false;
		r.bookmarkName = null;
		r.versionId = file.versionId;
		return r;
	}
	
	public static List<FFile> fromTrash(Trash data) {
		List<FFile> list = new ArrayList<FFile>();
		for (Trash.TrashFile tfile : data.files) {
			FFile file = fromTrashFile(tfile);
			list.add(file);
		}
		return list;
	}
}
