// Stand-in for the vendor's net.bradalin.api.rest.v2.data.Trash (GET /trash).
package net.bradalin.api.rest.v2.data;

import java.util.List;
import java.util.Map;

public class Trash {
    public List<TrashFile> files;
    public Map<String, Mounts.Mount> mounts;

    public static class TrashFile {
        public String name;
        public String path;
        public String mountId;
        public String contentType;
        public String versionId;
        public Long size;
        public Long deleted;
    }
}
