package net.bradalin.android.app.model;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.eclipsesource.json.JsonObject;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.MountPathFilesProvider;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Permissions;
import net.bradalin.api.rest.v2.data.SearchResult;
import net.bradalin.api.rest.v2.data.Shared;

/**
 * Client-side file entry built from several API responses. Identity is mountId, path, size and
 * mtime; other fields do not affect equals or hashCode.
 */
public class FFile implements Serializable, FilesProvider.FFileIO {
    private static final String TAG = FFile.class.getName();

    /**
     * Fixed so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public String name;
    public String path;

    public String mountId;

    public String mime;
    public String bookmarkName;

    public Long size;
    public Long mtime;

    public boolean isDir;

    public boolean permMount;
    public boolean permReceive;
    public boolean permWrite;
    public boolean permLink;

    public boolean isMountRoot;

    public boolean isExport;
    public boolean isImport;

    public boolean hasLink;
    public boolean hasReceiver;

    public String vaultId;

    public FFile() {
    }

    /**
     * Strings are empty rather than null and size and mtime are 0, so toString, equals and cache
     * keys get defined values. hasLink and hasReceiver keep their false defaults.
     */
    public static FFile empty() {
        FFile f = new FFile();

        f.name = "";
        f.path = "";
        f.mountId = "";

        f.mime = "";
        f.bookmarkName = null;

        f.size = f.mtime = 0L;

        f.isDir = false;

        f.permMount = false;
        f.permReceive = false;
        f.permWrite = false;
        f.permLink = false;

        f.isMountRoot = false;

        f.isExport = false;
        f.isImport = false;

        f.vaultId = null;

        return f;
    }

    /**
     * Overwrites every field of this from file and returns this for chaining. Field values are
     * shared, not copied.
     */
    public FFile copy(FFile file) {
        this.name = file.name;
        this.path = file.path;

        this.mountId = file.mountId;

        this.mime = file.mime;

        this.isDir = file.isDir;

        this.size = file.size;
        this.mtime = file.mtime;

        this.isMountRoot = file.isMountRoot;

        this.isImport = file.isImport;
        this.isExport = file.isExport;

        this.hasLink = file.hasLink;
        this.hasReceiver = file.hasReceiver;

        this.bookmarkName = file.bookmarkName;

        this.permLink = file.permLink;
        this.permReceive = file.permReceive;
        this.permWrite = file.permWrite;
        this.permMount = file.permMount;

        this.vaultId = file.vaultId;

        return this;
    }

    /**
     * path is basePath joined with the name. Mount root, link, receiver and bookmark are always
     * cleared, and permissions come from the caller. file.type must be non-null.
     */
    public static FFile fromFilesFile(String mountId, String basePath, Files.File file, boolean permWrite, boolean permLink, boolean permReceive, boolean permMount) {
        FFile f = new FFile();

        f.name = file.name;
        f.path = PathUtils.join(basePath, file.name);

        f.mountId = mountId;

        f.isDir = file.type.equals("dir");

        f.mime = file.contentType;
        f.size = file.size;
        f.mtime = file.modified;

        f.isMountRoot = false;
        f.hasLink = false;
        f.hasReceiver = false;
        f.bookmarkName = null;

        f.permWrite = permWrite;
        f.permLink = permLink;
        f.permReceive = permReceive;
        f.permMount = permMount;

        f.vaultId = null;

        return f;
    }

    /**
     * path is taken as given. isExport and isImport are set only when a mount is present. A null
     * provider leaves all permissions false.
     */
    public static FFile fromBundleFile(String mountId, String path, Bundle.BundleFile file, MountPathFilesProvider provider) {
        FFile f = new FFile();

        f.name = file.name;
        f.path = path;

        f.mountId = mountId;

        f.isDir = file.type.equals("dir");

        f.mime = file.contentType;
        f.size = file.size;
        f.mtime = file.modified;

        f.isMountRoot = file.mount != null;
        if (f.isMountRoot) {
            f.isExport = file.mount.type.equals("export");
            f.isImport = file.mount.type.equals("import");
        }
        f.hasLink = file.link != null;
        f.hasReceiver = file.receiver != null;

        if (file.bookmark != null) {
            f.bookmarkName = file.bookmark.name;
        }

        if (file.vaultRepo != null) {
            f.vaultId = file.vaultRepo.id;
        }

        if (provider != null) {
            f.permWrite = provider.permWrite;
            f.permLink = provider.permLink;
            f.permReceive = provider.permReceive;
            f.permMount = provider.permMount;
        }

        return f;
    }

    public static FFile fromSharedFile (Shared.SharedFile file) {
        FFile f = new FFile();

        // An empty name falls back to the mount name. path is always "/", the mount root.
        f.name = file.name.length() > 0 ? file.name : file.mount.name;
        f.path = "/";

        f.mountId = file.mount.id;

        f.isDir = file.type.equals("dir");

        f.mime = file.contentType;
        f.size = file.size;
        f.mtime = file.modified;

        f.isMountRoot = file.mount != null;
        if (f.isMountRoot) {
            f.isExport = file.mount.type.equals("export");
            f.isImport = file.mount.type.equals("import");
        }
        f.hasLink = file.link != null;
        f.hasReceiver = file.receiver != null;

        // A missing key or any non-TRUE value gives false.
        f.permWrite = Boolean.TRUE.equals(file.mount.permissions.get(Permissions.P.WRITE.toString()));
        f.permLink = Boolean.TRUE.equals(file.mount.permissions.get(Permissions.P.CREATE_LINK.toString()));
        f.permReceive = Boolean.TRUE.equals(file.mount.permissions.get(Permissions.P.CREATE_RECEIVER.toString()));
        f.permMount = Boolean.TRUE.equals(file.mount.permissions.get(Permissions.P.MOUNT.toString()));

        return f;
    }

