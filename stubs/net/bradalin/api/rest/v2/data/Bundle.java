// Stand-in for the vendor's net.bradalin.api.rest.v2.data.Bundle: an entry with its children (GET /mounts/{id}/bundle).
package net.bradalin.api.rest.v2.data;

import java.util.List;

public class Bundle {
    public BundleFile file;
    public List<BundleFile> files;

    public static class BundleFile {
        public String name;
        public String type;
        public String contentType;
        public Long size;
        public Long modified;
        public Mounts.Mount mount;
        public Links.Link link;
        public Receivers.Receiver receiver;
        public Bookmarks.Bookmark bookmark;
        public VaultRepo vaultRepo;
    }

    public static class VaultRepo {
        public String id;
    }
}
