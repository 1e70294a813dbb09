// Stand-in for the vendor's net.bradalin.api.rest.v2.data.SearchResult (GET /search).
package net.bradalin.api.rest.v2.data;

import java.util.List;
import java.util.Map;

public class SearchResult {
    public List<SearchHit> hits;
    public Map<String, Mounts.Mount> mounts;

    public static class SearchHit {
        public String name;
        public String path;
        public String mountId;
        public String type;
        public String contentType;
        public Long size;
        public Long modified;
        public Mounts.Mount mount;
        public Links.Link link;
        public Receivers.Receiver receiver;
        public Bundle.VaultRepo vaultRepo;
    }
}
