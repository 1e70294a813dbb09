// Stand-in for the vendor's net.bradalin.api.rest.v2.data.Self (GET /user).
package net.bradalin.api.rest.v2.data;

public class Self {
    public String id;
    public String email;
    public String firstName;
    public String lastName;
}
