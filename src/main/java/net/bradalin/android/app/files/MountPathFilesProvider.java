/*
 * Lists one directory of a mount, keeping the mount's id, name, icon, permission flags and quota
 * figures alongside the current path. get reads the directory's Bundle from MetadataCache and
 * turns it into a parent entry plus its children; later updates and errors go to the callback.
 * child copies every field into a new provider and only swaps the path, so permissions and quota
 * carry over when navigating within the same mount.
 */
package net.bradalin.android.app.files;

import java.io.Serializable;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.app.util.BradalinFileIconCache;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Permissions;
import net.bradalin.app.R;

public class MountPathFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable {
	private static final long serialVersionUID = 1L;

	public String mountId;
	public String name;
	public String path;
	public int icon;

	public boolean permWrite = false;
	public boolean permReceive = false;
	public boolean permLink = false;
	public boolean permMount;
	public boolean overQuota;
	public boolean almostOverQuota;
	public long total;
	public long used;
	
	/**
	 * Each permission flag is true only when the mount's permission map holds Boolean.TRUE for it;
	 * a missing map, a missing key or a false value leaves it false. Null space and quota values
	 * default to 0 and false.
	 */
	public MountPathFilesProvider(Mounts.Mount mount, String path) {
		this(mount.id, mount.name, path, BradalinFileIconCache.getSmallIconForMount(mount));
		if (mount.permissions != null) {
			permWrite = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.WRITE.toString()));
			permLink = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.CREATE_LINK.toString()));
			permReceive = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.CREATE_RECEIVER.toString()));
			permMount = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.MOUNT.toString()));
		}
		total = mount.spaceTotal != null ? mount.spaceTotal : 0;
		used = mount.spaceUsed != null ? mount.spaceUsed : 0;
		overQuota = mount.overQuota != null ? mount.overQuota : false;
		almostOverQuota = mount.almostOverQuota != null ? mount.almostOverQuota : false;
	}
	
	private MountPathFilesProvider(String mountId, String name, String path, int icon) {
		this.name = name;
		this.mountId = mountId;
		this.path = path;
		this.icon = icon;
				
		// A null path means the top of the mount and is stored as "/".
		if (path == null) {
			this.path = "/";
		}
	}
	
	/**
	 * Copies every field so that child can change just the path.
	 */
	private MountPathFilesProvider(MountPathFilesProvider copy) {
		this.name = copy.name;
		this.mountId = copy.mountId;
		this.path = copy.path;
		this.icon = copy.icon;
		this.permWrite = copy.permWrite;
		this.permLink = copy.permLink;
		this.permReceive = copy.permReceive;
		this.permMount = copy.permMount;
		this.overQuota = copy.overQuota;
		this.almostOverQuota = copy.almostOverQuota;
		this.total = copy.total;
		this.used = copy.used;
	}
	
	@Override
	public FFile root(BradalinApp app) {
		FFile r = new FFile();
		r.mountId = mountId;
		r.name = name;
		r.path = "/";
		return r;
	}
	
	@Override
	public String parent() {
		return PathUtils.last(path);
	}
	
	@Override
	public void invalidate(final BradalinApp app) {
		MetadataCache.getInstance(app).invalidate(mountId, path);
	}
	
	@Override
	public FilesData get(final BradalinApp app, Sorter sorter, final UpdateCallback cb) {
		// The immediate result and each update are built the same way: the Bundle's own file
		// becomes the parent, and its contents become the file list.
		Bundle data = MetadataCache.getInstance(app).file(mountId, path, new MetadataCache.UpdateCallback<Bundle>() {
			@Override
			public void onUpdate(Bundle data) {
				cb.onUpdate(new FilesData(
						MountPathFilesProvider.this,
						location(),
						FFile.fromBundleFile(mountId, path, data.file, MountPathFilesProvider.this),
						FFile.fromBundle(mountId, path, data, MountPathFilesProvider.this)
					));
			}
			
			@Override
			public void onError(Exception error){
				cb.onError(error);
			}
		});
		// Nothing is cached yet, so the caller gets null now and data later through cb.
		if (data == null) return null;
		
		return new FilesData(
				this,
				location(),
				FFile.fromBundleFile(mountId, path, data.file, this),
				FFile.fromBundle(mountId, path, data, this)
			);
	}

	@Override
	public FLocation location() {
		FLocation l = new FLocation();
		// The id combines mount and path; for example, mount m1 at /docs gives "m1:/docs", so
		// locations in different folders of one mount are not equal.
		l.id = mountId + ":" + path;
		l.name = name;
		l.icon = icon;
		l.almostOverQuota = almostOverQuota;
		l.overQuota = overQuota;
		l.total = total;
		l.used = used;
		// The mount's icon selects matching empty-folder and error images; any icon not listed
		// here falls back to the default pair.
		if (icon == R.drawable.ic_bar_dropbox) {
			l.emptyImageId = R.drawable.empty_folder_dropbox;
			l.errorImageId = R.drawable.empty_folder_error_dropbox;
		}
		else if (icon == R.drawable.ic_bar_amazon) {
			l.emptyImageId = R.drawable.empty_folder_amazon;
			l.errorImageId = R.drawable.empty_folder_error_amazon;
		}
		else if (icon == R.drawable.ic_bar_google_drive) {
			l.emptyImageId = R.drawable.empty_folder_googledrive;
			l.errorImageId = R.drawable.empty_folder_error_googledrive;
		}
		else if (icon == R.drawable.ic_bar_onedrive) {
			l.emptyImageId = R.drawable.empty_folder_onedrive;
			l.errorImageId = R.drawable.empty_folder_error_onedrive;
		}
		else {
			l.emptyImageId = R.drawable.empty_folder_bradalin;
			l.errorImageId = R.drawable.empty_folder_error_bradalin;
		}
		l.emptyTextId = R.string.empty_files;
		return l;
	}
	
	@Override
	public FilesProvider child(FFile file) {
		// Only directories of this same mount can be opened; anything else throws
		// IllegalArgumentException.
		if (file.isDir == false) {
			throw new IllegalArgumentException("File is not a directory.");
		}
		if (!file.mountId.equals(mountId)) {
			throw new IllegalArgumentException("File belongs to another mount.");
		}
		MountPathFilesProvider p = new MountPathFilesProvider(this);
		p.path = file.path;
		return p;
	}
	
	@Override
	public String toString() {
		return mountId + ":" + path;
	}
}
