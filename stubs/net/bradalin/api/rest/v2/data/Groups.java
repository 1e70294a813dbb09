// Stand-in for the vendor's net.bradalin.api.rest.v2.data.Groups (holder of Group).
package net.bradalin.api.rest.v2.data;

public class Groups {
    public static class Group {
        public String id;
        public String name;
    }
}
