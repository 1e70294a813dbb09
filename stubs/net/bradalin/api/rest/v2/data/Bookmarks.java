// Stand-in for the vendor's net.bradalin.api.rest.v2.data.Bookmarks (GET /user/bookmarks).
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;

public class Bookmarks implements Serializable {
    public List<Bookmark> bookmarks;

    public static class Bookmark implements Serializable {
        public String mountId;
        public String name;
        public String path;
    }
}
