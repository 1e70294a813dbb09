// Stand-in for the Bradalin server's storage and REST API (/api/v2): files in its folder, the rest in memory.
package net.bradalin.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

class Store {
    static final List<String> PERMS = List.of("READ", "COMMENT", "WRITE", "CREATE_LINK", "CREATE_RECEIVER", "MOUNT", "OWNER");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Collector<JsonValue, JsonArray, JsonArray> ARRAY = Collector.of(JsonArray::new, JsonArray::add, (x, y) -> x);

    static class Fail extends RuntimeException {
        final int status;
        final String code;
        Long limit;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        Fail limit(long limit) {
            this.limit = limit;
            return this;
        }
    }

    static class Raw {
        File file;
        byte[] bytes;
        String type;
    }

    static class User {
        String id, email, firstName, lastName;
        Mount home;
        boolean signedIn;
        Long validUntil;
        final List<JsonObject> bookmarks = new ArrayList<>();
        final List<Long> shareAdds = new ArrayList<>();
        final Set<String> invited = new LinkedHashSet<>();
    }

    static class Group {
        String id, name;
        final Set<User> members = new HashSet<>();
    }

    static class Mount {
        String id, name, kind, origin, deviceId;
        User owner;
        File root;
        boolean primary;
        final Map<User, Set<String>> users = new LinkedHashMap<>();
        final Map<Group, Set<String>> groups = new LinkedHashMap<>();
    }

    static class Link {
        String id, kind, mountId, path, hash, password;
        User owner;
        Long validTo;
    }

    static class Version {
        String id, mountId, path, contentType;
        long size, deleted;
        boolean trash;
        File data;
    }

    static class Job {
        String id, type, state = "new";
        User user;
        long created = System.currentTimeMillis();
        int progress;
        boolean cancelled;
        JsonObject parameters, result;
    }

    final BradalinServer server;
    final File mountsDir, versionsDir, tmpDir;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Mount> mounts = new LinkedHashMap<>();
    final Map<String, Link> links = new LinkedHashMap<>();
    final Map<String, Version> versions = new LinkedHashMap<>();
    final Map<String, Job> jobs = new LinkedHashMap<>();
    final Map<String, String[]> contents = new HashMap<>();
    final Map<String, String> vaultRepos = new HashMap<>();
    final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bradalin-jobs");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Integer> counters = new HashMap<>();

    Store(BradalinServer server, File dataDir) {
        this.server = server;
        File dir = dataDir.getAbsoluteFile();
        mountsDir = new File(dir, "mounts");
        versionsDir = new File(dir, "versions");
        tmpDir = new File(dir, "tmp");
        for (File f : new File[] {versionsDir, tmpDir}) {
            try {
                if (f.exists()) {
                    delete(f);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            f.mkdirs();
        }
    }

    String id(String prefix) {
        return prefix + counters.merge(prefix, 1, Integer::sum);
    }

    static String random(int n) {
        String abc = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(abc.charAt(RANDOM.nextInt(abc.length())));
        }
        return b.toString();
    }

    synchronized User user(String email, String firstName, String lastName) {
        User u = new User();
        u.id = id("u");
        u.email = email;
        u.firstName = firstName;
        u.lastName = lastName;
        users.put(u.id, u);
        u.home = newMount(u, "Bradalin", "device", "hosted", null);
        u.home.primary = true;
        return u;
    }

    synchronized User userByEmail(String email, boolean create) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        if (!create) {
            return null;
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            throw new Fail(400, "BadRequest", "Not an e-mail address: " + email);
        }
        return user(email, email.substring(0, email.indexOf('@')), "");
    }

    Mount newMount(User owner, String name, String kind, String origin, File root) {
        Mount m = new Mount();
        m.id = id("m");
        m.owner = owner;
        m.name = name;
        m.kind = kind;
        m.origin = origin;
        m.root = root == null ? new File(mountsDir, m.id) : root;
        m.root.mkdirs();
        mounts.put(m.id, m);
        return m;
    }

    synchronized Mount connectPlace(User u, String origin) {
        Mount m = newMount(u, origin.substring(0, 1).toUpperCase() + origin.substring(1), "device", origin, null);
        m.deviceId = id("d");
        return m;
    }

    // access and paths

    Set<String> perms(Mount m, User u) {
        if (m.owner == u) {
            return new HashSet<>(PERMS);
        }
        Set<String> p = m.users.containsKey(u) ? new HashSet<>(m.users.get(u)) : null;
        for (Map.Entry<Group, Set<String>> e : m.groups.entrySet()) {
            if (e.getKey().members.contains(u)) {
                p = p == null ? new HashSet<>() : p;
                p.addAll(e.getValue());
            }
        }
        if (p != null) {
            p.remove("OWNER");
        }
        return p;
    }

    Mount mount(String id, User u) {
        Mount m = mounts.get(id);
        if (m == null || perms(m, u) == null) {
            throw new Fail(404, "NotFound", "No such mount: " + id);
        }
        return m;
    }