    /**
     * mount must be non-null. When it has no permissions map, all permissions stay false.
     */
    public static FFile fromSearchHit(SearchResult.SearchHit hit, Mounts.Mount mount) {
        FFile f = new FFile();

        f.name = hit.name;
        f.path = hit.path;

        f.mountId = hit.mountId;

        f.isDir = hit.type.equals("dir");

        f.mime = hit.contentType;
        f.size = hit.size;
        f.mtime = hit.modified;

        f.isMountRoot = hit.mount != null;
        if (f.isMountRoot) {
            f.isExport = hit.mount.type.equals("export");
            f.isImport = hit.mount.type.equals("import");
        }
        f.hasLink = hit.link != null;
        f.hasReceiver = hit.receiver != null;

        f.bookmarkName = null;

        if (mount.permissions != null) {
            f.permWrite = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.WRITE.toString()));
            f.permLink = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.CREATE_LINK.toString()));
            f.permReceive = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.CREATE_RECEIVER.toString()));
            f.permMount = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.MOUNT.toString()));
        }

        if (hit.vaultRepo != null) {
            f.vaultId = hit.vaultRepo.id;
        }

        return f;
    }

    /**
     * name, type, contentType, size and modified must all be present in the message. Permissions
     * keep their false defaults in this variant.
     */
    public static FFile fromEventStreamMessage(JsonObject message, String mountId, String path) {
        FFile f = new FFile();

        f.name = message.get("name").asString();
        f.path = path;

        f.mountId = mountId;

        f.isDir = message.get("type").asString().equals("dir");

        f.mime = message.get("contentType").asString();
        f.size = message.get("size").asLong();
        f.mtime = message.get("modified").asLong();

        f.isMountRoot = false;
        f.hasLink = false;
        f.hasReceiver = false;
        f.bookmarkName = null;

        return f;
    }

    /**
     * Like the variant above, but the mount id and permissions come from provider.
     */
    public static FFile fromEventStreamMessage(JsonObject message, String path, MountPathFilesProvider provider) {
        FFile f = new FFile();

        f.name = message.get("name").asString();
        f.path = path;

        f.mountId = provider.mountId;

        f.isDir = message.get("type").asString().equals("dir");

        f.mime = message.get("contentType").asString();
        f.size = message.get("size").asLong();
        f.mtime = message.get("modified").asLong();

        f.isMountRoot = false;
        f.hasLink = false;
        f.hasReceiver = false;
        f.bookmarkName = null;

        f.permLink = provider.permLink;
        f.permReceive = provider.permReceive;
        f.permWrite = provider.permWrite;
        f.permMount = provider.permMount;

        return f;
    }

    /**
     * A null files list yields an empty list. Each child's path is basePath joined with its name.
     */
    public static List<FFile> fromBundle(String mountId, String basePath, Bundle bundle, MountPathFilesProvider provider) {
        List<FFile> list = new ArrayList<>();

        if (bundle.files != null) {
            for (Bundle.BundleFile file : bundle.files) {
                list.add(
                        fromBundleFile(
                                mountId,
                                PathUtils.join(basePath, file.name),
                                file,
                                provider
                        )
                );
            }
        }

        return list;
    }

    /**
     * Each hit's mount is looked up in result.mounts by the hit's mountId.
     */
    public static List<FFile> fromSearch(SearchResult result) {
        List<FFile> list = new ArrayList<>();

        for (SearchResult.SearchHit hit : result.hits) {
            list.add(fromSearchHit(hit, result.mounts.get(hit.mountId)));
        }

        return list;
    }

    @Override
    public Uri cachedUri(ABradalinApp app, Files.DownloadOptions options) throws Exception {
        // Cache lookups key on mountId, path, size, mtime and thumbnail size, so a changed size or
        // mtime misses the old entry. Null options pass a null thumbnail size.
        return Uri.fromFile(app.cache().getFile(mountId, path, size, mtime, options != null ? options.thumbnailSize : null));
    }

    @Override
    public InputStream cachedIfExists(ABradalinApp app, Files.DownloadOptions options) throws Exception {
        return app.cache().getIfExists(mountId, path, size, mtime, options != null ? options.thumbnailSize : null);
    }

    @Override
    public InputStream cached(ABradalinApp app, Files.DownloadOptions options) throws Exception {
        return app.cache().get(mountId, path, size, mtime, options != null ? options.thumbnailSize : null);
    }

    @Override
    public InputStream download(ABradalinApp app, Files.DownloadOptions options) throws Exception {
        // Always goes to the API, bypassing the cache.
        return app.api().mounts().mount(mountId).files().download(path, options).downloadStream;
    }

    /**
     * A file with changed content, and so a changed size or mtime, is not equal to its earlier
     * copy. A change only in flags or permissions still compares equal.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof FFile)) {
            return false;
        }

        FFile other = (FFile) obj;

        if (!Objects.equals(this.path, other.path) ||
                !Objects.equals(this.mountId, other.mountId) ||
                !Objects.equals(this.size, other.size) ||
                !Objects.equals(this.mtime, other.mtime)
        ) {
            return false;
        }

        return true;
    }

    @NonNull
    @Override
    public String toString() {
        // For example, mount "m1", path "/a.jpg", size 1024, mtime 1700 gives
        // "m1:/a.jpg:1024:1700".
        return mountId + ":" + path + ":" + size + ":" + mtime;
    }

    @Override
    public int hashCode() {
        // Consistent with equals because toString uses the same four fields.
        return toString().hashCode();
    }
}
