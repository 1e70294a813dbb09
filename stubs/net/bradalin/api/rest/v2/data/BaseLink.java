// Stand-in for the vendor's net.bradalin.api.rest.v2.data.BaseLink: the fields shared by download links and upload links (receivers).
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;

public class BaseLink implements Serializable {
    public String id;
    public String mountId;
    public String path;
    public String name;
    public String shortUrl;
    public String hash;
    public String password;
    public boolean hasPassword;
    public Boolean passwordRequired;
    public Long validTo;
}
