// Stand-in for the vendor's net.bradalin.api.rest.v2.RFiles: the files of one mount.
package net.bradalin.api.rest.v2;

import java.io.IOException;
import java.io.InputStream;

import com.eclipsesource.json.JsonObject;

import net.bradalin.api.rest.v2.data.Files;

public class RFiles {
    private final Api api;
    private final String path;

    RFiles(Api api, String path) {
        this.api = api;
        this.path = path;
    }

    public Files.File info(String filePath) throws IOException {
        return Api.read(Files.File.class, api.get(path + "/info", "path", filePath));
    }

    public Files.FileList list(String filePath) throws IOException {
        return Api.read(Files.FileList.class, api.get(path + "/list", "path", filePath));
    }

    public Files.DownloadResult download(String filePath, Files.DownloadOptions options) throws IOException {
        return api.download(path + "/get", "path", filePath, "thumbnailSize", options != null ? options.thumbnailSize : null);
    }

    public String getDownloadUrl(String filePath) throws IOException {
        return api.get(path + "/download", "path", filePath).getString("link", null);
    }

    public Files.File upload(String parent, String name, String contentType, Long size, InputStream in,
                             Files.UploadOptions options) throws IOException {
        return Api.read(Files.File.class, Api.readObject(api.send("POST", path + "/put", in, size,
                contentType != null ? contentType : "application/octet-stream", options != null ? options.callback : null,
                "path", parent, "filename", name, "overwrite", options != null && options.forceOverwrite ? "true" : null)));
    }

    public void createFolder(String parent, String name) throws IOException {
        api.post(path + "/folder", new JsonObject().add("name", name), "path", parent);
    }

    public void rename(String filePath, String newName) throws IOException {
        api.put(path + "/rename", new JsonObject().add("name", newName), "path", filePath);
    }

    public DeleteResult delete(String filePath, Long ifModified) throws IOException {
        return Api.read(DeleteResult.class, api.delete(path + "/remove", "path", filePath,
                "ifModified", ifModified != null ? ifModified.toString() : null));
    }

    public RFilesVersions versions() {
        return new RFilesVersions();
    }

    public static class DeleteResult {
        public String version;
    }

    public class RFilesVersions {
        public String recover(String filePath, String version) throws IOException {
            return api.post(path + "/versions/recover", new JsonObject().add("version", version), "path", filePath)
                    .getString("path", null);
        }
    }
}
