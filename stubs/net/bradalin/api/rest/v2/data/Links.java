// Stand-in for the vendor's net.bradalin.api.rest.v2.data.Links (GET /links).
package net.bradalin.api.rest.v2.data;

import java.util.List;

public class Links {
    public List<Link> links;

    public static class Link extends BaseLink {
    }
}
