// Stand-in for the vendor's net.bradalin.api.rest.v2.data.ConnectionList (GET /user/connections).
package net.bradalin.api.rest.v2.data;

import java.util.List;

public class ConnectionList {
    public List<User> users;
    public List<Groups.Group> groups;
}
