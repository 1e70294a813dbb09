// Stand-in for the vendor's net.bradalin.api.rest.v2.Api: the REST client's entry point and its HTTP helpers.
// The paths and JSON shapes it speaks are ours (see the server stand-in).
package net.bradalin.api.rest.v2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import net.bradalin.api.auth.oauth2.OAuth2Authenticator;
import net.bradalin.api.http.Client;
import net.bradalin.api.http.Request;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.json.JsonMapper;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.ConnectionList;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Receivers;
import net.bradalin.api.rest.v2.data.Self;
import net.bradalin.api.rest.v2.data.Shared;
import net.bradalin.api.rest.v2.data.Trash;

public class Api {
    protected final String baseUrl;
    protected final OAuth2Authenticator authenticator;
    protected final Client client;

    public Api(String baseUrl, OAuth2Authenticator authenticator, Client client) {
        this.baseUrl = baseUrl;
        this.authenticator = authenticator;
        this.client = client;
    }

    public RMounts mounts() {
        return new RMounts();
    }

    public RMount.RLinks links() {
        return new RMount.RLinks(this, "/links");
    }

    public RMount.RReceivers receivers() {
        return new RMount.RReceivers(this, "/receivers");
    }

    public RJobs jobs() {
        return new RJobs();
    }

    public RSelf self() {
        return new RSelf();
    }

    public RSearch search() {
        return new RSearch(this);
    }

    public RGet<Trash> trash() {
        return new RGet<>(this, "/trash", Trash.class);
    }

    public RGet<Shared> shared() {
        return new RGet<>(this, "/shared", Shared.class);
    }

    public RDevices devices() {
        return new RDevices();
    }

    public RUsers users() {
        return new RUsers();
    }

    // --- HTTP helpers (also for subclasses). path is under baseUrl; query = name, value pairs (null values left out).

    public static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    protected String url(String path, String... query) {
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        char sep = '?';
        for (int i = 0; i + 1 < query.length; i += 2) {
            if (query[i + 1] != null) {
                url.append(sep).append(enc(query[i])).append('=').append(enc(query[i + 1]));
                sep = '&';
            }
        }
        return url.toString();
    }

    protected HttpURLConnection send(String method, String path, InputStream body, Long length, String contentType,
                                     Request.TransferCallback callback, String... query) throws IOException {
        Request request = client.request(method, url(path, query));
        request.setHeader("Authorization", "Bearer " + authenticator.getAccessToken());
        if (contentType != null) {
            request.setHeader("Content-Type", contentType);
        }
        return request.execute(body, length, callback);
    }

    protected JsonObject call(String method, String path, JsonValue body, String... query) throws IOException {
        byte[] b = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = send(method, path, b == null ? null : new ByteArrayInputStream(b),
                b == null ? null : (long) b.length, b == null ? null : "application/json; charset=utf-8", null, query);
        return readObject(conn);
    }

    protected static JsonObject readObject(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            JsonValue v = JsonMapper.parse(in);
            if (v != null && !v.isObject()) {
                throw new JsonException("not an object: " + v, null);
            }
            return v == null ? null : v.asObject();
        }
    }

    protected JsonObject get(String path, String... query) throws IOException {
        return call("GET", path, null, query);
    }

    protected JsonObject post(String path, JsonValue body, String... query) throws IOException {
        return call("POST", path, body, query);
    }

    protected JsonObject put(String path, JsonValue body, String... query) throws IOException {
        return call("PUT", path, body, query);
    }

    protected JsonObject delete(String path, String... query) throws IOException {
        return call("DELETE", path, null, query);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T read(Type type, JsonValue v) throws JsonException {
        return (T) JsonMapper.read(v, type);
    }

    protected Files.DownloadResult download(String path, String... query) throws IOException {
        HttpURLConnection conn = send("GET", path, null, null, null, null, query);
        Files.DownloadResult result = new Files.DownloadResult();
        result.downloadStream = conn.getInputStream();
        long length = conn.getContentLengthLong();
        result.contentLength = length >= 0 ? length : null;
        return result;
    }

    // --- resources

    public static class RGet<T> {
        private final Api api;
        private final String path;
        private final Type type;

        public RGet(Api api, String path, Type type) {
            this.api = api;
            this.path = path;
            this.type = type;
        }

        public T get() throws IOException {
            return read(type, api.get(path));
        }
    }

    public class RMounts {
        public Mounts get() throws IOException {
            return read(Mounts.class, Api.this.get("/mounts"));
        }

        public RMount mount(String id) {
            return new RMount(Api.this, "/mounts/" + enc(id));
        }
    }

    public class RJobs {
        public Jobs get() throws IOException {
            return read(Jobs.class, Api.this.get("/jobs"));
        }

        public RItem job(String id) {
            return new RItem("/jobs/" + enc(id));
        }

        public RJobFiles files() {
            return new RJobFiles();
        }
    }

    public class RItem {
        private final String path;

        RItem(String path) {
            this.path = path;
        }

        public void delete() throws IOException {
            Api.this.delete(path);
        }
    }

    public class RJobFiles {
        public Jobs.Job copy(List<Jobs.JobMountPathPair> files, String conflictResolution) throws IOException {
            return pairs("/jobs/files/copy", files, conflictResolution);
        }

        public Jobs.Job move(List<Jobs.JobMountPathPair> files, String conflictResolution) throws IOException {
            return pairs("/jobs/files/move", files, conflictResolution);
        }

        public Jobs.Job remove(List<Jobs.JobMountPath> files) throws IOException {
            return read(Jobs.Job.class, post("/jobs/files/remove", new JsonObject().add("files", JsonMapper.write(files))));
        }

        private Jobs.Job pairs(String path, List<Jobs.JobMountPathPair> files, String conflictResolution) throws IOException {
            JsonObject body = new JsonObject().add("files", JsonMapper.write(files))
                    .add("conflictResolution", JsonMapper.write(conflictResolution));
            return read(Jobs.Job.class, post(path, body));
        }
    }

    public class RSelf {
        public Self get() throws IOException {
            return read(Self.class, Api.this.get("/user"));
        }

        public RBookmarks bookmarks() {
            return new RBookmarks();
        }

        public RGet<ConnectionList> connections() {
            return new RGet<>(Api.this, "/user/connections", ConnectionList.class);
        }

        public RGet<Map<String, Object>> appConfig() {
            return new RGet<>(Api.this, "/user/app-config", Map.class);
        }
    }

    public class RBookmarks {
        public Bookmarks get() throws IOException {
            return read(Bookmarks.class, Api.this.get("/user/bookmarks"));
        }

        public void create(Bookmarks.Bookmark bookmark) throws IOException {
            post("/user/bookmarks", JsonMapper.write(bookmark));
        }

        public void delete(String mountId, String path) throws IOException {
            Api.this.delete("/user/bookmarks", "mountId", mountId, "path", path);
        }
    }

    public class RDevices {
        public RItem device(String id) {
            return new RItem("/devices/" + enc(id));
        }
    }

    public class RUsers {
        public RUser user(String id) {
            return new RUser("/users/" + enc(id));
        }
    }

    public class RUser {
        private final String path;

        RUser(String path) {
            this.path = path;
        }

        public RPicture profilePicture() {
            return new RPicture(path + "/profile-picture");
        }
    }

    public class RPicture {
        private final String path;

        RPicture(String path) {
            this.path = path;
        }

        public Files.DownloadResult get() throws IOException {
            return download(path);
        }
    }
}
