// Stand-in for the vendor's net.bradalin.api.rest.v2.data.Files: file entries and transfer options/results.
package net.bradalin.api.rest.v2.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.bradalin.api.http.Request;

public class Files {
    public static class File {
        public String name;
        public String type;
        public String contentType;
        public Long size;
        public Long modified;
    }

    public static class FileList {
        public List<File> files;
    }

    public static class DownloadOptions {
        public String thumbnailSize;
    }

    public static class DownloadResult {
        public InputStream downloadStream;
        public Long contentLength;

        public void close() {
            try {
                downloadStream.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    public static class UploadOptions {
        public boolean forceOverwrite;
        public Request.TransferCallback callback;
    }
}
