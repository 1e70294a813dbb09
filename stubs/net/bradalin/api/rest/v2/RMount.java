// Stand-in for the vendor's mount resource (api().mounts().mount(id)) with its links, receivers, users and groups.
package net.bradalin.api.rest.v2;

import java.io.IOException;
import java.util.Date;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import net.bradalin.api.json.JsonMapper;
import net.bradalin.api.rest.v2.data.BaseLink;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Permissions;
import net.bradalin.api.rest.v2.data.Receivers;

public class RMount {
    private final Api api;
    private final String path;

    RMount(Api api, String path) {
        this.api = api;
        this.path = path;
    }

    public Mounts.Mount get() throws IOException {
        return Api.read(Mounts.Mount.class, api.get(path));
    }

    public void delete() throws IOException {
        api.delete(path);
    }

    public Bundle bundle(String filePath) throws IOException {
        return Api.read(Bundle.class, api.get(path + "/bundle", "path", filePath));
    }

    public Mounts.Mount createSubmount(String name, String filePath) throws IOException {
        JsonObject body = new JsonObject().add("name", name).add("path", filePath);
        return Api.read(Mounts.Mount.class, api.post(path + "/submounts", body));
    }

    public RFiles files() {
        return new RFiles(api, path + "/files");
    }

    public RLinks links() {
        return new RLinks(api, path + "/links");
    }

    public RReceivers receivers() {
        return new RReceivers(api, path + "/receivers");
    }

    public RMountUsers users() {
        return new RMountUsers();
    }

    public RMountGroup group(String id) {
        return new RMountGroup(path + "/groups/" + Api.enc(id));
    }

    public static class RLinks {
        private final Api api;
        private final String path;

        RLinks(Api api, String path) {
            this.api = api;
            this.path = path;
        }

        public Links get() throws IOException {
            return Api.read(Links.class, api.get(path));
        }

        public Links.Link create(String filePath) throws IOException {
            return Api.read(Links.Link.class, api.post(path, new JsonObject().add("path", filePath)));
        }

        public RLink<Links.Link> link(String id) {
            return new RLink<>(api, path + "/" + Api.enc(id), Links.Link.class);
        }
    }

    public static class RReceivers {
        private final Api api;
        private final String path;

        RReceivers(Api api, String path) {
            this.api = api;
            this.path = path;
        }

        public Receivers get() throws IOException {
            return Api.read(Receivers.class, api.get(path));
        }

        public Receivers.Receiver create(String filePath) throws IOException {
            return Api.read(Receivers.Receiver.class, api.post(path, new JsonObject().add("path", filePath)));
        }

        public RLink<Receivers.Receiver> receiver(String id) {
            return new RLink<>(api, path + "/" + Api.enc(id), Receivers.Receiver.class);
        }
    }

    // One link or receiver; T is the answer's class.
    public static class RLink<T extends BaseLink> {
        private final Api api;
        private final String path;
        private final Class<T> type;

        RLink(Api api, String path, Class<T> type) {
            this.api = api;
            this.path = path;
            this.type = type;
        }

        public void delete() throws IOException {
            api.delete(path);
        }

        public T setHash(String hash) throws IOException {
            return Api.read(type, api.put(path + "/urlHash", new JsonObject().add("hash", hash)));
        }

        public T setValidity(Date validFrom, Date validTo) throws IOException {
            JsonObject body = new JsonObject().add("validFrom", time(validFrom)).add("validTo", time(validTo));
            return Api.read(type, api.put(path + "/validity", body));
        }

        public RLinkPassword<T> password() {
            return new RLinkPassword<>(this);
        }

        private static JsonValue time(Date d) {
            return d == null ? Json.NULL : Json.value(d.getTime());
        }
    }

    public static class RLinkPassword<T extends BaseLink> {
        private final RLink<T> link;

        RLinkPassword(RLink<T> link) {
            this.link = link;
        }

        public T reset() throws IOException {
            return Api.read(link.type, link.api.put(link.path + "/password", null));
        }

        public T delete() throws IOException {
            return Api.read(link.type, link.api.delete(link.path + "/password"));
        }
    }

    public class RMountUsers {
        public Mounts.MountUser add(String id, String email, Permissions permissions) throws IOException {
            JsonObject body = new JsonObject().add("id", JsonMapper.write(id)).add("email", email)
                    .add("permissions", JsonMapper.write(permissions));
            return Api.read(Mounts.MountUser.class, api.post(path + "/users", body));
        }

        public RMountUser user(String id) {
            return new RMountUser(path + "/users/" + Api.enc(id));
        }
    }

    public class RMountUser {
        private final String userPath;

        RMountUser(String userPath) {
            this.userPath = userPath;
        }

        public void edit(Permissions permissions) throws IOException {
            api.put(userPath, new JsonObject().add("permissions", JsonMapper.write(permissions)));
        }

        public void delete() throws IOException {
            api.delete(userPath);
        }
    }

    public class RMountGroup {
        private final String groupPath;

        RMountGroup(String groupPath) {
            this.groupPath = groupPath;
        }

        public void add(Permissions permissions) throws IOException {
            api.post(groupPath, new JsonObject().add("permissions", JsonMapper.write(permissions)));
        }

        public void delete() throws IOException {
            api.delete(groupPath);
        }
    }
}