    void need(Mount m, User u, String perm) {
        if (!perms(m, u).contains(perm)) {
            throw new Fail(403, "Forbidden", "Missing permission " + perm);
        }
    }

    List<Mount> visible(User u) {
        return mounts.values().stream().filter(m -> perms(m, u) != null).collect(Collectors.toList());
    }

    static File resolve(Mount m, String path) {
        if (path == null) {
            throw new Fail(400, "BadRequest", "path missing");
        }
        File f = m.root;
        for (String s : path.split("/")) {
            if (s.equals("..")) {
                throw new Fail(400, "BadRequest", "Bad path: " + path);
            } else if (!s.isEmpty() && !s.equals(".")) {
                f = new File(f, s);
            }
        }
        return f;
    }

    static File existing(Mount m, String path) {
        File f = resolve(m, path);
        if (!f.exists()) {
            throw new Fail(404, "NotFound", "No such file: " + path);
        }
        return f;
    }

    static File folder(Mount m, String path) {
        File f = existing(m, path);
        if (!f.isDirectory()) {
            throw new Fail(400, "BadRequest", "Not a folder: " + path);
        }
        return f;
    }

    static String name(String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/")) {
            throw new Fail(400, "BadRequest", "Bad name: " + name);
        }
        return name;
    }

    static String rel(Mount m, File f) {
        return "/" + m.root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    static boolean under(File f, File root) {
        return f.toPath().startsWith(root.toPath());
    }

    static String type(String name) {
        String t = URLConnection.guessContentTypeFromName(name);
        if (t == null) {
            try {
                t = Files.probeContentType(Path.of(name));
            } catch (Exception e) {
                t = null;
            }
        }
        return t == null ? "application/octet-stream" : t;
    }

    static long size(File f) {
        try (Stream<Path> s = Files.walk(f.toPath())) {
            return s.mapToLong(p -> p.toFile().isFile() ? p.toFile().length() : 0).sum();
        } catch (IOException e) {
            return 0;
        }
    }

    static File free(File f) {
        String n = f.getName();
        int dot = f.isDirectory() || n.lastIndexOf('.') <= 0 ? n.length() : n.lastIndexOf('.');
        File g = f;
        for (int i = 1; g.exists(); i++) {
            g = new File(f.getParentFile(), n.substring(0, dot) + " (" + i + ")" + n.substring(dot));
        }
        return g;
    }

    static String str(JsonObject b, String key) {
        JsonValue v = b.get(key);
        if (v == null || !v.isString()) {
            throw new Fail(400, "BadRequest", key + " missing");
        }
        return v.asString();
    }

    static JsonObject ok() {
        return new JsonObject();
    }

    // JSON shapes

    static JsonObject perms(Set<String> p) {
        JsonObject o = new JsonObject();
        for (String k : PERMS) {
            o.add(k, p.contains(k));
        }
        return o;
    }

    static Set<String> perms(JsonValue v) {
        Set<String> p = new HashSet<>();
        for (String k : PERMS) {
            if (v != null && v.isObject() && v.asObject().getBoolean(k, false) && !k.equals("OWNER")) {
                p.add(k);
            }
        }
        return p;
    }

    static JsonObject member(User u, Set<String> p) {
        return new JsonObject().add("id", u.id).add("name", (u.firstName + " " + u.lastName).trim())
                .add("email", u.email).add("permissions", perms(p));
    }

    JsonObject mount(Mount m, User u) {
        Set<String> p = perms(m, u);
        long used = size(m.origin.equals("hosted") ? m.owner.home.root : m.root) / 1048576;
        long total = server.quotaMB;
        JsonArray us = new JsonArray().add(member(m.owner, new HashSet<>(PERMS)));
        m.users.forEach((user, up) -> us.add(member(user, up)));
        JsonArray gs = new JsonArray();
        m.groups.forEach((g, gp) -> gs.add(new JsonObject().add("id", g.id).add("name", g.name).add("permissions", perms(gp))));
        return new JsonObject().add("id", m.id).add("name", m.name).add("type", m.owner == u ? m.kind : "import")
                .add("origin", m.origin).add("permissions", perms(p)).add("spaceTotal", total).add("spaceUsed", used)
                .add("overQuota", used >= total).add("almostOverQuota", used >= total * 9 / 10).add("deviceId", m.deviceId)
                .add("users", us).add("groups", gs).add("isPrimary", m.primary).add("isDir", true)
                .add("canWrite", p.contains("WRITE"));
    }

    static JsonObject file(Mount m, File f) {
        boolean dir = f.isDirectory();
        return new JsonObject().add("name", f.equals(m.root) ? m.name : f.getName()).add("type", dir ? "dir" : "file")
                .add("contentType", dir ? "" : type(f.getName())).add("size", dir ? 0 : f.length())
                .add("modified", f.lastModified());
    }

    JsonObject link(Link l) {
        String name = l.path.substring(l.path.lastIndexOf('/') + 1);
        return new JsonObject().add("id", l.id).add("mountId", l.mountId).add("path", l.path)
                .add("name", name.isEmpty() ? mounts.get(l.mountId).name : name)
                .add("shortUrl", server.getUrl() + "/" + l.kind + "/" + l.hash).add("hash", l.hash).add("password", l.password)
                .add("hasPassword", l.password != null).add("passwordRequired", server.linkPasswordRequired)
                .add("validTo", l.validTo == null ? Json.NULL : Json.value(l.validTo));
    }

    JsonValue linkOf(String kind, Mount m, String path) {
        for (Link l : links.values()) {
            if (l.kind.equals(kind) && l.mountId.equals(m.id) && l.path.equals(path)) {
                return link(l);
            }
        }
        return Json.NULL;
    }

    JsonObject entry(Mount m, File f, User u, JsonObject o) {
        String path = rel(m, f);
        JsonValue sub = Json.NULL;
        for (Mount x : mounts.values()) {
            if (x != m && x.root.equals(f) && perms(x, u) != null) {
                sub = mount(x, u);
            }
        }
        JsonValue bookmark = Json.NULL;
        for (JsonObject b : u.bookmarks) {
            if (b.getString("mountId", "").equals(m.id) && b.getString("path", "").equals(path)) {
                bookmark = new JsonObject().add("name", b.get("name"));
            }
        }
        String repo = vaultRepos.get(m.id + ":" + path);
        return o.add("mount", sub).add("link", linkOf("links", m, path)).add("receiver", linkOf("receivers", m, path))
                .add("bookmark", bookmark).add("vaultRepo", repo == null ? Json.NULL : new JsonObject().add("id", repo));
    }

    JsonObject job(Job j) {
        return new JsonObject().add("id", j.id).add("type", j.type).add("state", j.state).add("progress", j.progress)
                .add("created", j.created).add("parameters", j.parameters).add("result", j.result == null ? Json.NULL : j.result);
    }

    // changes and events

    void emit(String type, File from, File to, String jobId) {
        for (Mount m : new ArrayList<>(mounts.values())) {
            boolean a = under(from, m.root), b = to != null && under(to, m.root);
            String t = type;
            if (to != null && a && !b) {
                t = type.equals("fileMoved") ? "fileRemoved" : null;
            } else if (to != null && !a && b) {
                t = "fileCreated";
            } else if (!a) {
                t = null;
            }
            if (t == null) {
                continue;
            }
            File at = t.equals("fileCreated") && b ? to : from;
            if (at.equals(m.root)) {
                continue;
            }
            JsonObject e = new JsonObject().add("type", t).add("mountId", m.id).add("path", rel(m, at));
            if (a && b) {
                e.add("newPath", rel(m, to));
            }
            File shown = b ? to : from;
            e.add("file", t.equals("fileRemoved") ? Json.NULL : file(m, shown));
            if (jobId != null) {
                e.add("jobId", jobId);
            }
            server.push(m, e);
        }
    }

    void pushJob(Job j) {
        JsonObject first = j.parameters.get("files").asArray().get(0).asObject();
        JsonObject src = first.get("src") != null ? first.get("src").asObject() : first;
        server.pushUser(j.user, new JsonObject().add("type", "jobChanged").add("jobId", j.id).add("state", j.state)
                .add("mountId", src.get("mountId")).add("path", src.get("path")));
    }

    Version toVersion(Mount m, File f, boolean trash) throws IOException {
        Version v = new Version();
        v.id = id("v");
        v.mountId = m.id;
        v.path = rel(m, f);
        v.contentType = f.isDirectory() ? "" : type(f.getName());
        v.size = size(f);
        v.deleted = System.currentTimeMillis();
        v.trash = trash;
        v.data = new File(versionsDir, v.id);
        Files.move(f.toPath(), v.data.toPath());
        versions.put(v.id, v);
        return v;
    }

    void drop(Predicate<Mount> p) {
        mounts.values().removeIf(p);
        links.values().removeIf(l -> !mounts.containsKey(l.mountId));
    }

    void moved(File from, File to) {
        for (Mount x : mounts.values()) {
            if (under(x.root, from)) {
                x.root = to.toPath().resolve(from.toPath().relativize(x.root.toPath())).toFile();
            }
        }
    }

    static void copy(File from, File to) throws IOException {
        try (Stream<Path> s = Files.walk(from.toPath())) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Files.copy(p, to.toPath().resolve(from.toPath().relativize(p)), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    static void delete(File f) throws IOException {
        try (Stream<Path> s = Files.walk(f.toPath())) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    // jobs

    void run(Job j) {
        JsonArray failed = new JsonArray();
        JsonArray files = j.parameters.get("files").asArray();
        synchronized (this) {
            j.state = "running";
            pushJob(j);
        }
        for (int i = 0; i < files.size() && !j.cancelled; i++) {
            synchronized (this) {
                JsonObject item = files.get(i).asObject();
                try {
                    JsonValue resolution = j.parameters.get("conflictResolution");
                    step(j, item, resolution != null && resolution.isString() ? resolution.asString() : "rename");
                } catch (IOException | RuntimeException e) {
                    failed.add(Json.parse(item.toString()).asObject().add("error", e instanceof Fail ? ((Fail) e).code : e.toString()));
                }
                j.progress = (i + 1) * 100 / files.size();
            }
        }
        synchronized (this) {
            j.result = new JsonObject().add("failed", failed);
            j.state = failed.isEmpty() ? "done" : "failed";
            pushJob(j);
        }
    }

    private void step(Job j, JsonObject item, String resolution) throws IOException {
        if (j.type.endsWith("Remove")) {
            Mount m = mount(str(item, "mountId"), j.user);
            need(m, j.user, "WRITE");
            File f = existing(m, str(item, "path"));
            if (f.equals(m.root)) {
                throw new Fail(400, "BadRequest", "Cannot remove a mount root");
            }
            toVersion(m, f, true);
            drop(x -> x != m && under(x.root, f));
            emit("fileRemoved", f, null, j.id);
            return;
        }
        boolean move = j.type.endsWith("Move");
        JsonObject src = item.get("src").asObject(), dst = item.get("dst").asObject();
        Mount sm = mount(str(src, "mountId"), j.user), dm = mount(str(dst, "mountId"), j.user);
        need(dm, j.user, "WRITE");
        if (move) {
            need(sm, j.user, "WRITE");
        }
        File from = existing(sm, str(src, "path")), to = resolve(dm, str(dst, "path"));
        folder(dm, rel(dm, to.getParentFile()));
        if (to.equals(from) && move) {
            return;
        }
        if (under(to, from) && !to.equals(from) || from.equals(sm.root)) {
            throw new Fail(400, "BadRequest", "Cannot copy or move a folder into itself");
        }
        if (to.exists()) {
            if (resolution.equals("skip")) {
                return;
            } else if (resolution.equals("overwrite")) {
                toVersion(dm, to, false);
            } else {
                to = free(to);
            }
        }
        if (move) {
            Files.move(from.toPath(), to.toPath());
            moved(from, to);
        } else {
            copy(from, to);
        }
        emit(move ? "fileMoved" : "fileCopied", from, to, j.id);
    }

    // thumbnails and pictures

    static Raw image(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        Raw r = new Raw();
        r.bytes = out.toByteArray();
        r.type = "image/" + (format.equals("png") ? "png" : "jpeg");
        return r;
    }

    static Raw thumbnail(File f, String size) throws IOException {
        int px = Map.of("small", 64, "shmedium", 128, "medium", 256, "large", 512, "huge", 1024).getOrDefault(size, 512);
        BufferedImage img = f.isFile() ? ImageIO.read(f) : null;
        if (img == null) {
            throw new Fail(404, "NotFound", "No thumbnail for " + f.getName());
        }
        double scale = Math.min(1.0, (double) px / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) Math.round(img.getWidth() * scale)), h = Math.max(1, (int) Math.round(img.getHeight() * scale));
        boolean png = type(f.getName()).equals("image/png");
        BufferedImage t = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = t.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return image(t, png ? "png" : "jpg");
    }

    static Raw picture(User u) throws IOException {
        int hash = u.email.toLowerCase().hashCode();
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(240, 240, 240));
        g.fillRect(0, 0, 120, 120);
        g.setColor(Color.getHSBColor((hash & 0xff) / 255f, 0.6f, 0.8f));
        for (int i = 0; i < 15; i++) {
            if ((hash >>> (i + 8) & 1) != 0) {
                g.fillRect(10 + (i / 5) * 20, 10 + (i % 5) * 20, 20, 20);
                g.fillRect(90 - (i / 5) * 20, 10 + (i % 5) * 20, 20, 20);
            }
        }
        g.dispose();
        return image(img, "png");
    }

    // the REST API

    static String route(String method, String[] s) {
        StringBuilder k = new StringBuilder(method);
        for (int i = 0; i < s.length; i++) {
            boolean id = i == 1 && Arrays.asList("mounts", "devices", "users").contains(s[0])
                    || i == 1 && s[0].equals("jobs") && !s[1].equals("files")
                    || i == 3 && s[0].equals("mounts") && Arrays.asList("links", "receivers", "users", "groups").contains(s[2]);
            k.append(i == 0 ? " " : "/").append(id ? "*" : s[i]);
        }
        return k.toString();
    }

    synchronized Object api(String method, String[] s, Map<String, String> q, JsonObject b, File upload, User u) throws IOException {
        String r = route(method, s);
        Mount m = r.contains(" mounts/*") ? mount(s[1], u) : null;
        switch (r) {
            case "GET mounts":
                return new JsonObject().add("mounts", visible(u).stream().map(x -> mount(x, u)).collect(ARRAY));
            case "GET mounts/*":
                return mount(m, u);
            case "DELETE mounts/*":
                if (m.owner != u) {
                    if (m.users.remove(u) == null) {
                        throw new Fail(400, "BadRequest", "Shared with you through a group");
                    }
                } else if (m.primary) {
                    throw new Fail(400, "BadRequest", "The primary mount cannot be removed");
                } else {
                    drop(x -> x == m);
                }
                return null;
            case "GET mounts/*/bundle": {
                File f = existing(m, q.get("path"));
                JsonObject top = entry(m, f, u, file(m, f));
                JsonObject o = new JsonObject().add("file", top.get("mount").isNull() ? top.set("mount", mount(m, u)) : top);
                if (f.isDirectory()) {
                    JsonArray a = new JsonArray();
                    for (File c : children(f)) {
                        a.add(entry(m, c, u, file(m, c)));
                    }
                    o.add("files", a);
                }
                return o;
            }
            case "POST mounts/*/submounts": {
                if (m.owner != u) {
                    throw new Fail(403, "Forbidden", "Only the owner can share a folder");
                }
                File f = folder(m, str(b, "path"));
                for (Mount x : mounts.values()) {
                    if (x.root.equals(f)) {
                        throw new Fail(409, "AlreadyExists", "Already shared");
                    }
                }
                return mount(newMount(u, b.getString("name", f.getName()), "export", m.origin, f), u);
            }
            case "GET mounts/*/files/info":
                return file(m, existing(m, q.get("path")));
            case "GET mounts/*/files/list":
                return new JsonObject().add("files", children(folder(m, q.get("path"))).stream().map(c -> file(m, c))
                        .collect(ARRAY));
            case "GET mounts/*/files/get": {
                File f = existing(m, q.get("path"));
                if (q.get("thumbnailSize") != null) {
                    return thumbnail(f, q.get("thumbnailSize"));
                } else if (!f.isFile()) {
                    throw new Fail(400, "BadRequest", "Not a file");
                }
                Raw raw = new Raw();
                raw.file = f;
                raw.type = type(f.getName());
                return raw;
            }
            case "GET mounts/*/files/download": {
                File f = existing(m, q.get("path"));
                String secret = random(24);
                contents.put(secret, new String[] {m.id, rel(m, f), u.id});
                return new JsonObject().add("link", server.getUrl() + "/content/" + secret + "/"
                        + URLEncoder.encode(file(m, f).getString("name", ""), StandardCharsets.UTF_8).replace("+", "%20"));
            }
            case "POST mounts/*/files/put": {
                need(m, u, "WRITE");
                File f = new File(folder(m, q.get("path")), name(q.get("filename")));
                if (f.isFile() && !"true".equals(q.get("overwrite"))) {
                    f = free(f); // a taken name gets the next free one; the answer carries it back
                }
                boolean replace = f.exists();
                if (replace && f.isDirectory()) {
                    throw new Fail(409, "AlreadyExists", "Name taken: " + f.getName());
                } else if (replace) {
                    toVersion(m, f, false);
                }
                Files.move(upload.toPath(), f.toPath());
                emit(replace ? "fileRefreshed" : "fileCreated", f, null, null);
                return file(m, f);
            }
            case "POST mounts/*/files/folder": {
                need(m, u, "WRITE");
                File f = new File(folder(m, q.get("path")), name(str(b, "name")));
                if (f.exists()) {
                    throw new Fail(409, "AlreadyExists", "Name taken: " + f.getName());
                }
                Files.createDirectory(f.toPath());
                emit("fileCreated", f, null, null);
                return ok();
            }
            case "PUT mounts/*/files/rename": {
                need(m, u, "WRITE");
                File f = existing(m, q.get("path"));
                File to = new File(f.getParentFile(), name(str(b, "name")));
                if (f.equals(m.root)) {
                    throw new Fail(400, "BadRequest", "Cannot rename a mount root");
                } else if (to.exists() && !to.getName().equalsIgnoreCase(f.getName())) {
                    throw new Fail(409, "AlreadyExists", "Name taken: " + to.getName());
                }
                Files.move(f.toPath(), to.toPath());
                moved(f, to);
                emit("fileMoved", f, to, null);
                return ok();
            }
            case "DELETE mounts/*/files/remove": {
                need(m, u, "WRITE");
                File f = existing(m, q.get("path"));
                if (f.equals(m.root)) {
                    throw new Fail(400, "BadRequest", "Cannot remove a mount root");
                }
                Version v = toVersion(m, f, true);
                drop(x -> x != m && under(x.root, f));
                emit("fileRemoved", f, null, null);
                return new JsonObject().add("version", v.id);
            }
            case "POST mounts/*/files/versions/recover": {
                need(m, u, "WRITE");
                Version v = versions.get(str(b, "version"));
                if (v == null || !v.mountId.equals(m.id)) {
                    throw new Fail(404, "NotFound", "No such version");
                }
                File f = resolve(m, q.get("path"));
                boolean replace = f.isFile() && !v.trash;
                if (replace) {
                    toVersion(m, f, false);
                } else {
                    f.getParentFile().mkdirs();
                    f = free(f);
                }
                Files.move(v.data.toPath(), f.toPath());
                versions.remove(v.id);
                emit(replace ? "fileRefreshed" : "fileCreated", f, null, null);
                return new JsonObject().add("path", rel(m, f));
            }
            case "POST mounts/*/links":
            case "POST mounts/*/receivers": {
                boolean rcv = s[2].equals("receivers");
                need(m, u, rcv ? "CREATE_RECEIVER" : "CREATE_LINK");
                Link l = new Link();
                l.path = rel(m, existing(m, str(b, "path")));
                if (rcv && !resolve(m, l.path).isDirectory()) {
                    throw new Fail(400, "BadRequest", "Upload links are for folders");
                }
                JsonValue old = linkOf(s[2], m, l.path);
                if (!old.isNull()) {
                    return old;
                }
                int limit = rcv ? server.receiverLimit : server.linkLimit;
                if (links.values().stream().filter(x -> x.owner == u && x.kind.equals(s[2])).count() >= limit) {
                    throw new Fail(400, rcv ? "ReceiversMaxTotalLimitExceeded" : "LinksMaxTotalLimitExceeded", "Too many links").limit(limit);
                }
                l.id = id(rcv ? "r" : "l");
                l.kind = s[2];
                l.mountId = m.id;
                l.owner = u;
                l.hash = random(10);
                l.password = server.linkPasswordRequired ? random(8) : null;
                links.put(l.id, l);
                return link(l);
            }
            case "GET links":
            case "GET receivers":
                return new JsonObject().add(s[0], links.values().stream().filter(l -> l.owner == u && l.kind.equals(s[0])
                        && perms(mounts.get(l.mountId), u) != null).map(this::link).collect(ARRAY));
            case "GET jobs":
                return new JsonObject().add("jobs", jobs.values().stream().filter(j -> j.user == u).map(this::job)
                        .collect(ARRAY));
            case "DELETE jobs/*": {
                Job j = jobs.get(s[1]);
                if (j == null || j.user != u) {
                    throw new Fail(404, "NotFound", "No such job");
                }
                j.cancelled = true;
                jobs.remove(j.id);
                pushJob(j);
                return null;
            }
            case "POST jobs/files/copy":
            case "POST jobs/files/move":
            case "POST jobs/files/remove": {
                if (b.get("files") == null || !b.get("files").isArray() || b.get("files").asArray().isEmpty()) {
                    throw new Fail(400, "BadRequest", "files missing");
                }
                boolean ask = !s[2].equals("remove") && (b.get("conflictResolution") == null || b.get("conflictResolution").isNull());
                for (JsonValue p : ask ? b.get("files").asArray() : new JsonArray()) {
                    JsonObject dst = p.asObject().get("dst").asObject();
                    if (resolve(mount(str(dst, "mountId"), u), str(dst, "path")).exists()) {
                        throw new Fail(409, "AlreadyExists", "Name taken: " + str(dst, "path"));
                    }
                }
                Job j = new Job();
                j.id = id("j");
                j.type = "net.bradalin.jobs.Files." + Character.toUpperCase(s[2].charAt(0)) + s[2].substring(1);
                j.user = u;
                j.parameters = b;
                jobs.put(j.id, j);
                pushJob(j);
                if (!server.holdJobs) {
                    worker.execute(() -> run(j));
                }
                return job(j);
            }
            case "GET user":
                return new JsonObject().add("id", u.id).add("email", u.email).add("firstName", u.firstName).add("lastName", u.lastName);
            case "GET user/bookmarks":
                return new JsonObject().add("bookmarks", u.bookmarks.stream().collect(ARRAY));
            case "POST user/bookmarks": {
                Mount bm = mount(str(b, "mountId"), u);
                String path = rel(bm, existing(bm, str(b, "path")));
                u.bookmarks.removeIf(x -> x.getString("mountId", "").equals(bm.id) && x.getString("path", "").equals(path));
                u.bookmarks.add(new JsonObject().add("mountId", bm.id).add("name", b.getString("name", file(bm, resolve(bm, path)).getString("name", "")))
                        .add("path", path));
                return ok();
            }
            case "DELETE user/bookmarks":
                if (!u.bookmarks.removeIf(x -> x.getString("mountId", "").equals(q.get("mountId")) && x.getString("path", "").equals(q.get("path")))) {
                    throw new Fail(404, "NotFound", "No such bookmark");
                }
                return null;
            case "GET user/connections": {
                Set<User> known = new LinkedHashSet<>();
                List<Group> mine = groups.values().stream().filter(g -> g.members.contains(u)).collect(Collectors.toList());
                for (Mount x : visible(u)) {
                    known.add(x.owner);
                    known.addAll(x.users.keySet());
                }
                mine.forEach(g -> known.addAll(g.members));
                known.remove(u);
                return new JsonObject().add("users", known.stream().map(x -> member(x, Set.of()).remove("permissions")).collect(ARRAY))
                        .add("groups", mine.stream().map(g -> new JsonObject().add("id", g.id).add("name", g.name)).collect(ARRAY));
            }
            case "GET user/app-config":
                return server.appConfig;
            case "GET user/ota":
                return new JsonObject().add("token", server.grant("ota", u, 300));
            case "GET subscription":
                return new JsonObject().add("validUntil", u.validUntil == null ? Json.NULL : Json.value(u.validUntil));
            case "GET subscription/invites": {
                long joined = u.invited.stream().filter(e -> { User x = userByEmail(e, false); return x != null && x.signedIn; }).count();
                return new JsonObject().add("emailInvitesCount", u.invited.size()).add("successfulInvites", joined)
                        .add("spaceReceived", Math.min(joined * server.inviteBonusMB, server.inviteMaxMB))
                        .add("spaceAvailable", server.inviteMaxMB).add("inviteShortUrl", server.getUrl() + "/invite/" + u.id);
            }
            case "POST subscription/invites": {
                String email = str(b, "email").toLowerCase();
                if (!email.matches("[^@\\s]+@[^@\\s]+")) {
                    throw new Fail(400, "BadRequest", "Not an e-mail address: " + email);
                } else if (userByEmail(email, false) != null || !u.invited.add(email)) {
                    throw new Fail(409, "AlreadyExists", "Already invited or registered: " + email);
                }
                return ok();
            }
            case "GET search":
                return search(q, u);
            case "GET trash": {
                JsonArray files = new JsonArray();
                JsonObject ms = new JsonObject();
                for (Version v : versions.values()) {
                    Mount x = mounts.get(v.mountId);
                    if (v.trash && x != null && perms(x, u) != null) {
                        files.add(new JsonObject().add("name", v.path.substring(v.path.lastIndexOf('/') + 1)).add("path", v.path)
                                .add("mountId", v.mountId).add("contentType", v.contentType).add("versionId", v.id)
                                .add("size", v.size).add("deleted", v.deleted));
                        ms.set(x.id, mount(x, u));
                    }
                }
                return new JsonObject().add("files", files).add("mounts", ms);
            }
            case "GET shared": {
                JsonArray files = new JsonArray();
                for (Mount x : visible(u)) {
                    if (x.owner != u) {
                        files.add(new JsonObject().add("name", "").add("type", "dir").add("contentType", "").add("size", 0)
                                .add("modified", x.root.lastModified()).add("mount", mount(x, u))
                                .add("link", linkOf("links", x, "/")).add("receiver", linkOf("receivers", x, "/")));
                    }
                }
                return new JsonObject().add("files", files);
            }
            case "DELETE devices/*": {
                Mount d = mounts.values().stream().filter(x -> s[1].equals(x.deviceId) && x.owner == u).findFirst()
                        .orElseThrow(() -> new Fail(404, "NotFound", "No such device"));
                drop(x -> x == d);
                delete(d.root);
                return null;
            }
            case "GET users/*/profile-picture": {
                User x = users.get(s[1]);
                if (x == null) {
                    throw new Fail(404, "NotFound", "No such user");
                }
                return picture(x);
            }
            default:
                return share(r, s, m, b, u);
        }
    }

    private Object share(String r, String[] s, Mount m, JsonObject b, User u) {
        switch (r) {
            case "DELETE mounts/*/links/*":
            case "PUT mounts/*/links/*/urlHash":
            case "PUT mounts/*/links/*/validity":
            case "PUT mounts/*/links/*/password":
            case "DELETE mounts/*/links/*/password":
            case "DELETE mounts/*/receivers/*":
            case "PUT mounts/*/receivers/*/urlHash":
            case "PUT mounts/*/receivers/*/validity":
            case "PUT mounts/*/receivers/*/password":
            case "DELETE mounts/*/receivers/*/password": {
                Link l = links.get(s[3]);
                String codes = s[2].equals("links") ? "Links" : "Receivers";
                if (l == null || !l.kind.equals(s[2]) || !l.mountId.equals(m.id)) {
                    throw new Fail(404, "NotFound", "No such link");
                } else if (l.owner != u && !perms(m, u).contains("MOUNT")) {
                    throw new Fail(403, "Forbidden", "Not your link");
                }
                String what = s.length > 4 ? s[4] : "";
                if (what.isEmpty()) {
                    links.remove(l.id);
                    return null;
                } else if (what.equals("urlHash")) {
                    String hash = str(b, "hash");
                    if (!hash.matches("[A-Za-z0-9_-]+")) {
                        throw new Fail(400, "BadRequest", "Bad hash");
                    } else if (links.values().stream().anyMatch(x -> x != l && x.kind.equals(l.kind) && x.hash.equals(hash))) {
                        throw new Fail(409, "AlreadyExists", "Hash taken");
                    }
                    l.hash = hash;
                } else if (what.equals("validity")) {
                    JsonValue to = b.get("validTo");
                    Long validTo = to == null || to.isNull() ? null : to.asLong();
                    long limit = l.kind.equals("links") ? server.linkValidityLimit : server.receiverValidityLimit;
                    if (limit > 0 && (validTo == null || validTo - System.currentTimeMillis() > limit * 1000)) {
                        throw new Fail(400, codes + "ValidityLimitExceeded", "Validity too long").limit(limit);
                    }
                    l.validTo = validTo;
                } else if (r.startsWith("PUT")) {
                    l.password = random(8);
                } else if (server.linkPasswordRequired) {
                    throw new Fail(400, codes + "PasswordRequired", "A password is required");
                } else {
                    l.password = null;
                }
                return link(l);
            }
            case "POST mounts/*/users": {
                need(m, u, "MOUNT");
                JsonValue id = b.get("id");
                User x = id != null && id.isString() ? users.get(id.asString()) : userByEmail(str(b, "email"), true);
                if (x == null) {
                    throw new Fail(404, "NotFound", "No such user");
                } else if (m.primary) {
                    throw new Fail(400, "BadRequest", "Share a folder first");
                } else if (x == m.owner || m.users.containsKey(x)) {
                    throw new Fail(409, "AlreadyExists", "Already a member");
                }
                long now = System.currentTimeMillis();
                u.shareAdds.removeIf(t -> t < now - 86400000L);
                if (u.shareAdds.size() >= server.shareAddDailyLimit) {
                    throw new Fail(400, "MountsUsersAddLimitExceeded", "Too many users added today").limit(server.shareAddDailyLimit);
                }
                Set<User> shared = new HashSet<>();
                mounts.values().stream().filter(y -> y.owner == m.owner).forEach(y -> shared.addAll(y.users.keySet()));
                if (!shared.contains(x) && shared.size() >= server.shareUniqueFreeLimit) {
                    throw new Fail(400, "MountsUsersAddUniqueFreeLimitExceeded", "Too many people").limit(server.shareUniqueFreeLimit);
                }
                u.shareAdds.add(now);
                m.users.put(x, perms(b.get("permissions")));
                return member(x, m.users.get(x));
            }
            case "PUT mounts/*/users/*":
            case "DELETE mounts/*/users/*": {
                User x = users.get(s[3]);
                if (x == null || !m.users.containsKey(x)) {
                    throw new Fail(404, "NotFound", "Not a member");
                } else if (x != u || r.startsWith("PUT")) {
                    need(m, u, "MOUNT");
                }
                if (r.startsWith("PUT")) {
                    m.users.put(x, perms(b.get("permissions")));
                    return ok();
                }
                m.users.remove(x);
                return null;
            }
            case "POST mounts/*/groups/*":
            case "DELETE mounts/*/groups/*": {
                need(m, u, "MOUNT");
                Group g = groups.get(s[3]);
                if (g == null || r.startsWith("DELETE") && m.groups.remove(g) == null) {
                    throw new Fail(404, "NotFound", "No such group");
                } else if (m.primary) {
                    throw new Fail(400, "BadRequest", "Share a folder first");
                } else if (r.startsWith("POST")) {
                    m.groups.put(g, perms(b.get("permissions")));
                    return ok();
                }
                return null;
            }
            default:
                throw new Fail(404, "NotFound", "No such call: " + r);
        }
    }

    static List<File> children(File dir) {
        File[] c = dir.listFiles();
        List<File> l = c == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(c));
        l.sort(Comparator.comparing(File::getName));
        return l;
    }

    private JsonObject search(Map<String, String> q, User u) throws IOException {
        List<Mount> all = visible(u), roots = new ArrayList<>();
        String query = q.get("query") == null ? null : q.get("query").toLowerCase(), mime = q.get("mimeType");
        if (q.get("mountId") != null) {
            roots.add(mount(q.get("mountId"), u));
        } else {
            all.stream().filter(x -> all.stream().noneMatch(y -> y != x && under(x.root, y.root) && !x.root.equals(y.root))).forEach(roots::add);
        }
        List<JsonObject> hits = new ArrayList<>();
        JsonObject ms = new JsonObject();
        for (Mount x : roots) {
            File start = q.get("mountId") != null && q.get("path") != null ? folder(x, q.get("path")) : x.root;
            try (Stream<Path> s = Files.walk(start.toPath())) {
                for (Path p : s.skip(1).collect(Collectors.toList())) {
                    File f = p.toFile();
                    JsonObject o = file(x, f);
                    if ((query == null ? f.isFile() : f.getName().toLowerCase().contains(query))
                            && (mime == null || o.getString("contentType", "").startsWith(mime.replace("*", "")))) {
                        hits.add(new JsonObject().add("name", f.getName()).add("path", rel(x, f)).add("mountId", x.id)
                                .add("type", o.get("type")).add("contentType", o.get("contentType")).add("size", o.get("size"))
                                .add("modified", o.get("modified")).add("link", linkOf("links", x, rel(x, f)))
                                .add("receiver", linkOf("receivers", x, rel(x, f))));
                        ms.set(x.id, mount(x, u));
                    }
                }
            }
        }
        String field = q.getOrDefault("sortField", "name.raw");
        Comparator<JsonObject> c = Comparator.comparing(o -> o.getString("name", ""));
        if (field.equals("size") || field.equals("mtime")) {
            String key = field.equals("size") ? "size" : "modified";
            c = Comparator.comparingLong(o -> o.get(key).asLong());
        }
        hits.sort("desc".equals(q.get("sortDir")) ? c.reversed() : c);
        int limit = q.get("limit") == null ? 100 : Integer.parseInt(q.get("limit"));
        return new JsonObject().add("hits", hits.stream().limit(limit).collect(ARRAY)).add("mounts", ms);
    }
}
