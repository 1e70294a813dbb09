// Stand-in for the vendor's net.bradalin.api.rest.v2.data.Mounts (JSON of GET /mounts; field names = JSON names).
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;

public class Mounts implements Serializable {
    public List<Mount> mounts;

    public static class Mount implements Serializable {
        public String id;
        public String name;
        public String type;
        public String origin;
        public Permissions permissions;
        public Long spaceTotal;
        public Long spaceUsed;
        public Boolean overQuota;
        public Boolean almostOverQuota;
        public String deviceId;
        public boolean isPrimary;
        public boolean isDir;
        public boolean canWrite;
        public List<MountUser> users;
        public List<MountGroup> groups;
    }

    public static class MountUser implements Serializable {
        public String id;
        public String name;
        public String email;
        public Permissions permissions;
    }

    public static class MountGroup implements Serializable {
        public String id;
        public String name;
        public Permissions permissions;
    }
}
