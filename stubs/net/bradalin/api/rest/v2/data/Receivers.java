// Stand-in for the vendor's net.bradalin.api.rest.v2.data.Receivers (GET /receivers): upload links.
package net.bradalin.api.rest.v2.data;

import java.util.List;

public class Receivers {
    public List<Receiver> receivers;

    public static class Receiver extends BaseLink {
    }
}
