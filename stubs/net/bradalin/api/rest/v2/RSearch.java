// Stand-in for the vendor's net.bradalin.api.rest.v2.RSearch: file search (also the recent-files list).
package net.bradalin.api.rest.v2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.api.rest.v2.data.SearchResult;

public class RSearch {
    private final Api api;

    RSearch(Api api) {
        this.api = api;
    }

    public SearchResult query(QueryParameters parameters) throws IOException {
        return Api.read(SearchResult.class, api.get("/search", parameters.toParameterArray()));
    }

    public static class QueryParameters {
        public String query;
        public String mountId;
        public String path;
        public Integer limit;
        public String sortField;
        public String sortDir;
        public String mimeType;

        // name, value pairs of the parameters that are set
        public String[] toParameterArray() {
            String[] all = {"query", query, "mountId", mountId, "path", path, "limit", limit != null ? limit.toString() : null,
                    "sortField", sortField, "sortDir", sortDir, "mimeType", mimeType};
            List<String> set = new ArrayList<>();
            for (int i = 0; i < all.length; i += 2) {
                if (all[i + 1] != null) {
                    set.add(all[i]);
                    set.add(all[i + 1]);
                }
            }
            return set.toArray(new String[0]);
        }
    }
}
