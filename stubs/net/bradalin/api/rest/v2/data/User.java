// Stand-in for the vendor's net.bradalin.api.rest.v2.data.User.
package net.bradalin.api.rest.v2.data;

public class User {
    public String id;
    public String name;
    public String email;
}
