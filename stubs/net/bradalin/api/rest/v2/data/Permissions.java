// Stand-in for the vendor's net.bradalin.api.rest.v2.data.Permissions: permission name -> granted.
package net.bradalin.api.rest.v2.data;

import java.util.HashMap;

public class Permissions extends HashMap<String, Boolean> {
    public enum P { READ, COMMENT, WRITE, CREATE_LINK, CREATE_RECEIVER, MOUNT, OWNER }
}
